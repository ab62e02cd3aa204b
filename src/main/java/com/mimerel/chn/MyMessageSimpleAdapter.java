/*
 * Turns a shared list of message maps into clickable rows of the given layout, each showing the
 * map's "Title" and "Sender" strings. Every row gets its own listener that remembers the row
 * position. On a click, the listener reads that map again from the same list and hands its
 * "Message_ID", "Title", "Sender" and "Admin" values, together with the adapter's flag, to
 * MyMessageActivity.OnListViewItemClick. The list is held by reference, so the activity's later
 * changes to it show up when rows are next built.
 */
package com.mimerel.chn;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Shows MyMessageActivity's message maps (title and sender). Clicks are passed back to
 * MyMessageActivity.OnListViewItemClick.
 */
public class MyMessageSimpleAdapter extends BaseAdapter {
	private List<Map<String, Object>> mList;
	private LayoutInflater mInflater;
	private int mLayoutID;
	private MyMessageActivity mMessageActivity;
	/**
	 * Passed unchanged with every click, along with the row's values.
	 */
	private boolean mbIsSysMsg;

	public MyMessageSimpleAdapter(Context context, MyMessageActivity messageActivity,
			List<Map<String, Object>> list, int layoutID, boolean bIsSysMsg) {
		mInflater = LayoutInflater.from(context);
		mList = list;
		mLayoutID = layoutID;
		mMessageActivity = messageActivity;
		mbIsSysMsg = bIsSysMsg;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return 0;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = mInflater.inflate(mLayoutID, null);

		// Values are cast to String, so an entry of another type fails here with a
		// ClassCastException.
		Map<String, Object> map = mList.get(position);
		TextView tvTitle = (TextView) convertView.findViewById(R.id.mymessagelistitem_textview_messagebodypart);
		TextView tvSender = (TextView) convertView.findViewById(R.id.mymessagelistitem_textview_messagesender);
		tvTitle.setText((String) map.get("Title"));
		tvSender.setText((String) map.get("Sender"));

		convertView.setOnClickListener(new MyOnClickListener(position));

		return convertView;
	}

	public class MyOnClickListener implements View.OnClickListener {
		private int position;

		public MyOnClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// The map is read at click time, not when the row was drawn, so if the list shrank
			// since then this get throws IndexOutOfBoundsException.
			Map<String, Object> map = mList.get(position);
			mMessageActivity.OnListViewItemClick(position, mbIsSysMsg,
					(String) map.get("Message_ID"),
					(String) map.get("Title"),
					(String) map.get("Sender"),
					(String) map.get("Admin"));
		}
	}
}
