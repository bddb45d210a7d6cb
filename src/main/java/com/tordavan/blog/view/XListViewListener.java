package com.tordavan.blog.view;

/**
 * Receives the pull-down refresh and load-more requests of an XListView.
 */
public interface XListViewListener {

    /**
     * Called when the header is released past its height, or from XListView.startRefresh.
     */
    void onRefresh();

    /**
     * Called once per load when the footer is tapped or pulled up, only in the footer_show state.
     */
    void onLoadMore();
}
