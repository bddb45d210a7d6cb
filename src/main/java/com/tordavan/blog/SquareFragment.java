/*
 * Backs the square tab: a search box whose target, blogs or users, is picked from a dropdown
 * popup, plus seven shortcut buttons that each open their own browsing screen. A single click
 * handler serves every button, including the two built inside the popup, and switches on the view
 * id. The chosen search type lives in searchType and the popup in typePopup, and both carry over
 * between clicks; the popup's buttons update them later.
 */
package com.tordavan.blog;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.tordavan.blog.util.MessageUtil;

public class SquareFragment extends Fragment implements View.OnClickListener {

	/**
	 * 1 searches blogs and 2 searches users; only the popup's buttons change it, and it starts as
	 * blogs.
	 */
	private int searchType = 1;

	private EditText searchText;

	private Button selectorButton;

	private Button deleteButton;

	private Button startButton;

	private Button researchButton;

	private Button lifeButton;

	private Button materialsButton;

	private Button exploreButton;

	private Button competitionButton;

	private Button rankingButton;

	private Button recommendButton;

	/**
	 * Created anew on each selector click and kept so the blog and user buttons inside it can
	 * dismiss it.
	 */
	private PopupWindow typePopup;

	/**
	 * Called from onActivityCreated(), after the layout from onCreateView() is attached, so
	 * getView() returns the inflated root.
	 */
	private void bindViews() {
		// findViewById returns null for an id absent from main_square_layout, and the
		// setOnClickListener call after it would then throw, so every id below must exist in that
		// layout.
		View view = getView();

		this.searchText = (EditText) view.findViewById(R.id.square_search_text);

		this.selectorButton = (Button) view.findViewById(R.id.square_search_selector);
		this.selectorButton.setOnClickListener(this);

		this.deleteButton = (Button) view.findViewById(R.id.square_search_deletetext);
		this.deleteButton.setOnClickListener(this);

		this.startButton = (Button) view.findViewById(R.id.square_search_start);
		this.startButton.setOnClickListener(this);

		this.researchButton = (Button) view.findViewById(R.id.teaching_research);
		this.researchButton.setOnClickListener(this);

		this.lifeButton = (Button) view.findViewById(R.id.understanding_life);
		this.lifeButton.setOnClickListener(this);

		this.materialsButton = (Button) view.findViewById(R.id.learn_reading_materials);
		this.materialsButton.setOnClickListener(this);

		this.exploreButton = (Button) view.findViewById(R.id.manager_explore);
		this.exploreButton.setOnClickListener(this);

		this.competitionButton = (Button) view.findViewById(R.id.square_blog_competition);
		this.competitionButton.setOnClickListener(this);

		this.rankingButton = (Button) view.findViewById(R.id.square_blog_ranking);
		this.rankingButton.setOnClickListener(this);

		this.recommendButton = (Button) view.findViewById(R.id.square_recommend_blog);
		this.recommendButton.setOnClickListener(this);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.main_square_layout, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.bindViews();
	}

	public void onClick(View view) {
		switch (view.getId()) {

		/** 快捷浏览按钮事件 -{ */
		case R.id.teaching_research:
			this.startActivity(new Intent(this.getActivity(), TeachingResearchBody.class));
			break;
		case R.id.understanding_life:
			this.startActivity(new Intent(this.getActivity(), UnderstandingLifeBody.class));
			break;
		case R.id.learn_reading_materials:
			this.startActivity(new Intent(this.getActivity(), LearnReadingMaterialsBody.class));
			break;
		case R.id.manager_explore:
			this.startActivity(new Intent(this.getActivity(), ManagerExploreBody.class));
			break;
		case R.id.square_blog_competition:
			this.startActivity(new Intent(this.getActivity(), SquareCompetitionBody.class));
			break;
		case R.id.square_blog_ranking:
			this.startActivity(new Intent(this.getActivity(), SquareBlogRankingBody.class));
			break;
		case R.id.square_recommend_blog:
			this.startActivity(new Intent(this.getActivity(), SquareRecommendBlogBody.class));
			break;
		/** } 快捷浏览按钮事件 */

		/** 搜索按钮事件 -{ */
		case R.id.square_search_selector:

			// A fresh popup view is inflated on each click, and its two buttons route back to this
			// same onClick by their ids.
			LayoutInflater layoutInflater = LayoutInflater.from(this.getActivity());

			View popuView = layoutInflater.inflate(R.layout.square_search_typeselector_layout, null);

			Button searchBlog = (Button) popuView.findViewById(R.id.square_search_blog);
			searchBlog.setOnClickListener(this);

			Button searchUser = (Button) popuView.findViewById(R.id.square_search_user);
			searchUser.setOnClickListener(this);

			// The popup is 200 pixels wide and as tall as its content; being focusable it takes
			// touch and key input until dismissed, and outside touches can close it.
			this.typePopup = new PopupWindow(popuView, 200, ViewGroup.LayoutParams.WRAP_CONTENT);
			this.typePopup.setOutsideTouchable(true);
			this.typePopup.setFocusable(true);
			this.typePopup.setAnimationStyle(R.style.PopupWindowAnimation);
			this.typePopup.setBackgroundDrawable(new BitmapDrawable());
			this.typePopup.update();
			// Anchored just below the clicked selector button.
			this.typePopup.showAsDropDown(view);
			break;
		case R.id.square_search_start:
			// An empty box only shows a toast; otherwise the text goes to the chosen results
			// screen as SEARCH_KEY, e.g. picking users and typing "abc" opens SquareUsersBody with
			// "abc".
			String text = this.searchText.getText().toString();
			if (text.length() <= 0) {
				MessageUtil.showToast(this.getActivity(), R.string.search_notfound_keyword);
			} else {
				Intent intent = new Intent();
				// searchType is only ever set to 1 or 2 in this class, so one of these cases
				// always sets the target class.
				switch (this.searchType) {
				case 1:
					intent.setClass(this.getActivity(), SquareBlogsBody.class);
					break;
				case 2:
					intent.setClass(this.getActivity(), SquareUsersBody.class);
					break;
				}
				intent.putExtra("SEARCH_KEY", text);
				this.startActivity(intent);
			}
			break;
		case R.id.square_search_deletetext:
			// Only clears the box; the chosen search type stays as it was.
			this.searchText.setText("");
			break;
		case R.id.square_search_blog:
			// typePopup is set here because these buttons are only inflated inside it; the
			// selector's label then shows the new choice.
			this.searchType = 1;
			this.typePopup.dismiss();
			this.selectorButton.setText(R.string.search_blog);
			break;
		case R.id.square_search_user:
			this.searchType = 2;
			this.typePopup.dismiss();
			this.selectorButton.setText(R.string.search_user);
			break;
		/** } 搜索按钮事件 */

		}
	}

}
