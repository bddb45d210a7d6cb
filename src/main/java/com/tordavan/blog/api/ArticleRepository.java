/*
 * Fetches pages of articles and user search results by posting JSON through the inherited
 * postJson, and turns each returned entry into a model with the shared ContentFormatter. Feed
 * methods map a tab to a cache column in HomeBlogDao. A refresh may answer from that column alone;
 * otherwise it writes the fetched page there and rereads the whole column, while loading more
 * returns only the fetched page. Every request carries anchorId in exactly one of sinceid or
 * maxid, chosen by refresh, with 0 in the other. Search and recommendation methods use no cache,
 * and a response code other than 1 becomes a ClientProtocolException carrying the server's error
 * text.
 */
package com.tordavan.blog.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.tordavan.blog.cache.ContentFormatter;
import com.tordavan.blog.db.home.HomeBlogDao;
import com.tordavan.blog.model.BlogItem;

public class ArticleRepository extends BaseApiClient {

	/**
	 * Shared instance from ContentFormatter.getInstance that maps each JSON entry to a BlogItem or
	 * a user profile.
	 */
	private final ContentFormatter mapper;
	/**
	 * Column-keyed cache; each feed method opens its writable database only for a successful
	 * response and closes it before re-reading the column.
	 */
	private final HomeBlogDao dbHelper;

	public ArticleRepository(Context context) {
		super(context);
		mapper = ContentFormatter.getInstance(context);
		dbHelper = new HomeBlogDao(context);
	}

	/**
	 * Feed for classid 61: tab 1 reads and writes column 1 with isbest 1, tab 2 column 2 with
	 * isbest 0. The raw LinkedList holds BlogItem values.
	 */
	@SuppressWarnings("rawtypes")
	public LinkedList loadArticles(final int tab, final boolean refresh, final long anchorId) throws ClientProtocolException, JSONException {
		LinkedList<BlogItem> blogs = new LinkedList<BlogItem>();
		boolean isRecommend = true;
		// Defaults for a tab other than 1 or 2: column 2 with isbest 1, and no cache read, so the
		// list starts empty.
		int columnId = 2;
		switch (tab) {
			case 1:
				columnId = 1;
				isRecommend = true;
				blogs = dbHelper.queryByColumn(columnId);
				break;

			case 2:
				columnId = 2;
				isRecommend = false;
				blogs = dbHelper.queryByColumn(columnId);
				break;
		}
		// Loading more answers the older page alone; the cached rows are already on screen.
		if (!refresh) {
			blogs.clear();
		}
		// The request is skipped only on a refresh with anchorId 0 and a non-empty column, which
		// returns the cached rows as they are. Example: refresh, anchor 0, 15 cached rows gives
		// those 15 with no request; refresh with anchor 900 still asks the server.
		if (!refresh || anchorId != 0 || blogs.isEmpty()) {
			JSONObject params = new JSONObject();
			params.put("identity", getSsoUsername());
			params.put("code", getValidateCode());
			params.put("clienttype", "MOBILE_BLOG");
			params.put("platform", "ANDROID_PLATFORM");
			// Refresh with anchor 900 sends sinceid 900 and maxid 0; loading more with anchor 850
			// sends sinceid 0 and maxid 850.
			params.put("sinceid", refresh ? anchorId : 0);
			params.put("maxid", refresh ? 0 : anchorId);
			params.put("pagesize", 20);
			params.put("classid", 61);
			params.put("isbest", isRecommend ? 1 : 0);
			String responseStr = postJson("commonteachstudyarticles.json", params.toString());

			// A null response leaves the list as built so far: the cached rows on refresh, an
			// empty list when loading more.
			if (responseStr != null) {
				JSONObject response = new JSONObject(responseStr);
				int code = response.getInt("code");
				switch (code) {
					case 1:
						SQLiteDatabase db = dbHelper.getWritableDatabase();
						JSONArray blogsJSON = response.getJSONArray("articles");
						int count = blogsJSON.length();
						// On refresh a full page of 20 or more entries replaces the column's
						// cached rows, while a shorter page is inserted beside them. Example: 20
						// entries clear column 1 first; 7 entries are added to what is already
						// cached.
						if (refresh && count >= 20) {
							dbHelper.deleteByColumn(db, columnId);
						}
						for (int i = 0; i < count; i++) {
							JSONObject blogObj = blogsJSON.getJSONObject(i);
							BlogItem blog = mapper.parseBlog(blogObj);
							// On refresh entries go only into the cache; when loading more they go
							// only into the returned list and are never cached.
							if (refresh) {
								dbHelper.insertBlog(db, columnId, blog);
							} else {
								blogs.add(blog);
							}
						}
						dbHelper.close(db, null);
						// Re-reading makes a refresh return the column's whole cached contents,
						// not just the page just fetched.
						if (refresh) {
							blogs = dbHelper.queryByColumn(columnId);
						}
						break;

					default:
						// Any code but 1 throws with the server's error text; a missing code,
						// error or articles field surfaces as a JSONException instead.
						throw new ClientProtocolException(response.getString("error"));
				}
			}
		}
		return blogs;
	}

	/**
	 * Title search with the same anchor scheme; nothing is read from or written to the cache, and
	 * refresh only chooses which field carries anchorId.
	 */
	@SuppressWarnings("rawtypes")
	public LinkedList searchArticles(final String keyword, final boolean refresh, final long anchorId) throws ClientProtocolException, JSONException {
		LinkedList<BlogItem> results = new LinkedList<BlogItem>();
		JSONObject params = new JSONObject();
		params.put("identity", getSsoUsername());
		params.put("code", getValidateCode());
		params.put("clienttype", "MOBILE_BLOG");
		params.put("platform", "ANDROID_PLATFORM");
		params.put("sinceid", refresh ? anchorId : 0);
		params.put("maxid", refresh ? 0 : anchorId);
		params.put("pagesize", 20);
		params.put("title", keyword);
		String responseStr = postJson("searcharticles.json", params.toString());

		// A null response yields an empty list.
		if (responseStr != null) {
			JSONObject response = new JSONObject(responseStr);
			int code = response.getInt("code");
			switch (code) {
				case 1:
					JSONArray blogsJSON = response.getJSONArray("articles");
					int count = blogsJSON.length();
					for (int i = 0; i < count; i++) {
						JSONObject blogObj = blogsJSON.getJSONObject(i);
						BlogItem blog = mapper.parseBlog(blogObj);
						results.add(blog);
					}
					break;

				default:
					throw new ClientProtocolException(response.getString("error"));
			}
		}
		return results;
	}

	/**
	 * Same flow as loadArticles over columns 3 (tab 1, isbest 1) and 4 (tab 2, isbest 0) with
	 * classid 67; other tabs fall back to column 4 with isbest 1 and an empty starting list.
	 */
	@SuppressWarnings("rawtypes")
	public LinkedList loadInspirationArticles(final int tab, final boolean refresh, final long anchorId) throws ClientProtocolException, JSONException {
		LinkedList<BlogItem> blogs = new LinkedList<BlogItem>();
		boolean isRecommend = true;
		int columnId = 4;
		switch (tab) {
			case 1:
				columnId = 3;
				isRecommend = true;
				blogs = dbHelper.queryByColumn(columnId);
				break;

			case 2:
				columnId = 4;
				isRecommend = false;
				blogs = dbHelper.queryByColumn(columnId);
				break;
		}
		// Loading more answers the older page alone; the cached rows are already on screen.
		if (!refresh) {
			blogs.clear();
		}
		// As in loadArticles, a refresh with anchor 0 and a non-empty column returns the cache
		// without a request.
		if (!refresh || anchorId != 0 || blogs.isEmpty()) {
			JSONObject params = new JSONObject();
			params.put("identity", getSsoUsername());
			params.put("code", getValidateCode());
			params.put("clienttype", "MOBILE_BLOG");
			params.put("platform", "ANDROID_PLATFORM");
			params.put("sinceid", refresh ? anchorId : 0);
			params.put("maxid", refresh ? 0 : anchorId);
			params.put("pagesize", 20);
			params.put("classid", 67);
			params.put("isbest", isRecommend ? 1 : 0);
			String responseStr = postJson("commonlifeinspirationarticles.json", params.toString());

			if (responseStr != null) {
				JSONObject response = new JSONObject(responseStr);
				int code = response.getInt("code");
				switch (code) {
					case 1:
						SQLiteDatabase db = dbHelper.getWritableDatabase();
						JSONArray blogsJSON = response.getJSONArray("articles");
						int count = blogsJSON.length();
						if (refresh && count >= 20) {
							dbHelper.deleteByColumn(db, columnId);
						}
						for (int i = 0; i < count; i++) {
							JSONObject blogObj = blogsJSON.getJSONObject(i);
							BlogItem blog = mapper.parseBlog(blogObj);
							if (refresh) {
								dbHelper.insertBlog(db, columnId, blog);
							} else {
								blogs.add(blog);
							}
						}
						dbHelper.close(db, null);
						if (refresh) {
							blogs = dbHelper.queryByColumn(columnId);
						}
						break;

					default:
						throw new ClientProtocolException(response.getString("error"));
				}
			}
		}
		return blogs;
	}

	/**
	 * User search by keyword that also sends currentuserid from getUserId; entries come from the
	 * users array through parseUserProfile and are held as plain Objects, with no cache involved.
	 */
	@SuppressWarnings("rawtypes")
	public LinkedList searchUsers(final String keyword, final boolean refresh, final long anchorId) throws ClientProtocolException, JSONException {
		LinkedList<Object> results = new LinkedList<Object>();
		JSONObject params = new JSONObject();
		params.put("identity", getSsoUsername());
		params.put("code", getValidateCode());
		params.put("clienttype", "MOBILE_BLOG");
		params.put("platform", "ANDROID_PLATFORM");
		params.put("title", keyword);
		params.put("currentuserid", getUserId());
		params.put("sinceid", refresh ? anchorId : 0);
		params.put("maxid", refresh ? 0 : anchorId);
		params.put("pagesize", 20);
		String responseStr = postJson("searchusers.json", params.toString());

		// A null response gives an empty list; any code but 1 throws.
		if (responseStr != null) {
			JSONObject response = new JSONObject(responseStr);
			int code = response.getInt("code");
			switch (code) {
				case 1:
					JSONArray usersJSON = response.getJSONArray("users");
					int count = usersJSON.length();
					for (int i = 0; i < count; i++) {
						JSONObject userObj = usersJSON.getJSONObject(i);
						Object user = mapper.parseUserProfile(userObj);
						results.add(user);
					}
					break;

				default:
					throw new ClientProtocolException(response.getString("error"));
			}
		}
		return results;
	}

	/**
	 * Same flow as loadArticles over columns 5 (tab 1, isbest 1) and 6 (tab 2, isbest 0) with
	 * classid 92; other tabs use column 6 with isbest 1 and skip the cache read.
	 */
	@SuppressWarnings("rawtypes")
	public LinkedList loadReadArticles(final int tab, final boolean refresh, final long anchorId) throws ClientProtocolException, JSONException {
		LinkedList<BlogItem> blogs = new LinkedList<BlogItem>();
		boolean isRecommend = true;
		int columnId = 6;
		switch (tab) {
			case 1:
				columnId = 5;
				isRecommend = true;
				blogs = dbHelper.queryByColumn(columnId);
				break;

			case 2:
				columnId = 6;
				isRecommend = false;
				blogs = dbHelper.queryByColumn(columnId);
				break;
		}
		// Loading more answers the older page alone; the cached rows are already on screen.
		if (!refresh) {
			blogs.clear();
		}
		if (!refresh || anchorId != 0 || blogs.isEmpty()) {
			JSONObject params = new JSONObject();
			params.put("identity", getSsoUsername());
			params.put("code", getValidateCode());
			params.put("clienttype", "MOBILE_BLOG");
			params.put("platform", "ANDROID_PLATFORM");
			params.put("sinceid", refresh ? anchorId : 0);
			params.put("maxid", refresh ? 0 : anchorId);
			params.put("pagesize", 20);
			params.put("classid", 92);
			params.put("isbest", isRecommend ? 1 : 0);
			String responseStr = postJson("commonlearnatreadarticles.json", params.toString());

			if (responseStr != null) {
				JSONObject response = new JSONObject(responseStr);
				int code = response.getInt("code");
				switch (code) {
					case 1:
						SQLiteDatabase db = dbHelper.getWritableDatabase();
						JSONArray blogsJSON = response.getJSONArray("articles");
						int count = blogsJSON.length();
						if (refresh && count >= 20) {
							dbHelper.deleteByColumn(db, columnId);
						}
						for (int i = 0; i < count; i++) {
							JSONObject blogObj = blogsJSON.getJSONObject(i);
							BlogItem blog = mapper.parseBlog(blogObj);
							if (refresh) {
								dbHelper.insertBlog(db, columnId, blog);
							} else {
								blogs.add(blog);
							}
						}
						dbHelper.close(db, null);
						if (refresh) {
							blogs = dbHelper.queryByColumn(columnId);
						}
						break;

					default:
						throw new ClientProtocolException(response.getString("error"));
				}
			}
		}
		return blogs;
	}

	/**
	 * Same flow as loadArticles over columns 7 (tab 1, isbest 1) and 8 (tab 2, isbest 0) with
	 * classid 66; other tabs use column 8 with isbest 1 and skip the cache read.
	 */
	@SuppressWarnings("rawtypes")
	public LinkedList loadExplorationArticles(final int tab, final boolean refresh, final long anchorId) throws ClientProtocolException, JSONException {
		LinkedList<BlogItem> blogs = new LinkedList<BlogItem>();
		boolean isRecommend = true;
		int columnId = 8;
		switch (tab) {
			case 1:
				columnId = 7;
				isRecommend = true;
				blogs = dbHelper.queryByColumn(columnId);
				break;

			case 2:
				columnId = 8;
				isRecommend = false;
				blogs = dbHelper.queryByColumn(columnId);
				break;
		}
		// Loading more answers the older page alone; the cached rows are already on screen.
		if (!refresh) {
			blogs.clear();
		}
		if (!refresh || anchorId != 0 || blogs.isEmpty()) {
			JSONObject params = new JSONObject();
			params.put("identity", getSsoUsername());
			params.put("code", getValidateCode());
			params.put("clienttype", "MOBILE_BLOG");
			params.put("platform", "ANDROID_PLATFORM");
			params.put("sinceid", refresh ? anchorId : 0);
			params.put("maxid", refresh ? 0 : anchorId);
			params.put("pagesize", 20);
			params.put("classid", 66);
			params.put("isbest", isRecommend ? 1 : 0);
			String responseStr = postJson("commonmanageexplorationarticles.json", params.toString());

			if (responseStr != null) {
				JSONObject response = new JSONObject(responseStr);
				int code = response.getInt("code");
				switch (code) {
					case 1:
						SQLiteDatabase db = dbHelper.getWritableDatabase();
						JSONArray blogsJSON = response.getJSONArray("articles");
						int count = blogsJSON.length();
						if (refresh && count >= 20) {
							dbHelper.deleteByColumn(db, columnId);
						}
						for (int i = 0; i < count; i++) {
							JSONObject blogObj = blogsJSON.getJSONObject(i);
							BlogItem blog = mapper.parseBlog(blogObj);
							if (refresh) {
								dbHelper.insertBlog(db, columnId, blog);
							} else {
								blogs.add(blog);
							}
						}
						dbHelper.close(db, null);
						if (refresh) {
							blogs = dbHelper.queryByColumn(columnId);
						}
						break;

					default:
						throw new ClientProtocolException(response.getString("error"));
				}
			}
		}
		return blogs;
	}

	/**
	 * Cached feed over columns 14 (tab 1) and 15 (tab 2) that sends userid in place of classid and
	 * isbest; other tabs keep column 15 without reading it first.
	 */
	@SuppressWarnings("rawtypes")
	public LinkedList loadHotArticles(final int tab, final boolean refresh, final long anchorId) throws ClientProtocolException, JSONException {
		LinkedList<BlogItem> blogs = new LinkedList<BlogItem>();
		int columnId = 15;
		switch (tab) {
			case 1:
				columnId = 14;
				blogs = dbHelper.queryByColumn(columnId);
				break;

			case 2:
				columnId = 15;
				blogs = dbHelper.queryByColumn(columnId);
				break;
		}
		// Loading more answers the older page alone; the cached rows are already on screen.
		if (!refresh) {
			blogs.clear();
		}
		if (!refresh || anchorId != 0 || blogs.isEmpty()) {
			JSONObject params = new JSONObject();
			params.put("identity", getSsoUsername());
			params.put("code", getValidateCode());
			params.put("clienttype", "MOBILE_BLOG");
			params.put("platform", "ANDROID_PLATFORM");
			params.put("sinceid", refresh ? anchorId : 0);
			params.put("maxid", refresh ? 0 : anchorId);
			params.put("pagesize", 20);
			params.put("userid", getUserId());
			// Only tab 1 picks the day endpoint; tab 2 and every other tab use the month one, and
			// each result is cached in its own column.
			String url = tab == 1 ? "hotdayaticles.json" : "hotmonthaticles.json";
			String responseStr = postJson(url, params.toString());

			if (responseStr != null) {
				JSONObject response = new JSONObject(responseStr);
				int code = response.getInt("code");
				switch (code) {
					case 1:
						SQLiteDatabase db = dbHelper.getWritableDatabase();
						JSONArray blogsJSON = response.getJSONArray("articles");
						int count = blogsJSON.length();
						if (refresh && count >= 20) {
							dbHelper.deleteByColumn(db, columnId);
						}
						for (int i = 0; i < count; i++) {
							JSONObject blogObj = blogsJSON.getJSONObject(i);
							BlogItem blog = mapper.parseBlog(blogObj);
							if (refresh) {
								dbHelper.insertBlog(db, columnId, blog);
							} else {
								blogs.add(blog);
							}
						}
						dbHelper.close(db, null);
						if (refresh) {
							blogs = dbHelper.queryByColumn(columnId);
						}
						break;

					default:
						throw new ClientProtocolException(response.getString("error"));
				}
			}
		}
		return blogs;
	}

	/**
	 * Cached feed over five tabs, each with its own endpoint: 0 uses column 9 with no classid, 1
	 * column 10 with classid 61, 2 column 11 with 67, 3 column 13 with 92, and 4 column 12 with
	 * 66.
	 */
	@SuppressWarnings("rawtypes")
	public LinkedList loadMegaGameArticles(final int tab, final boolean refresh, final long anchorId) throws ClientProtocolException, JSONException {
		LinkedList<BlogItem> blogs = new LinkedList<BlogItem>();
		String url = "megagamearticles.json";
		int classId = 0;
		int columnId = 9;
		// Any other tab keeps the defaults: column 9, the general endpoint and no classid.
		switch (tab) {
			case 0:
				columnId = 9;
				url = "megagamearticles.json";
				break;

			case 1:
				columnId = 10;
				classId = 61;
				url = "megagameteacharticles.json";
				break;

			case 2:
				columnId = 11;
				classId = 67;
				url = "megagamelifearticles.json";
				break;

			case 3:
				columnId = 13;
				classId = 92;
				url = "megagamelearnarticles.json";
				break;

			case 4:
				columnId = 12;
				classId = 66;
				url = "megagamemanagearticles.json";
				break;
		}
		// Here the cache read follows the switch, so every tab, unknown ones included, starts from
		// its column's rows.
		blogs = dbHelper.queryByColumn(columnId);
		// Loading more answers the older page alone; the cached rows are already on screen.
		if (!refresh) {
			blogs.clear();
		}
		if (!refresh || anchorId != 0 || blogs.isEmpty()) {
			JSONObject params = new JSONObject();
			params.put("identity", getSsoUsername());
			params.put("code", getValidateCode());
			params.put("clienttype", "MOBILE_BLOG");
			params.put("platform", "ANDROID_PLATFORM");
			params.put("sinceid", refresh ? anchorId : 0);
			params.put("maxid", refresh ? 0 : anchorId);
			params.put("pagesize", 20);
			// classId 0 stands for no filter, so tab 0 and unknown tabs send no classid.
			if (classId != 0) {
				params.put("classid", classId);
			}
			String responseStr = postJson(url, params.toString());

			if (responseStr != null) {
				JSONObject response = new JSONObject(responseStr);
				int code = response.getInt("code");
				switch (code) {
					case 1:
						SQLiteDatabase db = dbHelper.getWritableDatabase();
						JSONArray blogsJSON = response.getJSONArray("articles");
						int count = blogsJSON.length();
						if (refresh && count >= 20) {
							dbHelper.deleteByColumn(db, columnId);
						}
						for (int i = 0; i < count; i++) {
							JSONObject blogObj = blogsJSON.getJSONObject(i);
							BlogItem blog = mapper.parseBlog(blogObj);
							if (refresh) {
								dbHelper.insertBlog(db, columnId, blog);
							} else {
								blogs.add(blog);
							}
						}
						dbHelper.close(db, null);
						if (refresh) {
							blogs = dbHelper.queryByColumn(columnId);
						}
						break;

					default:
						throw new ClientProtocolException(response.getString("error"));
				}
			}
		}
		return blogs;
	}

	/**
	 * Uncached feed: tab 0 or any unknown tab posts to recommendarticles.json without classid,
	 * while tabs 1 to 4 add classid 61, 67, 92 or 66 and pick a matching endpoint. The shared
	 * fields are set before the switch, so each case only adds its own.
	 */
	@SuppressWarnings("rawtypes")
	public LinkedList loadRecommendArticles(final int tab, final boolean refresh, final long anchorId) throws ClientProtocolException, JSONException {
		LinkedList<BlogItem> blogs = new LinkedList<BlogItem>();
		String url = "recommendarticles.json";
		JSONObject params = new JSONObject();
		params.put("identity", getSsoUsername());
		params.put("code", getValidateCode());
		params.put("clienttype", "MOBILE_BLOG");
		params.put("platform", "ANDROID_PLATFORM");
		params.put("sinceid", refresh ? anchorId : 0);
		params.put("maxid", refresh ? 0 : anchorId);
		params.put("pagesize", 20);
		switch (tab) {
			case 0:
				url = "recommendarticles.json";
				break;

			case 1:
				params.put("classid", 61);
				url = "recommendteacharticles.json";
				break;

			case 2:
				params.put("classid", 67);
				url = "recommendlifearticles.json";
				break;

			case 3:
				params.put("classid", 92);
				url = "recommendlearnarticles.json";
				break;

			case 4:
				params.put("classid", 66);
				url = "recommendmanagearticles.json";
				break;
		}
		String responseStr = postJson(url, params.toString());

		// Entries go straight into the returned list; a null response returns it empty.
		if (responseStr != null) {
			JSONObject response = new JSONObject(responseStr);
			int code = response.getInt("code");
			switch (code) {
				case 1:
					JSONArray blogsJSON = response.getJSONArray("articles");
					int count = blogsJSON.length();
					for (int i = 0; i < count; i++) {
						JSONObject blogObj = blogsJSON.getJSONObject(i);
						BlogItem blog = mapper.parseBlog(blogObj);
						blogs.add(blog);
					}
					break;
				default:
					throw new ClientProtocolException(response.getString("error"));
			}
		}
		return blogs;
	}

}
