/*
 * Wraps the blog server's JSON endpoints for posting comments, recommending articles, and fetching
 * comment pages, single articles and article lists. Each call builds a JSON body with the
 * validation code, client type, platform and the identity from getSsoUsername. It posts that body
 * through postJson to a named endpoint and treats a reply whose code is 1 as success. Any other
 * code becomes a ClientProtocolException carrying the reply's error or result text. Replies are
 * parsed by the shared ContentFormatter, and the home list (type 1) is cached per user in column 0
 * of HomeBlogDao.
 */
package com.tordavan.blog.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.tordavan.blog.cache.AppUtils;
import com.tordavan.blog.cache.ContentFormatter;
import com.tordavan.blog.db.home.HomeBlogDao;
import com.tordavan.blog.model.BlogDetail;
import com.tordavan.blog.model.BlogItem;

import java.net.SocketException;
import java.util.LinkedList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleApi extends BaseApiClient {

	/**
	 * Cache for the home list; listArticles reads and rewrites the current user's rows in column
	 * 0.
	 */
	private final HomeBlogDao articleCache;
	private final ContentFormatter parser;
	/**
	 * Kept so listArticles can build a UserApi for list type 2.
	 */
	private final Context context;

	public ArticleApi(Context context) {
		super(context);
		this.context = context;
		articleCache = new HomeBlogDao(context);
		parser = ContentFormatter.getInstance(context);
	}

	/**
	 * Returns false without contacting the server when no local IP is found, false when postJson
	 * returns null, and true when the reply code is 1; any other code throws
	 * ClientProtocolException with the reply's result text.
	 */
	public boolean saveComment(String commentBody, long logid, long userId,
			String title) throws ClientProtocolException, JSONException {

		String localIp;
		AppUtils util = new AppUtils();
		try {
			localIp = util.getLocalIpAddress();
		} catch (SocketException e) {
			e.printStackTrace();
			return false;
		}
		if (localIp == null)
			return false;

		boolean commentAdded = false;
		try {
			JSONObject extra = new JSONObject();
			// The nickname and site sent with the comment come from the stored user info, parsed
			// as a profile.
			JSONObject info = new JSONObject(getUserInfo());
			BlogDetail profile = parser.parseUserProfile(info);
			extra.put("code", getValidateCode());
			extra.put("clienttype", "MOBILE_BLOG");
			extra.put("platform", "ANDROID_PLATFORM");
			extra.put("logid", logid);
			extra.put("content", commentBody);
			extra.put("nickname", profile.getNickname());
			extra.put("userid", userId);
			extra.put("identity", getSsoUsername());
			extra.put("site", profile.getSite());
			extra.put("title", title);
			extra.put("ip", localIp);

			String response = postJson("savecomment.json", extra.toString());

			if (response != null) {

				JSONObject json = new JSONObject(response);

				int code = json.getInt("code");
				if (code == 1) {
					commentAdded = true;
				} else {
					throw new ClientProtocolException(json.getString("result"));
				}
			}
		} catch (Exception e) {
			// The catch also receives the ClientProtocolException thrown above; rethrow passes it
			// and any parse or network exception on unwrapped, so callers get the original type.
			throw ArticleApi.<RuntimeException>rethrow(e);
		}
		return commentAdded;
	}

	/**
	 * Same flow as saveComment, but the passed id goes in authorid while the user id and username
	 * come from the stored profile, and a failure code throws with the reply's error text.
	 */
	public boolean recommendArticle(long userId, long logid) throws ClientProtocolException, JSONException {

		String localIp;
		AppUtils util = new AppUtils();
		try {
			localIp = util.getLocalIpAddress();
		} catch (SocketException e) {
			e.printStackTrace();
			return false;
		}
		if (localIp == null)
			return false;

		boolean recommended = false;
		try {
			JSONObject extra = new JSONObject();
			JSONObject info = new JSONObject(getUserInfo());
			BlogDetail profile = parser.parseUserProfile(info);
			extra.put("clienttype", "MOBILE_BLOG");
			extra.put("platform", "ANDROID_PLATFORM");
			extra.put("userid", profile.getId());
			extra.put("username", profile.getUsername());
			// isguest is 0 when logged in and 1 otherwise.
			extra.put("isguest", isLogin() ? 0: 1);
			extra.put("authorid", userId);
			extra.put("logid", logid);
			extra.put("ip", localIp);
			extra.put("code", getValidateCode());
			extra.put("identity", getSsoUsername());

			String response = postJson("recommendarticle.json",
					extra.toString());

			if (response != null) {

				JSONObject json = new JSONObject(response);

				int code = json.getInt("code");
				if (code == 1) {
					recommended = true;
				} else {
					throw new ClientProtocolException(json.getString("error"));
				}
			}
		} catch (Exception e) {
			throw ArticleApi.<RuntimeException>rethrow(e);
		}
		return recommended;
	}

	/**
	 * Fetches one page of up to 20 comments for a post, each parsed as a guest message; the list
	 * is empty when postJson returns null.
	 */
	public LinkedList listComments(boolean isPullDown, long postId, long minId) throws ClientProtocolException, JSONException {

		LinkedList comments = new LinkedList();
		try {
			JSONObject extra = new JSONObject();
			extra.put("code", getValidateCode());
			extra.put("clienttype", "MOBILE_BLOG");
			extra.put("platform", "ANDROID_PLATFORM");
			extra.put("logid", postId);
			// minId is the paging anchor: a pull-down sends it as sinceid with maxid 0, otherwise
			// it goes as maxid with sinceid 0; for example, minId 500 on a pull-down gives sinceid
			// 500 and maxid 0.
			extra.put("sinceid", isPullDown ? minId : 0L);
			extra.put("maxid", isPullDown ? 0L : minId);
			extra.put("pagesize", 20);
			extra.put("identity", getSsoUsername());
			extra.put("userid", getUserId());

			String response = postJson("articlecomments.json", extra.toString());

			if (response != null) {

				JSONObject json = new JSONObject(response);

				int code = json.getInt("code");
				switch (code) {
				case 1:

					JSONArray messages = json.getJSONArray("comments");
					int resultSize = messages.length();
					for (int i = 0; i < resultSize; i++) {
						final JSONObject commentObject = messages.getJSONObject(i);
						comments.add(parser.parseGuestMessage(commentObject));
					}
					break;
				default:
					throw new ClientProtocolException(json.getString("error"));
				}
			}
		} catch (Exception e) {
			throw ArticleApi.<RuntimeException>rethrow(e);
		}
		return comments;
	}

	/**
	 * Returns null when postJson returns null; otherwise it returns the parsed article or throws
	 * ClientProtocolException.
	 */
	public BlogItem fetchArticle(long postId) throws ClientProtocolException, JSONException {

		BlogItem blogPost = null;
		try {
			JSONObject extra = new JSONObject();
			extra.put("identity", this.getSsoUsername());
			extra.put("code", getValidateCode());
			extra.put("clienttype", "MOBILE_BLOG");
			extra.put("platform", "ANDROID_PLATFORM");
			extra.put("logid", postId);

			String response = postJson("article.json", extra.toString());

			if (response != null) {

				JSONObject json = new JSONObject(response);

				int code = json.getInt("code");
				switch (code) {
				case 1:
					final JSONObject blogItem = json.getJSONObject("article");
					blogPost = parser.parseBlog(blogItem);

					break;
				default:
					throw new ClientProtocolException(json.getString("error"));
				}
			}
		} catch (Exception e) {
			throw ArticleApi.<RuntimeException>rethrow(e);
		}
		return blogPost;
	}

	/**
	 * listType 1 is the cached user-and-friends list, 2 the user's own articles via UserApi, and 3
	 * the friends' list without caching; any other value returns an empty list with no request.
	 */
	public LinkedList listArticles(int listType, boolean isPullDown, long minId) throws ClientProtocolException, JSONException {

		LinkedList blogItems = new LinkedList();
		try {
			JSONObject extra = new JSONObject();
			extra.put("identity", this.getSsoUsername());
			extra.put("code", getValidateCode());
			extra.put("clienttype", "MOBILE_BLOG");
			extra.put("platform", "ANDROID_PLATFORM");
			extra.put("sinceid", isPullDown ? minId : 0L);
			extra.put("maxid", isPullDown ? 0L : minId);
			extra.put("pagesize", 20);
			extra.put("userid", getUserId());

			switch (listType) {
			case 1:

				// A fresh pull-down (minId 0) is served from the cache when rows exist, skipping
				// the network entirely.
				if (isPullDown && minId == 0) {
					blogItems = articleCache.queryByUserAndColumn(getUserId(),
							0);
					if (!blogItems.isEmpty())
						break;
				}

				String response = postJson("userandfriendarticles.json",
						extra.toString());

				if (response != null) {

					JSONObject json = new JSONObject(response);

					int code = json.getInt("code");
					switch (code) {
					case 1:

						final SQLiteDatabase db = articleCache
								.getWritableDatabase();
						JSONArray articles = json.getJSONArray("articles");
						final int resultSize = articles.length();
						// A full page of 20 or more replaces the cached column; a shorter
						// pull-down is added to the rows already stored.
						if (isPullDown && resultSize >= 20)
							articleCache.deleteByColumn(db, 0);
						for (int i = 0; i < resultSize; i++) {
							final JSONObject blogItem = articles
									.getJSONObject(i);
							final BlogItem item = parser.parseBlog(blogItem);
							// Pulled-down items go to the cache, not the returned list, which is
							// reread from the cache after the database is closed; older pages
							// bypass the cache.
							if (isPullDown) {
								articleCache.insertBlogForUser(db, getUserId(),
										0, item);
							} else {
								blogItems.add(item);
							}
						}
						articleCache.close(db, null);
						if (isPullDown) {
							blogItems = articleCache.queryByUserAndColumn(
									getUserId(), 0);
						}
						break;
					default:
						throw new ClientProtocolException(
								json.getString("error"));
					}
				}
				break;
			case 2:
				// Delegates with the current user id and 0 as the last argument; the extra body
				// built above is not used here.
				UserApi userApi = new UserApi(context);
				blogItems = userApi.getUserArticles(getUserId(), isPullDown,
						minId, 0L);
				break;
			case 3:
				// response is the variable declared in case 1, since all cases of a switch share
				// one scope.
				response = postJson("friendarticles.json", extra.toString());

				if (response != null) {
					JSONObject json = new JSONObject(response);

					int code = json.getInt("code");
					switch (code) {
					case 1:
						JSONArray articles = json.getJSONArray("articles");
						final int resultSize = articles.length();
						for (int i = 0; i < resultSize; i++) {
							final JSONObject blogItem = articles
									.getJSONObject(i);
							final BlogItem item = parser.parseBlog(blogItem);
							blogItems.add(item);
						}
						break;
					default:
						throw new ClientProtocolException(
								json.getString("error"));
					}
				}
				break;
			}
		} catch (Exception e) {
			throw ArticleApi.<RuntimeException>rethrow(e);
		}
		return blogItems;
	}

	/**
	 * Rethrows the given exception unchanged, without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(
			Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable is thrown as is; the
		// RuntimeException return type only lets callers write throw rethrow(e).
		throw (T) thrown;
	}

}
