/*
 * Searches blog articles by keyword and lists them, with pull-to-refresh and load-more. The first
 * onStart takes the keyword from the intent, clears the list and starts a refresh. onRefresh and
 * onLoadMore set isRefreshing and lastItemId, then start the BackgroundTask. The task calls
 * bindHandler, which fetches a page and posts it to dispatchMessage with code 0, -1 or -2.
 * dispatchMessage merges the page into items and sets the list footer from the page size.
 */
package com.tordavan.blog;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordavan.blog.adapter.item.BlogListAdapter;
import com.tordavan.blog.api.ArticleRepository;
import com.tordavan.blog.api.BackgroundTask;
import com.tordavan.blog.cache.AppUtils;
import com.tordavan.blog.cache.FadeVisibility;
import com.tordavan.blog.listener.HandlerBinder;
import com.tordavan.blog.model.BlogItem;
import com.tordavan.blog.util.MessageUtil;
import com.tordavan.blog.view.HeaderListAdapter;
import com.tordavan.blog.view.XListView;
import com.tordavan.blog.view.XListViewListener;

import java.util.LinkedList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class SquareBlogsBody extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, HandlerBinder, XListViewListener {
	private EditText searchInput;

	private TextView emptyText;

	private XListView listView; // list data
	private ImageView reloadButton;

	private BlogListAdapter adapter;
	private AppUtils refreshTimeStore;
	private FadeVisibility visibilityHelper;

	/**
	 * Read by bindHandler. It is set from the intent in onStart or from the search box in onClick.
	 */
	private String keyword; // keyword
	/**
	 * The list the adapter shows. Only dispatchMessage adds to it, and onClick and onStart empty
	 * it for a new search. A refresh keeps at most 20 entries.
	 */
	private final LinkedList<BlogItem> items = new LinkedList<BlogItem>(); 
	private final String refreshKey = "SEARCH_BLOGLIST_REFRESHTIME";
	private final BackgroundTask refreshState = new BackgroundTask();

	/**
	 * Tells bindHandler whether to fetch newer or older items, and tells dispatchMessage whether
	 * to prepend and rebuild the adapter or to append.
	 */
	private boolean isRefreshing = true;
	/**
	 * The boundary for the next fetch: the first item's id on refresh, the last item's id on
	 * load-more, and 0 for a new search.
	 */
	private long lastItemId = 0;
	/**
	 * Set on the first onStart, so the intent keyword is searched only once.
	 */
	private boolean searchStarted;

	// init search blog list views
	private void initViews() {
		searchInput = (EditText) findViewById(R.id.bloglist_search_text);

		emptyText = (TextView) findViewById(R.id.bloglist_search_notfounddata_message);
		listView = (XListView) findViewById(R.id.bloglist_search_contentlist);
		listView.setOnItemClickListener(this);
		listView.setXListViewListener(this);
		// The footer stays hidden until a refresh returns a full page.
		listView.setPullLoadEnable(R.id.footer_hide);
		listView.setAdapter(null);

		reloadButton = (ImageView) findViewById(R.id.bloglist_search_conterreload);
		reloadButton.setOnClickListener(this);
	}

	@Override
	public void bindHandler(Handler uiHandler) { // load data in background
		Message msg = uiHandler.obtainMessage();
		Bundle bundle = msg.getData();

		ArticleRepository homeData_apiClient = new ArticleRepository(
				SquareBlogsBody.this);
		try {
			LinkedList<BlogItem> datas = homeData_apiClient.searchArticles(
					keyword, isRefreshing, lastItemId);
			// This page's size, which dispatchMessage compares with 20 to set the footer.
			bundle.putInt("update_count", datas.size());
			// The list the adapter shows is changed on the UI thread, in dispatchMessage.
			bundle.putSerializable("articles", datas);
			msg.what = 0; // success code
		} catch (ClientProtocolException e) {
			bundle.putString("error_message", e.getMessage());
			msg.what = -1;
			e.printStackTrace();
		} catch (JSONException e) {
			msg.what = -2;
			e.printStackTrace();
		} finally {
			// Sending in finally lets both caught errors reach dispatchMessage as well, which
			// stops the refresh indicator.
			uiHandler.sendMessage(msg);
		}
	}

	// dispatch search blog list views Message
	@Override
	public void dispatchMessage(Message msg) {
		// Stopped before the switch, so success and both error codes all end the indicator.
		listView.stopRefresh();
		Bundle bundle = msg.getData();
		switch (msg.what) {
		case -2 :
			MessageUtil.showToast(SquareBlogsBody.this,
					R.string.data_error);
			// The reload button appears only when nothing is listed; otherwise the old results
			// stay visible.
			if (items.isEmpty()) {
				visibilityHelper.fadeIn(reloadButton);
			}
			break;

		case -1 : // web api host error
			MessageUtil.showToast(SquareBlogsBody.this,
					bundle.getString("error_message"));
			if (items.isEmpty()) {
				visibilityHelper.fadeIn(reloadButton); // enable the reload
														// imageview
			}
			break;
		case 0 : // success Refresh data
			int update_count = bundle.getInt("update_count"); // obtain search
																// data
																// number; less
																// than 20,see
																// over
			LinkedList<BlogItem> datas = (LinkedList<BlogItem>) bundle.getSerializable("articles");
			if (isRefreshing) { // Refresh data
				// New items go in front and the tail is trimmed to 20. Example: 15 shown plus 10
				// new makes 25, so the 5 last entries are removed.
				items.addAll(0, datas);
				int removeCount = items.size();
				if (removeCount > 20) {
					removeCount = removeCount - 20;
				} else {
					removeCount = 0;
				}
				while (removeCount != 0) {
					items.removeLast();
					removeCount--;
				}
			} else { // loadmore
				items.addAll(datas);
			}
			if (isRefreshing) {
				if (items.isEmpty()) {
					visibilityHelper.fadeIn(emptyText);
				}
				// set listviewAdapter
				adapter = new BlogListAdapter(SquareBlogsBody.this,
						items);
				HeaderListAdapter wrapperAdapter = new HeaderListAdapter(
						adapter);
				wrapperAdapter.attachTo(listView);
				listView.setAdapter(wrapperAdapter);

				// 20 or more results means a full page, so the load-more footer is shown. With 12
				// results it stays hidden.
				if (update_count >= 20) { // a full first page, more may
											// follow
					listView.setPullLoadEnable(R.id.footer_show);
				}
			} else {
				adapter.notifyDataSetChanged();

				// A short older page means nothing is left to load, so the footer switches to
				// footer_retain.
				if (update_count < 20) { // last page reached
					listView.setPullLoadEnable(R.id.footer_retain);
				}
			}

			break;
		}
	}

	// load data when refresh or loadMore
	@Override
	public void onRefresh() { // Refreh data
		// Skipped while a load runs, so isRefreshing and lastItemId are not changed under it.
		if (refreshState.isRunning()) {
			return;
		}
		isRefreshing = true;
		visibilityHelper.fadeOut(emptyText, false);
		visibilityHelper.fadeOut(reloadButton, false);
		listView.setPullLoadEnable(R.id.footer_hide);
		// With an empty list, lastItemId keeps its value, which is 0 after a new search.
		if (!items.isEmpty()) {
			BlogItem item = items.get(0);
			lastItemId = item.getBlogId();
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		refreshState.start();

		// The time is stored under refreshKey, apart from other lists' refresh times.
		refreshTimeStore.saveRefreshTime(listView, refreshKey);
	}

	@Override
	public void onLoadMore() { // loadMore data
		if (refreshState.isRunning()) {
			return;
		}
		isRefreshing = false;
		// The last item's id becomes the boundary for the next older page.
		int lastIndex = items.size() - 1;
		BlogItem item = items.get(lastIndex);
		lastItemId = item.getBlogId();
		refreshState.start();
	}

	// start search, reload or clear the keyword
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Search and reload share one path: take the box text, empty the list, reset the boundary
		// and ask the list view to refresh. Both are ignored while a load is running.
		case R.id.bloglist_search_start :
		case R.id.bloglist_search_conterreload :
			if (!refreshState.isRunning()) {
				keyword = searchInput.getText().toString();
				// A new search starts from an empty list, not from the previous keyword's results.
				items.clear();
				lastItemId = 0;
				listView.startRefresh(SquareBlogsBody.this);
			}
			break;
		case R.id.bloglist_search_deletetext :
			// Only the box is cleared. The keyword and the listed results stay until the next
			// search.
			searchInput.setText("");
			break;
		}

	}

	// activity create work
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_bloglist_layout);
		initViews();

		refreshTimeStore = new AppUtils(SquareBlogsBody.this);
		visibilityHelper = new FadeVisibility(SquareBlogsBody.this);
		// Registers this activity as the task's HandlerBinder, which connects start() to
		// bindHandler and dispatchMessage.
		refreshState.setCallback(SquareBlogsBody.this);
	}

	// choose blog to detail work
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object obj = parent.getItemAtPosition(position);
		// Positions whose item is not a BlogItem open nothing.
		if (obj instanceof BlogItem) {
			Intent intent = new Intent(SquareBlogsBody.this,
					HomeDetailBody.class);
			intent.putExtra("HOMEDATA_KEY", (BlogItem) obj);
			startActivity(intent);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Only the first start searches the passed keyword; coming back keeps the box and the list.
		// A missing extra leaves the box empty and searches with no keyword.
		if (searchStarted) {
			return;
		}
		searchStarted = true;
		keyword = getIntent().getStringExtra("SEARCH_KEY");
		searchInput.setText(keyword);
		// Puts the cursor after the passed keyword.
		searchInput.setSelection(searchInput.length());
		items.clear();
		lastItemId = 0;
		listView.startRefresh(SquareBlogsBody.this);
	}

}
