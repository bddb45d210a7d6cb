/*
 * Shows menu entries as single text rows, caching the row's TextView directly in its tag instead
 * of a holder object.
 */
package com.tordavan.blog.adapter.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tordavan.blog.R;
import com.tordavan.blog.adapter.ItemListAdapter;
import com.tordavan.blog.model.BlogRecord;

import java.util.List;

public class MenuListAdapter extends ItemListAdapter {

	public MenuListAdapter(Context context, List items) {
		super(context, items);
	}

	@Override
	public View getItemView(Context context, View convertView, int position, List items) {

		TextView menuTitle;

		// Recycled rows reuse the TextView stored in the tag, avoiding another findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.title_group_menu_item, null);
			menuTitle = (TextView) convertView.findViewById(R.id.arrow_title_menuname);
			convertView.setTag(menuTitle);
		} else {
			menuTitle = (TextView) convertView.getTag();
		}

		Object object = items.get(position);

		// Only BlogRecord items are bound; getLevel() supplies the left drawable's resource id,
		// and 0 means no icon.
		if (object instanceof BlogRecord) {
			BlogRecord record = (BlogRecord) object;
			menuTitle.setText(record.getTitle());
			menuTitle.setCompoundDrawablesWithIntrinsicBounds(record.getLevel(), 0, 0, 0);
		}

		return convertView;

	}

}
