/*
 * Contract for building or rebinding one list row from a position and its list.
 */
package com.tordavan.blog.adapter;

import android.content.Context;
import android.view.View;

import java.util.List;

public interface ItemViewFactory {

	View getItemView(Context context, View convertView, int position, List aggregate);

}
