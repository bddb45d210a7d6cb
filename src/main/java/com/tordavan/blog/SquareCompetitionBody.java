/*
 * Shows one category's articles in a pull-to-refresh list, lets the user switch category from a
 * popup, and opens a tapped article in HomeDetailBody. onRefresh and onLoadMore set isRefreshing
 * and lastItemId, store categoryId in requestGuard and start it. bindHandler then loads a page
 * with that state and sends a Message whose what is 0, -1 or -2, and dispatchMessage applies it to
 * itemList, the adapter and the footer. A refresh replaces the shown list and keeps at most 20
 * items, while load more appends. onResult can change the category while a load runs, so each
 * result is tagged with its category and a stale one is dropped.
 */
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
import com.tordavan.blog.util.MessageUtil;
import com.tordavan.blog.cache.AppUtils;
import com.tordavan.blog.cache.FadeVisibility;
import com.tordavan.blog.listener.HandlerBinder;
import com.tordavan.blog.listener.ResultCallback;
import com.tordavan.blog.model.BlogItem;
import com.tordavan.blog.model.BlogRecord;
import com.tordavan.blog.view.HeaderListAdapter;
import com.tordavan.blog.view.PopupMenu;
import com.tordavan.blog.view.XListView;
import com.tordavan.blog.view.XListViewListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class SquareCompetitionBody extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, HandlerBinder, ResultCallback,
		XListViewListener {

	private Button titleSelector;
	private ImageView reloadImage;
	private XListView contentList;
	private TextView notFoundMessage;
	private BlogListAdapter listAdapter;
	/**
	 * Written by dispatchMessage and read by the adapter, so it must be the same list instance for
	 * the life of the activity.
	 */
	private final LinkedList itemList = new LinkedList();
	/**
	 * Passed with contentList to loadHelper.saveRefreshTime each time a refresh actually starts.
	 */
	private final String refreshTimeKey = "SQUARE_COMPETITION_REFRESHTIME";
	/**
	 * Allows one load at a time. Its isRunning check gates onRefresh and onLoadMore, setData
	 * carries the category to bindHandler, and onCreate makes this activity its callback.
	 */
	private final BackgroundTask requestGuard = new BackgroundTask();
	private AppUtils loadHelper;
	private FadeVisibility statusHelper;
	/**
	 * Popup position of the chosen category, 0 until onResult runs. onResult changes it without
	 * checking requestGuard, which is why every result carries the category it was loaded for.
	 */
	private int categoryId = 0;
	/**
	 * True for a refresh and false for a load more. It is set only inside the isRunning checks of
	 * onRefresh and onLoadMore, so dispatchMessage sees the value the current load started with.
	 */
	private boolean isRefreshing = true;
	/**
	 * Anchor for the request: the first item's id before a refresh, the last item's before a load
	 * more, and 0 after a category switch.
	 */
	private long lastItemId = 0;

	/**
	 * 初始化各控件
	 */
	private void initViews() {
		titleSelector = (Button) findViewById(R.id.square_competition_titletext_selector);
		titleSelector.setOnClickListener(this);
		notFoundMessage = (TextView) findViewById(R.id.square_competition_notfounddata_message);
		contentList = (XListView) findViewById(R.id.square_competition_contentlist);
		contentList.setOnItemClickListener(this);
		contentList.setXListViewListener(this);
		// Load more stays hidden until a refresh returns a page of 20 or more.
		contentList.setPullLoadEnable(R.id.footer_hide);
		contentList.setAdapter(null);
		reloadImage = (ImageView) findViewById(R.id.square_competition_conterreload);
		reloadImage.setOnClickListener(this);
	}

	// ===========================================================
	// Implemented Methods
	// ===========================================================
	@Override
	public void onResult(long id, int position, String title) {
		// The popup's position is used as the category for the next request.
		categoryId = position;
		itemList.clear();
		// A running load delays the refresh, so the list view lets go of the emptied list until the
		// result is in.
		contentList.setAdapter(null);
		// With the list now empty, onRefresh leaves this at 0, so the new category is loaded
		// without an anchor.
		lastItemId = 0;
		titleSelector.setText(title);
		contentList.startRefresh(this);
	}

	@Override
	public void bindHandler(Handler handler) {
		Message message = handler.obtainMessage();
		Bundle messageData = message.getData();
		// The category this load was started for, so dispatchMessage can tell a result the menu has left.
		messageData.putInt("category", (Integer) requestGuard.getData());
		ArticleRepository articleManager = new ArticleRepository(this);
		// Result codes are 0 with articles and update_count, -1 with error_message after a
		// protocol failure, and -2 with no extra data after a JSON failure.
		try {
			// Reads categoryId, isRefreshing and lastItemId as onRefresh or onLoadMore left them.
			LinkedList modelList = articleManager.loadMegaGameArticles(categoryId, isRefreshing,
					lastItemId);
			messageData.putInt("update_count", modelList.size());
			// The list the adapter shows is changed on the UI thread, in dispatchMessage.
			messageData.putSerializable("articles", modelList);
			message.what = 0;
		} catch (ClientProtocolException e) {
			messageData.putString("error_message", e.getMessage());
			message.what = -1;
			e.printStackTrace();
		} catch (JSONException e) {
			message.what = -2;
			e.printStackTrace();
		} finally {
			// Sent in finally, so a message goes out however the try block ends and
			// dispatchMessage can stop the refresh indicator.
			handler.sendMessage(message);
		}
	}

	@Override
	public void dispatchMessage(Message message) {
		// Stopped first, so the indicator also ends for dropped and failed results.
		contentList.stopRefresh();
		Bundle messageData = message.getData();
		// A result for a category the menu has left is dropped, and the picked one is loaded.
		if (messageData.getInt("category") != categoryId) {
			contentList.startRefresh(this);
			return;
		}
		switch (message.what) {
		// A failure keeps the list already shown; the reload image appears only when there is
		// nothing listed.
		case -1:
			MessageUtil.showToast(this, messageData.getString("error_message"));
			if (itemList.isEmpty()) {
				statusHelper.fadeIn(reloadImage);
			}
			break;
		case -2:
			MessageUtil.showToast(this, R.string.data_error);
			if (itemList.isEmpty()) {
				statusHelper.fadeIn(reloadImage);
			}
			break;
		case 0:
			// Size of the returned page before any trim; it decides the footer state below.
			int modelCount = messageData.getInt("update_count");
			LinkedList modelList = (LinkedList) messageData.getSerializable("articles");
			if (isRefreshing) {
				// A refresh is answered with the whole cached list, new items included, so it replaces
				// the list shown.
				itemList.clear();
				itemList.addAll(0, modelList);
				// keep at most 20 items after a refresh
				int itemCount = itemList.size();
				int removeCount = 0;
				// Example: 23 items give removeCount 3, so the last 3 are removed and 20 stay.
				if (itemCount > 20) {
					removeCount = itemCount - 20;
				}
				while (removeCount != 0) {
					itemList.removeLast();
					--removeCount;
				}
			} else {
				// Load more puts the page after the items already shown.
				itemList.addAll(modelList);
			}
			if (isRefreshing) {
				// notFoundMessage was faded out in onRefresh and comes back only for an empty
				// refresh.
				if (itemList.isEmpty()) {
					statusHelper.fadeIn(notFoundMessage);
				}
				// A new adapter is built over the same itemList on every refresh; load more keeps
				// it and only calls notifyDataSetChanged.
				listAdapter = new BlogListAdapter(this, itemList);
				HeaderListAdapter headerAdapter = new HeaderListAdapter(listAdapter);
				headerAdapter.attachTo(contentList);
				contentList.setAdapter(headerAdapter);
				// A page of 20 or more shows the load more footer; with fewer it stays hidden, as
				// onRefresh set it.
				if (modelCount >= 20) {
					contentList.setPullLoadEnable(R.id.footer_show);
				}
			} else {
				listAdapter.notifyDataSetChanged();
				// A load more page under 20 switches the footer to footer_retain; a full page
				// leaves it shown for another load.
				if (modelCount < 20) {
					contentList.setPullLoadEnable(R.id.footer_retain);
				}
			}
			break;
		}
	}

	@Override
	public void onRefresh() {
		// Ignored while a load runs, so isRefreshing, lastItemId and the stored category are not
		// changed under it.
		if (!requestGuard.isRunning()) {
			isRefreshing = true;
			// Both status views and the footer are hidden before loading; dispatchMessage shows
			// whichever the result calls for.
			statusHelper.fadeOut(notFoundMessage, false);
			statusHelper.fadeOut(reloadImage, false);
			contentList.setPullLoadEnable(R.id.footer_hide);
			if (!itemList.isEmpty()) {
				BlogItem firstModel = (BlogItem) itemList.get(0);
				// The first item's id anchors the refresh; with an empty list lastItemId keeps its
				// value, which is 0 after onResult.
				lastItemId = firstModel.getBlogId();
			}
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
			requestGuard.setData(categoryId);
			requestGuard.start();
			loadHelper.saveRefreshTime(contentList, refreshTimeKey);
		}
	}

	@Override
	public void onLoadMore() {
		if (!requestGuard.isRunning()) {
			isRefreshing = false;
			// Needs a non-empty list for get(size - 1); the footer that leads here is shown only
			// after a refresh page of at least 20.
			int index = itemList.size() - 1;
			BlogItem lastModel = (BlogItem) itemList.get(index);
			lastItemId = lastModel.getBlogId();
			requestGuard.setData(categoryId);
			requestGuard.start();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.square_competition_goback:
			finish();
			break;
		case R.id.square_competition_titletext_selector:
			// The order of the five entries fixes the position that onResult stores as categoryId,
			// with the first entry, all, at 0.
			List popupData = new ArrayList();
			Resources resources = getResources();
			BlogRecord model = new BlogRecord();
			model = new BlogRecord();
			model.setTitle(resources.getString(R.string.all));
			model.setLevel(R.drawable.tordavan_v1_0_icon_green);
			model.setChecked(true);
			popupData.add(model);
			model = new BlogRecord();
			model.setTitle(resources.getString(R.string.teaching_research));
			model.setLevel(R.drawable.tordavan_v1_0_icon_grey);
			model.setChecked(true);
			popupData.add(model);
			model = new BlogRecord();
			model.setTitle(resources.getString(R.string.understanding_life));
			model.setLevel(R.drawable.tordavan_v1_0_icon_grey);
			model.setChecked(true);
			popupData.add(model);
			model = new BlogRecord();
			model.setTitle(resources.getString(R.string.learn_reading_materials));
			model.setLevel(R.drawable.tordavan_v1_0_icon_grey);
			model.setChecked(false);
			popupData.add(model);
			model = new BlogRecord();
			model.setTitle(resources.getString(R.string.manager_explore));
			model.setLevel(R.drawable.tordavan_v1_0_icon_grey);
			model.setChecked(true);
			popupData.add(model);
			PopupMenu categoryMenu = new PopupMenu(this, popupData);
			categoryMenu.setResultCallback(this);
			categoryMenu.show(view);
			break;
		// The reload image, shown after a failed load with nothing listed, retries through a
		// refresh.
		case R.id.square_competition_conterreload:
			contentList.startRefresh(this);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.square_competition_layout);
		initViews();
		loadHelper = new AppUtils(this);
		statusHelper = new FadeVisibility(this);
		// The callback has to be set before the first refresh starts requestGuard on the next
		// line.
		requestGuard.setCallback(this);
		contentList.startRefresh(this);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		Object objectItem = parent.getItemAtPosition(position);
		// Positions whose item is not a BlogItem open nothing.
		if (objectItem instanceof BlogItem) {
			Intent intent = new Intent(this, HomeDetailBody.class);
			intent.putExtra("HOMEDATA_KEY", ((BlogItem) objectItem));
			startActivity(intent);
		}
	}
}
