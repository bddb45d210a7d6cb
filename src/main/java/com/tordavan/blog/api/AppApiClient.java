package com.tordavan.blog.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.tordavan.blog.cache.ContentFormatter;
import com.tordavan.blog.model.BlogDetail;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <p>App相关api</p>
 * 
 */
public class AppApiClient extends BaseApiClient {

	/**
	 * Kept so fetchUser and getNewArticles can get the ContentFormatter instance.
	 */
	private final Context context;
	
	public AppApiClient(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * 检查软件升级
	 * @param versionCode
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 */
	public String getUpdateUrl(int versionCode) throws ClientProtocolException, JSONException {
		// Stays null when postJson returns null, so a null result means no response, not "no
		// update".
		String url = null;
		JSONObject data = new JSONObject();
		data.put("clienttype", "MOBILE_BLOG");
		data.put("platform", "ANDROID_PLATFORM");
		data.put("mark", versionCode);
		
		//提交数据
		String json = postJson("updateversion.json", data.toString());
		if (json != null) {
			data = new JSONObject(json);
			
			// Only code 1 returns the url; any other code throws with the server's "error" text. A
			// missing key throws JSONException instead.
			switch(data.getInt("code")) {
				case 1:
					url = data.getString("url");
					break;
				default://其它错误
					throw new ClientProtocolException(data.getString("error"));
			}
		}
		return url;
	}
	
	/**
	 * 提交启动请求，返回结果码
	 * @return
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public int checkInstall() throws IOException, XmlPullParserException {
		// Returns the last <result> value in the reply, or -1 when there is no reply or no result
		// element.
		StringBuffer xml = new StringBuffer();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>")
			.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">")
				.append("<SOAP-ENV:Header>")
					.append("<securtyInfo xmlns=\"http://service.schoolblog.example/securty\">")
						.append("<username>BLOG_SERVICE_USERNAME</username>")
						.append("<password>BLOG_SERVICE_PASSWORD</password>")
					.append("</securtyInfo>")
				.append("</SOAP-ENV:Header>")
				.append("<SOAP-ENV:Body>")
					.append("<tns:startRequest xmlns:tns=\"http://service.schoolblog.example\">")
						.append("<clienttype xmlns=\"http://service.schoolblog.example\">")
							.append("MOBILE_BLOG")
						.append("</clienttype>")
						.append("<platform xmlns=\"http://service.schoolblog.example\">")
							.append("ANDROID_PLATFORM")
						.append("</platform>")
					.append("</tns:startRequest>")
				.append("</SOAP-ENV:Body>")
			.append("</SOAP-ENV:Envelope>");
		// A full URL that does not end in ".json", so postRequest sends it as is, without baseUrl.
		String result = postXml("https://api.schoolblog.example/ws/install", xml.toString());
		if (result != null) {
			XmlPullParser xmlParser = Xml.newPullParser();
			xmlParser.setInput(new StringReader(result));
			//开始解析  
			int evtType = xmlParser.getEventType();
			String tagName;
			int resultCode = -1;
			// Every event is visited and tag names are matched ignoring case, so a later result
			// element overwrites an earlier one.
			while(evtType != XmlPullParser.END_DOCUMENT) {
				switch (evtType) {
					case XmlPullParser.START_TAG:
						tagName = xmlParser.getName();
						if (tagName.equalsIgnoreCase("result")) {
							// Text that is not an integer throws NumberFormatException, which this
							// method does not declare.
							resultCode = Integer.valueOf(xmlParser.nextText());
						}
						break;
				}
				
				evtType = xmlParser.next();
			}
			return resultCode;
		}
		return -1;
	}
	
	/**
	 * 提交安装信息
	 * @param imei
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public void submitInstall(String imei) throws IOException, XmlPullParserException {
		// Posts to the same endpoint as checkInstall but with an installRequest body that carries
		// the imei.
		StringBuffer xml = new StringBuffer();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>")
			.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">")
				.append("<SOAP-ENV:Header>")
					.append("<securtyInfo xmlns=\"http://service.schoolblog.example/securty\">")
						.append("<username>BLOG_SERVICE_USERNAME</username>")
						.append("<password>BLOG_SERVICE_PASSWORD</password>")
					.append("</securtyInfo>")
				.append("</SOAP-ENV:Header>")
				.append("<SOAP-ENV:Body>")
					.append("<tns:installRequest xmlns:tns=\"http://service.schoolblog.example\">")
						.append("<clienttype xmlns=\"http://service.schoolblog.example\">")
							.append("MOBILE_BLOG")
						.append("</clienttype>")
						.append("<platform xmlns=\"http://service.schoolblog.example\">")
							.append("ANDROID_PLATFORM")
						.append("</platform>")
						.append("<imei xmlns=\"http://service.schoolblog.example\">")
							.append(imei)
						.append("</imei>")
					.append("</tns:installRequest>")
				.append("</SOAP-ENV:Body>")
			.append("</SOAP-ENV:Envelope>");
		String result = postXml("https://api.schoolblog.example/ws/install", xml.toString());
		if (result != null) {
			XmlPullParser xmlParser = Xml.newPullParser();
			xmlParser.setInput(new StringReader(result));
			//开始解析  
			int evtType = xmlParser.getEventType();
			String tagName;
			int resultCode = -1;
			while( evtType!=XmlPullParser.END_DOCUMENT) {
				switch(evtType) {
					case XmlPullParser.START_TAG:
						tagName = xmlParser.getName();
						if( tagName.equalsIgnoreCase("result")) {
							resultCode = Integer.valueOf(xmlParser.nextText());
						}
						break;
				}
				
				evtType = xmlParser.next();
			}
			// Only result 1 sets the install flag. Any other value leaves the stored flag as it
			// was and does not reset it to false.
			if (resultCode == 1) {
				//初始化成功
				setInstallStarted(true);
			}
		}
	}
	
    /**
     * 单点登录验证
     * @param userIdentity
     * @param userCode
     * @return
     * @throws IOException
     * @throws XmlPullParserException
     */
    public int ssoLogin(String userIdentity, String userCode)  
            throws IOException, XmlPullParserException {
    	StringBuffer xml = new StringBuffer();
    	xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>")
    		.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">")
				.append("<SOAP-ENV:Header>")
					.append("<securtyInfo xmlns=\"http://service.schoolblog.example/securty\">")
						.append("<username>SSO_SERVICE_USERNAME</username>")
						.append("<password>SSO_SERVICE_PASSWORD</password>")
					.append("</securtyInfo>")
				.append("</SOAP-ENV:Header>")
				.append("<SOAP-ENV:Body>")
					.append("<tns:ssoLoginRequest xmlns:tns=\"http://service.schoolblog.example/sso/user\">")
						.append("<clienttype xmlns=\"http://service.schoolblog.example/sso/user\">")
							.append("MOBILE_BLOG")
						.append("</clienttype>")
						.append("<username xmlns=\"http://service.schoolblog.example/sso/user\">")
							.append(userIdentity == null ? null : TextUtils.htmlEncode(userIdentity))
						.append("</username>")
						.append("<password xmlns=\"http://service.schoolblog.example/sso/user\">")
							.append(userCode == null ? null : TextUtils.htmlEncode(userCode))
						.append("</password>")
						.append("<applyname xmlns=\"http://service.schoolblog.example/sso/user\">")
							.append("手机客户端")
						.append("</applyname>")
					.append("</tns:ssoLoginRequest>")
				.append("</SOAP-ENV:Body>")
			.append("</SOAP-ENV:Envelope>");
    	String result = postXml("https://api.schoolblog.example/ws/sso/user", xml.toString());
    	if (result != null) {
    		XmlPullParser xmlParser = Xml.newPullParser();
    		xmlParser.setInput(new StringReader(result));
    		//开始解析  
    		int evtType = xmlParser.getEventType();
    		String tagName;
    		int resultCode = -1;
    		while(evtType != XmlPullParser.END_DOCUMENT) {
    			switch (evtType) {
    				case XmlPullParser.START_TAG:
    					tagName = xmlParser.getName();
    					if (tagName.equalsIgnoreCase("result")) {
    						resultCode = Integer.valueOf(xmlParser.nextText());
    					}
    					// ssousername and validateCode are stored whenever they appear, whatever
    					// the result code. Later JSON calls send them as "identity" and "code".
    					if (tagName.equalsIgnoreCase("ssousername")) {
    						setSsoUsername(xmlParser.nextText());
    					}
    					if (tagName.equalsIgnoreCase("validateCode")) {
    						setValidateCode(xmlParser.nextText());
    					}
    					break;
    			}
    			evtType = xmlParser.next();
    		}
    		return resultCode;
    	}
    	return -1;
    }
    
    /**
     * 刷新用户的留言/系统消息/评论回复未读数量
     * @throws ClientProtocolException
     */
    public void refreshUnreadCounts() throws ClientProtocolException {
    	// JSON errors are printed and swallowed here, but network and server errors still reach
    	// the caller as ClientProtocolException.
    	int commentCount, recommentCount, messageCount;
    	JSONObject data = new JSONObject();
    	try {
			data.put("clienttype", "MOBILE_BLOG");
			data.put("platform", "ANDROID_PLATFORM");
			data.put("code", getValidateCode());
			data.put("identity", getSsoUsername());
			data.put("currentuserid", getUserId());
			
			//提交数据
			String json = postJson("getusercommentandrecommendnum.json", data.toString());
			if (json != null) {
				String msg = null;
				data = new JSONObject(json);
				switch(data.getInt("code")) {
					case 1:
						commentCount = data.getInt("commentnum");
						recommentCount = data.getInt("recommendnum");
						messageCount = data.getInt("messagenum");
						// All three counts are read before any is stored, so a missing key leaves
						// every stored count unchanged. The setters skip negative values.
						setCommentUnreadCount(commentCount);
						setRecommentUnreadCount(recommentCount);
						setMessageUnreadCount(messageCount);
						break;
					default://其它错误
						msg = data.getString("error");
						break;
				}
				if (msg != null) {
					throw new ClientProtocolException(msg);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * 用户登出操作
     */
    public void logout() {
    	// Only clears the login flag. The SSO name, validate code and saved user info stay in
    	// preferences.
    	this.setLogin(false);
    }
    
    /**
     * 获取用户信息
     * @return
     * @throws ClientProtocolException
     */
    public BlogDetail fetchUser() throws ClientProtocolException {
    	// Returns null when there is no response or the JSON is malformed; only a non-1 code
    	// throws.
    	try{
    		JSONObject data = new JSONObject();
    		data.put("code", getValidateCode());
    		data.put("clienttype", "MOBILE_BLOG");
    		data.put("identity", getSsoUsername());
    		data.put("platform", "ANDROID_PLATFORM");
    		
    		//提交数据
    		String json = postJson("user.json", data.toString());
    		if (json != null) {
    			ContentFormatter parser = ContentFormatter.getInstance(this.context);
    			BlogDetail detail = null;
    			data = new JSONObject(json);
    			switch(data.getInt("code")) {
    				case 1:
    					JSONObject userObject = data.getJSONObject("userinfo");
    					detail = parser.parseUserProfile(userObject);
    					// Saving needs an "id" in userinfo; without one nothing is stored, but the
    					// parsed profile is still returned.
    					this.saveUserInfo(userObject.toString());
    					break;
    				default://其它错误
    					throw new ClientProtocolException(data.getString("error"));
    			}
    			return detail;
    		}
    	} catch (JSONException e) {
			e.printStackTrace();
    	}
		return null;
    }
    
    public LinkedList getNewArticles(boolean refresh, long articleId) throws ClientProtocolException, JSONException {
    	JSONObject data = new JSONObject();
    	LinkedList results = new LinkedList();
    	data.put("clienttype", "MOBILE_BLOG");
    	data.put("platform", "ANDROID_PLATFORM");
    	// Only one anchor is sent. With refresh, id 500 gives sinceid 500 and maxid 0; without
    	// refresh it gives sinceid 0 and maxid 500.
    	data.put("sinceid", refresh ? articleId : 0);
    	data.put("maxid", !refresh ? articleId : 0);
    	data.put("pagesize", 20);
    	
    	//提交数据
		String json = postJson("newarticles.json", data.toString());
		if (json != null) {
			data = new JSONObject(json);
			int code = data.getInt("code");
			switch(code) {
				case 1:
					//解析文章列表
					JSONArray articles = data.getJSONArray("articles");
					int count = articles.length();
					ContentFormatter parser = ContentFormatter.getInstance(this.context);
					for (int i = 0; i < count; i++) {
						results.add(parser.parseBlog(articles.getJSONObject(i)));
					}
					break;
				default://其它错误
					throw new ClientProtocolException(data.getString("error"));
			}
		}
    	// Empty, not null, when there is no response.
    	return results;
    }
}
