package com.tordavan.blog.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tordavan.blog.R;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 请求API的基础类
 * </p>
 * 
 */
public abstract class BaseApiClient {

	private final Context context;
	private final Resources resources;
	private final SharedPreferences preferences;
	
	/**
	 * 30 * 1000 = 30000 ms, used for both the connect timeout and the socket read timeout.
	 */
	private final int timeoutMillis = 30 * 1000;
	private final String baseUrl = "https://api.schoolblog.example/blog/";

	/**
	 * 通过Context获取Resources，SharedPreferences实例
	 * 
	 * @param ctx
	 */
	public BaseApiClient(Context ctx) {
		this.context = ctx;
		resources = ctx.getResources();
		// One private preferences file holds all login, session, unread-count and user-info state
		// for every client.
		preferences = ctx.getSharedPreferences("LOCATION_INFO",
				Context.MODE_PRIVATE);
	}
	
	/**
	 * 判断网络是否连接
	 * @return
	 */
	public boolean isNetworkAvailable() {
		// False when there is no ConnectivityManager, no active network, or the active network is
		// not available.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
        
        if(cm == null) {  
            return false;  
        } else {  
            NetworkInfo netinfo = cm.getActiveNetworkInfo();  
            
            if(netinfo == null || !netinfo.isAvailable()) {  
                return false;  
            }
        }  
        
        return true;
	}
	
	/**
	 * 提交json请求
	 * @param apiUrl
	 * @param jsonData
	 * @return
	 * @throws ClientProtocolException
	 */
	protected String postJson(String apiUrl, final String jsonData) throws ClientProtocolException {
		return postRequest(apiUrl, "application/json", jsonData);
	}
	
	protected String postXml(String apiUrl, final String xmlData) throws ClientProtocolException {
		return postRequest(apiUrl, "text/xml", xmlData);
	}
	
	/**
	 * 提交请求
	 * @param apiUrl
	 * @param contentType
	 * @param data
	 * @return
	 * @throws ClientProtocolException
	 */
	private String postRequest(String apiUrl, String contentType, final String data) throws ClientProtocolException {
		String result = null;
		// Checked before any client is built, so being offline fails fast with the not_network
		// message.
		if (!isNetworkAvailable()) {
			throw new ClientProtocolException(resources.getString(R.string.not_network));
		}
		//网络可用
		int status = HttpStatus.SC_OK;
		// A new client is built for every request; nothing is pooled between calls.
		HttpClient httpClient = new DefaultHttpClient();
		// HTTPS through the platform's SSLSocketFactory, registered as BaseActivity's client does
		httpClient.getConnectionManager().getSchemeRegistry().register(
				new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		HttpParams httpParams = httpClient.getParams();
		httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeoutMillis);//设置连接超时时间
		httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, timeoutMillis);//设置socket超时时间
		
		// Relative names get the prefix, e.g. "user.json" becomes baseUrl + "user.json". Full URLs
		// passed by postXml stay unchanged.
		if (apiUrl.endsWith(".json")) {
			apiUrl = baseUrl + apiUrl;
		}
		HttpPost postReq = new HttpPost(apiUrl);
		postReq.addHeader("Content-Type", contentType);
		try {
			StringEntity se = new StringEntity(data, HTTP.UTF_8);
			postReq.setEntity(se);
			
			HttpResponse response = httpClient.execute(postReq);
			status = response.getStatusLine().getStatusCode();
			// Statuses not listed here, such as 201, 302 or 401, return null, which callers treat
			// as "no response".
			switch (status) {
				case HttpStatus.SC_OK:
					result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);//返回数据
					break;
				case HttpStatus.SC_NO_CONTENT:
					throw new ClientProtocolException(resources.getString(R.string.not_network));
				case HttpStatus.SC_BAD_REQUEST:
				case HttpStatus.SC_NOT_FOUND:
				case HttpStatus.SC_FORBIDDEN:
					throw new ClientProtocolException(resources.getString(R.string.network_connerror));
				case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				case HttpStatus.SC_GATEWAY_TIMEOUT:
					throw new ClientProtocolException(resources.getString(R.string.server_request_time));
			}
			return result;
		} catch (IOException e) {
			// 抛出网络错误
			String msg = e.getMessage();
			// ClientProtocolException is an IOException, so the status errors thrown above also
			// land here and keep their message. Timeouts are mapped to network_connerror, and a
			// null message becomes unknown.
			if (e instanceof SocketTimeoutException) {
				msg = resources.getString(R.string.network_connerror);
			}
			throw new ClientProtocolException(msg == null ? resources.getString(R.string.unknown) : msg);
		}
	}
	
	public boolean setLogin(boolean isLogin) {
		return preferences.edit().putBoolean("ISLOGIN", isLogin).commit();
	}
	
	public boolean setInstallStarted(boolean isInstallStarted) {
		return preferences.edit().putBoolean("ISINITINTALLSTART", isInstallStarted).commit();
	}
	
	/**
	 * The setters below reject null strings or negative counts and return false without writing.
	 */
	protected boolean setSsoUsername(String username) {
		return username == null ? false : preferences.edit()
						.putString("SSOUSERNAME", username).commit();
	}
	
	public boolean setUsername(String username) {
		return username == null ? false : preferences.edit()
						.putString("USERNAME", username).commit();
	}
	
	public boolean setPassword(String password) {
		return password == null ? false : preferences.edit()
						.putString("PASSWORD", password).commit();
	}
	
	protected boolean setValidateCode(String code) {
		return code == null ? false : preferences.edit()
				.putString("VALIDATECODE", code).commit();
	}
	
	public boolean setCommentUnreadCount(int count) {
		return count < 0 ? false : preferences.edit()
						.putInt("COMMENT_UNREAD_COUNT", count).commit();
	}
	
	public boolean setMessageUnreadCount(int count) {
		return count < 0 ? false : preferences.edit()
						.putInt("MESSAGE_UNREAD_COUNT", count).commit();
	}
	
	public boolean setRecommentUnreadCount(int count) {
		return count < 0 ? false : preferences.edit()
						.putInt("RECOMMENT_UNREAD_COUNT", count).commit();
	}
	
	public boolean isLogin() {
		return preferences.getBoolean("ISLOGIN", false);
	}
	
	public boolean isInstallStarted() {
		return preferences.getBoolean("ISINITINTALLSTART", false);
	}
	
	protected String getSsoUsername() {
		// Defaults to "" before a login, and getValidateCode defaults to "0"; both are still sent
		// as is in requests.
		return preferences.getString("SSOUSERNAME", "");
	}
	
	protected String getValidateCode() {
		return preferences.getString("VALIDATECODE", "0");
	}
	
	public int getCommentUnreadCount() {
		return preferences.getInt("COMMENT_UNREAD_COUNT", 0);
	}
	
	public int getMessageUnreadCount() {
		return preferences.getInt("MESSAGE_UNREAD_COUNT", 0);
	}
	
	public int getRecommentUnreadCount() {
		return preferences.getInt("RECOMMENT_UNREAD_COUNT", 0);
	}
	
	/**
	 * 保存登录用户的信息
	 * @param userInfo
	 * @return
	 */
	public boolean saveUserInfo(String userInfo) {
		return userInfo == null ? false : 
					saveUserInfo(userInfo, preferences.edit());
	}
	
	/**
	 * USERID and USERINFO go in one commit. If "id" is missing or the JSON is malformed, neither
	 * is written.
	 */
	private boolean saveUserInfo(String userInfo, SharedPreferences.Editor editor) {
		try {
			JSONObject userObject = new JSONObject(userInfo);
			editor.putLong("USERID", userObject.getLong("id"));
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return editor.putString("USERINFO", userInfo).commit();
	}
	
	public String getUserInfo() {
		// The "{}" default keeps new JSONObject(getUserInfo()) parseable before any user is saved.
		return preferences.getString("USERINFO", "{}");
	}
	
	public long getUserId() {
		// 0 when no user info has been saved.
		return preferences.getLong("USERID", 0);
	}
}
