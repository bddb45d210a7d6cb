package com.tordavan.blog.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordavan.blog.R;

/**
 * ListView with a pull-down refresh header and a load-more footer. Both are added in the
 * constructor, so they show even with a null adapter, and neither reaches onItemClick.
 */
public class XListView extends ListView {

    /**
     * Drag distance divided by this is the header growth, so the pull feels resistant.
     */
    private static final float PULL_RATIO = 1.8f;

    private static final int HEADER_NORMAL = 0;
    private static final int HEADER_READY = 1;
    private static final int HEADER_REFRESHING = 2;

    private XListViewListener listener;

    private View headerContent;
    private ImageView headerArrow;
    private ProgressBar headerProgress;
    private TextView headerHint;
    private TextView headerTime;

    /**
     * Full header height, read from the layout; pulling past it arms the refresh.
     */
    private int headerHeight;

    /**
     * -1 matches no state, so the first setHeaderState call in init always applies its views.
     */
    private int headerState = -1;

    private View footerContent;
    private ProgressBar footerProgress;
    private TextView footerHint;

    /**
     * One of R.id.footer_hide, R.id.footer_show, R.id.footer_retain.
     */
    private int footerState;

    private boolean refreshing;
    private boolean loading;

    /**
     * -1 means no drag is in progress; it is reset on up and cancel.
     */
    private float lastY = -1;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);

        View header = inflater.inflate(R.layout.xlistview_header, null);
        headerContent = header.findViewById(R.id.xlistview_header_content);
        headerArrow = (ImageView) header.findViewById(R.id.xlistview_header_arrow);
        headerProgress = (ProgressBar) header.findViewById(R.id.xlistview_header_progressbar);
        headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
        headerTime = (TextView) header.findViewById(R.id.xlistview_header_time);
        // This must be read before setHeaderHeight(0) below overwrites the same layout params.
        headerHeight = headerContent.getLayoutParams().height;
        setHeaderState(HEADER_NORMAL);
        setHeaderHeight(0);
        // The header and footer are added here, before any setAdapter, as older ListView versions
        // require.
        addHeaderView(header, null, false);

        View footer = inflater.inflate(R.layout.xlistview_footer, null);
        footerContent = footer.findViewById(R.id.xlistview_footer_content);
        footerProgress = (ProgressBar) footer.findViewById(R.id.xlistview_footer_progressbar);
        footerHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
        footerContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the footer triggers load-more; startLoadMore ignores taps outside the
                // footer_show state.
                startLoadMore();
            }
        });
        footerState = R.id.footer_hide;
        updateFooter();
        addFooterView(footer, null, false);
    }

    public void setXListViewListener(XListViewListener l) {
        listener = l;
    }

    /**
     * Sets the footer state: R.id.footer_hide hides it and disables load-more, R.id.footer_show
     * offers "Load more", R.id.footer_retain shows "No more data" with load-more disabled.
     */
    public void setPullLoadEnable(int state) {
        // This leaves loading alone; a running load keeps its flag until stopRefresh.
        footerState = state;
        updateFooter();
    }

    /**
     * Keeps l, shows the header in its refreshing state and calls l.onRefresh().
     */
    public void startRefresh(XListViewListener l) {
        // This replaces any earlier listener; l must not be null, because it is called directly.
        listener = l;
        refreshing = true;
        setHeaderState(HEADER_REFRESHING);
        setHeaderHeight(headerHeight);
        l.onRefresh();
    }

    /**
     * Ends a refresh or a load-more: collapses the header and returns the footer to normal.
     */
    public void stopRefresh() {
        // Both flags are cleared, so after either a refresh or a load-more, new pulls and footer
        // taps work again.
        resetHeader();
        loading = false;
        updateFooter();
    }

    /**
     * Collapses the header to its normal state; calling it again does nothing more.
     */
    public void resetHeader() {
        refreshing = false;
        setHeaderState(HEADER_NORMAL);
        setHeaderHeight(0);
    }

    /**
     * Shows the "last updated" time in the header.
     */
    public void setRefreshTime(String time) {
        headerTime.setText(getContext().getString(R.string.xlistview_header_last_time, time));
        headerTime.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The down event may have gone to a child, so the first move starts the drag.
                if (lastY == -1) {
                    lastY = ev.getRawY();
                }
                // Raw screen coordinates keep the delta unaffected by the list scrolling under the
                // finger.
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // While a refresh or load runs, lastY still tracks the finger but the header is
                // left alone.
                if (refreshing || loading) {
                    break;
                }
                int visibleHeight = getHeaderHeight();
                // Only at the top of the list: a downward move opens the header, and once it is
                // open any move resizes it.
                if (getFirstVisiblePosition() == 0 && (visibleHeight > 0 || deltaY > 0)) {
                    // A 90 px drag grows the header by 50 px.
                    setHeaderHeight((int) (visibleHeight + deltaY / PULL_RATIO));
                    setHeaderState(getHeaderHeight() > headerHeight ? HEADER_READY : HEADER_NORMAL);
                    setSelection(0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The drag is forgotten, so the next move that arrives without a down event starts
                // a new one.
                lastY = -1;
                if (!refreshing && getHeaderHeight() > 0) {
                    // Without a listener, an armed header just collapses.
                    if (headerState == HEADER_READY && listener != null) {
                        refreshing = true;
                        setHeaderState(HEADER_REFRESHING);
                        setHeaderHeight(headerHeight);
                        listener.onRefresh();
                    } else {
                        resetHeader();
                    }
                }
                break;
            default:
                break;
        }
        // The event always reaches ListView, so scrolling and clicks still work during a pull.
        return super.onTouchEvent(ev);
    }

    /**
     * Fires onLoadMore once, only in the footer_show state and while nothing is running.
     */
    private void startLoadMore() {
        // A second tap while loading, or a tap during a refresh, does nothing, so no load starts
        // twice.
        if (footerState != R.id.footer_show || refreshing || loading || listener == null) {
            return;
        }
        loading = true;
        updateFooter();
        listener.onLoadMore();
    }

    private void updateFooter() {
        if (footerState == R.id.footer_show) {
            footerContent.setVisibility(View.VISIBLE);
            footerProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
            if (loading) {
                footerHint.setText(R.string.xlistview_footer_hint_loading);
            } else {
                footerHint.setText(R.string.xlistview_footer_hint_normal);
            }
        } else if (footerState == R.id.footer_retain) {
            footerContent.setVisibility(View.VISIBLE);
            footerProgress.setVisibility(View.GONE);
            footerHint.setText(R.string.xlistview_footer_hint_nomore);
        } else {
            footerContent.setVisibility(View.GONE);
        }
    }

    private void setHeaderState(int state) {
        // Equal states return early, so the hint and arrow are not reset on every move event.
        if (state == headerState) {
            return;
        }
        headerState = state;
        if (state == HEADER_REFRESHING) {
            headerArrow.setVisibility(View.GONE);
            headerProgress.setVisibility(View.VISIBLE);
            headerHint.setText(R.string.xlistview_header_hint_loading);
        } else {
            headerArrow.setVisibility(View.VISIBLE);
            // The arrow points down while pulling and up once a release would refresh.
            headerArrow.setRotation(state == HEADER_READY ? 180 : 0);
            headerProgress.setVisibility(View.GONE);
            headerHint.setText(state == HEADER_READY
                    ? R.string.xlistview_header_hint_ready
                    : R.string.xlistview_header_hint_normal);
        }
    }

    private int getHeaderHeight() {
        return headerContent.getLayoutParams().height;
    }

    /**
     * Sets the header content's layout height; at 0 the content is gone and the header row is
     * empty.
     */
    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = headerContent.getLayoutParams();
        // Negative heights from an upward drag are clamped to 0.
        lp.height = Math.max(0, height);
        headerContent.setLayoutParams(lp);
        headerContent.setVisibility(lp.height > 0 ? View.VISIBLE : View.GONE);
    }
}
