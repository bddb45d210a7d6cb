package com.tordavan.blog.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * XListView for lists whose first adapter row is a profile header; behaves as XListView.
 */
public class XListView2 extends XListView {

    public XListView2(Context context, AttributeSet attrs) {
        // This adds no behaviour to XListView; every pull and load rule is inherited.
        super(context, attrs);
    }
}
