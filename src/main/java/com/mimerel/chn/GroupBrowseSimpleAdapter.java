/*
 * Draws one row per group member with a name and call and message icons. Each row's view is new,
 * and its listeners capture the row position and read mList, the activity's list, only when
 * clicked. Only members with a phone get working icons. A row click hands the member ID back to
 * GroupBrowseActivity.
 */
package com.mimerel.chn;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimerel.logic.StringUtils;

import java.util.List;
import java.util.Map;

public class GroupBrowseSimpleAdapter extends BaseAdapter
{
	private List<Map<String, Object>> mList;
	private LayoutInflater mInflater;
	private int mLayoutID;
	private String mItemKey;
	private int mItemID;
	private Context mContext;
	private GroupBrowseActivity mGroupBrowse;
	
	public GroupBrowseSimpleAdapter(Context context,
			  					    GroupBrowseActivity groupBrowse,
							  		List<Map<String, Object>> list,
							  		int layoutID,
							  		String strItemKey,
							  		int itemID)
	{
		this.mInflater = LayoutInflater.from(context);
		mList = list;
		mLayoutID = layoutID;
		mItemKey = strItemKey;
		mItemID = itemID;
		mContext = context;
		mGroupBrowse = groupBrowse;
	}
	
	@Override
	public int getCount()
	{
		return mList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return 0;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		convertView = mInflater.inflate(mLayoutID, null);
		TextView tv = (TextView) convertView.findViewById(mItemID);
		
		// The name is read under the key given to the constructor, which is item_name for this
		// screen.
		String strName = (String) mList.get(position).get(mItemKey);
        tv.setText(strName);
        
        String strPhone = (String) mList.get(position).get("item_phone");
        addListener(convertView, position, strPhone);
        
		return convertView;
	}
	
	public void addListener(View v, int position, String strPhone)
	{
		ImageView telphone = (ImageView) v.findViewById(R.id.groupbrowselistviewitem_imageview_telphone);
		ImageView email = (ImageView) v.findViewById(R.id.groupbrowselistviewitem_imageview_email);
		
		// A blank phone gets the d7 icons and no icon listeners, so tapping them does nothing. A
		// phone gets the a2 icons, wired to call and to text that number.
		if(StringUtils.isBlank(strPhone))
		{
			telphone.setBackgroundResource(R.drawable.d7_07);
			email.setBackgroundResource(R.drawable.d7_08);
		}
		else
		{
			telphone.setBackgroundResource(R.drawable.a2_05);
			email.setBackgroundResource(R.drawable.a2_06);
			
			telphone.setOnClickListener(new TelphoneOnClickListener(position));
			email.setOnClickListener(new MessageOnClickListener(position));
		}
		
		v.setOnClickListener(new MyOnClickListener(position));
	}
	
	public class TelphoneOnClickListener implements View.OnClickListener 
	{
		private int position;
		
		public TelphoneOnClickListener(int position)
		{
			this.position = position;
		}
		
		public void onClick(View v)
		{
			//Phone
			Map<String, Object> map = mList.get(position);
			// ACTION_CALL dials at once and needs the CALL_PHONE permission. The number is read at
			// click time, not when the row was drawn.
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + map.get("item_phone")));
			mGroupBrowse.startActivity(intent);
		}
	}
	
	public class MessageOnClickListener implements View.OnClickListener 
	{
		private int position;
		
		public MessageOnClickListener(int position)
		{
			this.position = position;
		}
		
		public void onClick(View v)
		{
			//Message
			Map<String, Object> map = mList.get(position);
			// ACTION_SENDTO with an smsto URI opens a text message addressed to the member's
			// number.
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + map.get("item_phone")));
			mGroupBrowse.startActivity(intent);
		}
	}
	
	public class MyOnClickListener implements View.OnClickListener 
	{
		private int position;
		
		public MyOnClickListener(int position)
		{
			this.position = position;
		}
		
		public void onClick(View v)
		{
			Map<String, Object> map = mList.get(position);
			// The member's item_id goes back to the activity, which opens the member screen for
			// it.
			mGroupBrowse.OnListViewItemClick((String)map.get("item_id"));
		}
	}
}
