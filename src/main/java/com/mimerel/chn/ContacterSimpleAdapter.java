/*
 * Turns a list of maps into contact rows, each showing one text field plus call and message icons.
 * getView inflates mLayoutID and fills the TextView mItemID from the map value under mItemKey.
 * addListener then wires the icons and the row itself using the map's "item_phone", "item_id" and
 * "position" entries. The listeners keep only the row index and read mList when clicked, so the
 * list must still hold that row at click time. Calls and SMS are started from mContact, and row
 * clicks go to its OnListViewItemClick.
 */
package com.mimerel.chn;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimerel.logic.StringUtils;

import java.util.List;
import java.util.Map;

public class ContacterSimpleAdapter extends BaseAdapter {
	private static String tag = "ContacterSimpleAdapter";
	
	private LayoutInflater		mInflater = null;
	private List<Map<String, Object>> mList = null;
	private int		mLayoutID = 0;	
	private String mItemKey = null;
	private int		mItemID = 0;
	private Context mContext = null;
	private FindContacterActivity	mContact = null;
	
	public ContacterSimpleAdapter(Context context, FindContacterActivity contact, List<Map<String, Object>> list, int layoutID, String strItemKey, int itemID){
		mInflater = LayoutInflater.from(context);
		mList = list;  
		mLayoutID = layoutID; 
		mItemKey = strItemKey; 
		mItemID = itemID; 
		mContext = context;
		mContact = contact;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		// getItem and getItemId return 0 for every position; row data is read from mList directly.
		return 0;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated on every call, and the passed convertView is never reused.
		convertView = mInflater.inflate(mLayoutID, null);
		TextView tv = (TextView) convertView.findViewById(mItemID);
		tv.setText((String) mList.get(position).get(mItemKey));
		
		addListener(convertView, position, (String)mList.get(position).get("item_phone"));
		
		return convertView;
	}
	
	public void addListener(View convertView, int position, String strPhone){
		ImageView imageview_telphone = (ImageView)convertView.findViewById(R.id.contacterlistviewitem_imageview_telphone);
		ImageView imageview_email = (ImageView)convertView.findViewById(R.id.contacterlistviewitem_imageview_email);

		// With a blank phone the icons get the d7_07 and d7_08 backgrounds and no click listeners.
		// Otherwise they get a2_05 and a2_06 plus click handlers. The row click listener is
		// attached in both cases.
		if (StringUtils.isBlank(strPhone)) {
			imageview_telphone.setBackgroundResource(R.drawable.d7_07);
			imageview_email.setBackgroundResource(R.drawable.d7_08);
		} else {
			imageview_telphone.setBackgroundResource(R.drawable.a2_05);
			imageview_email.setBackgroundResource(R.drawable.a2_06);
			
			imageview_telphone.setOnClickListener(new TelphoneOnClickListener(position));
			// The icon found under the email id gets the listener that opens an SMS to item_phone.
			imageview_email.setOnClickListener(new MessageOnClickListener(position));
		}
		
		convertView.setOnClickListener(new MyOnClickListener(position));
	}

	public class MessageOnClickListener implements OnClickListener {
		private int position = 0;

		public MessageOnClickListener(int position) {
			this.position = position;
		}

		public void onClick(View v) {
			Map<String, Object> map	= mList.get(position);
			
			Log.d(tag, (String)map.get("item_id"));
			Log.d(tag, (String)map.get("item_name"));
			Log.d(tag, (String)map.get("item_phone"));
			
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+ map.get("item_phone")));
			mContact.startActivity(intent);
		}
	}
	
	public class MyOnClickListener implements OnClickListener {
		private int position = 0;

		public MyOnClickListener(int position) {
			this.position = position;
		}

		public void onClick(View v) {
			Map<String, Object>	map;
			Integer				pos;
			
			map = mList.get(position);
			
			Log.d(tag, (String)map.get("item_id"));
			Log.d(tag, (String)map.get("item_name"));
			Log.d(tag, (String)map.get("item_phone"));
			
			// Every map must hold an Integer under "position", or unboxing fails. A negative value
			// makes the adapter row index be passed instead; for example, -1 at row 3 passes 3,
			// while 7 passes 7.
			pos = (Integer)map.get("position");
			if (pos.intValue() < 0) {
				mContact.OnListViewItemClick((String)map.get("item_id"), position);
			} else {
				mContact.OnListViewItemClick((String)map.get("item_id"), pos);
			}
		}
	}
	
	public class TelphoneOnClickListener implements OnClickListener {
		private int position = 0;

		public TelphoneOnClickListener(int position) {
			this.position = position;
		}

		public void onClick(View v) {
			Map<String, Object> map	= mList.get(position);
			
			
			Log.d(tag, (String)map.get("item_id"));
			Log.d(tag, (String)map.get("item_name"));
			Log.d(tag, (String)map.get("item_phone"));

			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ map.get("item_phone")));
			mContact.startActivity(intent);
		}
	}
}
