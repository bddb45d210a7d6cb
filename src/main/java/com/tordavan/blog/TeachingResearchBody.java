/*
 * Shows blog articles for one of two menu pages in a pull-to-refresh list, loading each batch
 * through a BackgroundTask. onRefresh and onLoadMore set the shared fields page, refreshing and
 * lastItemId, then start loadGuard. bindHandler reads those fields, fetches articles from
 * ArticleRepository and fills a Message whose what is 0, -1 or -2. dispatchMessage takes that
 * message, drops it if the page changed meanwhile, and rebuilds or extends items. Picking a title
 * menu entry goes through onResult, which switches the page and restarts the refresh, and no
 * second load starts while loadGuard is running.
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

public class TeachingResearchBody extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, HandlerBinder, ResultCallback, XListViewListener {
	
	/**
	 * Key under which saveRefreshTime stores this screen's last refresh time, separate from the
	 * keys the other list screens use.
	 */
	private final String refreshTimeKey = "SQUARE_TEACHINGRESEARCH_REFRESHTIME" ;
	
	/**
	 * Blog id the next load is anchored on: the first item's id for a refresh, the last item's for
	 * load-more, and 0 after a menu switch or before any data.
	 */
	private long lastItemId = 0 ;
	/**
	 * Page number sent to the repository; onResult sets it to the picked menu index plus one, and
	 * dispatchMessage compares it with the page a result was loaded for.
	 */
	private int page = 1 ;
	/**
	 * True for a refresh that replaces the list, false for a load-more that appends; set before
	 * each start and read again when the result arrives.
	 */
	private boolean refreshing = true ;
	private FadeVisibility viewState ;
	private AppUtils refreshTimeStore ;
	private XListView contentList ;
	private Button titleButton ;
	private TextView notFoundText ;
	private ImageView reloadImage ;
	private BlogListAdapter adapter ;
	/**
	 * Articles behind the list adapter; cleared in onResult and rebuilt or extended in
	 * dispatchMessage, holding at most 20 after a refresh.
	 */
	private final LinkedList items = new LinkedList() ;
	
	/**
	 * Runs one load at a time; isRunning gates onRefresh and onLoadMore, and its data slot carries
	 * the page a load was started for.
	 */
	private final BackgroundTask loadGuard = new BackgroundTask() ;
	
	/**
	 * Looks up the views and wires the listeners; the load-more footer starts hidden, and the list
	 * has no adapter until the first successful refresh builds one.
	 */
	private void initViews() {
		titleButton = (Button) findViewById(R.id.square_teachingresearch_titletext_selector) ;
		titleButton.setOnClickListener(this) ;
		notFoundText = (TextView) findViewById(R.id.square_teachingresearch_notfounddata_message) ;
		contentList = (XListView) findViewById(R.id.square_teachingresearch_contentlist) ;
		contentList.setOnItemClickListener(this) ;
		contentList.setXListViewListener(this) ;
		contentList.setPullLoadEnable(R.id.footer_hide) ;
		contentList.setAdapter(null) ;
    	reloadImage = (ImageView) findViewById(R.id.square_teachingresearch_conterreload) ;
    	reloadImage.setOnClickListener(this) ;
	}
	
	@Override
	public void onResult(long id, int idx, String title) {
		// Menu entry idx 0 gives page 1 and idx 1 gives page 2.
		page = idx + 1 ;
		items.clear() ;
		// A running load delays the refresh, so the list view lets go of the emptied list until the
		// result is in.
		contentList.setAdapter(null) ;
		// With the anchor reset and items empty, the next refresh asks for the newest articles
		// instead of ones newer than an item from the old page.
		lastItemId = 0 ;
		titleButton.setText(title) ;
		contentList.startRefresh(this) ;
	}
	
	@Override
	public void bindHandler(Handler handler) {
		// The message is sent from finally after a catch has set what: 0 on success, -2 on a JSON
		// parse error, -1 on a protocol error.
		Message message = handler.obtainMessage() ;
		Bundle bundle = message.getData() ;
		// The page this load was started for, so dispatchMessage can tell a result the menu has left.
		bundle.putInt("page", (Integer) loadGuard.getData()) ;
		ArticleRepository helper = new ArticleRepository(this) ;
		try {
			// Fetches with the current page, the refresh/load-more flag and the anchor id; the
			// size of the returned list later decides the footer state.
			LinkedList result = helper.loadArticles(page,refreshing,lastItemId) ;
			bundle.putInt("update_count", result.size()) ;
			// The list the adapter shows is changed on the UI thread, in dispatchMessage.
			bundle.putSerializable("articles", result) ;
			// 消息发送的标记。
			message.what = 0 ;
		} catch (JSONException e) {
			// 消息发送的错误标记
			message.what = -2 ;
			e.printStackTrace() ;
		} catch (ClientProtocolException e) {
			// 消息发送的错误标记
			message.what = -1 ;
			// The exception text is carried to dispatchMessage and shown there as a toast.
			bundle.putString("error_message", e.getMessage()) ;
			e.printStackTrace() ;
		}finally{
			handler.sendMessage(message) ;
		}
	}

	@Override
	public void dispatchMessage(Message message) {
		// The refresh indicator is stopped for every message, even one that is then dropped.
		contentList.stopRefresh() ;
		Bundle bundle = message.getData() ;
		// A result for a page the menu has left is dropped, and the picked page is loaded.
		if(bundle.getInt("page") != page) {
			contentList.startRefresh(this) ;
			return ;
		}
		switch (message.what) {
		case 0:
			// 数据操作成功的处理。
			// 获得数据更新的条数。
			int updateCount = bundle.getInt("update_count") ;
			LinkedList result = (LinkedList) bundle.getSerializable("articles") ;
			if(refreshing) {
				//  加载新的数据（放在列表项的最前面）。
				// A refresh is answered with the whole cached list, new items included, so it replaces
				// the list shown.
				items.clear() ;
				items.addAll(0, result) ;
				// 清除历史列表（控制缓存的大小）。
				int count = 0 ;
				if(items.size() > 20) {
					count = items.size() - 20 ;
				}
				for(;count!=0;count--) {
					items.removeLast() ;
				}
			}else {
				// Load-more results go after the items already shown.
				items.addAll(result) ;
			}
			if(refreshing) {
				if(items.isEmpty()) {
					// 没有数据，显示没有找到错误。
					viewState.fadeIn(notFoundText) ;
				}
				// Each refresh builds a new adapter and decorator over items; load-more only
				// notifies the existing adapter.
				adapter = new BlogListAdapter(this,items) ;
				// 使列表与导航栏具备浮动效果。
				HeaderListAdapter decorator = new HeaderListAdapter(adapter) ;
				decorator.attachTo(contentList) ;
				contentList.setAdapter(decorator) ;
				// A batch of 20 or more means more may exist, so the footer is shown; a shorter
				// refresh leaves it hidden, as onRefresh set it.
				if(updateCount >= 20) {
					// 拥有数据，显示加载更多按钮。
					contentList.setPullLoadEnable(R.id.footer_show) ;
				}
			}else {
				// The adapter already wraps items, so notifying is enough; a load-more returning,
				// say, 12 articles is under 20 and switches the footer to footer_retain.
				adapter.notifyDataSetChanged() ;
				// 更新成功，并且已经没有更多的数据。
				if(updateCount < 20) {
					// 显示内容已经没有更多资源了。
					contentList.setPullLoadEnable(R.id.footer_retain) ;
				}
			}
			break ;
		case -1:
			// 数据操作接口错误的处理。
			MessageUtil.showToast(this, bundle.getString("error_message")) ;
			// Errors only toast while articles are on screen; the reload image appears only for an
			// empty list.
			if(items.isEmpty()) {
				// 没有数据，显示重新加载按钮。
				viewState.fadeIn(reloadImage) ;
			}
			break ;
		case -2:
			// 数据操作返回值解析错误的处理。
			MessageUtil.showToast(this, R.string.data_error) ;
			if(items.isEmpty()) {
				// 没有数据，显示重新加载按钮。
				viewState.fadeIn(reloadImage) ;
			}
			break ;
		}
	}
	
	@Override
	public void onRefresh() {
		// 尚未使用更新线程操作时，开始执行数据更新操作。
		if(!loadGuard.isRunning()) {
			// 更新列表数据的标志设置为真。
			refreshing = true ;
			// 隐藏列表界面的无数据提示。
			viewState.fadeOut(notFoundText,false) ;
			// 隐藏列表界面的加载错误提示。
			viewState.fadeOut(reloadImage,false) ;
			// 禁用列表的加载更多按钮。
			contentList.setPullLoadEnable(R.id.footer_hide) ;
			
			// Anchors the refresh on the newest shown item; with an empty list lastItemId keeps
			// its value, which is 0 at start and after onResult.
			if(!items.isEmpty()){
				BlogItem firstItem = (BlogItem) items.get(0) ;
				lastItemId = firstItem.getBlogId() ;
			}
			// adapter is null until the first successful refresh.
			if(adapter != null) {
				adapter.notifyDataSetChanged() ;
			}
			// 启动数据更新线程操作。
			loadGuard.setData(page) ;
			loadGuard.start() ;
			// The refresh time is recorded when a refresh starts, not when it succeeds.
			refreshTimeStore.saveRefreshTime(contentList, refreshTimeKey) ;
		}
	}
	
	@Override
	public void onLoadMore() {
		// 尚未使用更新线程操作时，开始执行数据更新操作。
		if(!loadGuard.isRunning()) {
			// 更新列表数据的标志设置为假。
			refreshing = false ;
			// Load-more anchors on the oldest shown item, the last one in items.
			int last = items.size() - 1 ;
			BlogItem lastItem = (BlogItem) items.get(last) ;
			lastItemId = lastItem.getBlogId() ;
			// 启动数据更新线程操作。
			loadGuard.setData(page) ;
			loadGuard.start() ;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.square_teachingresearch_goback:
			finish() ;
			break ;
		case R.id.square_teachingresearch_titletext_selector :
			// Builds the two menu entries, the first marked checked; the picked entry comes back
			// through onResult.
			List lists = new ArrayList() ;
			Resources resources = this.getResources() ;
			new BlogRecord() ;
			BlogRecord summary = new BlogRecord() ;
			summary.setTitle(resources.getString(R.string.boutique_blog)) ;
    		summary.setLevel(R.drawable.tordavan_v1_0_icon_grey) ;
    		summary.setChecked(true) ;
			lists.add(summary) ;
			summary = new BlogRecord() ;
			summary.setTitle(resources.getString(R.string.latest_blog)) ;
			summary.setLevel(R.drawable.tordavan_v1_0_icon_grey) ;
			summary.setChecked(false) ;
			lists.add(summary) ;
			PopupMenu actionMenu = new PopupMenu(this,lists) ;
			actionMenu.setResultCallback(this) ;
			actionMenu.show(v) ;
			break ;
		case R.id.square_teachingresearch_conterreload :
			// 重新加载数据。
			contentList.startRefresh(this) ;
			break ;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Views and helpers are created before startRefresh, since the refresh path uses
		// contentList, viewState and refreshTimeStore.
		super.onCreate(savedInstanceState) ;
		setContentView(R.layout.square_teaching_research_layout) ;
		initViews() ;
		refreshTimeStore = new AppUtils(this) ;
		viewState = new FadeVisibility(this) ;
		// The callback is set before the first startRefresh so that load has a target.
		loadGuard.setCallback(this) ;
    	// 首次进入界面，发出通知来显示正在刷新数据的状态。
		contentList.startRefresh(this) ;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
		// The position is resolved through the wrapping adapter; rows that are not a BlogItem open
		// nothing.
		Object item = parent.getItemAtPosition(position) ;
		if(item instanceof BlogItem){
			Intent intent = new Intent(this,HomeDetailBody.class) ;
			intent.putExtra("HOMEDATA_KEY", (BlogItem) item) ;
			this.startActivity(intent) ;
		}
	}

}
