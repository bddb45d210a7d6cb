/*
 * Shows a list of articles with pull-to-refresh and load-more. onRefresh and onLoadMore set
 * isRefresh and lastId, then start dataRequest, which calls bindHandler to fetch through
 * AppApiClient. dispatchMessage then merges the result into items. A refresh puts newer articles
 * in front, trims the list to the newest 20 and rebuilds the adapter. A load-more appends older
 * articles and reuses the adapter. Both entry points check isRunning, so the shared isRefresh and
 * lastId stay fixed while a request runs.
 */
package com.tordavan.blog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordavan.blog.adapter.item.BlogListAdapter;
import com.tordavan.blog.api.AppApiClient;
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

public class BaseLinklookaroundBody extends BaseActivity implements
		View.OnClickListener, HandlerBinder, XListViewListener {
	private TextView emptyView;
	private XListView listView;
	private BlogListAdapter adapter;
	private AppUtils refreshTimeHelper;
	private FadeVisibility viewStateHelper;
	private ImageView reloadView;
	private final LinkedList items = new LinkedList();
	private final String refreshTimeKey = "LINKLOOKAROUND_REFRESHTIME";
	private final BackgroundTask dataRequest = new BackgroundTask();
	/**
	 * True for a refresh and false for a load-more. bindHandler and dispatchMessage both read it
	 * for the same request.
	 */
	private boolean isRefresh = true;
	/**
	 * The paging key passed to getNewArticles. A refresh sets it to the newest row's id and a
	 * load-more to the oldest row's id; it is 0 until items has rows, so the first refresh asks
	 * with 0.
	 */
	private long lastId = 0L;

	private void initViews() {
		this.emptyView = ((TextView) findViewById(R.id.base_linklookaround_notfounddata_message));

		this.listView = ((XListView) findViewById(R.id.base_linklookaround_contentlist));
		listView.setXListViewListener(this);
		// The footer starts hidden. dispatchMessage shows it only after a refresh returns at least
		// 20 articles.
		this.listView.setPullLoadEnable(R.id.footer_hide);
		this.listView.setAdapter(null);

		this.reloadView = ((ImageView) findViewById(R.id.base_linklookaround_conterreload));
		this.reloadView.setOnClickListener(this);
	}

	/**
	 * Fetches articles; dispatchMessage merges them into items. The message is always sent from
	 * finally, so the list always leaves its loading state.
	 */
	@Override
	public void bindHandler(Handler handler) {
		Message message = handler.obtainMessage();
		Bundle bundle = message.getData();
		int what = 0;
		AppApiClient appApi = new AppApiClient(this);
		try {
			LinkedList articles = appApi.getNewArticles(this.isRefresh,
					this.lastId);
			// update_count is put only for refreshes; only the refresh branch of dispatchMessage
			// reads it.
			if (this.isRefresh) {
				bundle.putInt("update_count", articles.size());
			}
			// The list the adapter shows is changed on the UI thread, in dispatchMessage.
			bundle.putSerializable("articles", articles);
		} catch (ClientProtocolException e) {
			what = -1;
			bundle.putString("error_message", e.getMessage());
			e.printStackTrace();
		} catch (JSONException e) {
			what = -2;
			e.printStackTrace();
		} finally {
			message.what = what;
			handler.sendMessage(message);
		}
	}

	@Override
	public void dispatchMessage(Message message) {
		this.listView.stopRefresh();
		Bundle bundle = message.getData();
		switch (message.what) {
		case -2:
			MessageUtil.showToast(this, R.string.data_error);
			// The reload icon appears only when no rows are on screen; with rows already shown,
			// the toast alone reports the error.
			if (this.items.isEmpty()) {
				this.viewStateHelper.fadeIn(this.reloadView);
			}
			break;
		case -1:
			MessageUtil.showToast(this, bundle.getString("error_message"));
			if (this.items.isEmpty()) {
				this.viewStateHelper.fadeIn(this.reloadView);
			}
			break;
		case 0:
			LinkedList articles = (LinkedList) bundle.getSerializable("articles");
			if (this.isRefresh) {
				this.items.addAll(0, articles);
				// keep only the newest 20 items
				int size = this.items.size();
				// Example: 15 kept rows plus 12 new ones make 27, so count is 7 and the 7 oldest
				// rows are removed from the end. With 20 or fewer rows, count is 0 and the loop is
				// skipped.
				int count = size > 20 ? size - 20 : 0;
				while (count != 0) {
					this.items.removeLast();
					count--;
				}
				if (this.items.isEmpty()) {
					this.viewStateHelper.fadeIn(this.emptyView);
				}
				int updateCount = bundle.getInt("update_count");
				// A refresh rebuilds the adapter and its header wrapper around the same items
				// list; a load-more reuses the adapter set by an earlier refresh.
				this.adapter = new BlogListAdapter(this, this.items);

				HeaderListAdapter headAdapter = new HeaderListAdapter(
						this.adapter);
				headAdapter.attachTo(this.listView);
				this.listView.setAdapter(headAdapter);
				// A full page of 20 means older articles may remain, so load-more is offered;
				// fewer leaves the footer in the footer_retain state that onRefresh set.
				if (updateCount >= 20) {
					this.listView.setPullLoadEnable(R.id.footer_show);
				}
			} else {
				this.items.addAll(articles);
			}
			this.adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onRefresh() {
		if (!this.dataRequest.isRunning()) {
			this.isRefresh = true;
			this.viewStateHelper.fadeOut(this.emptyView, false);
			this.viewStateHelper.fadeOut(this.reloadView, false);

			this.listView.setPullLoadEnable(R.id.footer_retain);
			if (!this.items.isEmpty()) {
				// Refreshes prepend, so row 0 holds the newest article, and its id asks the server
				// for anything after it.
				this.lastId = ((BlogItem) this.items.get(0)).getBlogId();
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

			this.dataRequest.start();
			this.refreshTimeHelper.saveRefreshTime(this.listView,
					this.refreshTimeKey);
		}
	}

	@Override
	public void onLoadMore() {
		if (!this.dataRequest.isRunning()) {
			this.isRefresh = false;
			// Load-more appends, so the last row is the oldest and its id marks where the next
			// page starts.
			int lastIndex = this.items.size() - 1;
			this.lastId = ((BlogItem) this.items.get(lastIndex)).getBlogId();
			this.dataRequest.start();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.base_linklookaround_conterreload:
			this.listView.startRefresh(this);
			break;
		case R.id.base_linklookaround_goback:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.base_linklookaround_layout);
		initViews();
		this.refreshTimeHelper = new AppUtils(this);
		this.viewStateHelper = new FadeVisibility(this);
		// dataRequest gets this activity as its callback before the startRefresh below first
		// starts it.
		this.dataRequest.setCallback(this);

		this.listView.startRefresh(this);
	}
}
