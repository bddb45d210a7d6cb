/*
 * Searches users by keyword in a pull-to-refresh list and lets each row add or remove that user as
 * a friend. Both jobs share one requestGuard. requestMode (1 search, 2 friend action) is set
 * before start, bindHandler makes the matching call and posts a Message coded 0, -1 or -2, and
 * dispatchMessage reads requestMode again to apply the result. The first onStart takes the keyword
 * from the SEARCH_KEY extra and starts the search, and the search button and reload image repeat
 * it with the box's text. Every place that sets requestMode or isRefreshing first checks that no
 * request is running.
 */
package com.tordavan.blog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordavan.blog.adapter.item.FriendsAdapter;
import com.tordavan.blog.api.ArticleRepository;
import com.tordavan.blog.api.BackgroundTask;
import com.tordavan.blog.api.UserApi;
import com.tordavan.blog.util.MessageUtil;
import com.tordavan.blog.cache.AppUtils;
import com.tordavan.blog.cache.FadeVisibility;
import com.tordavan.blog.listener.HandlerBinder;
import com.tordavan.blog.listener.OnItemClickListener;
import com.tordavan.blog.model.BlogDetail;
import com.tordavan.blog.view.HeaderListAdapter;
import com.tordavan.blog.view.XListView;
import com.tordavan.blog.view.XListViewListener;

import java.util.LinkedList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class SquareUsersBody extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, OnItemClickListener, HandlerBinder,
		XListViewListener {

	// ===========================================================
	// Fields
	// ===========================================================

	private String searchKeyword;
	/**
	 * Created on each refresh over userList; it reports row button clicks to onItemClick(View).
	 */
	private FriendsAdapter userAdapter;
	/**
	 * Filled by dispatchMessage and shown by userAdapter; it is cleared only by onClick and
	 * onStart when a new search begins.
	 */
	private final LinkedList userList = new LinkedList();
	private TextView hintText;
	private ImageView reloadImage;
	/**
	 * Created for each friend action and dismissed by dispatchMessage whatever the result.
	 */
	private Dialog progressDialog;
	private EditText searchText;
	private XListView listView;
	private AppUtils loadHelper;
	private FadeVisibility statusHelper;
	private BackgroundTask requestGuard = new BackgroundTask();
	private final String refreshTimeKey = "SEARCHUSERLIST_REFRESHTIME";
	/**
	 * Chooses prepend-and-trim (true) or append (false) for a search page in dispatchMessage.
	 */
	private boolean isRefreshing = true;
	/**
	 * The first user's id before a refresh, the last user's before a load more, and 0 when a new
	 * search starts.
	 */
	private long lastUserId = 0;
	// 1: load the user list, 2: add or cancel a friend
	private int requestMode = 1;
	/**
	 * Set by the first onStart, so returning to the screen does not search again.
	 */
	private boolean searchStarted;

	// ===========================================================
	// Methods
	// ===========================================================

	/**
	 * @description:初始化各控件
	 */
	private void initViews() {
		searchText = (EditText) findViewById(R.id.userlist_search_text);
		listView = (XListView) findViewById(R.id.userlist_search_contentlist);
		listView.setOnItemClickListener(this);
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(R.id.footer_hide);
		listView.setAdapter(null);
		hintText = (TextView) findViewById(R.id.userlist_search_notfounddata_message);
		reloadImage = (ImageView) findViewById(R.id.userlist_search_conterreload);
		reloadImage.setOnClickListener(this);
	}

	// ===========================================================
	// Implemented Methods
	// ===========================================================
	@Override
	public void bindHandler(Handler handler) {
		Message message = handler.obtainMessage();
		Bundle messageData = message.getData();
		try {
			switch (requestMode) {
			case 1:
				ArticleRepository articleManager = new ArticleRepository(this);
				// Reads searchKeyword, isRefreshing and lastUserId as onRefresh or onLoadMore left
				// them.
				LinkedList modelList = articleManager.searchUsers(searchKeyword, isRefreshing, lastUserId);
				messageData.putInt("update_count", modelList.size());
				// The list the adapter shows is changed on the UI thread, in dispatchMessage.
				messageData.putSerializable("users", modelList);
				break;
			case 2:
				UserApi userManager = new UserApi(this);
				// The row's user, stored with the task by onItemClick(View).
				BlogDetail user = (BlogDetail) requestGuard.getData();
				boolean actionStatus = false;
				// A followed user is already a friend, so the action removes them; otherwise it adds
				// them.
				if (user.isFollowed()) {
					actionStatus = userManager.deleteFriend(user.getId());
				} else {
					actionStatus = userManager.addFriend(user.getId(), false);
				}
				// The user is put in the message only when the server action reports success; a
				// reply without a body is shown as an error, as a refusal is.
				if (actionStatus) {
					messageData.putSerializable("user_model", user);
				} else {
					throw new ClientProtocolException(getResources().getString(R.string.server_request_time));
				}
				break;
			}
			// Reached only when no exception was thrown, so code 0 always carries the data its
			// requestMode needs.
			message.what = 0;
		} catch (ClientProtocolException e) {
			messageData.putString("error_message", e.getMessage());
			message.what = -1;
			e.printStackTrace();
		} catch (JSONException e) {
			message.what = -2;
			e.printStackTrace();
		}
		// Sent after the try, so both failure codes reach dispatchMessage as well.
		handler.sendMessage(message);
	}

	@Override
	public void dispatchMessage(Message message) {
		listView.stopRefresh();
		Bundle messageData = message.getData();
		// Only a friend action creates the dialog, so search results may arrive with none to
		// dismiss.
		if ((progressDialog != null) && (progressDialog.isShowing())) {
			progressDialog.dismiss();
		}
		switch (message.what) {
		case -1:
			// Errors are shown in hintText for a timed period rather than as a toast; the reload
			// image appears only when no users are listed.
			hintText.setText(messageData.getString("error_message"));
			statusHelper.showFor(hintText, 6000L);
			if (userList.isEmpty()) {
				statusHelper.fadeIn(reloadImage);
			}
			break;
		case -2:
			hintText.setText(R.string.data_error);
			statusHelper.showFor(hintText, 6000L);
			if (userList.isEmpty()) {
				statusHelper.fadeIn(reloadImage);
			}
			break;
		case 0:
			switch (requestMode) {
			case 1:
				// The page size before any trim; it sets the footer state below.
				int modelCount = messageData.getInt("update_count");
				LinkedList modelList = (LinkedList) messageData.getSerializable("users");
				if (isRefreshing) {
					userList.addAll(0, modelList);
					// keep at most 20 users after a refresh
					int itemCount = userList.size();
					int removeCount = 0;
					// Example: 18 kept plus 5 returned make 23, so the last 3 are removed and 20
					// stay.
					if (itemCount > 20) {
						removeCount = itemCount - 20;
					}
					while (removeCount != 0) {
						userList.removeLast();
						--removeCount;
					}
				} else {
					userList.addAll(modelList);
				}
				if (isRefreshing) {
					// A new adapter is made on each refresh; a load more reuses it through
					// notifyDataSetChanged.
					userAdapter = new FriendsAdapter(this, userList);
					userAdapter.setOnItemClickListener(this);
					HeaderListAdapter headerAdapter = new HeaderListAdapter(userAdapter);
					headerAdapter.attachTo(listView);
					listView.setAdapter(headerAdapter);
					// The load more footer is offered only after a refresh page of 20 or more.
					if (modelCount >= 20) {
						listView.setPullLoadEnable(R.id.footer_show);
					}
				} else {
					userAdapter.notifyDataSetChanged();
					// A load more page under 20 switches the footer to footer_retain.
					if (modelCount < 20) {
						listView.setPullLoadEnable(R.id.footer_retain);
					}
				}
				break;
			case 2:
				// The user that bindHandler put in the message for a successful friend action.
				BlogDetail user = (BlogDetail) messageData.getSerializable("user_model");
				// The followed flag is flipped here to match the action just performed on the
				// server.
				if (user.isFollowed()) {
					user.setFollowed(false);
					MessageUtil.showToast(this, R.string.cancel_friends_success);
				} else {
					MessageUtil.showToast(this, R.string.add_friends_success);
					user.setFollowed(true);
				}
				// Redraws the rows after the flag change.
				userAdapter.notifyDataSetChanged();
				break;
			}
			break;

		}
	}

	@Override
	public void onRefresh() {
		if (!requestGuard.isRunning()) {
			// A refresh is always a search (mode 1), even right after a friend action.
			requestMode = 1;
			isRefreshing = true;
			statusHelper.fadeOut(reloadImage, false);
			statusHelper.fadeOut(hintText, false);
			listView.setPullLoadEnable(R.id.footer_hide);
			// The first user's id anchors the refresh; after onClick or onStart clear the list it
			// stays 0.
			if (!userList.isEmpty()) {
				BlogDetail user = (BlogDetail) userList.get(0);
				lastUserId = user.getId();
			}
			// No setData here, since mode 1 reads no task data.
			requestGuard.start();
			loadHelper.saveRefreshTime(listView, refreshTimeKey);
		}
	}

	@Override
	public void onLoadMore() {
		if (!requestGuard.isRunning()) {
			requestMode = 1;
			isRefreshing = false;
			// Needs at least one user for get(size - 1); load more is enabled only after a refresh
			// page of 20 or more.
			int index = userList.size() - 1;
			BlogDetail user = (BlogDetail) userList.get(index);
			lastUserId = user.getId();
			requestGuard.start();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.userlist_search_start:
		case R.id.userlist_search_conterreload:
			// Ignored while a request runs, so userList is not cleared under a running load.
			if (!requestGuard.isRunning()) {
				searchKeyword = searchText.getText().toString();
				// A new search starts from an empty list, not from the previous keyword's results.
				userList.clear();
				lastUserId = 0;
				listView.startRefresh(this);
			}
			break;
		case R.id.userlist_search_deletetext:
			searchText.setText("");
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_userlist_layout);
		initViews();
		loadHelper = new AppUtils(this);
		statusHelper = new FadeVisibility(this);
		// No search starts here; onStart starts the first one.
		requestGuard.setCallback(this);
	}

	@Override
	public void onItemClick(View view) {
		switch (view.getId()) {
		case R.id.friends_item_relation:
			// The row button's tag is the row's BlogDetail.
			Object tag = view.getTag();
			// Ignored while a request is running, as onRefresh is.
			if ((tag != null) && (tag instanceof BlogDetail) && !requestGuard.isRunning()) {
				BlogDetail user = (BlogDetail) tag;
				// A dialog that cannot be cancelled names the action being sent; dispatchMessage
				// dismisses it.
				progressDialog = new Dialog(this, R.style.LoadingDialog);
				progressDialog.setContentView(R.layout.send_dialog_layout);
				TextView dialogMessage = (TextView) progressDialog.findViewById(R.id.send_request_message);
				if (user.isFollowed()) {
					dialogMessage.setText(R.string.request_cancel_friends);
				} else {
					dialogMessage.setText(R.string.request_add_friends);
				}
				progressDialog.setCancelable(false);
				progressDialog.show();
				// Mode and user must both be set before start, because bindHandler reads them.
				requestMode = 2;
				requestGuard.setData(tag);
				requestGuard.start();
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		Object objectItem = parent.getItemAtPosition(position);
		// Opens the user's profile by id; positions without a BlogDetail are ignored.
		if ((objectItem != null) && (objectItem instanceof BlogDetail)) {
			BlogDetail user = (BlogDetail) objectItem;
			Intent intent = new Intent(this, UserInformationBody.class);
			intent.putExtra("USERID_KEY", user.getId());
			startActivity(intent);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Only the first start searches the passed keyword; coming back keeps the box and the list.
		if (searchStarted) {
			return;
		}
		searchStarted = true;
		// getStringExtra gives null when the extra is absent; the keyword is then searched as
		// given.
		searchKeyword = getIntent().getStringExtra("SEARCH_KEY");
		searchText.setText(searchKeyword);
		// Places the cursor after the keyword, if the extra gave one.
		searchText.setSelection(searchText.length());
		// Starts from an empty list with no anchor, as a new search from onClick does.
		userList.clear();
		lastUserId = 0;
		listView.startRefresh(this);
	}
}
