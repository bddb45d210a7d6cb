package com.tordavan.blog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

/**
 * Friend search screen. One BackgroundTask serves two request kinds chosen by requestType: 1
 * searches users by rank tab and keyword, 2 adds or removes the friend link of one user.
 * bindHandler runs the request and dispatchMessage shows its result.
 */
public class BaseFriendsActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		OnItemClickListener, HandlerBinder,
		XListViewListener {
	private EditText searchText;
	private LinearLayout leftLayout;
	private XListView friendsList;
	private TextView messageView;
	private ImageView reloadView;
	private FriendsAdapter adapter;
	private AppUtils refreshTimeHelper;
	private FadeVisibility viewStateHelper;
	/**
	 * Selects the request kind: 1 is a search and 2 toggles a friend link. This must be set before
	 * dataRequest.start(), because bindHandler reads it when it runs.
	 */
	private int requestType = 1;
	/**
	 * Passed to searchUsers as the paging key. Every search clears the list and asks for the first
	 * page, so it stays 0.
	 */
	private long lastId = 0;
	private Dialog loadingDialog;
	private final BackgroundTask dataRequest = new BackgroundTask();
	private final LinkedList items = new LinkedList();
	/**
	 * Rank tab sent with a search. The tab handlers in onClick set it to 1, 2, 4, 3 or 5.
	 */
	private int rankType = 1;
	private final String refreshTimeKey = "FRIENDSLIST_REFRESHTIME";

	/**
	 * Gives the tapped tab the selected background and every other child of leftLayout the normal
	 * one, then searches again. This matches by view id, so each tab needs a distinct id. The
	 * refresh is skipped while a request is running; dispatchMessage then drops that search's
	 * result and searches the tapped tab.
	 */
	private void selectTab(View tabview) {
		int counts = this.leftLayout.getChildCount();
		for (int i = 0; i < counts; i++) {
			View item = this.leftLayout.getChildAt(i);
			if (tabview.getId() == item.getId()) {
				item.setBackgroundResource(R.drawable.tordavan_v1_0_titlebar_bg_sel);
			} else {
				item.setBackgroundResource(R.drawable.v1_0_attentionbar_selector_background);
			}
		}
		if (!this.dataRequest.isRunning())
			this.friendsList.startRefresh(this);
	}

	private void initViews() {
		this.searchText = ((EditText) findViewById(R.id.main_friends_search_text));

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		this.leftLayout = ((LinearLayout) findViewById(R.id.m_linearlayout));
		ViewGroup.LayoutParams params = this.leftLayout.getLayoutParams();
		// The tab column takes a fifth of the screen width. For example, 1080 px gives 216 px.
		params.width = ((int) (screenWidth * 0.2D));
		this.leftLayout.setLayoutParams(params);

		this.friendsList = ((XListView) findViewById(R.id.main_friends_list));
		this.friendsList.setPullLoadEnable(R.id.footer_hide);
		this.friendsList.setOnItemClickListener(this);
		this.friendsList.setXListViewListener(this);
		// Starts with no adapter. The real one is built after the first search succeeds.
		this.friendsList.setAdapter(null);
		this.messageView = ((TextView) findViewById(R.id.main_friends_message));
		this.reloadView = ((ImageView) findViewById(R.id.main_friends_conterreload));
	}

	/**
	 * Runs the request chosen by requestType and reports back through the handler. what is 0 on
	 * success, -1 on a protocol error (with the message under "error_message") and -2 on bad JSON.
	 */
	@Override
	public void bindHandler(Handler handler) {
		Message message = handler.obtainMessage();
		Bundle bundle = message.getData();
		int what = 0;
		try {
			UserApi userApi = new UserApi(this);
			Object obj = this.dataRequest.getData();
			// The rank tab this search asks for; a tab tap may change rankType while it runs.
			int rank = this.rankType;
			bundle.putInt("rank_type", rank);
			BlogDetail userModel = null;
			LinkedList users = null;
			switch (this.requestType) {
			case 1:
				// A null keyword becomes an empty string, so the search still runs.
				String keyWord = obj != null ? obj.toString() : "";
				users = userApi.searchUsers(rank, keyWord, this.lastId);
				// The list the adapter shows is changed on the UI thread, in dispatchMessage.
				bundle.putSerializable("users", users);
				break;
			case 2:
				userModel = (BlogDetail) obj;
				boolean success = false;
				if (userModel.isFollowed()) {
					success = userApi.deleteFriend(userModel.getId());
				} else {
					success = userApi.addFriend(userModel.getId(), false);
				}
				// "user_model" is put in the bundle only when the server accepted the change; a
				// reply without a body is shown as an error, as a refusal is.
				if (success) {
					bundle.putSerializable("user_model", userModel);
				} else {
					throw new ClientProtocolException(getResources().getString(R.string.server_request_time));
				}
			}
		} catch (JSONException e) {
			what = -2;
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			what = -1;
			bundle.putString("error_message", e.getMessage());
			e.printStackTrace();
		}
		message.what = what;
		handler.sendMessage(message);

	}

	@Override
	public void dispatchMessage(Message message) {
		Bundle bundle = message.getData();
		// A search shows no dialog, so the dialog is dismissed only when one exists and is
		// showing.
		if ((this.loadingDialog != null) && (this.loadingDialog.isShowing())) {
			this.loadingDialog.dismiss();
		}
		this.friendsList.stopRefresh();
		// A tab tapped during this search: its result is dropped and the tab is searched.
		if (bundle.getInt("rank_type") != this.rankType) {
			this.friendsList.startRefresh(this);
			return;
		}
		switch (message.what) {
		case -2:
			this.messageView.setText(R.string.data_error);
			this.viewStateHelper.showFor(this.messageView, 6000L);
			this.viewStateHelper.fadeIn(this.reloadView);
			break;
		case -1:
			String error = bundle.getString("error_message");
			this.messageView.setText(error);
			this.viewStateHelper.showFor(this.messageView, 6000L);
			this.viewStateHelper.fadeIn(this.reloadView);
			break;
		case 0:
			switch (this.requestType) {
			case 1:
				// The new results replace the old rows.
				this.items.clear();
				this.items.addAll((LinkedList) bundle.getSerializable("users"));
				// An empty result shows the message view. The list is still rebuilt so the old
				// rows go away.
				if (this.items.isEmpty()) {
					this.viewStateHelper.fadeIn(this.messageView);
				}
				// A new adapter and header wrapper are built for every search result rather than
				// reusing the old ones.
				this.adapter = new FriendsAdapter(this, this.items);
				this.adapter.setOnItemClickListener(this);
				HeaderListAdapter listAdapter = new HeaderListAdapter(
						this.adapter);
				listAdapter.attachTo(this.friendsList);
				this.friendsList.setAdapter(listAdapter);
				break;
			case 2:
				BlogDetail userModel = (BlogDetail) bundle
						.getSerializable("user_model");

				// The followed flag still holds the state from before the request. A followed user was
				// just removed, so the flag is cleared; otherwise it is set. The adapter is then
				// refreshed.
				if (userModel.isFollowed()) {
					userModel.setFollowed(false);
					MessageUtil.showToast(this, R.string.cancel_friends_success);
				} else {
					MessageUtil.showToast(this, R.string.add_friends_success);

					userModel.setFollowed(true);
				}
				this.adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Pull-to-refresh starts a fresh search with the current keyword. It is ignored while a
	 * request is running, so requestType and items are never changed under a running request.
	 */
	@Override
	public void onRefresh() {
		if (!this.dataRequest.isRunning()) {
			this.requestType = 1;
			this.viewStateHelper.fadeOut(this.reloadView, false);
			this.viewStateHelper.fadeOut(this.messageView, false);
			if (this.adapter != null) {
				this.adapter.notifyDataSetChanged();
			}

			String keyWord = this.searchText.getText().toString();
			this.dataRequest.setData(keyWord);
			this.dataRequest.start();
			this.refreshTimeHelper.saveRefreshTime(this.friendsList,
					this.refreshTimeKey);
		}
	}

	/**
	 * Loading more is not supported on this screen.
	 */
	@Override
	public void onLoadMore() {

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.main_friends_goback:
			finish();
			break;
		case R.id.main_friends_reload:
		case R.id.main_friends_conterreload:
			if (!this.dataRequest.isRunning()) {
				this.friendsList.startRefresh(this);
			}
			break;
		case R.id.main_friends_search_start:
			if (!this.dataRequest.isRunning()) {
				this.friendsList.startRefresh(this);
			}
			break;
		case R.id.main_friends_search_cleartext:
			this.searchText.setText("");
			break;
		case R.id.main_friends_all_ranking:
			this.rankType = 1;
			selectTab(view);
			break;
		case R.id.main_friends_teaching:
			this.rankType = 2;
			selectTab(view);
			break;
		case R.id.main_friends_life:
			this.rankType = 4;
			selectTab(view);
			break;
		case R.id.main_friends_manager:
			this.rankType = 3;
			selectTab(view);
			break;
		case R.id.main_friends_explore:
			this.rankType = 5;
			selectTab(view);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_home_friends_layout);
		initViews();
		this.refreshTimeHelper = new AppUtils(this);
		this.viewStateHelper = new FadeVisibility(this);
		this.dataRequest.setCallback(this);

		this.friendsList.startRefresh(this);
	}

	@Override
	public void onItemClick(View item) {
		switch (item.getId()) {
		case R.id.friends_item_relation:
			Object obj = item.getTag();
			// Ignored while a request is running, as onRefresh is.
			if ((obj != null) && ((obj instanceof BlogDetail)) && !this.dataRequest.isRunning()) {
				BlogDetail userModel = (BlogDetail) obj;

				// setCancelable(false) keeps the dialog up until a result arrives, so the user
				// cannot start a second toggle.
				this.loadingDialog = new Dialog(this, R.style.LoadingDialog);
				this.loadingDialog.setContentView(R.layout.send_dialog_layout);
				TextView dialogMessage = (TextView) this.loadingDialog
						.findViewById(R.id.send_request_message);
				if (userModel.isFollowed()) {
					dialogMessage.setText(R.string.request_cancel_friends);
				} else {
					dialogMessage.setText(R.string.request_add_friends);
				}
				this.loadingDialog.setCancelable(false);
				this.loadingDialog.show();
				this.requestType = 2;
				this.dataRequest.setData(obj);
				this.dataRequest.start();
			}
			break;
		}
	}

	/**
	 * Tapping a row opens that user's profile, passing the id under "USERID_KEY".
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object obj = parent.getItemAtPosition(position);
		if ((obj != null) && ((obj instanceof BlogDetail))) {
			BlogDetail userModel = (BlogDetail) obj;
			Intent intent = new Intent(this, UserInformationBody.class);
			intent.putExtra("USERID_KEY", userModel.getId());
			startActivity(intent);
		}
	}
}
