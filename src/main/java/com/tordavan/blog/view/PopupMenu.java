package com.tordavan.blog.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.tordavan.blog.adapter.item.MenuListAdapter;
import com.tordavan.blog.listener.ResultCallback;
import com.tordavan.blog.model.BlogRecord;

import java.util.List;

/**
 * Drop-down list of BlogRecord entries. A tap dismisses the menu and reports the record's id, its
 * 0-based index and its title to the ResultCallback.
 */
public class PopupMenu extends PopupWindow {

    private ResultCallback callback;

    public PopupMenu(Context context, List<?> items) {
        super(context);
        ListView list = new ListView(context);
        list.setAdapter(new MenuListAdapter(context, items));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The menu is dismissed before the callback acts.
                dismiss();
                // Every item must be a BlogRecord, whatever List<?> allows; any other type throws
                // ClassCastException here.
                BlogRecord record = (BlogRecord) parent.getItemAtPosition(position);
                // A tap before setResultCallback throws, because callback is used without a null
                // check.
                callback.onResult(record.getId(), position, record.getTitle());
            }
        });
        setContentView(list);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(true);
        setFocusable(true);
        // A background lets outside touches and Back dismiss the popup.
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public void setResultCallback(ResultCallback cb) {
        callback = cb;
    }

    /**
     * Shows the menu below the anchor, as wide as the anchor once it has been laid out.
     */
    public void show(View anchor) {
        int width = anchor.getWidth();
        // Before layout the anchor's width is 0, so the menu falls back to the width of its
        // content.
        setWidth(width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT);
        showAsDropDown(anchor);
    }
}
