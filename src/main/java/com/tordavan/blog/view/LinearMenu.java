package com.tordavan.blog.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.tordavan.blog.adapter.item.MenuListAdapter;
import com.tordavan.blog.listener.ResultCallback;
import com.tordavan.blog.model.BlogRecord;

import java.util.List;

/**
 * Drop-down menu of BlogRecord entries laid out as rows of a vertical LinearLayout. A tap
 * dismisses the menu and reports the record's id, its 0-based index and its title to the
 * ResultCallback.
 */
public class LinearMenu extends PopupWindow {

    private ResultCallback callback;

    public LinearMenu(Context context, final List<?> items) {
        super(context);
        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        MenuListAdapter adapter = new MenuListAdapter(context, items);
        for (int i = 0; i < adapter.getCount(); i++) {
            final int index = i;
            View row = adapter.getView(i, null, rows);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    Object item = items.get(index);
                    if (callback != null && item instanceof BlogRecord) {
                        BlogRecord record = (BlogRecord) item;
                        callback.onResult(record.getId(), index, record.getTitle());
                    }
                }
            });
            rows.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        setContentView(rows);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(true);
        setFocusable(true);
        // A background lets outside touches and Back dismiss the popup.
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public void setListener(ResultCallback cb) {
        callback = cb;
    }

    /**
     * Shows the menu below the anchor, as wide as the anchor once it has been laid out.
     */
    public void show(View anchor) {
        int width = anchor.getWidth();
        setWidth(width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT);
        showAsDropDown(anchor);
    }
}
