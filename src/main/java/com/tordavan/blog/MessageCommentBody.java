/*
 * Shows a pull-to-refresh list of comments for one of three categories (all, received, sent)
 * chosen from a title popup menu, and offers copy, repost and, for sent comments, delete on tap.
 * onRefresh and onLoadMore set the refresh flag and lastId, store the category in loadState and
 * start it. bindHandler loads the user profile and the comments through MessageApiClient, clears
 * the unread comment count and sends the rows or an error code. dispatchMessage merges those rows
 * into items. A result for a category the menu has since left is dropped, and a new refresh is
 * begun.
 */
package com.tordavan.blog;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordavan.blog.adapter.item.CommentListAdapter;
import com.tordavan.blog.api.BackgroundTask;
import com.tordavan.blog.api.MessageApiClient;
import com.tordavan.blog.util.MessageUtil;
import com.tordavan.blog.cache.AppUtils;
import com.tordavan.blog.cache.ContentFormatter;
import com.tordavan.blog.cache.FadeVisibility;
import com.tordavan.blog.listener.HandlerBinder;
import com.tordavan.blog.listener.ResultCallback;
import com.tordavan.blog.model.BlogDetail;
import com.tordavan.blog.model.BlogRecord;
import com.tordavan.blog.model.BlogSummary;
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

public class MessageCommentBody extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, HandlerBinder, ResultCallback, XListViewListener {

    private Button titleButton;
    private XListView listView;
    private TextView emptyView;
    private ImageView reloadView;

    /**
     * Shown by the adapter built in dispatchMessage; it holds at most 20 rows after a refresh and
     * grows with each load more.
     */
    private final LinkedList<BlogSummary> items = new LinkedList<BlogSummary>();
    private CommentListAdapter adapter;

    private AppUtils refreshTimeStore;
    private final String refreshTimeKey = "MESSAGECOMMENT_REFRESHTIME";
    /**
     * Lets one load run at a time and carries the category that load was started for.
     */
    private final BackgroundTask loadState = new BackgroundTask();

    private FadeVisibility viewHelper;
    private int category = 1; //1-所有人;2-我收到的;3-我发出的;

    /**
     * True for a refresh, false for a load more; bindHandler sends it with the request and
     * dispatchMessage chooses between prepend-and-trim and append by it.
     */
    private boolean refreshing = true;
    /**
     * Id of the first row on a refresh or the last row on a load more, sent to getComments; reset
     * to 0 on a category switch.
     */
    private long lastId = 0;

    /**
     * The list starts with no adapter and a hidden footer; only the title button gets this
     * activity as click listener here.
     */
    private void initViews() {
        this.titleButton = (Button) this.findViewById(R.id.comment_titletext_selector);
        this.titleButton.setOnClickListener(this);

        this.listView = (XListView) this.findViewById(R.id.message_comment_contentlist);
        this.listView.setOnItemClickListener(this);
        this.listView.setXListViewListener(this);
        this.listView.setPullLoadEnable(R.id.footer_hide);
        this.listView.setAdapter(null);

        this.emptyView = (TextView) this.findViewById(R.id.comment_empty_comment);
        this.reloadView = (ImageView) this.findViewById(R.id.comment_conterreload);
    }

    @Override
    public void onResult(long parent, int pos, String text) {
        // Positions 0, 1 and 2 map to categories 1, 2 and 3, in the order onClick builds the menu.
        this.category = (pos + 1);
        this.items.clear();
        // The list view lets go of the cleared rows until the new category's result is in.
        this.listView.setAdapter(null);
        // With items cleared, onRefresh leaves this at 0, so the new category's first request
        // sends 0.
        this.lastId = 0;
        this.titleButton.setText(text);
        this.listView.startRefresh(this);
    }

    @Override
    public void bindHandler(Handler handler) {

        // what is 0 with the rows, -1 with the protocol error text, or -2 for bad JSON; the
        // Message is sent in finally in each case.
        Message message = handler.obtainMessage();
        Bundle data = message.getData();
        // The category this load was started for; dispatchMessage drops the result once the menu
        // has left it.
        data.putInt("category", (Integer) this.loadState.getData());
        MessageApiClient microApiClient = new MessageApiClient(this);

        try {
            // If the profile JSON fails to parse, the load ends as -2 before any comments are
            // fetched.
            JSONObject jsonObject = new JSONObject(microApiClient.getUserInfo());
            BlogDetail microBlog = ContentFormatter.getInstance(this).parseUserProfile(jsonObject);

            // 传入的评论对象优先于当前用户资料
            Object extra = this.getIntent().getSerializableExtra("COMMENT_KEY");
            if (extra != null) {
                // The cast needs the extra to be a BlogDetail; the profile is still fetched on
                // every load, even when the extra replaces it.
                microBlog = (BlogDetail) extra;
            }
            LinkedList<BlogSummary> source = microApiClient.getComments(microBlog, this.category, this.refreshing, this.lastId);

            // Reached only after getComments returned, so a failed load leaves the unread count as
            // it was.
            microApiClient.clearCommentUnread();

            data.putInt("update_count", source.size());
            // The list the adapter shows is changed on the UI thread, in dispatchMessage.
            data.putSerializable("comments", source);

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

        // Stopped first, so the indicator ends for used, dropped and failed results alike.
        this.listView.stopRefresh();
        Bundle data = message.getData();
        // A category picked while this load ran gets its own refresh, as the menu's one was skipped.
        if (data.getInt("category") != this.category) {
            this.listView.startRefresh(this);
            return;
        }

        switch (message.what) {
        case 0:
            int update = data.getInt("update_count");
            LinkedList<BlogSummary> source = (LinkedList<BlogSummary>) data.getSerializable("comments");
            if (this.refreshing == true) {
                // 刷新时新数据插到前面，列表只保留前20条
                this.items.addAll(0, source);
                int removeCount = this.items.size();
                // Example: 15 rows shown plus 10 new make 25, so removeCount is 5 and the last 5
                // go; 20 or fewer remove none.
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

                // A new adapter is built per refresh, because onResult detached the old one; a
                // load more only notifies this one.
                this.adapter = new CommentListAdapter(this, this.items);
                HeaderListAdapter listAdapter = new HeaderListAdapter(this.adapter);
                listAdapter.attachTo(this.listView);
                this.listView.setAdapter(listAdapter);
                // update is the batch size from the server, not the list size; 20 or more shows
                // the load-more footer, and fewer leaves it hidden.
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
            // The reload image shows only when the list is empty; otherwise the toast alone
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

        // Ignored while a load runs; dispatchMessage restarts the refresh if the category changed
        // meanwhile.
        if (this.loadState.isRunning() == false) {
            this.refreshing = true;
            this.viewHelper.hideView(this.emptyView, false);
            this.viewHelper.hideView(this.reloadView, false);
            this.listView.setPullLoadEnable(R.id.footer_hide);

            // With no rows, lastId keeps its earlier value: 0 at start and after a category
            // switch.
            if (this.items.isEmpty() == false) {
                BlogSummary item = items.get(0);
                this.lastId = item.getId();
            }
            if (this.adapter != null) {
                this.adapter.notifyDataSetChanged();
            }

            // Taken here, as the menu may change the category while the load runs.
            this.loadState.setData(this.category);
            this.loadState.start();
            this.refreshTimeStore.saveRefreshTime(this.listView, this.refreshTimeKey);
        }
    }

    @Override
    public void onLoadMore() {
        // Needs at least one row, as get(size - 1) throws on an empty list; refreshing set to
        // false makes dispatchMessage append.
        if (this.loadState.isRunning() == false) {
            this.refreshing = false;
            int last = (this.items.size() - 1);
            BlogSummary item = this.items.get(last);
            this.lastId = item.getId();
            this.loadState.setData(this.category);
            this.loadState.start();
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
        case R.id.comment_goback:
            this.finish();
            break;
        case R.id.comment_titletext_selector:
            // Menu entries in category order 1..3; their order has to match category = pos + 1 in
            // onResult. The current category's entry is marked green and checked.
            List<BlogRecord> menuRecords = new ArrayList<BlogRecord>();
            Resources res = this.getResources();

            BlogRecord record = new BlogRecord();
            record.setTitle(res.getString(R.string.all));
            record.setLevel(this.category == 1 ? R.drawable.tordavan_v1_0_icon_green : R.drawable.tordavan_v1_0_icon_grey);
            record.setChecked(this.category == 1);
            menuRecords.add(record);

            record = new BlogRecord();
            record.setTitle(res.getString(R.string.comment_my_receive));
            record.setLevel(this.category == 2 ? R.drawable.tordavan_v1_0_icon_green : R.drawable.tordavan_v1_0_icon_grey);
            record.setChecked(this.category == 2);
            menuRecords.add(record);

            record = new BlogRecord();
            record.setTitle(res.getString(R.string.comment_my_send));
            record.setLevel(this.category == 3 ? R.drawable.tordavan_v1_0_icon_green : R.drawable.tordavan_v1_0_icon_grey);
            record.setChecked(this.category == 3);
            menuRecords.add(record);

            // The picked entry comes back through onResult.
            PopupMenu popupMenu = new PopupMenu(this, menuRecords);
            popupMenu.setResultCallback(this);
            popupMenu.show(view);
            break;
        case R.id.comment_conterreload:
        // Both reload views restart the load through the list view.
        case R.id.comment_reload:
            this.listView.startRefresh(this);
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.main_message_comment_layout);
        this.initViews();

        this.refreshTimeStore = new AppUtils(this);
        this.viewHelper = new FadeVisibility(this);
        // Set before the first startRefresh, so that load reports back here.
        this.loadState.setCallback(this);
        this.listView.startRefresh(this);
    }

    /**
     * 列表点击事件;
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The tapped item is handed unchanged to CommentMenuListener, together with the index of
        // the dialog choice.
        Object object = parent.getItemAtPosition(position);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.blog_operating);

        LinkedList<String> list = new LinkedList<String>();
        Resources res = this.getResources();
        list.add(res.getString(R.string.copy_commenttext));
        list.add(res.getString(R.string.repost_comment));
        // Delete is offered only for category 3, the sent comments, so the choice indexes are copy
        // 0, repost 1 and, only there, delete 2.
        if (this.category == 3) {
            list.add(res.getString(R.string.delete_commenttext));
        }
        // Copies the titles into a String[] for setItems, keeping list order so the indexes above
        // hold.
        int length = list.size();
        String[] array = new String[length];
        Object[] objArray = list.toArray();
        for (int i = 0; i < length; i++)
            array[i] = objArray[i].toString();

        builder.setItems(array, new CommentMenuListener(this, object));
        builder.show();
    }
}
