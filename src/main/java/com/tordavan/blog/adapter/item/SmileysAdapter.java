/*
 * Shows one smiley image per entry, inflating a view only when none is recycled.
 */
package com.tordavan.blog.adapter.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.tordavan.blog.R;
import com.tordavan.blog.adapter.ItemListAdapter;
import com.tordavan.blog.model.KeyValue;

import java.util.List;

/**
 * 表情区图片资源加载的Adapter类。<br>
 * 
 * 
 */
public class SmileysAdapter extends ItemListAdapter {

	public SmileysAdapter(Context context, List data) {
		super(context, data);
	}

	@Override
	public View getItemView(Context context, View convertView, int position,
			List data) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.main_smileys_item_layout, null);
		}

		// No holder is used, so the image view is looked up again on every bind.
		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.m_imageview);
		Object item = data.get(position);
		if (item instanceof KeyValue) {
			KeyValue keyValue = (KeyValue) item;
			// KeyValue.count is used directly as a drawable resource id.
			imageView.setImageResource(keyValue.count);
		}
		return convertView;
	}

}
