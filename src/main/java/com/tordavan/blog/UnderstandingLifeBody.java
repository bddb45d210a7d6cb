/*
 * Shows inspiration articles for one of two menu pages in a pull-to-refresh list, loaded through a
 * BackgroundTask. onRefresh and onLoadMore set the shared fields page, refreshing and lastItemId
 * and start loadGuard. bindHandler reads them, calls loadInspirationArticles and fills a Message
 * with what 0, -1 or -2. dispatchMessage drops a result whose page no longer matches, and
 * otherwise replaces or extends items and sets the footer. Choosing a title menu entry lands in
 * onResult, which switches the page and restarts the refresh; loads never overlap because each
 * start is gated on isRunning.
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

public class UnderstandingLifeBody extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, HandlerBinder, ResultCallback, XListViewListener {
	
	/**
	 * Key for this screen's saved refresh time, distinct from the keys of the other list screens.
	 */
	private final String refreshTimeKey = "SQUARE_UNDERSTANDINGLIFE_REFRESHTIME" ;
	
	/**
	 * Anchor id for the next load: first item's id on refresh, last item's on load-more, 0 before
	 * data or after a menu switch.
	 */
	private long lastItemId = 0 ;
	/**
	 * Page sent to the repository; set to the menu index plus one and checked against each
	 * result's page.
	 */
	private int page = 1 ;
	/**
	 * Selects replace (true) or append (false); set before each start and read again when the
	 * result comes back.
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
	 * Backing list of the adapter; emptied in onResult, rebuilt or extended in dispatchMessage,
	 * and at most 20 long after a refresh.
	 */
	private final LinkedList items = new LinkedList() ;
	
	/**
	 * Allows one load at a time; its data slot carries the page a load was started for.
	 */
	private final BackgroundTask loadGuard = new BackgroundTask() ;
	
	/**
	 * Wires views and listeners; the footer starts hidden and no adapter is set until a refresh
	 * succeeds.
	 */
	private void initViews() {
		titleButton = (Button) findViewById(R.id.square_understandinglife_titletext_selector) ;
		titleButton.setOnClickListener(this) ;
		notFoundText = (TextView) findViewById(R.id.square_understandinglife_notfounddata_message) ;
		contentList = (XListView) findViewById(R.id.square_understandinglife_contentlist) ;
		contentList.setOnItemClickListener(this) ;
		contentList.setXListViewListener(this) ;
		contentList.setPullLoadEnable(R.id.footer_hide) ;
		contentList.setAdapter(null) ;
    	reloadImage = (ImageView) findViewById(R.id.square_understandinglife_conterreload) ;
    	reloadImage.setOnClickListener(this) ;
	}
	
	@Override
	public void onResult(long id, int idx, String title) {
		// idx 0 maps to page 1, idx 1 to page 2.
		page = idx + 1 ;
		items.clear() ;
		// A running load delays the refresh, so the list view lets go of the emptied list until the
		// result is in.
		contentList.setAdapter(null) ;
		// Resetting the anchor with items empty makes the next refresh fetch the newest articles
		// of the new page.
		lastItemId = 0 ;
		titleButton.setText(title) ;
		contentList.startRefresh(this) ;
	}
	
	@Override
	public void bindHandler(Handler handler) {
		// what is set by the success path or a catch, and the message is sent from finally: 0
		// success, -2 JSON error, -1 protocol error.
		Message message = handler.obtainMessage() ;
		Bundle bundle = message.getData() ;
		// The page this load was started for, so dispatchMessage can tell a result the menu has left.
		bundle.putInt("page", (Integer) loadGuard.getData()) ;
		ArticleRepository helper = new ArticleRepository(this) ;
		try {
			// Uses the current page, the refresh flag and the anchor id; the result size later
			// decides the footer.
			LinkedList result = helper.loadInspirationArticles(page,refreshing,lastItemId) ;
			bundle.putInt("update_count", result.size()) ;
			// The list the adapter shows is changed on the UI thread, in dispatchMessage.
			bundle.putSerializable("articles", result) ;
			// 消息发送的标记。
			message.what = 0 ;
		} catch (JSONException e) {
			// 消息发送的错误标记。
			message.what = -2 ;
			e.printStackTrace() ;
		} catch (ClientProtocolException e) {
			// 消息发送的错误标记。
			message.what = -1 ;
			// The exception text travels in the bundle to be toasted by dispatchMessage.
			bundle.putString("error_message", e.getMessage()) ;
			e.printStackTrace() ;
		}finally{
			handler.sendMessage(message) ;
		}
	}

	@Override
	public void dispatchMessage(Message message) {
		// Stopped for every result, including one dropped below.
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
				for(;count!=0;count--){
					items.removeLast() ;
				}
			}else {
				// Older articles from load-more are appended at the end.
				items.addAll(result) ;
			}
			if(refreshing){
				if(items.isEmpty()) {
					// 没有数据，显示没有找到错误。
					viewState.fadeIn(notFoundText) ;
				}
				// A refresh gets a new adapter and decorator; load-more reuses the current
				// adapter.
				adapter = new BlogListAdapter(this,items) ;
				// 使列表与导航栏具备浮动效果。
				HeaderListAdapter decorator = new HeaderListAdapter(adapter) ;
				decorator.attachTo(contentList) ;
				contentList.setAdapter(decorator) ;
				// Shows the footer only when a full batch of 20 or more arrived.
				if(updateCount >= 20){
					// 拥有数据，显示加载更多按钮。
					contentList.setPullLoadEnable(R.id.footer_show) ;
				}
			}else {
				// Notifying suffices since adapter wraps items; fewer than 20 new articles, for
				// example 7, set the footer to footer_retain.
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
			// With articles on screen the error is only toasted; the reload image is shown just
			// for an empty list.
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
		if(!loadGuard.isRunning()){
			// 更新列表数据的标志设置为真。
			refreshing = true ;
			// 隐藏列表界面的无数据提示。
			viewState.fadeOut(notFoundText,false) ;
			// 隐藏列表界面的加载错误提示。
			viewState.fadeOut(reloadImage,false) ;
			// 禁用列表的加载更多按钮。
			contentList.setPullLoadEnable(R.id.footer_hide) ;
			
			// The newest item anchors the refresh; an empty list leaves lastItemId as it was, 0 at
			// start or after onResult.
			if(!items.isEmpty()){
				BlogItem firstItem = (BlogItem) items.get(0) ;
				lastItemId = firstItem.getBlogId() ;
			}
			// Null until the first successful refresh.
			if(adapter != null) {
				adapter.notifyDataSetChanged() ;
			}
			// 启动数据更新线程操作。
			loadGuard.setData(page) ;
			loadGuard.start() ;
			// Saved at the start of the refresh, whatever its outcome.
			refreshTimeStore.saveRefreshTime(contentList, refreshTimeKey) ;
		}
	}
	
	@Override
	public void onLoadMore() {
		// 尚未使用更新线程操作时，开始执行数据更新操作。
		if(!loadGuard.isRunning()){
			// 更新列表数据的标志设置为假。
			refreshing = false ;
			// The last item is the oldest shown and anchors the load-more.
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
		case R.id.square_understandinglife_goback:
			finish() ;
			break ;
		case R.id.square_understandinglife_titletext_selector :
			// Two menu entries with the first checked; the choice returns through onResult.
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
		case R.id.square_understandinglife_conterreload :
			// 重新加载数据
			contentList.startRefresh(this) ;
			break ;
		default :
			return ;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initViews and the helpers come before startRefresh because the refresh path uses
		// contentList, viewState and refreshTimeStore.
		super.onCreate(savedInstanceState) ;
		setContentView(R.layout.square_understanding_life_layout) ;
		initViews() ;
		refreshTimeStore = new AppUtils(this) ;
		viewState = new FadeVisibility(this) ;
		// The callback is registered before the first startRefresh starts a load.
		loadGuard.setCallback(this) ;
    	// 首次进入界面时，发出通知来显示正在刷新数据的状态。
		contentList.startRefresh(this) ;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Resolved through the wrapping adapter; only BlogItem rows open the detail screen.
		Object item = parent.getItemAtPosition(position) ;
		if(item instanceof BlogItem){
			Intent intent = new Intent(this,HomeDetailBody.class) ;
			intent.putExtra("HOMEDATA_KEY", (BlogItem) item) ;
			this.startActivity(intent) ;
		}
	}

}
