/*
 * Shows a pull-to-refresh list of recommended articles and opens an article's detail screen on
 * tap. onRefresh and onLoadMore set the refresh flag and lastId and start loadState. bindHandler
 * fetches through MessageApiClient.getRecommendedArticles, clears the unread recommend count and
 * sends the rows or an error code. dispatchMessage prepends those rows, keeping 20, or appends
 * them. There is one list with no category, so results are not checked for staleness.
 */
package com.tordavan.blog;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordavan.blog.adapter.item.BlogListAdapter;
import com.tordavan.blog.api.BackgroundTask;
import com.tordavan.blog.api.MessageApiClient;
import com.tordavan.blog.util.MessageUtil;
import com.tordavan.blog.cache.AppUtils;
import com.tordavan.blog.cache.FadeVisibility;
import com.tordavan.blog.listener.HandlerBinder;
import com.tordavan.blog.model.BlogItem;
import com.tordavan.blog.view.HeaderListAdapter;
import com.tordavan.blog.view.XListView;
import com.tordavan.blog.view.XListViewListener;

import java.util.LinkedList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class MessagePraiseBody extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, HandlerBinder, XListViewListener {

    private Button titleButton;
    private TextView emptyView;
    private XListView listView;
    private ImageView reloadView;
    /**
     * Shown through the adapter; dispatchMessage prepends or appends the loaded rows here and tells
     * the adapter.
     */
    private final LinkedList<BlogItem> items = new LinkedList<BlogItem>();
    private BlogListAdapter adapter;

    private AppUtils refreshTimeStore;
    private final String refreshTimeKey = "MESSAGE_PRAISE_REFRESHTIME";

    private FadeVisibility viewHelper;
    private final BackgroundTask loadState = new BackgroundTask();
    /**
     * True for a refresh, false for a load more; read by bindHandler for the request and by
     * dispatchMessage to choose prepend-and-trim or append.
     */
    private boolean refreshing = true;
    /**
     * Id of the first row on a refresh or the last row on a load more, passed to
     * getRecommendedArticles; 0 before any rows exist.
     */
    private long lastId = 0;

    /**
     * The title button and reload image get this activity as click listener; the list starts with
     * no adapter and a hidden footer.
     */
    private void initViews() {
        this.titleButton = (Button) this.findViewById(R.id.message_praise_titletext_selector);
        this.titleButton.setOnClickListener(this);

        this.emptyView = (TextView) this.findViewById(R.id.message_praise_notfounddata_message);
        this.listView = (XListView) this.findViewById(R.id.message_praise_contentlist);
        this.listView.setOnItemClickListener(this);
        this.listView.setXListViewListener(this);
        this.listView.setPullLoadEnable(R.id.footer_hide);
        this.listView.setAdapter(null);

        this.reloadView = (ImageView) this.findViewById(R.id.message_praise_conterreload);
        this.reloadView.setOnClickListener(this);
    }

    @Override
    public void bindHandler(Handler handler) {

        // what 0 carries the rows, -1 the protocol error text, and -2 a JSON error; the Message is
        // sent in finally in each case.
        Message message = handler.obtainMessage();
        Bundle data = message.getData();
        MessageApiClient microApiClient = new MessageApiClient(this);

        try {
            LinkedList<BlogItem> source = microApiClient.getRecommendedArticles(this.refreshing, this.lastId);
            // Runs only after a successful fetch, so a failed load keeps the unread count.
            microApiClient.clearRecommendUnread();

            data.putInt("update_count", source.size());
            // The list the adapter shows is changed on the UI thread, in dispatchMessage.
            data.putSerializable("articles", source);
            message.what = 0;
        } catch (ClientProtocolException e) {
            data.putString("error_message", e.getMessage());
            message.what = -1;
            e.printStackTrace();
        } catch (JSONException e) {
            message.what = -2;
            e.printStackTrace();
        } finally {
            handler.sendMessage(message);
        }
    }

    @Override
    public void dispatchMessage(Message message) {

        this.listView.stopRefresh();
        Bundle data = message.getData();

        switch (message.what) {
        case 0:
            int update = data.getInt("update_count");
            LinkedList<BlogItem> source = (LinkedList<BlogItem>) data.getSerializable("articles");
            if (this.refreshing == true) {
                // 刷新时新数据插到前面，列表只保留前20条
                this.items.addAll(0, source);
                // Example: 8 rows shown plus 20 new make 28, so removeCount is 8 and the last 8
                // are removed, leaving the first 20.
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
                // A fresh adapter is built on each refresh; a load more only notifies this one.
                this.adapter = new BlogListAdapter(this, this.items);
                HeaderListAdapter listAdapter = new HeaderListAdapter(this.adapter);
                listAdapter.attachTo(this.listView);
                this.listView.setAdapter(listAdapter);
                // A batch of 20 or more shows the load-more footer; fewer leaves it hidden.
                if (update >= 20) {
                    this.listView.setPullLoadEnable(R.id.footer_show);
                }
            } else {
                this.adapter.notifyDataSetChanged();
                // A short load-more batch switches the footer to footer_retain.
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

        // Ignored while a load runs, so the running load's flag and lastId stay until its result
        // is applied.
        if (this.loadState.isRunning() == false) {
            this.refreshing = true;
            this.viewHelper.hideView(this.emptyView, false);
            this.viewHelper.hideView(this.reloadView, false);
            this.listView.setPullLoadEnable(R.id.footer_hide);

            // With no rows, lastId keeps its earlier value, which is 0 on the first load.
            if (this.items.isEmpty() == false) {
                BlogItem item = items.get(0);
                this.lastId = item.getBlogId();
            }
            if (this.adapter != null) {
                this.adapter.notifyDataSetChanged();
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
            BlogItem item = this.items.get(last);
            this.lastId = item.getBlogId();
            this.loadState.start();
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
        case R.id.message_praise_goback:
            this.finish();
            break;
        case R.id.message_praise_conterreload:
            this.listView.startRefresh(this);
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.message_praise_layout);
        this.initViews();

        this.refreshTimeStore = new AppUtils(this);
        this.viewHelper = new FadeVisibility(this);
        // Set before the first startRefresh, so that load reports back here.
        this.loadState.setCallback(this);
        this.listView.startRefresh(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Only BlogItem rows open HomeDetailBody, carrying the item under HOMEDATA_KEY; any other
        // item at the position is ignored.
        Object item = parent.getItemAtPosition(position);
        if (item instanceof BlogItem) {
            Intent intent = new Intent(this, HomeDetailBody.class);
            intent.putExtra("HOMEDATA_KEY", (BlogItem) item);
            this.startActivity(intent);
        }
    }
}
