/*
 * Shows a user's friends list, which can be paged with pull-to-refresh and load-more, and lets
 * each row follow or unfollow that user. Each request sets requestType, isRefreshing and
 * lastItemId and then starts dataLoader; bindHandler does the network call and packs the result
 * into a Message, and dispatchMessage reads the same keys and the same requestType to update the
 * list or a row. Type 1 fetches a page of friends. Type 2 toggles the followed state of the row
 * object handed over through dataLoader.setData. Error codes -1 and -2 show a timed error text
 * and, while the list is still empty, a reload button.
 */
package com.tordavan.blog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordavan.blog.adapter.item.FriendsAdapter;
import com.tordavan.blog.api.BackgroundTask;
import com.tordavan.blog.api.UserApi;
import com.tordavan.blog.cache.AppUtils;
import com.tordavan.blog.cache.FadeVisibility;
import com.tordavan.blog.listener.HandlerBinder;
import com.tordavan.blog.listener.OnItemClickListener;
import com.tordavan.blog.model.BlogDetail;
import com.tordavan.blog.util.MessageUtil;
import com.tordavan.blog.view.HeaderListAdapter;
import com.tordavan.blog.view.XListView;
import com.tordavan.blog.view.XListViewListener;

import java.util.LinkedList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class DataFriendsBody extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, OnItemClickListener,
		HandlerBinder, XListViewListener{

	private XListView listView;
	
	private TextView errorText;
	
	private ImageView reloadImage;
	
	/**
	 * One task serves both request types, so every entry point checks isRunning before changing
	 * requestType or starting it.
	 */
	private BackgroundTask dataLoader = new BackgroundTask();
	
	/**
	 * Newest friends sit at the head. A refresh keeps at most 20 entries, while load-more appends
	 * without a limit.
	 */
	private final LinkedList friends = new LinkedList();
	
	private FriendsAdapter friendsAdapter;

	/**
	 * True means the request fetches entries newer than lastItemId and prepends them. False means
	 * it fetches older ones and appends them.
	 */
	private boolean isRefreshing = true;
	
	private AppUtils listRefresher;
	
	private final String refreshTimeKey = "FRIENDS_REFRESHTIME";
	
	/**
	 * Id of the head item on refresh or of the tail item on load-more. It stays 0 for the first
	 * load, when the list is empty.
	 */
	private long lastItemId = 0;
	
	/**
	 * 1 loads the friends list and 2 toggles a follow. bindHandler and dispatchMessage both switch
	 * on it, so it must not change between start and the reply.
	 */
	private int requestType = 1;
	
	private FadeVisibility tipHelper;
	
	/**及时Dialog**/
	private Dialog loadingDialog;
	
	/**
	 * 初始化控件
	 */
	private void initViews() {
		listView = (XListView)findViewById(R.id.data_friends_contentlist);
		listView.setOnItemClickListener(this);
		listView.setXListViewListener(this);
		// The footer stays hidden until the first page shows that more may exist.
		listView.setPullLoadEnable(R.id.footer_hide);
		listView.setAdapter(null);
		
		errorText = (TextView) findViewById(R.id.data_friends_errormsg);
		reloadImage = (ImageView)findViewById(R.id.data_friends_conterreload);
		reloadImage.setOnClickListener(this);
	}
	
	@Override
	public void bindHandler(Handler handler) {
		Message msg = handler.obtainMessage();
		Bundle data = msg.getData();
		
		UserApi userApi = new UserApi(this);
		try {
			switch (requestType) {
			case 1:
				// The user whose friends are listed; 0 is used when the extra is absent.
				long userId = getIntent().getLongExtra("USERID_KEY", 0);
				// isRefreshing and lastItemId together choose whether the page is newer or older
				// than the known entries.
				LinkedList newFriends = userApi.getFriendUsers(userId, isRefreshing, lastItemId);
				data.putInt("update_count", newFriends.size());
				// The list the adapter shows is changed on the UI thread, in dispatchMessage.
				data.putSerializable("new_friends", newFriends);
				break;
				
			case 2:
				// The row object passed in by onItemClick through setData; its followed flag is read
				// before the request to pick add or delete.
				BlogDetail user = (BlogDetail)dataLoader.getData(); //在绑定个 线程中获取数据
				boolean result ;
				if (user.isFollowed()) { //已经是关注则取消关注
					result = userApi.deleteFriend(user.getId());
				}else {
					result = userApi.addFriend(user.getId(), false);
				}
				if (result) {
					// user_model is only put when the server call succeeded; a reply without a body
					// is shown as an error, as a refusal is.
					data.putSerializable("user_model", user);
				} else {
					throw new ClientProtocolException(getResources().getString(R.string.server_request_time));
				}
				break;
			}
			// Reached only when no exception was thrown, so error replies keep -1 or -2.
			msg.what = 0; //成功获取到了数据处理
		} catch (ClientProtocolException e) {
			data.putString("error_message", e.getMessage());
			msg.what = -1; //返回网络异常消息
			e.printStackTrace();
		} catch (JSONException e) {
			msg.what = -2;
			e.printStackTrace();
		}
		// Sent after success and after both caught exception kinds; dispatchMessage reads
		// update_count, new_friends, user_model or error_message.
		handler.sendMessage(msg); //发送sendMessage
	}

	@Override
	public void dispatchMessage(Message message) {
		// Ends the pull-to-refresh animation whatever the outcome.
		listView.stopRefresh();
		Bundle data = message.getData();
		// The dialog exists only after a follow toggle, so list loads skip this step.
		if(loadingDialog!=null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		switch (message.what) {
		case 0:
			switch (this.requestType) {
			case 1:
				int resultCount = data.getInt("update_count");
				LinkedList newFriends = (LinkedList) data.getSerializable("new_friends");
				if(this.isRefreshing) {
					friends.addAll(0, newFriends);
					int newSize = friends.size();
					// Trims the tail so that at most 20 remain. For example, 15 old plus 8 new
					// makes 23, so 3 of the oldest are removed.
					int removeCount = newSize > 20 ? newSize - 20 : 0;
					for(int i=0; i!=removeCount; i++){//防止List越变越多
						friends.removeLast();
					}
				}else{
					friends.addAll(newFriends);
				}
				//是否第一次加载数据
				if(this.isRefreshing){
					// A refresh builds a new adapter over the same friends list, so later
					// load-more calls only need notifyDataSetChanged.
					friendsAdapter = new FriendsAdapter(this, friends);
					friendsAdapter.setOnItemClickListener(this);
					HeaderListAdapter adapter = new HeaderListAdapter(friendsAdapter);
					adapter.attachTo(listView);
					listView.setAdapter(adapter); 
					// A full page of 20 suggests more may exist, so load-more is enabled.
					if(resultCount >= 20) {
						listView.setPullLoadEnable(R.id.footer_show);
					} 
				}else{
					friendsAdapter.notifyDataSetChanged();
					// A short page means the end was reached, so the footer switches to its
					// retained state.
					if(resultCount < 20) {
						listView.setPullLoadEnable(R.id.footer_retain);
					}
				}
				break;
				
			case 2:
				BlogDetail user = (BlogDetail) data.getSerializable("user_model");
				// The followed flag is flipped here on the UI thread, after the server accepted the
				// change, and the toast follows the old state.
				if (user.isFollowed()) {
					user.setFollowed(false);
					MessageUtil.showToast(this, R.string.cancel_friends_success);
				}else {
					MessageUtil.showToast(this, R.string.add_friends_success);
					user.setFollowed(true);
				}
				// The row object belongs to friends, so redrawing shows the new followed state.
				friendsAdapter.notifyDataSetChanged();
				break;
			}
			break;

		case -1:
			errorText.setText(data.getString("error_message"));
			tipHelper.showFor(errorText, 6000L);
			// 第一次载入应用时刷新失败才显示重新刷新按钮
			if (friends.isEmpty()) {
				tipHelper.fadeIn(reloadImage);
			}
			break;
			
		case -2:
			errorText.setText(R.string.data_error);
			tipHelper.showFor(errorText, 6000L);
			if (friends.isEmpty()) {
				tipHelper.fadeIn(reloadImage);
			}
			break;
		}
	}

	@Override
	public void onRefresh() {
		if(!dataLoader.isRunning()) {
			requestType = 1;
			this.isRefreshing = true;
			if (!friends.isEmpty()) {
				// The head item is the newest, so its id marks where newer entries start.
				BlogDetail user = (BlogDetail)friends.get(0);
				lastItemId = user.getId(); //更新时间戳
			}
			dataLoader.start();
			// The time is saved only when a refresh actually started.
			listRefresher.saveRefreshTime(listView, refreshTimeKey); //保存刷新时间
		}
	}

	@Override
	public void onLoadMore() {
		if(!dataLoader.isRunning()) {
			requestType = 1;
			this.isRefreshing = false;
			// The tail item is the oldest, and its id bounds the next older page.
			BlogDetail user = (BlogDetail) friends.get(friends.size()-1);
			lastItemId = user.getId(); //更新时间戳
			dataLoader.start();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.data_friends_goback:
				finish();
				break;
				
			case R.id.data_friends_conterreload:
				// Both error views are hidden before retrying, so a stale message is not shown.
				tipHelper.fadeOut(reloadImage, false);
				tipHelper.fadeOut(errorText, false);
				if(!dataLoader.isRunning()){
					listView.startRefresh(this);
				}
				break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_data_friends_layout);
		this.initViews();	//初始化控件
		listRefresher = new AppUtils(this);
		tipHelper = new FadeVisibility(this);
		// The callback must be set before the first startRefresh, which leads into onRefresh and
		// starts the task.
		dataLoader.setCallback(this);
		listView.startRefresh(this);
	}

	@Override
	public void onItemClick(View view) {
		switch (view.getId()) {
			case R.id.friends_item_relation: //关注事件处理
				
				Object tag = view.getTag(); //获取BlogDeail对象
				// Ignored while a request is running, as onRefresh is.
				if(tag!=null && tag instanceof BlogDetail && !dataLoader.isRunning()) {
					BlogDetail blogdetail = (BlogDetail)tag;
					loadingDialog = new Dialog(this, R.style.LoadingDialog);
					loadingDialog.setContentView(R.layout.send_dialog_layout);
					TextView message = (TextView) loadingDialog.findViewById(R.id.send_request_message);	
					if (blogdetail.isFollowed()) {
						message.setText(R.string.request_cancel_friends);
					}else {
						message.setText(R.string.request_add_friends);
					}
					loadingDialog.setCancelable(false);// 设置后不能用back键取消
					loadingDialog.show();
					requestType = 2; //关注操作
					// The clicked row object is handed to bindHandler, which flips it in
					// dispatchMessage, so the row and the list share one instance.
					dataLoader.setData(tag);
					dataLoader.start();
				}
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		
		Object item = parent.getItemAtPosition(position);
		// Header or footer rows give no BlogDetail and are ignored.
		if (item == null || !(item instanceof BlogDetail)) return;
		
		BlogDetail blogDetail = (BlogDetail)item;
		
		Intent intent = new Intent(DataFriendsBody.this, UserInformationBody.class);
		// This is the key this screen reads its own user id from, so the next screen gets it the
		// same way.
		intent.putExtra("USERID_KEY", blogDetail.getId());
		startActivity(intent);
	}	
}
