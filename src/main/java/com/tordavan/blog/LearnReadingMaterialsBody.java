/*
 * Lists reading articles in a pull-to-refresh list with a load-more footer and a popup that
 * switches between two categories. onRefresh, onLoadMore and onResult set page, isRefresh and
 * lastId on the activity and start the BackgroundTask. Its bindHandler reads those fields to query
 * ArticleRepository, and dispatchMessage merges the answer into items, the list the adapter shows.
 * The page a load was started for travels with its message, so a load overtaken by a category
 * change is dropped and replaced.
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

public class LearnReadingMaterialsBody extends BaseActivity 
	implements View.OnClickListener,AdapterView.OnItemClickListener,HandlerBinder, ResultCallback, XListViewListener{
	private TextView emptyView;
	private XListView listView;
	private ImageView reloadView;
	private Button titleButton;
	private BlogListAdapter adapter;
	private AppUtils refreshTimeHelper;
	private FadeVisibility viewHelper;
	/**
	 * Shared with BlogListAdapter and changed in dispatchMessage and onResult, each time followed
	 * by a new adapter, a null adapter or notifyDataSetChanged.
	 */
	private final LinkedList items = new LinkedList();
	private final String refreshTimeKey="SQUARE_LEARNrEADINGmATERIALS_REFRESHTIME";
	private final BackgroundTask dataTask=new BackgroundTask();
	/**
	 * A 1-based category number: the popup's position plus one.
	 */
	private int page = 1;
	private boolean isRefresh;
	/**
	 * The blog id the repository loads relative to: the first item's for a refresh, the last
	 * item's for load more, and 0 after a category change.
	 */
	private long lastId=0;
	
	public LearnReadingMaterialsBody(){
		isRefresh=true;
		lastId=0;
	}
	
	private void initViews(){
		this.titleButton = ((Button) findViewById(R.id.square_learnatreadarticles_titletext_selector));
		titleButton.setOnClickListener(this);
		this.emptyView = ((TextView) findViewById(R.id.square_learnatreadarticles_notfounddata_message));
		this.listView = ((XListView) findViewById(R.id.square_learnatreadarticles_contentlist));
		this.listView.setOnItemClickListener(this);
		this.listView.setXListViewListener(this);
		// The footer starts hidden and is shown only after a refresh returns a full page of 20.
		this.listView.setPullLoadEnable(R.id.footer_hide);
		this.listView.setAdapter(null);
		this.reloadView = ((ImageView)findViewById(R.id.square_learnatreadarticles_conterreload));
		this.reloadView.setOnClickListener(this);
	}
	
	@Override
	public void onResult(long id, int position, String summary) {
		// A position of 1 gives page 2.
		this.page = position + 1;
		this.items.clear();
		// A running load delays the refresh, so the list view lets go of the emptied list until the
		// result is in.
		this.listView.setAdapter(null);
		// A lastId of 0 asks for the category from its start instead of relative to the old list.
		this.lastId = 0L;
		this.titleButton.setText(summary);
		this.listView.startRefresh(this);
	}
	
	@Override
	public void bindHandler(Handler handler) {
		Message localMessage = handler.obtainMessage();
		Bundle localBundle = localMessage.getData();
		// The page this load was started for, so dispatchMessage can tell a result the menu has left.
		localBundle.putInt("page", (Integer) this.dataTask.getData());
		ArticleRepository articleRepository = new ArticleRepository(LearnReadingMaterialsBody.this);
		try {
			// The query uses the page field as it is at this moment, which can already differ from
			// the tagged page if the menu changed meanwhile.
			List result = articleRepository.loadReadArticles(page, isRefresh, lastId);
			// update_count is the size of the fresh batch, which dispatchMessage compares with a
			// full page of 20. The cast below needs the repository to return a LinkedList.
			localBundle.putInt("update_count", result.size());
			// The list the adapter shows is changed on the UI thread, in dispatchMessage.
			localBundle.putSerializable("articles", (LinkedList) result);
			localMessage.what = 0;
		} catch (JSONException e) {
			if (e != null) {
				localMessage.what = -2;
				e.printStackTrace();
			}
		} catch (ClientProtocolException e) {
			if (e != null) {
				localBundle.putString("error_message", e.getMessage());
				localMessage.what = -1;
				e.printStackTrace();
			}
		} finally {
			// Sent in finally, so the checked exceptions caught above still deliver a message with
			// what -1 or -2.
			handler.sendMessage(localMessage);
		}
	}
	
	@Override
	public void dispatchMessage(Message msg) {
		// The refresh indicator stops for every result, including a stale one that starts a new
		// refresh right after.
		listView.stopRefresh();
		Bundle localBundle = msg.getData();
		// A result for a page the menu has left is dropped, and the picked page is loaded.
		if (localBundle.getInt("page") != page) {
			listView.startRefresh(this);
			return;
		}
		switch (msg.what) {
		default:
			break;
		case 0:
			int updateCount = localBundle.getInt("update_count");
			List result = (List) localBundle.getSerializable("articles");
			if (this.isRefresh) {
				// A refresh is answered with the whole cached list, new items included, so it replaces
				// the list shown.
				this.items.clear();
				this.items.addAll(0, result);
				// Keeps only the first 20 items. For example, 27 items give subLength 7, and the
				// last seven are removed.
				int contLength = this.items.size();
				int subLength = contLength > 20 ? contLength - 20 : 0;
				for (int i = 0; i != subLength; ++i) {
					this.items.removeLast();
				}
			} else {
				items.addAll(result);
			}
			if (isRefresh) {
				if (this.items.isEmpty())
					viewHelper.fadeIn(this.emptyView);
				adapter = new BlogListAdapter(LearnReadingMaterialsBody.this, items);
				HeaderListAdapter headerAdapter = new HeaderListAdapter(adapter);
				headerAdapter.attachTo(this.listView);
				this.listView.setAdapter(headerAdapter);
				// A full page of 20 suggests more exist, so the footer is shown for load more.
				if (updateCount >= 20)
					listView.setPullLoadEnable(R.id.footer_show);
			} else {
				// Load-more results were appended to the same list the adapter holds, so a notify
				// is enough.
				adapter.notifyDataSetChanged();
				// A short page on load-more is the end of the list.
				if (updateCount < 20)
					listView.setPullLoadEnable(R.id.footer_retain);
			}

			break;
		case -2:
			MessageUtil.showToast(LearnReadingMaterialsBody.this, R.string.data_error);
			// The reload image appears only when nothing is shown; otherwise the old list stays
			// and only the toast appears.
			if (items.isEmpty())
				viewHelper.fadeIn(this.reloadView);
			break;

		case -1:
			MessageUtil.showToast(LearnReadingMaterialsBody.this, localBundle.getString("error_message"));
			if (items.isEmpty())
				viewHelper.fadeIn(this.reloadView);
			break;
		}

	}
	
	@Override
	public void onRefresh() {
		// Ignored while a load runs.
		if(!this.dataTask.isRunning()){
		this.isRefresh = true;		
		this.viewHelper.fadeOut(this.emptyView, false);
		this.viewHelper.fadeOut(this.reloadView, false);
		this.listView.setPullLoadEnable(R.id.footer_hide);
		// The id of the newest shown item tells the repository where new items start.
		if (!items.isEmpty())
			this.lastId = ((BlogItem) items.get(0)).getBlogId();
		if (adapter != null)
			this.adapter.notifyDataSetChanged();
		// Tags the task with the current page, which bindHandler copies into the message for the
		// stale check.
		this.dataTask.setData(page);
		this.dataTask.start();
		// The refresh time is saved when the load starts, not when it succeeds.
		this.refreshTimeHelper.saveRefreshTime(this.listView, refreshTimeKey);
		}
	}
	
	@Override
	public void onLoadMore() {
		if(!this.dataTask.isRunning()){
			this.isRefresh = false;
			// Needs a non-empty list; with no items the index is -1 and get throws.
			int lastIndex = items.size() - 1;
			this.lastId = ((BlogItem) items.get(lastIndex)).getBlogId();
			this.dataTask.setData(page);
			this.dataTask.start();
			}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.square_learnatreadarticles_goback:
			finish();
			break;
		case R.id.square_learnatreadarticles_titletext_selector:
			// Builds the two category entries, the first one marked checked; the choice comes back
			// through onResult.
			List<BlogRecord> recordList = new ArrayList<BlogRecord>();
			Resources res = getResources();
			new BlogRecord();
			BlogRecord boutiqueRecord = new BlogRecord();
			boutiqueRecord.setTitle(res.getString(R.string.boutique_blog));
			boutiqueRecord.setLevel(R.drawable.tordavan_v1_0_icon_grey);
			boutiqueRecord.setChecked(true);
			recordList.add(boutiqueRecord);
			BlogRecord latestRecord = new BlogRecord();
			latestRecord.setTitle(res.getString(R.string.latest_blog));
			latestRecord.setLevel(R.drawable.tordavan_v1_0_icon_grey);
			latestRecord.setChecked(false);
			recordList.add(latestRecord);
			PopupMenu categoryMenu = new PopupMenu(LearnReadingMaterialsBody.this,recordList);
			categoryMenu.setResultCallback(LearnReadingMaterialsBody.this);
			categoryMenu.show(v);
			
			break;
		case R.id.square_learnatreadarticles_conterreload:
			// Restarts loading through the list's refresh path after an error left nothing shown.
			listView.startRefresh(this);
			break;
		default : break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.square_learnreadingmaterials_layout);
		initViews();
		// onRefresh and dispatchMessage use both helpers, so they are created before the first
		// startRefresh.
		refreshTimeHelper= new AppUtils(this);
		viewHelper= new FadeVisibility(this);
		dataTask.setCallback(this);
		listView.startRefresh(this);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,long id) {
		// Rows that are not a BlogItem are ignored; an article opens in HomeDetailBody under
		// HOMEDATA_KEY.
		Object object = parent.getItemAtPosition(position);
		if (object instanceof BlogItem) {
			BlogItem info = (BlogItem)object;
			Intent intent = new Intent(LearnReadingMaterialsBody.this,HomeDetailBody.class);
			intent.putExtra("HOMEDATA_KEY", info);
			startActivity(intent);
		}
	}

}
