/*
 * Supplies the rows of the friend-search list from a list of maps that the activity owns and
 * fills. Each row shows the value stored under the given key in one TextView. Both the row and its
 * add icon report a click back to SearchFriendsActivity with that row's id and name. The row count
 * always follows the shared list's current size.
 */
package com.mimerel.chn;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class SearchFriendsSimpleAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	
	private List<Map<String, Object>> mList;
	
	private int mLayoutID;
	
	private String mItemKey;
	
	private int mItemID;
	
	private Context mContext; 
	
	private SearchFriendsActivity mSearchActivity;
	
	public SearchFriendsSimpleAdapter(Context context, SearchFriendsActivity searchActivity, List<Map<String, Object>> list,
			int layoutID, String strItemKey, int itemID) {
		mInflater = LayoutInflater.from(context);
		mList = list;
		mLayoutID = layoutID;
		mItemKey = strItemKey;
		mItemID = itemID;
		mContext = context;
		mSearchActivity = searchActivity;
	}
	
	@Override
	public int getCount() {
		// Reads the activity's list directly, so after clear() or appends the adapter only needs
		// notifyDataSetChanged().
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The row is always inflated fresh from mLayoutID, and listeners are attached on every
		// call with the current position.
		convertView = mInflater.inflate(mLayoutID, null);
		TextView tv = (TextView) convertView.findViewById(mItemID);
		tv.setText((String)mList.get(position).get(mItemKey));
		
		addListener(convertView, position);
		
		return convertView;
	}
	
	public void addListener(View convertView, final int position) {
		//点击加好友
		ImageView imgView = (ImageView) convertView.findViewById(R.id.searchfriendslistitem_imageview_add);		
		// The icon and the whole row behave the same: each gets its own AddOnClickListener bound
		// to this position.
		imgView.setOnClickListener(new AddOnClickListener(position));
		convertView.setOnClickListener(new AddOnClickListener(position));
		
	}
	
	public class NameOnClickListener implements View.OnClickListener {
		private int position;
		
		public NameOnClickListener(int position) {
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
		}
		
	}
	
	public class AddOnClickListener implements View.OnClickListener {
		private int position;
		
		public AddOnClickListener(int position) {
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			// The map is looked up at click time by the stored position, and its item_id and
			// item_name keys are read directly, whatever mItemKey holds.
			Map<String, Object> map = mList.get(position);
			mSearchActivity.OnListViewItemClick((String)map.get("item_id"), (String)map.get("item_name"));
			
		}
		
	}
}
