/*
 * Lists the comments of the blog passed in under COMMENT_KEY, with pull-to-refresh for newer
 * comments and load-more for older ones. onRefresh and onLoadMore set isRefreshing and lastId from
 * the list's head or tail and start loader. bindHandler fetches a page and also records whether
 * the signed-in user owns the blog, and dispatchMessage merges the page into comments. Tapping a
 * comment opens a menu to copy or repost it, plus delete when isOwnComment is true.
 */
package com.tordavan.blog;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.tordavan.blog.adapter.item.CommentListAdapter;
import com.tordavan.blog.api.ArticleApi;
import com.tordavan.blog.api.BackgroundTask;
import com.tordavan.blog.cache.AppUtils;
import com.tordavan.blog.listener.HandlerBinder;
import com.tordavan.blog.model.BlogItem;
import com.tordavan.blog.model.BlogSummary;
import com.tordavan.blog.util.MessageUtil;
import com.tordavan.blog.view.HeaderListAdapter;
import com.tordavan.blog.view.XListView;
import com.tordavan.blog.view.XListViewListener;

import java.util.LinkedList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class HomeCommentBody extends  BaseActivity 
	implements View.OnClickListener,AdapterView.OnItemClickListener,HandlerBinder,XListViewListener{
	/**评论数据**/	
	private final LinkedList comments = new LinkedList();
	
	/**
	 * Created again on each refresh; load-more only notifies it.
	 */
	private CommentListAdapter commentAdapter;

	private XListView listView;
	
	/**最先刷新还是更新旧数据**/
	private boolean isRefreshing = true;	
	
	/**刷新的时间戳**/
	private long lastId = 0;
	
	private AppUtils listRefresher;
	
	/**
	 * The key under which the last refresh time of this list is saved.
	 */
	private final String refreshTimeKey = "HOMECOMMENT_REFRESHTIME";
	
	/**
	 * Guarded by isRunning in both paging callbacks, so one request runs at a time.
	 */
	private final BackgroundTask loader = new BackgroundTask();
	
	/**判断登录用户是否属于博客的用户**/
	private boolean isOwnComment = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_home_comment_layout);
		this.initViews();
		listRefresher = new AppUtils(this);
		loader.setCallback(this);
		// The first load goes through onRefresh with an empty list and lastId 0.
		listView.startRefresh(this); //开始下拉刷新
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.home_comment_goback:
			finish();
			break;
		case R.id.home_comment_reload:
			listView.startRefresh(this);
			break;
		}
	}
	
	private void initViews() {
		listView = (XListView)findViewById(R.id.home_comment_contentlist);
		listView.setOnItemClickListener(this);
		listView.setXListViewListener(this);
		// Load-more stays hidden until a full page has arrived.
		listView.setPullLoadEnable(R.id.footer_hide);
		listView.setAdapter(null);
	}
	
	@Override
	public void bindHandler(Handler handler) {
		Message message = handler.obtainMessage();
		Bundle data = message.getData();
		ArticleApi articleApi = new ArticleApi(this);
		// The blog whose comments are listed; it is read again on every request.
		BlogItem blogitem = (BlogItem) getIntent().getSerializableExtra("COMMENT_KEY");
		try {
			//判断属于博客用户
			isOwnComment = blogitem.getUserId() == articleApi.getUserId();
			//正真开始工作
			LinkedList new_comments = articleApi.listComments(isRefreshing, blogitem.getBlogId(), lastId); 
			data.putInt("update_count", new_comments.size());
			// The list the adapter shows is changed on the UI thread, in dispatchMessage.
			data.putSerializable("new_comments", new_comments);
			message.what = 0; //成功获取到了数据处理
		} catch (ClientProtocolException e) {
			data.putString("error_message", e.getMessage());
			message.what = -1; //返回网络异常消息
			e.printStackTrace();
		} catch (JSONException e) {
			message.what = -2;
			e.printStackTrace();
		}
		handler.sendMessage(message); //发送sendMessage
	}

	@Override
	public void dispatchMessage(Message message) {
		listView.stopRefresh();
		Bundle data = message.getData();
		switch (message.what) {
		case 0:
			int resultCount = data.getInt("update_count");
			LinkedList new_comments = (LinkedList) data.getSerializable("new_comments");
			if (isRefreshing) {//刷新微博
				comments.addAll(0, new_comments);
				int newSize = comments.size();
				// Keeps at most 20 comments after a refresh. For example, 20 old plus 5 new makes
				// 25, so the 5 oldest at the tail are removed.
				int removeCount = newSize > 20 ? newSize - 20 : 0;
				for (int i = 0; i != removeCount; i++) {// 防止List越变越多
					comments.removeLast();
				}
			} else {// 通过下拉更多更新微博
				comments.addAll(new_comments);
			}
			if (this.isRefreshing) {//第一次加载数据
				this.commentAdapter = new CommentListAdapter(this, comments);
				HeaderListAdapter adapter = new HeaderListAdapter(commentAdapter);
				adapter.attachTo(listView);
				listView.setAdapter(adapter);
				// Exactly 20 or more results suggests more pages, so load-more is shown.
				if (resultCount >= 20) {
					listView.setPullLoadEnable(R.id.footer_show);
				}
				listView.resetHeader();
				// Position 1 skips the header row, so the first comment is at the top.
				listView.setSelection(1);
			} else {
				commentAdapter.notifyDataSetChanged();
				if (resultCount < 20) {
					listView.setPullLoadEnable(R.id.footer_retain);
				}
			}
			break;
		case -1:
			MessageUtil.showToast(this, data.getString("error_message"));
			break;
		case -2:
			MessageUtil.showToast(this, R.string.data_error);
			break;
		}		
	}

	@Override
	public void onRefresh() {
		if (!loader.isRunning()) {
			this.isRefreshing = true;
			if (!comments.isEmpty()) {
				BlogSummary first_item = (BlogSummary) comments.get(0);
				// The head is the newest comment, so its id marks where newer ones start.
				this.lastId = first_item.getId(); //获取最新评论的时间戳
			}
			loader.start();
			this.listRefresher.saveRefreshTime(listView, refreshTimeKey); //保存刷新时间
		}
	}

	@Override
	public void onLoadMore() {
		if (!loader.isRunning()) {
			this.isRefreshing = false;
			int tail_index = comments.size() - 1;
			// The tail is the oldest comment, and its id bounds the next older page.
			BlogSummary tail_item = (BlogSummary) comments.get(tail_index);
			this.lastId = tail_item.getId(); //获取最后一条评论的时间戳
			loader.start();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// The clicked row is passed unchanged to the menu listener, which acts on it.
		Object obj = parent.getItemAtPosition(position);
		AlertDialog.Builder alert = new AlertDialog.Builder(HomeCommentBody.this);
		alert.setTitle(R.string.blog_operating);
		LinkedList items = new LinkedList();
		Resources res = getResources();
		items.add(res.getString(R.string.copy_commenttext));
		items.add(res.getString(R.string.repost_comment));
		// Delete is added last, so the menu indices are 0 for copy, 1 for repost and 2 for delete.
		if (isOwnComment) {
			items.add(res.getString(R.string.delete_commenttext));
		}
		int size = items.size();
		String[] strings = new String[size];
		// The strings are copied into an array because setItems needs a String array.
		Object[] items_objct = items.toArray();
		for (int i = 0; i < size; i++) {
			strings[i] = items_objct[i].toString();
		}
		alert.setItems(strings, new CommentDialogClickListener(HomeCommentBody.this, obj));
		alert.show();
	}
}
