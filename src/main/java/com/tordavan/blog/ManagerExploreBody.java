/*
 * Shows a pull-to-refresh list of blog articles for one of two pages picked from a title popup
 * menu, and opens an article's detail screen on tap. onRefresh and onLoadMore set the refresh flag
 * and lastId, store the page in loadState and start it. bindHandler then fetches through
 * ArticleRepository and sends the rows or an error code in a Message, and dispatchMessage applies
 * that Message to items and the list view. Picking a menu entry clears the list and starts a
 * refresh. A result whose page no longer matches is dropped, and a new refresh is begun.
 */
package com.tordavan.blog;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordavan.blog.api.ArticleRepository;
import com.tordavan.blog.api.BackgroundTask;
import com.tordavan.blog.adapter.item.BlogListAdapter;
import com.tordavan.blog.util.MessageUtil;
import com.tordavan.blog.cache.AppUtils;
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

/******************************************************************************************
 * 博客发现界面; <br>
 * 包括：精品博客、最新博客;<br>
 ****************************************************************************************/
public class ManagerExploreBody extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, HandlerBinder, ResultCallback, XListViewListener {

    private Button titleButton;
    private TextView emptyView;
    private XListView listView;
    private ImageView reloadView;
    /**
     * Filled in dispatchMessage with the loader's result and shown by the adapter built there,
     * which displays this same list object.
     */
    private final LinkedList<BlogItem> items = new LinkedList<BlogItem>();
    private BlogListAdapter adapter;

    /**
     * Stores the time of each refresh under refreshTimeKey, given the list view.
     */
    private AppUtils refreshTimeStore;
    private final String refreshTimeKey = "SQUARE_MANAGEREXPLORE_REFRESHTIME";

    private FadeVisibility viewHelper;
    /**
     * Gates onRefresh and onLoadMore through isRunning so one load runs at a time, and carries the
     * page that load was started for.
     */
    private final BackgroundTask loadState = new BackgroundTask();

    private int page = 1; //1-精品博客; 2-最新博客;
    /**
     * Set by onRefresh or onLoadMore just before a load starts; bindHandler sends it with the
     * request and dispatchMessage decides by it between prepend-and-trim and append.
     */
    private boolean refreshing = true;
    /**
     * Id of the first item on a refresh or the last item on a load more, passed to
     * loadExplorationArticles; reset to 0 on a menu switch.
     */
    private long lastId = 0;

    /**
     * Wires the title button, list and reload image to this activity; the list starts with no
     * adapter and a hidden load-more footer until the first result arrives.
     */
    private void initViews() {

        this.titleButton = (Button) this.findViewById(R.id.square_managerexplore_titletext_selector);
        this.titleButton.setOnClickListener(this);

        this.emptyView = (TextView) this.findViewById(R.id.square_managerexplore_notfounddata_message);
        this.listView = (XListView) this.findViewById(R.id.square_managerexplore_contentlist);
        this.listView.setOnItemClickListener(this);
        this.listView.setXListViewListener(this);
        this.listView.setPullLoadEnable(R.id.footer_hide);
        this.listView.setAdapter(null);

        this.reloadView = (ImageView) this.findViewById(R.id.square_managerexplore_conterreload);
        this.reloadView.setOnClickListener(this);
    }

    @Override
    public void onResult(long parent, int pos, String text) {
        // Menu positions are 0-based and pages 1-based, so position 0 gives page 1 and position 1
        // gives page 2, matching the entry order built in onClick.
        this.page = (pos + 1);
        this.items.clear();
        // A running load delays the refresh, so the list view lets go of the emptied list until the
        // result is in.
        this.listView.setAdapter(null);
        // With items just cleared, onRefresh leaves this at 0, so the new page's first request
        // sends 0.
        this.lastId = 0;
        this.titleButton.setText(text);
        // If a load is still running, onRefresh skips; dispatchMessage then sees the page mismatch
        // and starts the refresh again.
        this.listView.startRefresh(this);
    }

    @Override
    public void bindHandler(Handler handler) {

        // One Message per load: what is 0 with the rows, -1 with the protocol error text, or -2
        // for a JSON error.
        Message message = handler.obtainMessage();
        Bundle data = message.getData();
        // The page this load was started for, so dispatchMessage can tell a result the menu has left.
        data.putInt("page", (Integer) this.loadState.getData());
        ArticleRepository articleApiClient = new ArticleRepository(this);

        try {
            // Sends the page, whether this is a refresh, and lastId as set by onRefresh or
            // onLoadMore.
            LinkedList<BlogItem> source = articleApiClient.loadExplorationArticles(this.page, this.refreshing, this.lastId);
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
            // Sent in finally, so the Message goes out after the rows and after either caught
            // error alike.
            handler.sendMessage(message);
        }
    }

    @Override
    public void dispatchMessage(Message message) {

        // Stopped before anything else, so the refresh indicator ends whether the result is used,
        // dropped or an error.
        this.listView.stopRefresh();
        Bundle data = message.getData();
        // A result for a list the menu has left is dropped, and the picked list is loaded.
        if (data.getInt("page") != this.page) {
            this.listView.startRefresh(this);
            return;
        }

        switch (message.what) {
        case 0:
            // Counted from the loader's reply, not from items, so it decides the footer state
            // below.
            int update = data.getInt("update_count");
            LinkedList<BlogItem> source = (LinkedList<BlogItem>) data.getSerializable("articles");
            if (this.refreshing == true) {
                // A refresh is answered with the whole cached list, new items included, so it replaces
                // the list shown.
                this.items.clear();
                this.items.addAll(0, source);
                // Keeps at most 20 items after a refresh, removing the oldest from the end.
                int removeCount = this.items.size();
                // Example: 27 items give removeCount 7, and the last 7 are removed, leaving 20;
                // with 20 or fewer nothing is removed.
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
                // An empty refresh result shows the no-data message instead of rows.
                if (this.items.isEmpty()) {
                    this.viewHelper.show(this.emptyView);
                }
                // A new adapter is built on every refresh, since onResult detached the old one
                // from the list view; a load more keeps using this one.
                this.adapter = new BlogListAdapter(this, this.items);
                HeaderListAdapter listAdapter = new HeaderListAdapter(this.adapter);
                listAdapter.attachTo(this.listView);
                this.listView.setAdapter(listAdapter);
                // A batch of 20 or more shows the load-more footer; a shorter batch leaves it
                // hidden, as onRefresh set it.
                if (update >= 20) {
                    this.listView.setPullLoadEnable(R.id.footer_show);
                }
            } else {
                // A load more appended to the same list object the adapter holds, so a notify is
                // enough.
                this.adapter.notifyDataSetChanged();
                // A batch under 20 switches the footer to footer_retain; a full batch leaves it as
                // it is.
                if (update < 20) {
                    this.listView.setPullLoadEnable(R.id.footer_retain);
                }
            }
            break;
        case -1:
            MessageUtil.showToast(this, data.getString("error_message"));
            // The reload image appears only when nothing is listed; with rows shown, the toast
            // alone reports the failure.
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

        // Skipped while a load runs; that load's result still arrives and, after a menu switch,
        // restarts the refresh from dispatchMessage.
        if (this.loadState.isRunning() == false) {
            this.refreshing = true;
            this.viewHelper.hideView(this.emptyView, false);
            this.viewHelper.hideView(this.reloadView, false);
            // The footer stays hidden until the result decides whether more rows can be loaded.
            this.listView.setPullLoadEnable(R.id.footer_hide);

            // With an empty list, lastId keeps its previous value: 0 at start and after a menu
            // switch.
            if (this.items.isEmpty() == false) {
                BlogItem item = items.get(0);
                this.lastId = item.getBlogId();
            }
            if (this.adapter != null) {
                this.adapter.notifyDataSetChanged();
            }

            // Stored with the task so bindHandler reports the page this load began with, even if
            // the menu changes the page meanwhile.
            this.loadState.setData(this.page);
            this.loadState.start();
            this.refreshTimeStore.saveRefreshTime(this.listView, this.refreshTimeKey);
        }
    }

    @Override
    public void onLoadMore() {
        // Needs at least one item, as get(size - 1) throws on an empty list; refreshing set to
        // false makes dispatchMessage append.
        if (this.loadState.isRunning() == false) {
            this.refreshing = false;
            int last = (this.items.size() - 1);
            BlogItem item = this.items.get(last);
            this.lastId = item.getBlogId();
            this.loadState.setData(this.page);
            this.loadState.start();
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
        case R.id.square_managerexplore_goback:
            this.finish();
            break;
        case R.id.square_managerexplore_titletext_selector:
            // Entry order fixes the page, first entry page 1 and second page 2, because onResult
            // adds 1 to the position; the first entry is marked checked whatever page is shown.
            List<BlogRecord> menuRecords = new ArrayList<BlogRecord>();
            Resources res = this.getResources();
            new BlogRecord();
            BlogRecord boutiqueRecord = new BlogRecord();
            boutiqueRecord.setTitle(res.getString(R.string.boutique_blog));
            boutiqueRecord.setLevel(R.drawable.tordavan_v1_0_icon_grey);
            boutiqueRecord.setChecked(true);
            menuRecords.add(boutiqueRecord);

            BlogRecord record = new BlogRecord();
            record.setTitle(res.getString(R.string.latest_blog));
            record.setLevel(R.drawable.tordavan_v1_0_icon_grey);
            record.setChecked(false);
            menuRecords.add(record);

            // The chosen entry comes back through onResult.
            PopupMenu popupMenu = new PopupMenu(this, menuRecords);
            popupMenu.setResultCallback(this);
            popupMenu.show(view);
            break;
        case R.id.square_managerexplore_conterreload:
            // Retries the load after a failure left the list empty.
            this.listView.startRefresh(this);
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.square_manager_explore_layout);
        this.initViews();

        this.refreshTimeStore = new AppUtils(this);
        this.viewHelper = new FadeVisibility(this);
        // Set before the first startRefresh, so the first load reports back to this activity.
        this.loadState.setCallback(this);
        this.listView.startRefresh(this);
    }

    /**
     * 列表点击事件；
     */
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
