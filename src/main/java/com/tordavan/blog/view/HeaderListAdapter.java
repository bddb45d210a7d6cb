/*
 * Each overridden method passes its call unchanged to the one wrapped adapter, so the list gets
 * exactly the wrapped adapter's rows, ids, view types and enabled state. attachTo is the only
 * method that adds anything: it sets this wrapper on a ListView.
 */
package com.tordavan.blog.view;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Pass-through wrapper around a list adapter. Observers are registered on the inner adapter, so
 * inner.notifyDataSetChanged() refreshes the list; the refresh header and load-more footer rows
 * belong to the XListView itself.
 */
public class HeaderListAdapter implements ListAdapter {

    /**
     * This is the only source of counts, items and views, and it is fixed at construction.
     */
    private final ListAdapter adapter;

    public HeaderListAdapter(ListAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Sets this adapter on the list.
     */
    public void attachTo(ListView list) {
        // If the list already has header or footer views, ListView wraps this adapter again.
        // Positions the list reports then count those rows, but the positions that reach the
        // methods below do not.
        list.setAdapter(this);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        adapter.registerDataSetObserver(observer);
    }

    /**
     * Unregistering must go to the same adapter the observer was registered on, or that adapter
     * would keep calling the old observer.
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycling is left to the wrapped adapter: convertView is a recycled view of the type
        // that adapter reported for this position.
        return adapter.getView(position, convertView, parent);
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
    }

    /**
     * Passing on the inner count keeps ListView's recycle pools matched to the view types the
     * wrapped adapter returns.
     */
    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        return adapter.isEmpty();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return adapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return adapter.isEnabled(position);
    }
}
