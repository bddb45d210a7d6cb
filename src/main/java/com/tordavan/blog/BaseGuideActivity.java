/*
 * Shows a swipeable guide of four images followed by an empty fifth page. Moving onto that page
 * opens OverallViewBody and closes the guide. onCreate must fill the page list before the pager
 * adapter is attached, and onDestroy records saveExecutionState(true).
 */
package com.tordavan.blog;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.widget.ImageView;

import java.util.LinkedList;

public class BaseGuideActivity extends BaseActivity implements
		OnPageChangeListener {
	/**
	 * Not private, so other classes in this package can reach the page views; onPageSelected uses
	 * its size to find the exit page.
	 */
	final LinkedList pages = new LinkedList();
	private ViewPager pager;

	/**
	 * Builds the guide pages and attaches the pager.
	 */
	private void setupGuidePages() {
		ImageView guideimage1 = new ImageView(this);
		guideimage1.setImageResource(R.drawable.img1);
		this.pages.add(guideimage1);

		ImageView guideimage2 = new ImageView(this);
		guideimage2.setImageResource(R.drawable.img2);
		this.pages.add(guideimage2);

		ImageView guideimage3 = new ImageView(this);
		guideimage3.setImageResource(R.drawable.img3);
		this.pages.add(guideimage3);

		ImageView guideimage4 = new ImageView(this);
		guideimage4.setImageResource(R.drawable.img4);
		this.pages.add(guideimage4);

		// empty last page: swiping onto it leaves the guide
		this.pages.add(new View(this));

		this.pager = ((ViewPager) findViewById(R.id.base_guide_container));
		this.pager.setAdapter(new GuidePagerAdapter(this));
		this.pager.setOnPageChangeListener(this);
	}

	@Override
	public void onPageScrollStateChanged(int pagestate) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// With five pages the exit index is 4; the check follows pages.size(), so adding an image
		// moves the exit page along with it.
		if (position == this.pages.size() - 1) {
			Intent intent = new Intent(this, OverallViewBody.class);
			startActivity(intent);
			// Finishing removes the guide from the back stack, so pressing BACK in OverallViewBody
			// does not return here.
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_guide_layout);
		setupGuidePages();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		saveExecutionState(true);
	}
}
