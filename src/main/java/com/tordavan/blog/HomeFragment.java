/*
 * Shows one of three article feeds (all, the user's own, friends'), chosen from a title-bar popup
 * and held as pageNumber 1, 2 or 3. Refresh and load-more run through loadingState. bindHandler
 * fetches the user's nickname and a page of articles, and dispatchMessage merges the page into
 * dataList, keeps at most 20 items after a refresh and swaps in a new adapter. The feed number a
 * load started with travels with its result, so a feed switched mid-load gets its own refresh
 * instead of mixed results. Empty and reload hints fade in through statusHelper when the list is
 * left empty.
 */
package com.tordavan.blog;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordavan.blog.adapter.item.BlogListAdapter;
import com.tordavan.blog.api.ArticleApi;
import com.tordavan.blog.api.BackgroundTask;
import com.tordavan.blog.util.MessageUtil;
import com.tordavan.blog.cache.AppUtils;
import com.tordavan.blog.cache.ContentFormatter;
import com.tordavan.blog.cache.FadeVisibility;
import com.tordavan.blog.listener.HandlerBinder;
import com.tordavan.blog.listener.ResultCallback;
import com.tordavan.blog.model.BlogItem;
import com.tordavan.blog.model.BlogRecord;
import com.tordavan.blog.view.HeaderListAdapter;
import com.tordavan.blog.view.PopupMenu;
import com.tordavan.blog.view.XListView;
import com.tordavan.blog.view.XListViewListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页
 *
 */
public class HomeFragment
        extends
        Fragment
        implements
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        HandlerBinder,
        ResultCallback,
        XListViewListener {

    /* 刷新时间 */
    private final String refreshTimeKey = "HOME_REFRESHTIME";

    private Button titleButton;

    private Button friendsButton;

    private XListView listView;

    private BlogListAdapter homeAdapter;

    /**
     * True for a refresh and false for load-more; it is set only when no load is running.
     */
    private boolean isRefresh = true;

    /**
     * Boundary id: the newest item for a refresh, the oldest for load-more, and 0 after a feed
     * change.
     */
    private long lastId = 0;

    /**
     * 1 is all, 2 is the user's own blog, 3 is friends; onResult sets it to the popup position
     * plus one.
     */
    private int pageNumber = 1;

    /**
     * Shown after a failed load leaves the list empty; tapping it starts a refresh.
     */
    private ImageView reloadImage;

    private TextView emptyMessageView;

    private AppUtils refreshTimeStore;

    /**
     * 状态传换器
     */
    private FadeVisibility statusHelper;

    private ImageButton reloadButton;

    private final BackgroundTask loadingState = new BackgroundTask();

    /**
     * Backing list shared with BlogListAdapter; it has no placeholder, so items start at index 0.
     */
    private final LinkedList dataList = new LinkedList();

    private void initViews(View root) {

        friendsButton = (Button) root.findViewById(R.id.home_friends_list);
        friendsButton.setOnClickListener(this);

        titleButton = (Button) root.findViewById(R.id.home_titletext_selector);
        titleButton.setOnClickListener(this);

        reloadButton = (ImageButton) root.findViewById(R.id.home_reload_but);
        reloadButton.setOnClickListener(this);

        listView = (XListView) root.findViewById(R.id.home_contentlist);
        listView.setPullLoadEnable(R.id.footer_hide);
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(this);
        // No adapter until the first load returns.
        listView.setAdapter(null);

        emptyMessageView = (TextView) root.findViewById(R.id.home_notfounddata_message);

        reloadImage = (ImageView) root.findViewById(R.id.home_bloglist_conterreload);
        reloadImage.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_home_layout, null);
    }

    @Override
    public void onResult(long id, int position, String title) {
        // Menu positions 0, 1 and 2 become feeds 1, 2 and 3.
        pageNumber = position + 1;
        dataList.clear();
        // The list view lets go of the cleared rows until the new feed's result is in.
        listView.setAdapter(null);

        // With the list empty, onRefresh keeps lastId at 0, so the new feed is fetched from its
        // start.
        lastId = 0;

        titleButton.setText(title);


        listView.startRefresh(this);
    }

    @Override
    public void bindHandler(Handler handler) {
        Message msg = handler.obtainMessage();
        Bundle data = msg.getData();
        // The feed this load was started for; dispatchMessage drops the result once the menu has
        // left it.
        data.putInt("page_number", (Integer) loadingState.getData());

        ArticleApi api = new ArticleApi(getActivity());
        try {

            // The profile is fetched with every load, but only a refresh of feed 1 shows its
            // nickname.
            JSONObject jsonObject = new JSONObject(api.getUserInfo());
            data.putString("screenname", ContentFormatter.getInstance(getActivity()).parseUserProfile(jsonObject).getNickname());

            LinkedList dataItems = api.listArticles(
                    pageNumber,
                    isRefresh,
                    lastId);

            data.putInt("update_count", dataItems.size());
            // The list the adapter shows is changed on the UI thread, in dispatchMessage.
            data.putSerializable("data_items", dataItems);

            // what is 0 on success, -1 with error_message for a protocol error, and -2 for
            // unparsable JSON.
            msg.what = 0;
        } catch (ClientProtocolException e) {
            data.putString("error_message", e.getMessage());
            msg.what = -1;

            e.printStackTrace();
        } catch (JSONException e) {
            msg.what = -2;

            e.printStackTrace();
        }

        handler.sendMessage(msg);

    }

    @Override
    public void dispatchMessage(Message msg) {
        // Stays 0 for load-more and for refreshes that leave 20 items or fewer.
        int removeCount = 0;

        // Stops the refresh indicator first, whatever the result.
        listView.stopRefresh();

        Bundle data = msg.getData();
        // A feed picked while this load ran gets its own refresh, as the menu's one was skipped.
        if (data.getInt("page_number") != pageNumber) {
            listView.startRefresh(this);
            return;
        }
        switch (msg.what) {
            case 0:
                int updateCount = data.getInt("update_count");
                LinkedList dataItems = (LinkedList) data.getSerializable("data_items");
                if (isRefresh) {

                	// The "all" feed (page 1) answers a refresh with its whole cached page, not only the
                	// new items, so that page replaces the list.
                	if (pageNumber == 1) {
                		dataList.clear();
                	}

                	// New items go to the front of the list.
                	dataList.addAll(0, dataItems);

                    // For example, 15 shown items plus 10 new ones give 25, so 5 are dropped from
                    // the oldest end, leaving 20.
                    int maxCount = dataList.size();
                    if (maxCount > 20) {
                        removeCount = maxCount - 20;
                    }

                    for (int i = 0, s = removeCount; i != s; i++) {
                    	dataList.removeLast();
                    }

                } else {
                	// Load-more appends the older page at the end.
                	dataList.addAll(dataItems);
                }

                // Only a successful refresh updates the title, the empty hint, the adapter and the
                // stored refresh time.
                if (isRefresh) {
                    String userScreenName = data.getString("screenname");

                    // Only the "all" feed shows the nickname; the other feeds keep the menu title
                    // set in onResult.
                    if (pageNumber == 1) {
                        titleButton.setText(userScreenName);
                    }

                    // A refresh that leaves the list empty fades in the not-found message.
                    if (dataList.isEmpty()) {
                        statusHelper.fadeIn(emptyMessageView);
                    }

                    if (getActivity() != null) {
                        // A new adapter is built on each refresh; this is skipped when the
                        // fragment has no activity.
                        homeAdapter = new BlogListAdapter(getActivity(), dataList);

                        HeaderListAdapter headerAdapter = new HeaderListAdapter(homeAdapter);
                        headerAdapter.attachTo(listView);

                        listView.setAdapter(headerAdapter);

                        // A page of 20 or more shows the load-more footer.
                        if (updateCount >= 20) {
                            listView.setPullLoadEnable(R.id.footer_show);
                        }

                    }

                    // 缓存最后更新时间
                    refreshTimeStore.saveRefreshTime(listView, refreshTimeKey);
                } else {
                    // Load-more keeps the adapter; fewer than 20 new items switches the footer to
                    // footer_retain.
                    homeAdapter.notifyDataSetChanged();
                    if (updateCount < 20) {
                        listView.setPullLoadEnable(R.id.footer_retain);
                    }
                }
                break;
            case -1:
                String errorMessage = data.getString("error_message");

                MessageUtil.showToast(getActivity(), errorMessage);

                // The reload hint appears only when nothing is shown; rows already loaded stay
                // visible.
                if (dataList.isEmpty()) {
                    statusHelper.fadeIn(reloadImage);
                }

                break;

            case -2:
                MessageUtil.showToast(getActivity(), R.string.data_error);

                if (dataList.isEmpty()) {
                    statusHelper.fadeIn(reloadImage);
                }

                break;
        }
    }

    @Override
    public void onRefresh() {
        // Ignored while a load runs, as onLoadMore also is.
        if (!loadingState.isRunning()) {
            isRefresh = true;

            if (!dataList.isEmpty()) {
                // The first item is the newest; an empty list keeps the previous lastId.
                lastId = ((BlogItem) dataList.get(0)).getBlogId();
            }

            // 隐藏最后页信息

            listView.setPullLoadEnable(R.id.footer_hide);

            // 清空提示信息
            statusHelper.fadeOut(emptyMessageView, false);
            // Both hints are hidden before loading, and dispatchMessage fades one back in if the
            // list is still empty.
            statusHelper.fadeOut(reloadImage, false);

            if (homeAdapter != null) {
                homeAdapter.notifyDataSetChanged();
            }

            // Taken here, as the menu may change the feed while the load runs.
            loadingState.setData(pageNumber);
            loadingState.start();
        }
    }

    @Override
    public void onLoadMore() {
        if (!loadingState.isRunning()) {
            isRefresh = false;

            int lastIndex = dataList.size() - 1;
            // Needs a non-empty list, because the oldest item's id marks where the next page
            // starts.
            lastId = ((BlogItem) dataList.get(lastIndex)).getBlogId();

            loadingState.setData(pageNumber);
            loadingState.start();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These helpers need the activity, so they are made here; the views are wired later, in
        // onActivityCreated.
        refreshTimeStore = new AppUtils(getActivity());
        loadingState.setCallback(this);
        statusHelper = new FadeVisibility(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews(getView());

        // 启动刷新
        listView.startRefresh(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.home_friends_list:
                Intent intent = new Intent(getActivity(), BaseFriendsActivity.class);
                this.startActivity(intent);
                break;

            case R.id.home_titletext_selector:
                // The record order must match onResult's mapping: position 0 is all, 1 is the
                // user's blog, 2 is friends.
                List menuRecords = new ArrayList();
                Resources rs = getResources();

                BlogRecord allRecord = new BlogRecord();
                allRecord.setTitle(rs.getString(R.string.all));
                // The entry of the feed shown now is marked green and checked.
                allRecord.setLevel(pageNumber == 1 ? R.drawable.tordavan_v1_0_icon_green : R.drawable.tordavan_v1_0_icon_grey);
                allRecord.setChecked(pageNumber == 1);
                menuRecords.add(allRecord);

                BlogRecord userRecord = new BlogRecord();
                userRecord.setTitle(rs.getString(R.string.my_blog));
                userRecord.setLevel(pageNumber == 2 ? R.drawable.tordavan_v1_0_icon_green : R.drawable.tordavan_v1_0_icon_grey);
                userRecord.setChecked(pageNumber == 2);
                menuRecords.add(userRecord);

                BlogRecord friendsRecord = new BlogRecord();
                friendsRecord.setTitle(rs.getString(R.string.friends_blog));
                friendsRecord.setLevel(pageNumber == 3 ? R.drawable.tordavan_v1_0_icon_green : R.drawable.tordavan_v1_0_icon_grey);
                friendsRecord.setChecked(pageNumber == 3);
                menuRecords.add(friendsRecord);

                PopupMenu popupMenu = new PopupMenu(getActivity(), menuRecords);
                popupMenu.setResultCallback(this);
                popupMenu.show(view);
                break;

            case R.id.home_reload_but:
            case R.id.home_bloglist_conterreload:
                // Both reload controls start the same refresh.
                listView.startRefresh(this);
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // Only article rows open the detail screen.
        if (item instanceof BlogItem) {
            Intent intent = new Intent(getActivity(), HomeDetailBody.class);
            intent.putExtra("HOMEDATA_KEY", (BlogItem) item);
            this.startActivity(intent);
        }
    }

}
