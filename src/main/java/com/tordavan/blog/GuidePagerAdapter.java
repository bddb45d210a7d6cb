package com.tordavan.blog;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages are the View objects in activity.pages, and each page serves as its own key, which is why
 * isViewFromObject compares by identity.
 */
class GuidePagerAdapter extends PagerAdapter {

    final BaseGuideActivity activity;

    GuidePagerAdapter(BaseGuideActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return activity.pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView((View) activity.pages.get(position));
        return activity.pages.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view by position rather than by the passed object, so the pages list must
        // not change while the pager is showing it.
        container.removeView((View) activity.pages.get(position));
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
