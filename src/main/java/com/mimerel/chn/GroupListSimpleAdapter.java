/*
 * Adapts the list of group maps owned by GroupListActivity to a ListView. The row count is the
 * list size, and each row is inflated from the given layout with its item_groupname value as the
 * text. Every row gets its own MyOnClickListener that remembers the row position. On a click, the
 * listener reads that map again and passes name, id and position back to the activity.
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

public class GroupListSimpleAdapter extends BaseAdapter {
	private static String tag = "GroupListSimpleAdapter";
	private List<Map<String, Object>> mList;
	private LayoutInflater mInflater;
	private int mLayoutID;
	private Context mContext;
	private GroupListActivity mGroupList;

	public GroupListSimpleAdapter(Context context, GroupListActivity groupList,
			List<Map<String, Object>> list, int layoutID) {
		mInflater = LayoutInflater.from(context);
		mList = list;
		mLayoutID = layoutID;

		mContext = context;
		mGroupList = groupList;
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

		// A new row view is inflated on every call, and each one gets a fresh listener for its
		// current position.
		convertView = mInflater.inflate(mLayoutID, null);

		TextView tv = (TextView) convertView
				.findViewById(R.id.grouplistlistviewitem_textview_name);
		tv.setText((String) mList.get(position).get("item_groupname"));

		addListener(convertView, position);

		return convertView;
	}

	public void addListener(View convertView, int position) {
		MyOnClickListener listener = new MyOnClickListener(position);
		convertView.setOnClickListener(listener);
	}

	public class MyOnClickListener implements View.OnClickListener {
		private int position;

		public MyOnClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// The map is looked up at click time, so the values reflect the list as it is then,
			// not when the row was drawn.
			Map<String, Object> map = mList.get(position);
			mGroupList.OnListViewItemClick(
					(String) map.get("item_groupname"),
					(String) map.get("item_groupid"),
					position);
		}
	}

}
