/*
 * Shows a pull-to-refresh list of left messages with no category filter. onRefresh or onLoadMore
 * set the refresh flag and lastId and start loadState. bindHandler then fetches through
 * MessageApiClient.getMessages, clears the unread message count and sends the rows or an error
 * code, and dispatchMessage prepends or appends them to items. With no category there is no
 * stale-result check, and tapping a row does nothing.
 */
package com.tordavan.blog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordavan.blog.adapter.item.LeaveAdapter;
import com.tordavan.blog.api.BackgroundTask;
import com.tordavan.blog.api.MessageApiClient;
import com.tordavan.blog.util.MessageUtil;
import com.tordavan.blog.cache.AppUtils;
import com.tordavan.blog.cache.FadeVisibility;
import com.tordavan.blog.listener.HandlerBinder;
import com.tordavan.blog.model.BlogComment;
import com.tordavan.blog.view.HeaderListAdapter;
import com.tordavan.blog.view.XListView;
import com.tordavan.blog.view.XListViewListener;

import java.util.LinkedList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class MessageLeaveBody extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, HandlerBinder, XListViewListener {

    private XListView listView;
    private TextView emptyView;
    private ImageView reloadView;

    /**
     * The list the adapter shows; dispatchMessage puts the loaded rows in it and tells the adapter
     * it changed.
     */
    private final LinkedList<BlogComment> items = new LinkedList<BlogComment>();
    private LeaveAdapter adapter;

    private AppUtils refreshTimeStore;
    private final String refreshTimeKey = "LEAVEMESSAGE_REFRESHTIME";

    private FadeVisibility viewHelper;
    private final BackgroundTask loadState = new BackgroundTask();
    /**
     * True for a refresh, false for a load more; read by bindHandler for the request and by
     * dispatchMessage to choose prepend-and-trim or append.
     */
    private boolean refreshing = true;
    /**
     * First row's id on a refresh, last row's on a load more; passed to getMessages.
     */
    private long lastId = 0;

    /**
     * Only the reload image is wired to onClick here; the list starts with no adapter and a hidden
     * footer.
     */
    private void initViews() {
        this.listView = (XListView) this.findViewById(R.id.leave_message_contentlist);
        this.listView.setOnItemClickListener(this);
        this.listView.setXListViewListener(this);
        this.listView.setPullLoadEnable(R.id.footer_hide);
        this.listView.setAdapter(null);

        this.emptyView = (TextView) this.findViewById(R.id.leave_message_empty_message);
        this.reloadView = (ImageView) this.findViewById(R.id.leave_message_conterreload);
        this.reloadView.setOnClickListener(this);
    }

    @Override
    public void bindHandler(Handler handler) {

        // what 0 carries the rows, -1 the protocol error text, and -2 marks bad JSON.
        Message message = handler.obtainMessage();
        Bundle data = message.getData();
        MessageApiClient microApiClient = new MessageApiClient(this);

        try {
            LinkedList<BlogComment> source = microApiClient.getMessages(this.refreshing, this.lastId);
            // Reached only when getMessages returned, so a failed load leaves the unread count
            // alone.
            microApiClient.clearMessageUnread();

            data.putInt("update_count", source.size());
            // The list the adapter shows is changed on the UI thread, in dispatchMessage.
            data.putSerializable("messages", source);

            message.what = 0;
        } catch (ClientProtocolException e) {
            data.putString("error_message", e.getMessage());
            message.what = -1;
            e.printStackTrace();
        } catch (JSONException e) {
            message.what = -2;
            e.printStackTrace();
        }
        // Sent after both catches, so either caught error also reaches dispatchMessage and stops
        // the refresh indicator.
        handler.sendMessage(message);
    }

    @Override
    public void dispatchMessage(Message message) {

        this.listView.stopRefresh();
        Bundle data = message.getData();

        switch (message.what) {
        case 0:
            int update = data.getInt("update_count");
            LinkedList<BlogComment> source = (LinkedList<BlogComment>) data.getSerializable("messages");
            if (this.refreshing == true) {
                // 刷新时新数据插到前面，列表只保留前20条
                this.items.addAll(0, source);
                // Example: 18 rows shown plus 6 new make 24, so removeCount is 4 and the last 4
                // are removed, keeping 20.
                int removeCount = this.items.size();
                if (removeCount > 20)
                    removeCount -= 20;
                else
                    removeCount = 0;
                for (int i = removeCount; i != 0; --i)
                    this.items.removeLast();
            } else {
                this.items.addAll(source);
            }
            if (this.refreshing == true) {
                if (this.items.isEmpty()) {
                    this.viewHelper.show(this.emptyView);
                }
                // A new adapter is built per refresh; a load more only notifies this one.
                this.adapter = new LeaveAdapter(this, this.items);
                HeaderListAdapter listAdapter = new HeaderListAdapter(this.adapter);
                listAdapter.attachTo(this.listView);
                this.listView.setAdapter(listAdapter);
                // A batch of 20 or more shows the load-more footer; fewer leaves it hidden.
                if (update >= 20) {
                    this.listView.setPullLoadEnable(R.id.footer_show);
                }
                this.listView.resetHeader();
            } else {
                this.adapter.notifyDataSetChanged();
                // A short load-more batch puts the footer into footer_retain.
                if (update < 20) {
                    this.listView.setPullLoadEnable(R.id.footer_retain);
                }
            }
            break;
        case -1:
            MessageUtil.showToast(this, data.getString("error_message"));
            // The reload image shows only when nothing is listed; otherwise the toast alone
            // reports the error.
            if (this.items.isEmpty()) {
                this.viewHelper.show(this.reloadView);
            }
            break;
        case -2:
            MessageUtil.showToast(this, R.string.data_error);
            if (this.items.isEmpty()) {
                this.viewHelper.show(this.reloadView);
            }
            break;
        }
    }

    @Override
    public void onRefresh() {

        // Skipped while a load runs, so the flag and lastId of the running load stay untouched
        // until its result is applied.
        if (this.loadState.isRunning() == false) {
            this.refreshing = true;
            this.viewHelper.hideView(this.emptyView, false);
            this.viewHelper.hideView(this.reloadView, false);
            this.listView.setPullLoadEnable(R.id.footer_hide);

            // With no rows, lastId keeps its earlier value, which is 0 on the first load.
            if (this.items.isEmpty() == false) {
                BlogComment item = items.get(0);
                this.lastId = item.getId();
            }

            this.loadState.start();
            this.refreshTimeStore.saveRefreshTime(this.listView, this.refreshTimeKey);
        }
    }

    @Override
    public void onLoadMore() {
        // Needs a non-empty list, since get(size - 1) throws on an empty one; refreshing set to
        // false makes dispatchMessage append.
        if (this.loadState.isRunning() == false) {
            this.refreshing = false;
            int last = (this.items.size() - 1);
            BlogComment item = this.items.get(last);
            this.lastId = item.getId();
            this.loadState.start();
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
        case R.id.leave_message_goback:
            this.finish();
            break;
        case R.id.leave_message_conterreload:
            this.listView.startRefresh(this);
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.main_message_leave_layout);
        this.initViews();

        this.viewHelper = new FadeVisibility(this);
        this.refreshTimeStore = new AppUtils(this);
        // Set before the first startRefresh, so its result comes back here.
        this.loadState.setCallback(this);
        this.listView.startRefresh(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
