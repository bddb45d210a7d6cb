/*
 * Base list adapter that keeps a context and the given list by reference. It answers count and
 * item from that list, with each id equal to its position. Row building is left to a subclass's
 * getItemView, which receives the whole list.
 */
package com.tordavan.blog.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class ItemListAdapter extends BaseAdapter implements ItemViewFactory {

	private final Context context;

	private final List items;

	public ItemListAdapter(Context context, List items) {
		this.context = context;
		this.items = items;
	}

	protected Context getContext() {
		return this.context;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return this.getItemView(this.context, convertView, position, this.items);
	}

}
