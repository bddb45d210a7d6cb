/*
 * Wraps the blog server's user endpoints. Each method builds a JSON body with the SSO username,
 * the validation code and fixed client and platform tags, then posts it through postJson to a
 * named .json endpoint and reads an integer "code" from the reply. A code of 1 means success, and
 * the payload is turned into models through the shared ContentFormatter. Any other code throws
 * ClientProtocolException with the reply's "error" or "result" text. When postJson returns null,
 * parsing is skipped and the method returns its starting value: a blank BlogDetail, an empty list
 * or false.
 */
package com.tordavan.blog.api;

import android.content.Context;

import com.tordavan.blog.R;
import com.tordavan.blog.cache.ContentFormatter;
import com.tordavan.blog.model.BlogDetail;
import com.tordavan.blog.model.BlogRecord;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserApi extends BaseApiClient {

	/**
	 * Turns JSON user and article objects into models in every success branch below.
	 */
	private final ContentFormatter parser;

	public UserApi(Context context) {
		super(context);
		parser = ContentFormatter.getInstance(context);
	}

	/**
	 * Sends both the target id and the caller's own id as currentuserid. A null reply yields a
	 * blank BlogDetail, never null. A missing "userinfo" or "error" key raises JSONException
	 * instead of ClientProtocolException.
	 */
	public BlogDetail getUserById(long id) throws ClientProtocolException,
			JSONException {
		BlogDetail user = new BlogDetail();

		JSONObject jsonParam = new JSONObject();
		jsonParam.put("identity", getSsoUsername());
		jsonParam.put("code", getValidateCode());
		jsonParam.put("clienttype", "MOBILE_BLOG");
		jsonParam.put("platform", "ANDROID_PLATFORM");
		jsonParam.put("id", id);
		jsonParam.put("currentuserid", getUserId());
		String url = "getuserbyid.json";
		String resp = postJson(url, jsonParam.toString());
		if (resp != null) {
			JSONObject json = new JSONObject(resp);
			switch (json.getInt("code")) {
			case 1:
				JSONObject info = json.getJSONObject("userinfo");
				user = parser.parseUserProfile(info);
				break;
			case 0:
			default:
				throw new ClientProtocolException(json.getString("error"));
			}
		}
		return user;
	}
	/**
	 * Same request and result rules as getUserById, with the target chosen by nickname instead of
	 * numeric id.
	 */
	public BlogDetail getUserByNickname(String nickname)
			throws ClientProtocolException, JSONException {
		BlogDetail user = new BlogDetail();

		JSONObject jsonParam = new JSONObject();
		jsonParam.put("identity", getSsoUsername());
		jsonParam.put("code", getValidateCode());
		jsonParam.put("clienttype", "MOBILE_BLOG");
		jsonParam.put("platform", "ANDROID_PLATFORM");
		jsonParam.put("nickname", nickname);
		jsonParam.put("currentuserid", getUserId());
		String url = "getuserbynickname.json";
		String resp = postJson(url, jsonParam.toString());
		if (resp != null) {
			JSONObject json = new JSONObject(resp);
			switch (json.getInt("code")) {
			case 1:
				JSONObject info = json.getJSONObject("userinfo");
				user = parser.parseUserProfile(info);
				break;
			case 0:
			default:
				throw new ClientProtocolException(json.getString("error"));
			}
		}
		return user;
	}

	/**
	 * 提权搜索用户（1：搜索全部用户（全部角色方式）2：搜索老师用户3：搜索管理人员4：搜索生活用户5：搜索学生用户）
	 * @param roletype 
	 * 			提权搜索用户（1：搜索全部用户（全部角色方式）2：搜索老师用户3：搜索管理人员4：搜索生活用户5：搜索学生用户）
	 * @param title
	 *            搜索标题
	 * @param sinceid
	 *            最小标识
	 */
	public LinkedList searchUsers(int roletype,String title, long sinceid)
			throws ClientProtocolException, JSONException {
		LinkedList users = new LinkedList();
		
		JSONObject jsonParam = new JSONObject();
		jsonParam.put("identity", getSsoUsername());
		jsonParam.put("code", getValidateCode());
		jsonParam.put("clienttype", "MOBILE_BLOG");
		jsonParam.put("platform", "ANDROID_PLATFORM");
		jsonParam.put("id", getUserId()); //搜索人的id
		jsonParam.put("title", title);
		jsonParam.put("sinceid", sinceid);
		// maxid is fixed at 0 and pagesize at twenty, so only sinceid moves the page here.
		jsonParam.put("maxid", 0);
		jsonParam.put("pagesize", 20);
		
		// This default covers any roletype outside 1 to 5, so case 1 only restates it. For
		// example, roletype 3 posts to searchmanageusers.json and roletype 9 posts to
		// searchallusers.json.
		String url="searchallusers.json";
		switch (roletype) {
		case 1:
			url = "searchallusers.json";
			break;
		case 2:
			url = "searchteachusers.json";
			break;
		case 3:
			url = "searchmanageusers.json";
			break;
		case 4:
			url = "searchlifeusers.json";
			break;
		case 5:
			url = "searchlearnusers.json";
			break;
		}
		String resp = postJson(url, jsonParam.toString());
		if (resp != null) {
			JSONObject json = new JSONObject(resp);

			switch (json.getInt("code")) {
			case 1:
				// Entries are parsed one by one and appended, so the list keeps the server's
				// order. An empty array gives an empty list.
				JSONArray jsonusers = json.getJSONArray("users");
				int count = jsonusers.length();
				for (int i = 0; i < count; i++) {
					JSONObject userObject = jsonusers.getJSONObject(i);
					BlogDetail userdetail = parser.parseUserProfile(userObject);
					users.add(userdetail);
				}

				break;
			case 0:
			default:
				throw new ClientProtocolException(json.getString("error"));
			}
		}

		return users;
	}


	/**
	 * Lists the friends of uid, twenty per page. The cursor's meaning depends on isRefresh: it
	 * goes out as sinceid on refresh and as maxid otherwise.
	 */
	public LinkedList getFriendUsers(long uid, boolean isRefresh, long sinceid)
			throws ClientProtocolException, JSONException {
		LinkedList users = new LinkedList();

		JSONObject jsonParam = new JSONObject();
		jsonParam.put("identity", getSsoUsername());
		jsonParam.put("code", getValidateCode());
		jsonParam.put("clienttype", "MOBILE_BLOG");
		jsonParam.put("platform", "ANDROID_PLATFORM");
		jsonParam.put("id", uid);
		jsonParam.put("currentuserid", getUserId());
		// The unused cursor field is sent as 0. For example, isRefresh=false with sinceid=120
		// sends sinceid 0 and maxid 120, while isRefresh=true sends sinceid 120 and maxid 0.
		jsonParam.put("sinceid", isRefresh ? sinceid : 0);
		jsonParam.put("maxid", isRefresh ? 0 : sinceid);
		jsonParam.put("pagesize", 20);
		String url = "getfriendusers.json";
		String resp = postJson(url, jsonParam.toString());
		if (resp != null) {
			JSONObject json = new JSONObject(resp);
			switch (json.getInt("code")) {
			case 1:
				// Read once before the loop. When uid is the signed-in user, every returned friend
				// is marked followed. Friends of other users are left unfollowed.
				long current = getUserId();
				JSONArray jsonusers = json.getJSONArray("users");
				int count = jsonusers.length();
				for (int i = 0; i < count; i++) {
					JSONObject userObject = jsonusers.getJSONObject(i);
					BlogDetail userdetail = parser.parseUserProfile(userObject);
					if (current == uid) {
						userdetail.setFollowed(true);
					}
					users.add(userdetail);
				}
				break;
			case 0:
			default:
				throw new ClientProtocolException(json.getString("error"));
			}
		}

		return users;
	}

	/**
	 * Articles of uid, optionally narrowed by subjectid. Paging follows the same sinceid/maxid
	 * swap as getFriendUsers. Items come from parseBlog.
	 */
	public LinkedList getUserArticles(long uid, boolean isRefresh, long sinceid,
			long subjectid) throws ClientProtocolException,
			JSONException {
		LinkedList articles = new LinkedList();

		JSONObject jsonParam = new JSONObject();
		jsonParam.put("identity", getSsoUsername());
		jsonParam.put("code", getValidateCode());
		jsonParam.put("clienttype", "MOBILE_BLOG");
		jsonParam.put("platform", "ANDROID_PLATFORM");
		jsonParam.put("sinceid", isRefresh ? sinceid : 0);
		jsonParam.put("maxid", isRefresh ? 0 : sinceid);
		jsonParam.put("subjectid", subjectid);
		jsonParam.put("pagesize", 20);
		// The owner goes under "userid" here, not "id" as in the other calls.
		jsonParam.put("userid", uid);
		String url = "userarticles.json";

		String resp = postJson(url, jsonParam.toString());
		if (resp != null) {
			JSONObject json = new JSONObject(resp);
			switch (json.getInt("code")) {
			case 1:
				JSONArray jsonArticles = json.getJSONArray("articles");
				int count = jsonArticles.length();
				for (int i = 0; i < count; i++) {
					JSONObject articleObject = jsonArticles.getJSONObject(i);
					// parseBlog's result is stored in a raw list, so callers must cast each
					// element themselves.
					Object article = parser.parseBlog(articleObject);
					articles.add(article);
				}

				break;
			case 0:
			default:
				throw new ClientProtocolException(json.getString("error"));
			}
		}

		return articles;
	}

	/**
	 * Sends the caller as id, the other user as friendid, and isBlack as 1 or 0. It returns true
	 * only on code 1. Every other code throws with the reply's "result" text, and a null reply
	 * returns false.
	 */
	public boolean addFriend(long uid, boolean isBlack)
			throws ClientProtocolException, JSONException {
		boolean results = false;

		JSONObject jsonParam = new JSONObject();
		jsonParam.put("code", getValidateCode());
		jsonParam.put("clienttype", "MOBILE_BLOG");

		jsonParam.put("platform", "ANDROID_PLATFORM");
		jsonParam.put("identity", getSsoUsername());
		jsonParam.put("id", getUserId());
		jsonParam.put("friendid", uid);
		jsonParam.put("isblack", isBlack ? 1 : 0);
		String resp = postJson("addfrienduser.json", jsonParam.toString());
		if (resp != null) {
			JSONObject json = new JSONObject(resp);

			switch (json.getInt("code")) {
			case 1:
				results = true;
				break;
			case 0:
				results = false;
			default:
				throw new ClientProtocolException(json.getString("result"));
			}
		}

		return results;
	}

	/**
	 * Same fields as addFriend but without isblack. The true, throw and false outcomes follow the
	 * same rules.
	 */
	public boolean deleteFriend(long uid) throws ClientProtocolException,
			JSONException {
		boolean results = false;

		JSONObject jsonParam = new JSONObject();
		jsonParam.put("code", getValidateCode());
		jsonParam.put("clienttype", "MOBILE_BLOG");

		jsonParam.put("platform", "ANDROID_PLATFORM");
		jsonParam.put("identity", getSsoUsername());
		jsonParam.put("id", getUserId());
		jsonParam.put("friendid", uid);
		String resp = postJson("deletefrienduser.json", jsonParam.toString());
		if (resp != null) {
			JSONObject json = new JSONObject(resp);

			switch (json.getInt("code")) {
			case 1:
				results = true;
				break;
			case 0:
				results = false;
			default:
				throw new ClientProtocolException(json.getString("result"));
			}
		}

		return results;
	}

	/**
	 * 用户博文分类（首项为全部博文）
	 * 
	 * @param uid
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 */
	public List getBlogTypes(long uid) throws ClientProtocolException,
			JSONException {
		// Declared as LinkedList so the leading record can be added with addFirst; it is returned
		// as a plain List.
		LinkedList types = new LinkedList();
		JSONObject jsonParam = new JSONObject();
		jsonParam.put("identity", getSsoUsername());
		jsonParam.put("code", getValidateCode());
		jsonParam.put("clienttype", "MOBILE_BLOG");
		jsonParam.put("platform", "ANDROID_PLATFORM");
		// No currentuserid is sent; id names the user whose categories are listed.
		jsonParam.put("id", uid);
		String url = "getuserblogtypes.json";
		String resp = postJson(url, jsonParam.toString());
		if (resp != null) {
			JSONObject json = new JSONObject(resp);
			switch (json.getInt("code")) {
			case 1:
				JSONArray jsonSubjects = json.getJSONArray("subjects");
				int count = jsonSubjects.length();
				for (int i = 0; i < count; i++) {
					JSONObject subject = jsonSubjects.getJSONObject(i);
					BlogRecord record = new BlogRecord();
					record.setId(subject.getLong("id"));
					record.setTitle(subject.getString("name"));
					// Every record, including the leading one, gets the same drawable and starts
					// unchecked.
					record.setLevel(R.drawable.tordavan_v1_0_icon_green);
					record.setChecked(false);
					types.add(record);
				}
				// Built after the loop and inserted at index 0 with id 0, so it precedes all
				// server categories. An empty "subjects" array still yields this one record.
				BlogRecord record = new BlogRecord();
				record.setId(0);
				record.setTitle("全部博文");
				record.setLevel(R.drawable.tordavan_v1_0_icon_green);
				record.setChecked(false);
				types.addFirst(record);

				break;
			case 0:
			default:
				throw new ClientProtocolException(json.getString("error"));
			}
		}

		return types;
	}

	/**
	 * Sends only the content plus identity and validation fields, with no user id. It returns true
	 * on code 1. Other codes throw with the "result" text, and a null reply returns false.
	 */
	public boolean sendSuggestion(String content)
			throws ClientProtocolException, JSONException {
		boolean results = false;

		JSONObject jsonParam = new JSONObject();
		jsonParam.put("code", getValidateCode());
		jsonParam.put("clienttype", "MOBILE_BLOG");
		jsonParam.put("platform", "ANDROID_PLATFORM");
		jsonParam.put("content", content);
		jsonParam.put("identity", getSsoUsername());
		String resp = postJson("suggestion.json", jsonParam.toString());
		if (resp != null) {
			JSONObject json = new JSONObject(resp);
			switch (json.getInt("code")) {
			case 1:
				results = true;
				break;
			case 0:
				results = false;
			default:
				throw new ClientProtocolException(json.getString("result"));
			}
		}

		return results;
	}
}
