package com.tordavan.blog;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tordavan.blog.adapter.item.MessageListAdapter;

import java.util.LinkedList;

public class MessageFragment extends Fragment implements AdapterView.OnItemClickListener {

	private final LinkedList messages = new LinkedList();

	private MessageListAdapter adapter;

	private ListView listView;

	/**
	 * Must run after the view exists, since it looks up the list inside e(); that is why it is
	 * called from d() and not c().
	 */
	private void setupList() {
		this.adapter = new MessageListAdapter(this.b(), this.messages);
		this.listView = (ListView) this.e().findViewById(R.id.message_contentlist);
		this.listView.setOnItemClickListener(this);
		this.listView.setAdapter(this.adapter);
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_message_layout, null);
		return view;
	}

	@Override
	public void c(Bundle savedInstanceState) {
		super.c(savedInstanceState);
		// Three placeholder rows, one per fixed entry (comments, leave messages, praise); the
		// items are null, so the adapter must cope with nulls.
		for (int i = 0; i < 3; i++) {
			this.messages.add(null);
		}
	}

	@Override
	public void d(Bundle savedInstanceState) {
		super.d(savedInstanceState);
		this.setupList();
	}

	@Override
	public void g() {
		super.g();
		if (this.adapter != null) {
			// The adapter is only built in d(), so this guard covers g() running before the list
			// is set up.
			this.adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		System.out.println(position);
		// Positions map to the three placeholder rows added in c(); any other position is ignored.
		switch (position) {
		case 0:
			a(new Intent(this.b(), MessageCommentBody.class));
			break;
		case 1:
			a(new Intent(this.b(), MessageLeaveBody.class));
			break;
		case 2:
			a(new Intent(this.b(), MessagePraiseBody.class));
			break;
		}
	}

}
