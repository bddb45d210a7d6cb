package com.tordavan.blog.api;

import android.content.Context;

import com.tordavan.blog.cache.AppUtils;
import com.tordavan.blog.cache.ContentFormatter;
import com.tordavan.blog.model.BlogDetail;

import java.net.SocketException;
import java.util.LinkedList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageApiClient extends BaseApiClient {
	
	/**
	 * One formatter instance, fetched once and shared by every request method.
	 */
	private final ContentFormatter parser;

	public MessageApiClient(Context context) {
		super(context);
		parser = ContentFormatter.getInstance(context);
	}
	
	/**
	 * 获取用户评论
	 * @param user
	 * @param categoryId
	 * @param refresh
	 * @param anchorId
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 */
	public LinkedList getComments(BlogDetail user, int categoryId, 
								  boolean refresh, long anchorId) throws ClientProtocolException, JSONException {
		// user must be non-null, because its id and nickname are read unconditionally.
		LinkedList results = new LinkedList();
    	JSONObject data = new JSONObject();
    	data.put("code", getValidateCode());
    	data.put("clienttype", "MOBILE_BLOG");
    	data.put("platform", "ANDROID_PLATFORM");
    	// Same paging as the article lists: refresh sends the anchor as sinceid, otherwise as
    	// maxid, and the other field is 0.
    	data.put("sinceid", refresh ? anchorId : 0);
    	data.put("maxid", !refresh ? anchorId : 0);
    	data.put("pagesize", 20);
    	data.put("identity", getSsoUsername());
    	data.put("userid", user.getId());
    	data.put("nickname", user.getNickname());
    	
    	// categoryId 1, 2 and 3 pick the endpoint; any other value falls back to
    	// userallcomments.json.
    	String url = "userallcomments.json";
    	switch(categoryId) {
    		case 1:
    			url = "userallcomments.json";
    			break;
    		case 2:
    			url = "userreceivecomments.json";
    			break;
    		case 3:
    			url = "usercomments.json";
    			break;
    	}
    	
    	//提交数据
		String json = postJson(url, data.toString());
		if (json != null) {
			data = new JSONObject(json);
			int code = data.getInt("code");
			switch(code) {
				case 1:
					JSONArray comments = data.getJSONArray("comments");
					int count = comments.length();
					JSONObject messageBean;
					for(int i = 0; i < count; i++) {
						messageBean = comments.getJSONObject(i);
						results.add(parser.parseGuestMessage(messageBean));
					}
					break;
				default://其它错误
					throw new ClientProtocolException(data.getString("error"));
			}
		}
		return results;
	}
	
	/**
	 * 取得用户留言
	 * @param refresh
	 * @param anchorId
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 */
	public LinkedList getMessages(boolean refresh, long anchorId) throws ClientProtocolException, JSONException {
		LinkedList results = new LinkedList();
    	JSONObject data = new JSONObject();
    	data.put("code", getValidateCode());
    	data.put("clienttype", "MOBILE_BLOG");
    	data.put("platform", "ANDROID_PLATFORM");
    	data.put("sinceid", refresh ? anchorId : 0);
    	data.put("maxid", !refresh ? anchorId : 0);
    	data.put("pagesize", 20);
    	data.put("identity", getSsoUsername());
    	// The user id comes from saved preferences and is sent under "id", not "userid".
    	data.put("id", getUserId());
    	
    	//提交数据
		String json = postJson("usermessages.json", data.toString());
		if (json != null) {
			data = new JSONObject(json);
			switch(data.getInt("code")) {
				case 1:
					JSONArray messages = data.getJSONArray("messages");
					int count = messages.length();
					JSONObject messageObject;
					for(int i = 0; i < count; i++) {
						messageObject = messages.getJSONObject(i);
						results.add(parser.parseMessage(messageObject));
					}
					break;
				default://其它错误
					throw new ClientProtocolException(data.getString("error"));
			}
		}
		return results;
	}
	
	/**
	 * 清空评论未读
	 */
	public void clearCommentUnread() {
		// Every failure is printed and swallowed, so callers never learn whether the server
		// cleared the count.
		JSONObject data = new JSONObject();
		try {
			data.put("clienttype", "MOBILE_BLOG");
			data.put("platform", "ANDROID_PLATFORM");
			data.put("code", getValidateCode());
			data.put("identity", getSsoUsername());
			data.put("currentuserid", getUserId());
			
			//提交数据
			String json = postJson("updateusercommentnum.json", data.toString());
			if (json != null) {
				String msg = null;
				data = new JSONObject(json);
				switch(data.getInt("code")) {
					case 1:
						// The local count is reset only when the server answers code 1.
						setCommentUnreadCount(0);
						break;
					default://其它错误
						msg = data.getString("error");
						break;
				}
				if (msg != null) {
					// Caught by this method's own catch below, so it only reaches the log.
					throw new ClientProtocolException(msg);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 清空系统消息未读
	 */
	public void clearMessageUnread() {
		JSONObject data = new JSONObject();
		try {
			data.put("clienttype", "MOBILE_BLOG");
			data.put("platform", "ANDROID_PLATFORM");
			data.put("code", getValidateCode());
			data.put("identity", getSsoUsername());
			data.put("currentuserid", getUserId());
			
			//提交数据
			String json = postJson("updateusermessagenum.json", data.toString());
			if (json != null) {
				String msg = null;
				data = new JSONObject(json);
				switch(data.getInt("code")) {
					case 1:
						setMessageUnreadCount(0);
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
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 清空赞文章未读
	 */
	public void clearRecommendUnread() {
		JSONObject data = new JSONObject();
		try {
			data.put("clienttype", "MOBILE_BLOG");
			data.put("platform", "ANDROID_PLATFORM");
			data.put("code", getValidateCode());
			data.put("identity", getSsoUsername());
			data.put("currentuserid", getUserId());
			
			//提交数据
			String json = postJson("updateuserrecommendnum.json", data.toString());
			if (json != null) {
				String msg = null;
				data = new JSONObject(json);
				switch(data.getInt("code")) {
					case 1:
						setRecommentUnreadCount(0);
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
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 回复文章评论
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 */
	public boolean replyComment(long commentId, String commentText) throws ClientProtocolException, JSONException {
		// With no local IPv4 address, the method returns false before building or sending
		// anything.
		String ipv4 = null;
		try {
			ipv4 = new AppUtils().getLocalIpAddress();
		} catch (SocketException e) {
			e.printStackTrace();
		}
		if (ipv4 == null) {
			return false;
		}
		
		JSONObject data = new JSONObject();
		String userInfo = getUserInfo();
		// Reads the saved USERINFO. Before any fetchUser this is "{}", and the formatter gets an
		// empty object.
		JSONObject userObject = new JSONObject(userInfo);
		BlogDetail profile = parser.parseUserProfile(userObject);
		
		data.put("code", getValidateCode());
		data.put("clienttype", "MOBILE_BLOG");
		data.put("platform", "ANDROID_PLATFORM");
		data.put("content", commentText);
		data.put("nickname", profile.getNickname());
		data.put("userid", profile.getId());
		data.put("id", commentId);
		data.put("identity", getSsoUsername());
		data.put("ip", ipv4);
		
		//提交数据
		boolean flag = false;
		String json = postJson("replycomment.json", data.toString());
		if (json != null) {
			data = new JSONObject(json);
			switch(data.getInt("code")) {
				case 1:
					flag = true;
					break;
				default://其它错误
					// The failure text is read from "result", while the list calls read "error". A
					// missing key throws JSONException.
					throw new ClientProtocolException(data.getString("result"));
			}
		}
		return flag;
	}
	
	/**
	 * 发表留言
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 */
	public boolean sendMessage(long userId, String title, String content) throws ClientProtocolException, JSONException {
		// Same IPv4 precondition as replyComment: with no address, false is returned without a
		// request.
		String ipv4 = null;
		try {
			ipv4 = new AppUtils().getLocalIpAddress();
		} catch (SocketException e) {
			e.printStackTrace();
		}
		if (ipv4 == null) {
			return false;
		}
		
		JSONObject data = new JSONObject();
		String userInfo = getUserInfo();
		JSONObject userObject = new JSONObject(userInfo);
		BlogDetail profile = parser.parseUserProfile(userObject);
		
		data.put("code", getValidateCode());
		data.put("clienttype", "MOBILE_BLOG");
		data.put("platform", "ANDROID_PLATFORM");
		data.put("title", title);
		data.put("content", content);
		data.put("username", profile.getNickname());
		// userid is the argument passed in, while username and site come from the saved profile.
		data.put("userid", userId);
		data.put("identity", getSsoUsername());
		data.put("ip", ipv4);
		data.put("site", profile.getSite());
		
		//提交数据
		boolean flag = false;
		String json = postJson("saveusermessage.json", data.toString());
		if (json != null) {
			data = new JSONObject(json);
			switch(data.getInt("code")) {
				case 1:
					flag = true;
					break;
				default://其它错误
					// As in replyComment, the failure text is read from the "result" key.
					throw new ClientProtocolException(data.getString("result"));
			}
		}
		return flag;
	}
	
	/**
	 * 获取用户推荐的文章
	 * @param refresh
	 * @param articleId
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 */
	public LinkedList getRecommendedArticles(boolean refresh, long articleId) throws ClientProtocolException, JSONException {
		// Paging works like getNewArticles, but for the saved user id and with the session
		// identity and code attached.
		LinkedList results = new LinkedList();
    	JSONObject data = new JSONObject();
    	data.put("identity", getSsoUsername());
    	data.put("code", getValidateCode());
    	data.put("clienttype", "MOBILE_BLOG");
    	data.put("platform", "ANDROID_PLATFORM");
    	data.put("sinceid", refresh ? articleId : 0);
    	data.put("maxid", !refresh ? articleId : 0);
    	data.put("pagesize", 20);
    	data.put("userid", getUserId());
    	
    	//提交数据
		String json = postJson("recommendarticles.json", data.toString());
		if (json != null) {
			data = new JSONObject(json);
			switch(data.getInt("code")) {
				case 1:
					//解析文章列表
					JSONArray articles = data.getJSONArray("articles");
					int count = articles.length();
					JSONObject blogObject;
					for (int i = 0; i < count; i++) {
						blogObject = articles.getJSONObject(i);
						results.add(parser.parseBlog(blogObject));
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
