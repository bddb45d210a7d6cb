package com.tordavan.blog;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordavan.blog.adapter.item.BlogListAdapter;
import com.tordavan.blog.api.ArticleRepository;
import com.tordavan.blog.api.BackgroundTask;
import com.tordavan.blog.cache.AppUtils;
import com.tordavan.blog.cache.FadeVisibility;
import com.tordavan.blog.listener.HandlerBinder;
import com.tordavan.blog.listener.ResultCallback;
import com.tordavan.blog.model.BlogItem;
import com.tordavan.blog.model.BlogRecord;
import com.tordavan.blog.util.MessageUtil;
import com.tordavan.blog.view.HeaderListAdapter;
import com.tordavan.blog.view.PopupMenu;
import com.tordavan.blog.view.XListView;
import com.tordavan.blog.view.XListViewListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * Ranking list with pull to refresh and load more; the list holds at most 20 items after each
 * refresh.
 */
public class SquareBlogRankingBody extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, HandlerBinder, ResultCallback,
		XListViewListener {
	private Button titleSelector;
	private TextView emptyText;
	private XListView listView;
	private ImageView reloadButton;

	private BlogListAdapter adapter;
	private AppUtils refreshTimeStore;
	private FadeVisibility visibilityHelper;

	private final LinkedList<BlogItem> items = new LinkedList<BlogItem>();
	private final String refreshKey = "SQUARE_RANKING_REFRESHTIME";// key of the
																	// saved
																	// refresh
																	// time
	private final BackgroundTask refreshState = new BackgroundTask();

	/**
	 * Ranking type sent to the server; onResult sets it to the menu position plus one, e.g.
	 * position 1 gives page 2.
	 */
	private int page = 1;
	private boolean isRefreshing = true;
	/**
	 * Id of the boundary item the next request starts from; 0 means load from the start.
	 */
	private long lastItemId = 0;

	// init square blog list views
	private void initViews() {
		titleSelector = (Button) findViewById(R.id.square_blogranking_titletext_selector);
		titleSelector.setOnClickListener(this);

		emptyText = (TextView) findViewById(R.id.square_blogranking_notfounddata_message);
		listView = (XListView) findViewById(R.id.square_blogranking_contentlist);
		listView.setOnItemClickListener(this);
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(R.id.footer_hide);
		listView.setAdapter(null);

		reloadButton = (ImageView) findViewById(R.id.square_blogranking_conterreload);
		reloadButton.setOnClickListener(this);
	}

	// when a ranking is chosen from the title menu, reinit params and reload data
	@Override
	public void onResult(long id, int position, String itemValue) {
		// Picking a ranking clears the list and lastItemId so the next load fetches fresh data
		// instead of merging it into the old ranking.
		page = position + 1;
		items.clear();
		// A running load delays the refresh, so the list view lets go of the emptied list until the
		// result is in.
		listView.setAdapter(null);
		lastItemId = 0;
		titleSelector.setText(itemValue);
		listView.startRefresh(SquareBlogRankingBody.this);
	}

	@Override
	public void bindHandler(Handler uiHandler) { // load data in background
		Message msg = uiHandler.obtainMessage();
		Bundle bundle = msg.getData();
		// The ranking this load was started for, so dispatchMessage can tell a result the menu has left.
		bundle.putInt("page", (Integer) refreshState.getData());

		ArticleRepository blogRanking_apiClient = new ArticleRepository(
				SquareBlogRankingBody.this);
		try {
			LinkedList<BlogItem> datas = blogRanking_apiClient
					.loadHotArticles(page, isRefreshing, lastItemId);
			// The list the adapter shows is changed on the UI thread, in dispatchMessage.
			bundle.putSerializable("articles", datas);
			msg.what = 0;
		} catch (ClientProtocolException e) {
			bundle.putString("error_message", e.getMessage());
			msg.what = -1;
			e.printStackTrace();
		} catch (JSONException e) {
			msg.what = -2;
			e.printStackTrace();
		} finally {
			// In finally, so the list always stops loading even on failure; an exception not
			// caught here is still thrown after the send.
			uiHandler.sendMessage(msg);
		}
	}
	
	// dispatch square blog list views  Message
	@Override
	public void dispatchMessage(Message msg) {
		// Stops the loading indicator first, whatever the result.
		listView.stopRefresh();
		Bundle bundle = msg.getData();
		// A result for a ranking the menu has left is dropped, and the picked one is loaded.
		if (bundle.getInt("page") != page) {
			listView.startRefresh(SquareBlogRankingBody.this);
			return;
		}
		switch (msg.what) {

		case -2 :
			MessageUtil.showToast(SquareBlogRankingBody.this,
					R.string.data_error);
			// The reload button appears only when nothing is listed, so an error during a later
			// load keeps the old items on screen.
			if (items.isEmpty()) {
				visibilityHelper.fadeIn(reloadButton);
			}
			break;
		case -1 : // web api host error
			MessageUtil.showToast(SquareBlogRankingBody.this,
					bundle.getString("error_message"));
			if (items.isEmpty()) {
				visibilityHelper.fadeIn(reloadButton);
			}
			break;
			
		case 0 : // loadHotArticles Result
			LinkedList<BlogItem> datas = (LinkedList<BlogItem>) bundle.getSerializable("articles");
			if (isRefreshing) { // Refresh
				// A refresh is answered with the whole cached list, new items included, so it replaces
				// the list shown.
				items.clear();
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
			// set data adapter for listview
			if (isRefreshing) {
				if (items.isEmpty()) {
					visibilityHelper.fadeIn(emptyText);
				}
				// set list adapter view
				adapter = new BlogListAdapter(SquareBlogRankingBody.this, items);
				HeaderListAdapter wrapperAdapter = new HeaderListAdapter(
						adapter);
				wrapperAdapter.attachTo(listView);
				listView.setAdapter(wrapperAdapter);
			}
			adapter.notifyDataSetChanged();
			break;
		}
	}

	// load data when refresh or loadMore
	@Override
	public void onRefresh() { // Refreh data
		if (refreshState.isRunning()) {
			return;
		}
		isRefreshing = true;
		visibilityHelper.fadeOut(emptyText, false);
		visibilityHelper.fadeOut(reloadButton, false);
		if (!items.isEmpty()) {
			BlogItem item = items.get(0);
			// The newest item's id becomes the boundary, so the refresh asks only for items newer
			// than it.
			lastItemId = item.getBlogId();
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		refreshState.setData(page);
		refreshState.start();
		
		// save refresh time stamp
		refreshTimeStore.saveRefreshTime(listView, refreshKey);
	}

	@Override
	public void onLoadMore() { // loadMore data
		// An empty list has no last item to page on from.
		if (refreshState.isRunning() || items.isEmpty()) {
			return;
		}
		isRefreshing = false;
		// Uses the last item's id as the boundary for older items.
		int lastIndex = items.size() - 1;
		BlogItem item = items.get(lastIndex);
		lastItemId = item.getBlogId();
		refreshState.setData(page);
		refreshState.start();
	}

	// start titleSelector Menu or reloaddata
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.square_blogranking_goback :
				SquareBlogRankingBody.this.finish();
				break;
			case R.id.square_blogranking_titletext_selector :
				List<BlogRecord> list = new ArrayList<BlogRecord>();
				Resources resources = getResources();
				new BlogRecord();
				BlogRecord dayRanking = new BlogRecord();
				dayRanking.setTitle(resources.getString(R.string.day_ranking));
				dayRanking.setLevel(R.drawable.tordavan_v1_0_icon_grey);
				// The day ranking is always shown as checked, whichever ranking is active.
				dayRanking.setChecked(true);
				list.add(dayRanking);

				BlogRecord monthRanking = new BlogRecord();
				monthRanking.setTitle(resources.getString(R.string.month_ranking));
				monthRanking.setLevel(R.drawable.tordavan_v1_0_icon_grey);
				monthRanking.setChecked(false);
				list.add(monthRanking);

				PopupMenu popupMenu = new PopupMenu(SquareBlogRankingBody.this,
						list);
				popupMenu.setResultCallback(this);
				popupMenu.show(v);
				break;
			case R.id.square_blogranking_conterreload :
				listView.startRefresh(SquareBlogRankingBody.this);
				break;
			}

	}

	// activity create work
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.square_blog_ranking_layout);
		initViews();

		refreshTimeStore = new AppUtils(SquareBlogRankingBody.this);
		visibilityHelper = new FadeVisibility(SquareBlogRankingBody.this);
		refreshState.setCallback(SquareBlogRankingBody.this);

		listView.startRefresh(SquareBlogRankingBody.this);
	}

	// choose blog to detail work
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object obj = parent.getItemAtPosition(position);
		if (obj instanceof BlogItem) {
			Intent intent = new Intent(SquareBlogRankingBody.this,
					HomeDetailBody.class);
			intent.putExtra("HOMEDATA_KEY", (BlogItem) obj);
			startActivity(intent);
		}
	}

}
