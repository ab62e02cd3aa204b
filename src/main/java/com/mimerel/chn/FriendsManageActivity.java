/*
 * Shows the signed-in user's friends with each friend's name, last state date and state, fetched
 * from a SOAP service. onCreate builds the list, and list_friend_state runs on a SoapAccessThread
 * whose handler passes the reply to parseResult. parseResult fills mListData, which the adapter
 * shares by reference. The sync-all button sends one syn_friend call per row and counts them in
 * mSyncPending, and the last reply triggers freshListFriendState to clear and reload the list. The
 * adapter also calls freshListFriendState after its own per-row actions.
 */
package com.mimerel.chn;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.mimerel.logic.SoapAccessThread;
import com.mimerel.logic.SoapHandlerBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

public class FriendsManageActivity extends ActivityBase
{
	private static String tag = "FriendsManageActivity";
	
	private ListView mListView = null;
	private List<Map<String, Object>> mListData;
	private FriendsManageSimpleAdapter adapter = null;
	private Button mButtonSyncAll;
	private Button mButtonMainMenu;
	private Button mButtonReturn;
	/**
	 * Number of syn_friend replies still awaited. It is raised once per request before the request
	 * starts and lowered in each reply handler, so the list reloads only once per sync-all.
	 */
	private int mSyncPending = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Must run before the request, since parseResult appends to mListData and notifies the
		// adapter, and both are created here.
		createLayoutView();
		
		listFriendState();
	}
	
	private void listFriendState()
	{
		List<String> paraList = new ArrayList<String>();
		paraList.add("A0311");
		paraList.add(mApplication.getmMasterID());
		
		list_friend_state("http://www.app-service.example/WebService/app.php",
						  "urn:MimeRel",
				          "list_friend_state",
				          paraList,
				          null,
				          "urn:MimeRel#list_friend_state");
	}
	
	private void list_friend_state(String strEndpoint,
			String strNameSpace,
			String strName,
			List<String> paraList,
			SoapObject array,
			String soapAction)
	{
		showProgressDialog();
		
		SoapHandlerBase handler = new SoapHandlerBase(this)
		{
			public void handleMessage(Message msg)
			{
				// The reply is read only when handlerGeneralMessage accepts the message; otherwise
				// nothing is added to the list.
				if(super.handlerGeneralMessage(msg))
				{
					Object detail = ((SoapObject)msg.obj).getProperty("return");
					String str = detail.toString();
					
					Log.d(tag, "list_friend_state: " + str);
					parseResult(str);
				}
			}
		};
		
		SoapAccessThread soapThread = 
				new SoapAccessThread(strEndpoint, strNameSpace, strName, paraList, array, soapAction, handler, 0);
		
		soapThread.start();
	}
	
	private void parseResult(String str)
	{
		// The expected reply is "status|rows", with rows split by ';' and fields by '#'. For
		// example, "S|m#f1#Ann#d1#Normal;m#f2#Bob#d2#X" adds rows for Ann and Bob. A reply that
		// does not split into exactly two parts is ignored.
		String[] ResInfo = str.split("\\|");
		if(ResInfo.length == 2)
		{
			if(getParseStatus(ResInfo[0]))
			{
				String[] topInfo = ResInfo[1].split(";");
				for(int i=0; i<topInfo.length; i++)
				{
					String[] subInfo = topInfo[i].split("#");
					// Each row needs at least five fields, or this line throws. Rows are only
					// appended, so a reload must clear the list first.
					mListData.add(createMapNode(subInfo[0], subInfo[1], subInfo[2], subInfo[3], subInfo[4]));
				}
				
				adapter.notifyDataSetChanged();
			}
			else
			{
				ShowMessageBox(getString(R.string.msg_title), ResInfo[1]);
			}
		}
	}
	
	private Map<String, Object> createMapNode(String Friend_Master_ID,
											  String Friend_ID,
											  String Friend_Name,
											  String State_date,
											  String State)
	{
		// The adapter reads these keys: Friend_Name and State_date for the text, State for the
		// block icon, and Friend_ID for per-row requests.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("Friend_Master_ID", Friend_Master_ID);
		map.put("Friend_ID", Friend_ID);
		map.put("Friend_Name", Friend_Name);
		map.put("State_date", State_date);
		map.put("State", State);
		
		return map;
	}
	
	public void createLayoutView()
	{
		setContentView(R.layout.friendsmanage);
		
		//UI: 从layout中取得ListView的对象
		mListView = (ListView)findViewById(R.id.friendsmanage_listview_contacter);
		
		mListData = new ArrayList<Map<String, Object>>();	 
		
		//将listData绑定到ListView
		adapter = new FriendsManageSimpleAdapter(this,
									 this,
									 mListData,
							         R.layout.friendsmanagelistitem,
							         R.id.friendsmanagelistitem_textview_name,
							         R.id.friendsmanagelistitem_textview_lastsysnctime);
		mListView.setAdapter(adapter);
		
		mButtonSyncAll = (Button)findViewById(R.id.friendsmanage_button_syncall);
		mButtonMainMenu = (Button)findViewById(R.id.friendsmanage_button_menu);
		mButtonReturn = (Button)findViewById(R.id.friendsmanage_button_return);
		
		//SET a listener for the buttons
		mButtonSyncAll.setOnClickListener(mViewListener);
		mButtonMainMenu.setOnClickListener(mViewListener);
		mButtonReturn.setOnClickListener(mViewListener);
	}
	
	private View.OnClickListener mViewListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if(v == mButtonMainMenu)
			{
				Intent myIntent = new Intent(FriendsManageActivity.this, MainMenuActivity.class);
				startActivity(myIntent);
			}
			else if(v == mButtonSyncAll)
			{
				for (int i = 0; i < mListData.size(); i++)
				{
					Map<String, Object> map = mListData.get(i);
					if (null != map)
					{
						List<String> paraList = new ArrayList<String>();
						paraList.add("A0311");
						paraList.add(mApplication.getmMasterID());
						paraList.add((String)map.get("Friend_ID"));
						// Counted before the call starts, so the total already covers every
						// request when the first reply arrives. For example, three rows give 3,
						// and the third reply brings it to 0.
						mSyncPending++;
						syn_friend("http://www.app-service.example/WebService/app.php",
								   "urn:MimeRel",
					               "syn_friend",
					               paraList,
					               null,
					               "urn:MimeRel#syn_friend");
					}
				}
				
				// With no rows, no request was sent and no handler will ever reload, so the reload
				// happens here.
				if(mSyncPending == 0)
				{
					freshListFriendState();
				}
			}
			else if(v == mButtonReturn)
			{
				FriendsManageActivity.this.finish();
			}
		}
	};
	
	private void syn_friend(String strEndpoint,
			String strNameSpace,
			String strName,
			List<String> paraList,
			SoapObject array,
			String soapAction)
	{
		showProgressDialog();
		
		SoapHandlerBase handler = new SoapHandlerBase(this)
		{
			public void handleMessage(Message msg)
			{
				if(super.handlerGeneralMessage(msg))
				{
					Object detail = ((SoapObject)msg.obj).getProperty("return");
					String str = detail.toString();
					
					Log.d(tag, "syn_friend: " + str);
				}
				
				// Decremented whether or not the reply was accepted, so a failed call still lets
				// the final reload happen.
				if(--mSyncPending == 0)
				{
					freshListFriendState();
				}
			}
		};
		
		SoapAccessThread soapThread =
				new SoapAccessThread(strEndpoint, strNameSpace, strName, paraList, array, soapAction, handler, 0);
		
		soapThread.start();
	}
	
	public void freshListFriendState()
	{
		//刷新Listview
		mListData.clear();
		adapter.notifyDataSetChanged();
		
		//获取好友的的最新状态最后同步时间
		listFriendState();
	}
}
