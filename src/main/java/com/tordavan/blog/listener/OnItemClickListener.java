/*
 * Single callback that receives the clicked View.
 */
package com.tordavan.blog.listener;

import android.view.View;

public interface OnItemClickListener {
    public void onItemClick(View v);
}
