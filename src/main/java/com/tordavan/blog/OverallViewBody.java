/*
 * Hosts four tab screens in one content container and switches between them from a bottom tab
 * panel. onCreate fills the container with the fragment saved under "INDEX", or with a new home
 * fragment. onClick restyles the tabs, then finds the chosen tab's fragment by its tag or creates
 * one, and swaps it in. currentFragment is the state shared by these steps, and
 * onSaveInstanceState stores it. The back key only opens a confirm dialog, whose buttons reach
 * onDialogClick. Each onStart shows or hides the unread alert image from three unread counts.
 */
package com.tordavan.blog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tordavan.blog.api.AppApiClient;
import com.tordavan.blog.cache.FadeVisibility;
import com.tordavan.blog.view.ConfirmDialog;

public class OverallViewBody extends BaseActivity implements View.OnClickListener {
	/**
	 * Built again on every back press in onKeyDown, so it stays null until the first press;
	 * onDialogClick checks for that null before dismissing.
	 */
	private ConfirmDialog exitDialog;
	private LinearLayout functionMenu;

	private FragmentManager fragmentManager;
	/**
	 * The fragment of the last chosen tab. onSaveInstanceState stores it under "INDEX" and
	 * onCreate reads it back.
	 */
	private Fragment currentFragment; // fragment
	private FadeVisibility viewHelper; // animation helper

	private ImageView menuImage; // alert imageview with message
	/**
	 * The tag onClick registers the shown fragment under and searches by: one of HOME, MESSAGE,
	 * DATA or SQUARE.
	 */
	private String currentTag = "HOME"; // current select fragment

	/**
	 * Scans only the panel's direct children and the Button children of any FrameLayout among
	 * them. The one whose id equals the clicked view's id gets the selected background and "_sel"
	 * icon; every other one gets "_nor". For example, clicking the message tab selects it and
	 * resets home, data and square. Children of other types are skipped. If no id matches, all
	 * tabs end up unselected.
	 */
	private void updateTabState(View selected_view) {
		// update the look of each tab
		int tab_count = functionMenu.getChildCount(); // get the count of tab
		for (int i = 0; i < tab_count; i++) {
			View tab_view = functionMenu.getChildAt(i);
			if (tab_view instanceof Button) {
				Button tab_btn = (Button) functionMenu.getChildAt(i);
				int tab_id = tab_btn.getId();
				if (selected_view.getId() == tab_id) {
					tab_btn.setBackgroundResource(R.drawable.tordavan_v1_0_maintab_toolbar_sel);

					switch (tab_id) {
						case R.id.base_function_home:
							tab_btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tordavan_v1_0_icon_home_sel, 0, 0);
							break;
						case R.id.base_function_message :
							tab_btn.setCompoundDrawablesWithIntrinsicBounds(0,
									R.drawable.tordavan_v1_0_icon_message_sel, 0,
									0);
							break;
						case R.id.base_function_data :
							tab_btn.setCompoundDrawablesWithIntrinsicBounds(0,
									R.drawable.tordavan_v1_0_icon_selfinfo_sel, 0,
									0);
							break;
						case R.id.base_function_square :
							tab_btn.setCompoundDrawablesWithIntrinsicBounds(0,
									R.drawable.tordavan_v1_0_icon_square_sel, 0,
									0);
							break;
					}

				} else {
					// Resource id 0 removes the background instead of setting one.
					tab_btn.setBackgroundResource(0);

					switch (tab_id) {
						case R.id.base_function_home:
							tab_btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tordavan_v1_0_icon_home_nor, 0, 0);
							break;
						case R.id.base_function_message :
							tab_btn.setCompoundDrawablesWithIntrinsicBounds(0,
									R.drawable.tordavan_v1_0_icon_message_nor, 0,
									0);
							break;
						case R.id.base_function_data :
							tab_btn.setCompoundDrawablesWithIntrinsicBounds(0,
									R.drawable.tordavan_v1_0_icon_selfinfo_nor, 0,
									0);
							break;
						case R.id.base_function_square :
							tab_btn.setCompoundDrawablesWithIntrinsicBounds(0,
									R.drawable.tordavan_v1_0_icon_square_nor, 0,
									0);
							break;
					}
				}
			}

			// Every Button inside a FrameLayout is drawn with the message icons, whatever its id.
			if (tab_view instanceof FrameLayout) {
				FrameLayout tab_frame = (FrameLayout) tab_view;
				for(int j = 0; j < tab_frame.getChildCount(); j++) {
					View frame_item = tab_frame.getChildAt(j);
					if(frame_item instanceof Button) {
						Button alert_btn = (Button) frame_item;
						int alert_id = alert_btn.getId();
						if (selected_view.getId() == alert_id) {
							alert_btn.setBackgroundResource(R.drawable.tordavan_v1_0_maintab_toolbar_sel);
							alert_btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tordavan_v1_0_icon_message_sel, 0, 0);
						} else {
							alert_btn.setBackgroundResource(0);
							alert_btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tordavan_v1_0_icon_message_nor, 0, 0);
						}
					} 
				}
			}

		}
	}

	/**
	 * Looks up the tab panel and the unread alert image; it must run after setContentView or both
	 * lookups return null.
	 */
	private void initViews() {
		functionMenu = (LinearLayout) findViewById(R.id.base_functionmenu_panel);
		menuImage = (ImageView) findViewById(R.id.m_imageview);

	}
	
	//Button click 
	@Override
	public void onClick(View v) {
		// Restyling runs first, so the tab look changes even when the fragment needs no
		// transaction.
		updateTabState(v);
		FragmentTransaction fragTrans = null;

		// An id outside the four tabs leaves currentTag and currentFragment as they were. The
		// isAdded check below then applies to the previous fragment.
		switch (v.getId()) {

			case R.id.base_function_home :
				currentTag = "HOME";
				// Reusing the instance the manager still holds under this tag keeps that
				// fragment's state. A new instance is made only when the lookup finds none.
				currentFragment = fragmentManager.findFragmentByTag(currentTag);
				if (currentFragment == null) {
					currentFragment = new HomeFragment();
				}
				break;
			case R.id.base_function_message :
				currentTag = "MESSAGE";
				currentFragment = fragmentManager.findFragmentByTag(currentTag);
				if (currentFragment == null) {
					currentFragment = new MessageFragment();
				}
				break;
			case R.id.base_function_data :
				currentTag = "DATA";
				currentFragment = fragmentManager.findFragmentByTag(currentTag);
				if (currentFragment == null) {
					currentFragment = new DataFragment();
				}
				break;
			case R.id.base_function_square :
				currentTag = "SQUARE";
				currentFragment = fragmentManager.findFragmentByTag(currentTag);
				if (currentFragment == null) {
					currentFragment = new SquareFragment();
				}
				break;
		}

		// replace drops whatever sits in the container and registers the new fragment under
		// currentTag, which is what the lookups above search by. The fragment found there is the
		// one on show, which replace would drop as well (support-v4 r7), leaving the tab empty.
		if (!currentFragment.isAdded()) {
			fragTrans = fragmentManager.beginTransaction();
			fragTrans.replace(R.id.base_content_views, currentFragment, currentTag);
			fragTrans.commit();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_main_layout);
		initViews();
		// Used by onStart to fade the unread alert image.
		viewHelper = new FadeVisibility(OverallViewBody.this);

		fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragTrans = null;
		// Reads the same "INDEX" key that onSaveInstanceState writes.
		if (savedInstanceState != null) {
			currentFragment = getSupportFragmentManager().getFragment(
					savedInstanceState, "INDEX");
		}
		if (currentFragment == null) {
			currentFragment = new HomeFragment();
		}
		// A restored fragment is already back in the manager, so only a new one is added.
		if (!currentFragment.isAdded()) {
			fragTrans = fragmentManager.beginTransaction();
			fragTrans.add(R.id.base_content_views, currentFragment);
			fragTrans.commit();
		}
	}

	@Override
	public void onDialogClick(View v) {
		switch (v.getId()) {

			case R.id.alert_checkok :
				if (exitDialog != null) {
					exitDialog.dismiss();
				}
				OverallViewBody.this.finish();
				break;
			case R.id.alert_checkcancel :
				if (exitDialog != null) {
					exitDialog.dismiss();
				}
				break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { // exit alert
		boolean exit_flag = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK :
				exitDialog = new ConfirmDialog(OverallViewBody.this, R.style.LoadingDialog);
				exitDialog.setOnDialogClickListener(this);
				exitDialog.show();
				exit_flag = true;
				break;

			default :
				exit_flag = super.onKeyDown(keyCode, event);
				break;
		}

		return exit_flag;
	}

	// save fragment state
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key has to match the one onCreate reads, or the chosen tab is lost on recreation.
		fragmentManager.putFragment(outState, "INDEX", currentFragment);
	}

	//check unReadMessage 
	@Override
	protected void onStart() {
		super.onStart();
		AppApiClient check_apiClient = new AppApiClient(OverallViewBody.this);
		int ruCount = check_apiClient.getCommentUnreadCount();
		int rrCount = check_apiClient.getRecommentUnreadCount();
		int pmCount = check_apiClient.getMessageUnreadCount();
		if (ruCount <= 0 && rrCount <= 0 && pmCount <= 0) {
			viewHelper.fadeOut(menuImage, false);
		} else {
			viewHelper.fadeIn(menuImage);
		}
	}

}
