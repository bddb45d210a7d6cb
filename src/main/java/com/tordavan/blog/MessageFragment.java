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
	 * Must run after the view exists, since it looks up the list inside getView(); that is why it is
	 * called from onActivityCreated() and not onCreate().
	 */
	private void setupList() {
		this.adapter = new MessageListAdapter(this.getActivity(), this.messages);
		this.listView = (ListView) this.getView().findViewById(R.id.message_contentlist);
		this.listView.setOnItemClickListener(this);
		this.listView.setAdapter(this.adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.main_message_layout, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Three placeholder rows, one per fixed entry (comments, leave messages, praise); the
		// items are null, so the adapter must cope with nulls.
		for (int i = 0; i < 3; i++) {
			this.messages.add(null);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.setupList();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (this.adapter != null) {
			// The adapter is only built in onActivityCreated(), so this guard covers onResume()
			// running before the list is set up.
			this.adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		System.out.println(position);
		// Positions map to the three placeholder rows added in onCreate(); any other position is ignored.
		switch (position) {
		case 0:
			startActivity(new Intent(this.getActivity(), MessageCommentBody.class));
			break;
		case 1:
			startActivity(new Intent(this.getActivity(), MessageLeaveBody.class));
			break;
		case 2:
			startActivity(new Intent(this.getActivity(), MessagePraiseBody.class));
			break;
		}
	}

}
