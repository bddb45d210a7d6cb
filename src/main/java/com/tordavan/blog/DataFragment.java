/*
 * Shows the signed-in user's profile header and article list, filtered by a blog category picked
 * from a popup menu. Pull-to-refresh and load-more both start loadingState. Its work in
 * bindHandler fetches the user, the category list and a page of articles into a Message.
 * dispatchMessage then merges that page into dataList on the UI thread and rebuilds or notifies
 * the adapter. dataList keeps a null placeholder at index 0 for the header row, and a category
 * picked mid-load is caught by comparing the load's category with selectedCategory.
 */
package com.tordavan.blog;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.tordavan.blog.adapter.item.HomeListAdapter;
import com.tordavan.blog.api.BackgroundTask;
import com.tordavan.blog.api.UserApi;
import com.tordavan.blog.util.MessageUtil;
import com.tordavan.blog.cache.AppUtils;
import com.tordavan.blog.listener.HandlerBinder;
import com.tordavan.blog.listener.OnItemClickListener;
import com.tordavan.blog.listener.ResultCallback;
import com.tordavan.blog.model.BlogDetail;
import com.tordavan.blog.model.BlogItem;
import com.tordavan.blog.view.HeaderListAdapter;
import com.tordavan.blog.view.PopupMenu;
import com.tordavan.blog.view.XListView2;
import com.tordavan.blog.view.XListViewListener;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class DataFragment extends Fragment
        implements
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        OnItemClickListener,
        HandlerBinder,
        ResultCallback,
        XListViewListener {

    /* 刷新时间 */
    private final String refreshTimeKey = "DATA_REFRESHTIME";

    private XListView2 listView;

    private HomeListAdapter dataAdapter;

    /**
     * True for a refresh and false for load-more; it is set only when no load is running and is
     * read by both bindHandler and dispatchMessage.
     */
    private boolean isRefresh = true;

    private Button typeSelectorButton;

    /**
     * Boundary id sent to the server: the newest shown article for a refresh, the oldest for
     * load-more, and 0 after a category change.
     */
    private long lastId = 0;

    /**
     * Category the list should show; the category a given load actually used travels in
     * loadingState's data.
     */
    private long selectedCategory = 0;

    private AppUtils refreshTimeStore;

    /**
     * Runs bindHandler and hands its Message to dispatchMessage; every start is guarded by
     * isRunning, so loads never overlap.
     */
    private final BackgroundTask loadingState = new BackgroundTask();

    private Button settingButton;

    /**
     * Backing list shared with HomeListAdapter; index 0 holds null for the header row, so articles
     * start at index 1.
     */
    private final LinkedList dataList = new LinkedList();

    /**
     * Replaced by each load's type list once getBlogTypes returns; the selector opens only when it
     * holds more than one entry.
     */
    private List blogTypes = new LinkedList();

    private void initViews() {
        View root = getView();
        typeSelectorButton = (Button) root.findViewById(R.id.data_titletext_selector);
        typeSelectorButton.setOnClickListener(this);

        settingButton = (Button) root.findViewById(R.id.data_setting_but);
        settingButton.setOnClickListener(this);

        listView = (XListView2) root.findViewById(R.id.data_contentlist);
        listView.setOnItemClickListener(this);
        listView.setXListViewListener(this);
        // The load-more footer stays hidden until a refresh returns a full page.
        listView.setPullLoadEnable(R.id.footer_hide);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_data_layout, null);
    }

    @Override
    public void onResult(long categoryId, int position, String title) {
        typeSelectorButton.setText(title);

        selectedCategory = categoryId;

        // While a load runs, only the title and selectedCategory change here; dispatchMessage then
        // sees the mismatch and reloads.
        if (!loadingState.isRunning()) {

            /* 清除数据列表 */
            dataList.clear();
            // With only the placeholder left, onRefresh keeps lastId at 0, so the new category is
            // fetched from its newest article.
            lastId = 0;

            dataList.add(null);
            listView.setPullLoadEnable(R.id.footer_hide);
            // 刷新请求
            listView.startRefresh(this);
        }

    }

    @Override
    public void bindHandler(Handler handler) {
        Message msg = handler.obtainMessage();
        Bundle data = msg.getData();

        UserApi api = new UserApi(getActivity());
        // The category this load was started for; the menu may change selectedCategory while it runs.
        long loadCategory = (Long) loadingState.getData();
        // Stored before the try so that error results also carry it and pass the category check in
        // dispatchMessage.
        data.putLong("category_id", loadCategory);
        try {

            // The user id from the API drives all three requests below.
            long userId = api.getUserId();

            BlogDetail detail = api.getUserById(userId);
            data.putSerializable("user_info", detail);

            // The type list is kept even if the article request below then throws.
            blogTypes = api.getBlogTypes(userId);

            LinkedList dataItems = api.getUserArticles(
                    userId,
                    isRefresh,
                    lastId,
                    loadCategory);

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

        // Sent in every case caught above, so dispatchMessage always gets to stop the refresh
        // indicator.
        handler.sendMessage(msg);
    }

    @Override
    public void dispatchMessage(Message msg) {
        // Stops the refresh indicator first, whatever the result or category.
        listView.stopRefresh();

        Bundle data = msg.getData();
        // A category picked during this load: its result is dropped and the pick is loaded.
        if (data.getLong("category_id") != selectedCategory) {
            dataList.clear();
            lastId = 0;
            dataList.add(null);
            listView.setPullLoadEnable(R.id.footer_hide);
            listView.startRefresh(this);
            return;
        }
        switch (msg.what) {
            case 0:
                BlogDetail userInfo = (BlogDetail) data.getSerializable("user_info");
                int updateCount = data.getInt("update_count");
                LinkedList dataItems = (LinkedList) data.getSerializable("data_items");
                if (isRefresh) {
                	// New articles go right after the placeholder, ahead of the ones already
                	// shown.
                	dataList.addAll(1, dataItems);

                    // maxCount is one more than the list size; for example, 25 entries give
                    // maxCount 26 and removeCount 6, leaving 19 entries (the placeholder plus 18
                    // articles), trimmed from the oldest end.
                    int maxCount = dataList.size() + 1;
                    int removeCount = 0;
                    if (maxCount > 20) {
                        removeCount = maxCount - 20;
                    }

                    // removeCount is 0 unless maxCount exceeds 20, so the != test never runs past
                    // it.
                    for (int i = 0, s = removeCount; i != s; i++) {
                    	dataList.removeLast();
                    }

                } else {
                	// Load-more appends the older page at the end.
                	dataList.addAll(dataItems);
                }

                if (isRefresh) {
                    if (getActivity() != null) {
                        // A refresh builds a new adapter so the header shows the newly fetched
                        // user; this is skipped when the fragment has no activity.
                        dataAdapter = new HomeListAdapter(getActivity(), userInfo, dataList);
                        dataAdapter.setItemClickListener(this);

                        HeaderListAdapter headerAdapter = new HeaderListAdapter(dataAdapter);
                        headerAdapter.attachTo(listView);

                        listView.setAdapter(headerAdapter);
                        // A page of 20 or more shows the load-more footer; a shorter page leaves
                        // it hidden.
                        if (updateCount >= 20) {
                            listView.setPullLoadEnable(R.id.footer_show);
                        }

                    }
                } else {
                    // Load-more keeps the adapter and only notifies it; fewer than 20 new items
                    // switches the footer to footer_retain.
                    dataAdapter.notifyDataSetChanged();
                    if (updateCount < 20) {
                        listView.setPullLoadEnable(R.id.footer_retain);
                    }

                }
                break;
            case -1:
                String errorMessage = data.getString("error_message");

                // The protocol error text is shown as a toast and the list is left as it was.
                MessageUtil.showToast(getActivity(), errorMessage);
                break;
            case -2:
                MessageUtil.showToast(getActivity(), R.string.data_error);
                break;
        }

    }

    @Override
    public void onRefresh() {
        // Ignored while a load runs, as onLoadMore and onResult also are.
        if (!loadingState.isRunning()) {
            isRefresh = true;

            // With only the placeholder present there is no newest item, and lastId keeps its
            // previous value.
            if (dataList.size() > 1) {
                // Index 1 is the newest article, because index 0 is the placeholder.
                lastId = ((BlogItem) dataList.get(1)).getBlogId();
            }


            if (dataAdapter != null) {
                dataAdapter.notifyDataSetChanged();
            }

            // The category is captured at start, and both bindHandler and the check in
            // dispatchMessage use this value.
            loadingState.setData(selectedCategory);
            loadingState.start();

            // 缓存最后更新时间
            refreshTimeStore.saveRefreshTime(listView, refreshTimeKey);
        }
    }

    @Override
    public void onLoadMore() {
        if (!loadingState.isRunning()) {
            isRefresh = false;
            // The last index; when only the placeholder is present this reads null and getBlogId
            // throws.
            int lastIndex = dataList.size() - 1;

            // The oldest shown article marks where the next, older page begins.
            lastId = ((BlogItem) dataList.get(lastIndex)).getBlogId();

            loadingState.setData(selectedCategory);
            loadingState.start();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The placeholder goes in before any view exists, so the header row has its slot from the
        // first adapter on.
        dataList.add(null);
        refreshTimeStore = new AppUtils(getActivity());
        loadingState.setCallback(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();

        // 默认加载数据
        BlogDetail user = new BlogDetail();
        // Placeholder profile with zero counts, shown through a plain adapter until the first
        // refresh returns.
        user.setDescription("还没有任何简介");
        user.setBlogCount(0);
        user.setFriendCount(0);
        user.setCommentCount(0);

        dataAdapter = new HomeListAdapter(getActivity(), user, dataList);
        listView.setAdapter(dataAdapter);

        // 数据刷新
        listView.startRefresh(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.data_titletext_selector:
                // One type or none gives a toast instead of a menu.
                if (blogTypes.size() > 1) {
                    PopupMenu popupMenu = new PopupMenu(getActivity(), blogTypes);
                    popupMenu.setResultCallback(this);
                    popupMenu.show(view);
                } else {
                    MessageUtil.showToast(getActivity(), R.string.not_blog_types);
                }
                break;

            case R.id.data_setting_but:
                Intent setting = new Intent(getActivity(), DataSettingBody.class);
                this.startActivity(setting);
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(View view) {
        switch (view.getId()) {
            case R.id.data_userfriendscount:
                Object friendsTag = view.getTag();
                // The count views carry the user's BlogDetail as their tag; the friends screen
                // gets only the id, the comments screen the whole object.
                if (friendsTag != null && friendsTag instanceof BlogDetail) {
                    BlogDetail item = (BlogDetail) friendsTag;
                    Intent intent = new Intent(getActivity(), DataFriendsBody.class);
                    intent.putExtra("USERID_KEY", item.getId());
                    this.startActivity(intent);
                }
                break;

            case R.id.data_usercommentcount:
                Object commentsTag = view.getTag();
                if (commentsTag != null && commentsTag instanceof BlogDetail) {
                    BlogDetail item = (BlogDetail) commentsTag;
                    Intent intent = new Intent(getActivity(), MessageCommentBody.class);
                    intent.putExtra("COMMENT_KEY", item);
                    this.startActivity(intent);
                }
                break;

            default:
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // The instanceof test skips the null header placeholder and any row that is not an
        // article.
        if (item != null && item instanceof BlogItem) {
            Intent intent = new Intent(getActivity(), HomeDetailBody.class);
            intent.putExtra("HOMEDATA_KEY", (BlogItem) item);
            this.startActivity(intent);
        }
    }
}
