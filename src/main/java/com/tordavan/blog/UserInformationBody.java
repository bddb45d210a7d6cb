/*
 * Shows a user's profile as the first list row, followed by that user's articles, and lets the
 * viewer follow or unfollow that user or open related screens. The user comes from USERID_KEY in
 * the launching Intent, or from SCREENNAME_KEY when that id is absent or not positive. The shared
 * field mode picks what bindHandler does: 1 fetches the profile, the category list and a batch of
 * articles, and 2 sends the follow change for the BlogDetail stored in loadGuard's data.
 * dispatchMessage applies the result, or drops it and reloads when the category picked in the
 * title menu changed during the load. Index 0 of items holds a null placeholder for the profile
 * row.
 */
package com.tordavan.blog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.tordavan.blog.adapter.item.UserInfoAdapter;
import com.tordavan.blog.api.BackgroundTask;
import com.tordavan.blog.api.UserApi;
import com.tordavan.blog.util.MessageUtil;
import com.tordavan.blog.cache.AppUtils;
import com.tordavan.blog.listener.HandlerBinder;
import com.tordavan.blog.listener.OnItemClickListener;
import com.tordavan.blog.listener.ResultCallback;
import com.tordavan.blog.model.BlogDetail;
import com.tordavan.blog.model.BlogItem;
import com.tordavan.blog.view.HeaderListAdapter;
import com.tordavan.blog.view.PopupMenu;
import com.tordavan.blog.view.XListView2;
import com.tordavan.blog.view.XListViewListener;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class UserInformationBody extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, 
																	OnItemClickListener, HandlerBinder, ResultCallback, XListViewListener {
	
	private final String refreshTimeKey = "USERINFO_REFRESHTIME" ;
	
	private long lastItemId = 0 ;
	/**
	 * Category picked in the title menu, 0 before any pick; it reaches the server only through the
	 * loadingCategory snapshot.
	 */
	private long categoryId = 0 ;
	/** categoryId as the running load started; the menu may change categoryId meanwhile. */
	private long loadingCategory = 0 ;
	private boolean refreshing = true ;
	private AppUtils refreshTimeStore ;
	private XListView2 contentList ;
	private Button titleButton ;
	private UserInfoAdapter adapter ;
	private final LinkedList items = new LinkedList();
	/**
	 * Categories from getBlogTypes, replaced during each mode-1 load; the title menu opens only
	 * when there are more than one.
	 */
	private List categories = new LinkedList() ;
	/**
	 * 1 for a profile and article load, 2 for a follow change; set before each start and read
	 * again in dispatchMessage.
	 */
	private int mode = 1 ;
	/**
	 * Shown for a follow change and dismissed in dispatchMessage when any result arrives.
	 */
	private Dialog progressDialog ;
	
	private final BackgroundTask loadGuard = new BackgroundTask() ;
	
	private void initViews() {
		titleButton = (Button) findViewById(R.id.userinfo_titletext_selector) ;
		titleButton.setOnClickListener(this) ;
		contentList = (XListView2) findViewById(R.id.userinfo_contentlist) ;
		contentList.setOnItemClickListener(this) ;
		contentList.setXListViewListener(this) ;
		contentList.setPullLoadEnable(R.id.footer_hide) ;
	}
	
	@Override
	public void onResult(long id, int idx, String title) {
		titleButton.setText(title) ;
		categoryId = id ;
		// A category change during a running load only updates the title and categoryId here; the
		// load's result is then dropped and the list cleared and refreshed in dispatchMessage.
		if(!loadGuard.isRunning()){
			items.clear() ;
			lastItemId = 0 ;
			// Puts the profile placeholder back at index 0 so refreshed articles are inserted
			// after it.
			items.add(null) ;
			contentList.setPullLoadEnable(R.id.footer_hide) ;
			contentList.startRefresh(this) ;
		}
	}
	
	@Override
	public void bindHandler(Handler handler) {
		Message message = handler.obtainMessage() ;
		Bundle bundle = message.getData() ;
		UserApi userHelper = new UserApi(this) ;
		// 获得被查看用户的基本信息。
		long userId = this.getIntent().getLongExtra("USERID_KEY", 0) ;
		String screenName = this.getIntent().getStringExtra("SCREENNAME_KEY") ;
		// The category this load was started for; the menu may change categoryId while it runs.
		long loadCategory = loadingCategory ;
		bundle.putLong("category_id", loadCategory) ;
		try {
			switch (mode) {
			case 1:
				BlogDetail user ;
				if(userId <= 0){
					user = userHelper.getUserByNickname(screenName) ;
				}else {
					user = userHelper.getUserById(userId) ;
				}
				// A missing user is raised as a protocol error, so dispatchMessage toasts the
				// server_request_time text.
				if(user == null){
					throw new ClientProtocolException(this.getResources().getString(R.string.server_request_time)) ;
				}
				// The id from the fetched record drives the category and article calls, so a
				// nickname lookup works the same way.
				userId = user.getId() ;
				bundle.putSerializable("user_info", user) ;
				categories = userHelper.getBlogTypes(userId) ;
				LinkedList result = userHelper.getUserArticles(userId, refreshing, lastItemId, loadCategory) ;
				// 设置本次加载数据的条数。
				bundle.putInt("update_count", result.size()) ;
				// The list the adapter shows is changed on the UI thread, in dispatchMessage.
				bundle.putSerializable("articles", result) ;
				break ;
			case 2:
				// The BlogDetail handed over by onItemClick through setData; its followed flag
				// picks deleting or adding the friend.
				BlogDetail model = (BlogDetail) loadGuard.getData() ;
				boolean success ;
				if(model.isFollowed()){
					success = userHelper.deleteFriend(model.getId()) ;
				}else {
					success = userHelper.addFriend(model.getId(),false) ;
				}
				// user_model is only put in the bundle when the server call returned true; a reply
				// without a body is shown as an error, as a refusal is.
				if(success) {
					bundle.putSerializable("user_model", model) ;
				}else {
					throw new ClientProtocolException(this.getResources().getString(R.string.server_request_time)) ;
				}
				break ;
			}
			// 设置消息的操作标看。
			message.what = 0 ;
		} catch (JSONException e) {
			// 处理回数据串的异常。
			// 设置消息的操作标看。
			message.what = -2 ;
			e.printStackTrace() ;
		} catch (ClientProtocolException e) {
			// 处理数据的连接错误。
			// 回调显示错误按钮，处理操作。
			// 设置消息的操作标看。
			message.what = -1 ;
			bundle.putString("error_message", e.getMessage()) ;
			e.printStackTrace() ;
		}
		// Sent after the try, whichever catch ran, so dispatchMessage can clear the dialog and
		// refresh state.
		handler.sendMessage(message) ;
	}
	
	@Override
	public void dispatchMessage(Message message) {
		contentList.stopRefresh() ;
		Bundle bundle = message.getData() ;
		// The follow dialog is dismissed for every result, including one dropped below.
		if(progressDialog !=null && progressDialog.isShowing()){
			progressDialog.dismiss() ;
		}
		// A category picked during this load: its result is dropped and the pick is loaded.
		if(bundle.getLong("category_id") != categoryId){
			// Same reset as onResult: placeholder back at index 0, footer hidden, new refresh for
			// the picked category.
			items.clear() ;
			lastItemId = 0 ;
			items.add(null) ;
			contentList.setPullLoadEnable(R.id.footer_hide) ;
			contentList.startRefresh(this) ;
			return ;
		}
		switch (message.what) {
		case 0:
			switch (mode) {
			case 1:
				// 数据操作成功的处理。
				// 获得用户对象。
				BlogDetail user = (BlogDetail) bundle.getSerializable("user_info") ;
				// 获得数据更新的条数。
				int update = bundle.getInt("update_count");
				LinkedList result = (LinkedList) bundle.getSerializable("articles") ;
				if(refreshing){
					// 在刷新数据时，不刷新列表的第一行用户信息内容。
					items.addAll(1, result) ;
					// 清除历史列表（控制缓存的大小）。
					int count = items.size() + 1 ;
					if(count > 20){
						count -= 20 ;
					}else {
						count = 0 ;
					}
					for(;count!=0;count--){
						items.removeLast() ;
					}
				}else {
					items.addAll(result) ;
				}
				if(refreshing){
					// The new adapter carries the freshly fetched user for the profile row and
					// replaces the one built in onCreate.
					adapter = new UserInfoAdapter(this,user,items) ;
					adapter.setOnItemClickListener(this) ;
					// 使列表与导航栏具备浮动效果。
					HeaderListAdapter decorator = new HeaderListAdapter(adapter) ;
					decorator.attachTo(contentList) ;
					contentList.setAdapter(decorator) ;
					// A full batch of 20 or more shows the footer; a shorter refresh leaves it as
					// it was.
					if(update >= 20){
						// 拥有数据，显示加载更多按钮。
						contentList.setPullLoadEnable(R.id.footer_show) ;
					}
				}else {
					// The adapter already holds items; a load-more of fewer than 20 articles sets
					// the footer to footer_retain.
					adapter.notifyDataSetChanged() ;
					// 判断是否加载到列表的底部。
					if(update < 20) {
						// 显示内容已经没有更多资源了。
						contentList.setPullLoadEnable(R.id.footer_retain) ;
					}
				}
				break ;
			case 2:
				// 加好友成功或取消成功时的处理。
				BlogDetail model = (BlogDetail) bundle.getSerializable("user_model") ;
				// Flips the local followed flag to match the change just made on the server.
				if(model.isFollowed()){
					model.setFollowed(false) ;
					MessageUtil.showToast(this, R.string.cancel_friends_success) ;
				}else {
					model.setFollowed(true) ;
					MessageUtil.showToast(this, R.string.add_friends_success) ;
				}
				// Redraws the list so the profile row shows the new followed state.
				adapter.notifyDataSetChanged() ;
				break ;
			}
			break ;
		case -1:
			// 数据操作接口错误的处理。
			MessageUtil.showToast(this, bundle.getString("error_message")) ;
			break ;
		case -2:
			// 数据操作返回值解析错误的处理。
			MessageUtil.showToast(this, R.string.data_error) ;
			break ;
		default :
			return ;
		}
	}
	
	@Override
	public void onRefresh() {
		// 尚未使用更新线程操作时，开始执行数据更新操作。
		if(!loadGuard.isRunning()){
			mode = 1 ;
			refreshing = true ;
			// The newest article sits at index 1 behind the placeholder; with only the placeholder
			// lastItemId keeps its value.
			if(items.size() > 1){
				BlogItem firstItem = (BlogItem) items.get(1) ;
				lastItemId = firstItem.getBlogId() ;
			}
			if(adapter != null) {
				adapter.notifyDataSetChanged() ;
			}
			// bindHandler reads this snapshot rather than categoryId, so a later pick can be told
			// apart.
			loadingCategory = categoryId ;
			// 启动数据更新线程操作。
			loadGuard.start() ;
			// Recorded when the refresh starts, not when it succeeds.
			refreshTimeStore.saveRefreshTime(contentList, refreshTimeKey) ;
		}
	}
	
	@Override
	public void onLoadMore(){
		// 尚未使用更新线程操作时，开始执行数据更新操作。
		if(!loadGuard.isRunning()) {
			mode = 1 ;
			refreshing = false ;
			// The last item is the oldest article and anchors the load-more.
			int last = items.size() - 1 ;
			BlogItem lastItem = (BlogItem) items.get(last) ;
			lastItemId = lastItem.getBlogId() ;
			loadingCategory = categoryId ;
			// 启动数据更新线程操作。
			loadGuard.start() ;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.userinfo_goback_home :
			List activities = MessageUtil.activities ;
			// Finishes each activity in MessageUtil.activities from the last entry back to the
			// first, then starts OverallViewBody.
			for(int index = activities.size() - 1 ; index >=0 ; index -- ){
				Activity activity  = (Activity) activities.get(index) ;
				activity.finish() ;
			}
			// 重新启动应用程序！
			Intent intent = new Intent(this, OverallViewBody.class) ;
			startActivity(intent) ;
			break ;
		case R.id.userinfo_titletext_selector:
			// Categories are filled by the first mode-1 load, so before it returns the toast is
			// shown instead of the menu.
			if(categories.size() > 1){ 
				PopupMenu actionMenu = new PopupMenu(this,categories) ;
				actionMenu.setResultCallback(this) ;
				actionMenu.show(v) ;
			}else {
				MessageUtil.showToast(this, R.string.not_blog_types) ;
			}
			break ;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState) ;
		setContentView(R.layout.main_userinfo_layout) ;
		initViews() ;
		// 为列表添加个人信息的占位符。
		items.add(null) ;

		refreshTimeStore = new AppUtils(this) ;
		loadGuard.setCallback(this) ;
    	// 首次进入界面时，用默认的个人信息内容显示。
		BlogDetail user = new BlogDetail() ;
		user.setDescription("还没有任何简介") ;
		user.setBlogCount(0) ;
		user.setFriendCount(0) ;
		user.setCommentCount(0) ;
		adapter = new UserInfoAdapter(this,user,items) ;
		// This first adapter is set without HeaderListAdapter; a successful refresh replaces it
		// with a wrapped one.
		contentList.setAdapter(adapter) ;

		contentList.startRefresh(this) ;
	}

	@Override
	public void onItemClick(View v) {
		switch (v.getId()) {
		case R.id.userinfo_leavemessage:
			// 给用户留言。
			Object messageUser = v.getTag() ;
			if(messageUser != null && messageUser instanceof BlogDetail) {
				Intent intent = new Intent(this,DataLeaveMessageEditBody.class) ;
				BlogDetail user = (BlogDetail) messageUser ;
				intent.putExtra("USERDATA_KEY", user) ;
				this.startActivity(intent) ;
			}
			break ;
		case R.id.userinfo_relationship :
			// 设置与用户的关系。
			Object item = v.getTag() ;
			// Ignored while a request is running, as onRefresh is.
			if(item != null && item instanceof BlogDetail && !loadGuard.isRunning()) {
				BlogDetail user = (BlogDetail) item ;
				// Non-cancelable dialog whose text depends on the followed flag; it stays until
				// dispatchMessage dismisses it.
				progressDialog = new Dialog(this,R.style.LoadingDialog) ;
				progressDialog.setContentView(R.layout.send_dialog_layout) ;
				TextView messageText = (TextView) progressDialog.findViewById(R.id.send_request_message) ;
				if(user.isFollowed()) {
					messageText.setText(R.string.request_cancel_friends) ;
				}else {
					messageText.setText(R.string.request_add_friends) ;
				}
				progressDialog.setCancelable(false) ;
				progressDialog.show() ;
				
				// mode 2 with the user in loadGuard's data makes bindHandler send the follow
				// change instead of loading articles.
				mode = 2 ;
				loadGuard.setData(item) ;
				// 使线程进入数据操作状态。
				loadGuard.start() ;
			}
			break ;
		case R.id.userinfo_userfriendscount:
			// 查看用户的所有好友列表。
			Object friendsUser = v.getTag() ;
			if(friendsUser != null && friendsUser instanceof BlogDetail) {
				BlogDetail userTarget = (BlogDetail) friendsUser ;
				Intent intent = new Intent(this,DataFriendsBody.class) ;
				// The friends screen gets only the user id, while the message and comment screens
				// get the whole BlogDetail.
				intent.putExtra("USERID_KEY", userTarget.getId()) ;
				this.startActivity(intent) ;
			}
			break ;
		case R.id.userinfo_usercommentcount:
			// 查看所有回复当前用户的评论。
			Object commentUser = v.getTag() ;
			if(commentUser != null && commentUser instanceof BlogDetail){
				Intent intent = new Intent(this,MessageCommentBody.class) ;
				BlogDetail user = (BlogDetail) commentUser ;
				intent.putExtra("COMMENT_KEY",user) ;
				this.startActivity(intent) ;
			}
			break ;
		default :
			return ;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
		// Rows that are not a BlogItem, including the profile row, open nothing.
		Object item = parent.getItemAtPosition(position) ;
		if(item != null && item instanceof BlogItem) {
			Intent intent = new Intent(this,HomeDetailBody.class) ;
			BlogItem data = (BlogItem) item ;
			intent.putExtra("HOMEDATA_KEY", data) ;
			this.startActivity(intent) ;
		}
	}

}
