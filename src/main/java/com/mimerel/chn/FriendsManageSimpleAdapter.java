/*
 * Draws one row per friend and turns the row's sync and block icons into remote calls. A click
 * shows a progress dialog and runs a blocking SOAP request through SoapAccess on a new thread. The
 * thread posts the reply string to a Handler made on the clicking UI thread, which hides the
 * dialog, shows any error text and, on success, asks the activity to reload. mList is the
 * activity's own list, so rows read here match its latest reload. mMapLockState records the block
 * state of each position so the block icon can be flipped when a reply arrives.
 */
package com.mimerel.chn;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimerel.logic.MACRO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class FriendsManageSimpleAdapter extends BaseAdapter
{
	private List<Map<String, Object>> mList;
	private LayoutInflater mInflater;
	private int mLayoutID;
	private int mItemID1;
	private int mItemID2;
	private Context mContext;
	private FriendsManageActivity mActivity;
	/**
	 * Maps a row position, as a decimal string, to its State value. It is filled in getView and
	 * toggled between "Normal" and "UNNormal" after a block call succeeds.
	 */
	private Map<String, String> mMapLockState = new HashMap<String, String>();
	
	public FriendsManageSimpleAdapter(Context context,
									  FriendsManageActivity activity,
									  List<Map<String, Object>> list,
							  		  int layoutID,
							  		  int itemID1,
							  		  int itemID2)
	{
		this.mInflater = LayoutInflater.from(context);
		mList = list;
		mLayoutID = layoutID;
		mItemID1 = itemID1;
		mItemID2 = itemID2;
		mContext = context;
		mActivity = activity;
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
		// A new row view is inflated on every call, so the listeners set below always belong to
		// this position.
		convertView = mInflater.inflate(mLayoutID, null);
		TextView tvName = (TextView) convertView.findViewById(mItemID1);
		TextView tvSyncTime = (TextView) convertView.findViewById(mItemID2);
		ImageView imageSync = (ImageView) convertView.findViewById(R.id.friendsmanagelistitem_imageview_sysnc);
		ImageView imageBlockAndUnblock = (ImageView) convertView.findViewById(R.id.friendsmanagelistitem_imageview_block_and_unblock);
		
        tvName.setText((String)mList.get(position).get("Friend_Name"));
		tvSyncTime.setText((String)mList.get(position).get("State_date"));
		// Every row must carry a State value. "Normal" shows a12_02 and any other value shows
		// a12_03.
		if (mList.get(position).get("State").equals("Normal"))
		{
			imageBlockAndUnblock.setBackgroundResource(R.drawable.a12_02);
		}
		else
		{
			imageBlockAndUnblock.setBackgroundResource(R.drawable.a12_03);
		}
		
		mMapLockState.put(""+position, (String)mList.get(position).get("State"));
		addListener(convertView, position, imageSync, imageBlockAndUnblock);
		
		return convertView;
	}
	
	public void SyncViaThread(final int position, final View v)
	{
		mActivity.showProgressDialogEx(mActivity.getString(R.string.friendsmanagesimpleadapter_1));
		
		// Created on the calling thread, which is the UI thread for a click, so handleMessage runs
		// there and may touch views and dialogs.
		final Handler handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				// The dialog is hidden on success and on failure alike; an EXECUTE_FAIL message
				// does nothing else.
				mActivity.hideProgressDialogEx();
				
				if(msg.what == MACRO.EXECUTE_SUCCESS)
				{
					// SoapAccess returns "status|message". An empty reply splits into one part and
					// is ignored.
					String[] ResInfo = ((String)msg.obj).split("\\|");
					if(ResInfo.length == 2)
					{
						if(!mActivity.getParseStatus(ResInfo[0]))
						{
							mActivity.ShowMessageBox(mActivity.getString(R.string.msg_title), ResInfo[1]);
						}
						else
						{
							mActivity.freshListFriendState();
						}
					}
				}
			}
		};
		
		new Thread()
		{
			public void run()
			{
				try
				{
					List<String> paraList = new ArrayList<String>();
					paraList.add("A0311");
					paraList.add(mActivity.mApplication.getmMasterID());
					// Friend_ID is read from the shared list at this position when the thread
					// runs, not when the icon was clicked.
					paraList.add((String)mList.get(position).get("Friend_ID"));
					
					String str = SoapAccess("http://www.app-service.example/WebService/app.php", "urn:MimeRel", "syn_friend", paraList, "urn:MimeRel#syn_friend");
					
					// A network failure does not reach the catch below, because SoapAccess turns
					// it into an error reply string.
					handler.sendMessage(handler.obtainMessage(MACRO.EXECUTE_SUCCESS, str));
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					handler.sendMessage(handler.obtainMessage(MACRO.EXECUTE_FAIL, ""));
				}
			}
		}.start();
	}
	
	public void BlockAndUnblockViaThread(final int position, final View v)
	{
		mActivity.showProgressDialog();
		
		final Handler handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				mActivity.hideProgressDialog();
				
				if(msg.what == MACRO.EXECUTE_SUCCESS)
				{
					String[] ResInfo = ((String)msg.obj).split("\\|");
					if(ResInfo.length == 2)
					{
						if(!mActivity.getParseStatus(ResInfo[0]))
						{
							mActivity.ShowMessageBox(mActivity.getString(R.string.msg_title), ResInfo[1]);
						}
						else
						{
							// Flips by the state recorded when the row was drawn. For example,
							// position 2 recorded as "Normal" gets a12_03 and becomes "UNNormal",
							// and the next success flips it back to a12_02 and "Normal".
							String Status = mMapLockState.get(""+position);
							if (Status.equals("Normal"))
							{
								v.setBackgroundResource(R.drawable.a12_03);
								
								mMapLockState.remove(""+position);
								mMapLockState.put(""+position, "UNNormal");
							}
							else
							{
								v.setBackgroundResource(R.drawable.a12_02);								
								
								mMapLockState.remove(""+position);
								mMapLockState.put(""+position, "Normal");
							}
							
							// The reload then rebuilds every row from the server, which redraws
							// the icons from the fresh State values.
							mActivity.freshListFriendState();
						}
					}
				}
			}
		};
		
		new Thread()
		{
			public void run()
			{
				try
				{
					List<String> paraList = new ArrayList<String>();
					paraList.add("A0311");
					paraList.add(mActivity.mApplication.getmMasterID());
					paraList.add((String)mList.get(position).get("Friend_ID"));
					
					// The same block_friend request is sent whether the row is being blocked or
					// unblocked.
					String str = SoapAccess("http://www.app-service.example/WebService/app.php", "urn:MimeRel", "block_friend", paraList, "urn:MimeRel#block_friend");
					
					handler.sendMessage(handler.obtainMessage(MACRO.EXECUTE_SUCCESS, str));
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					handler.sendMessage(handler.obtainMessage(MACRO.EXECUTE_FAIL, ""));
				}
			}
		}.start();
	}
	
	public void addListener(View v, int position, ImageView sync, ImageView blockAndUnblock)
	{
		// The position is fixed into each listener when the row is drawn, and each later click
		// reads mList at that index.
		sync.setOnClickListener(new SyncOnClickListener(v, position));
		blockAndUnblock.setOnClickListener(new BlockAndUnblockOnClickListener(v, position));
		v.setOnClickListener(new ViewOnClickListener (v, position));
	}
	
	public class SyncOnClickListener implements View.OnClickListener 
	{
		private View convertView;
		private int position;
		
		public SyncOnClickListener(View v, int position)
		{
			convertView = v;
			this.position = position;
		}
		
		public void onClick(View v)
		{
			SyncViaThread(position, v);
		}
	}
	
	public class BlockAndUnblockOnClickListener implements View.OnClickListener 
	{
		private View convertView;
		private int position;
		
		public BlockAndUnblockOnClickListener(View v, int position)
		{
			convertView = v;
			this.position = position;
		}
		
		public void onClick(View v)
		{
			// v is the block icon itself, so the recolour on success lands on that icon.
			BlockAndUnblockViaThread(position, v);
		}
	}
	
	public class ViewOnClickListener implements View.OnClickListener 
	{
		private View convertView;
		private int position;
		
		public ViewOnClickListener(View v, int position)
		{
			convertView = v;
			this.position = position;
		}
		
		public void onClick(View v)
		{
		}
	}
	
	private String SoapAccess(String strEndpoint,
							  String strNameSpace,
							  String strName,
							  List<String> paraList,
							  String soapAction)
	{
		String result = "";
		
		try
		{
			SoapObject rpc = new SoapObject(strNameSpace, strName);
			
			// Parameters become properties named by their index in list order; three entries give
			// name_0, name_1 and name_2.
			for(int i=0; i<paraList.size(); i++)
			{
				String strParam = paraList.get(i);
				rpc.addProperty("name_"+i, strParam);
			}
			
			//根据上面发布的WebService服务的URL构造一个HttpTransportSE对象
			HttpTransportSE ht = new HttpTransportSE(strEndpoint);
			ht.debug = true;
			
			// Uses a SOAP 1.0 envelope with dotNet set. bodyOut and setOutputSoapObject both point
			// at the same request object.
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
			
			//设置是否调用的是.net开发的WebService
			envelope.bodyOut = rpc;
			envelope.dotNet = true;
			
			//等价于envelope.bodyOut = rpc;
			envelope.setOutputSoapObject(rpc);
			
			//调用WebService
			ht.call(soapAction, envelope);
			
			// With no response, the result stays the empty string.
			if(envelope.getResponse() != null)
			{
				// 获取返回的数据
				Object detail = ((SoapObject)envelope.bodyIn).getProperty("return");
				result = detail.toString();
			}
		}
		catch(Exception ex)
		{
			// Any failure becomes a reply shaped like the server's, "1|" plus a localized message,
			// so the handler parses it with the same status check.
			result = "1|" + mActivity.getString(R.string.soaphandlerbase_1);
		}
		
		return result;
	}
}
