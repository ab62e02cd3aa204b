/*
 * Lists the members of one group whose name and ID arrive as intent extras. onCreate builds the
 * view, shows the group name and sends a list_group SOAP call. parseResult turns the reply into
 * rows of id, name and phone in mListData, the list the adapter shares. Tapping a member opens
 * ContacterMgrActivity, and when that screen returns, the list is cleared and fetched again.
 */
package com.mimerel.chn;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mimerel.logic.SoapAccessThread;
import com.mimerel.logic.SoapHandlerBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

public class GroupBrowseActivity extends ActivityBase
{
	private static String tag = "GroupBrowseActivity";
	
	private ListView mListView = null;
	private List<Map<String, Object>> mListData;
	private GroupBrowseSimpleAdapter adapter = null;
	private TextView mTextViewGroupName = null;
	private String mGroupName = "";
	private String mGroupID = "";
	private Button mButtonReturn = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	
		// Runs before the extras are read, because mTextViewGroupName only exists after this call.
		createLayoutView();
		
		Intent intent = getIntent();
		mGroupName = intent.getStringExtra("group_name");
		mGroupID = intent.getStringExtra("group_id");
		mTextViewGroupName.setText(mGroupName);
		
		my_list_group();
	}
	
	private void my_list_group()
	{
		List<String> paraList = new ArrayList<String>();
		paraList.add("A0311");
		paraList.add(mApplication.getmMasterID());
		// The third parameter selects which group's members the server returns.
		paraList.add(mGroupID);
		
		list_group("http://www.app-service.example/WebService/app.php",
			       "urn:MimeRel",
				   "list_group",
				   paraList,
				   null,
				   "urn:MimeRel#list_group");
	}
	
	private void list_group(String strEndpoint,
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
				// Only a message accepted by handlerGeneralMessage is parsed; otherwise the list
				// stays as it is.
				if(super.handlerGeneralMessage(msg))
				{
					Object detail = ((SoapObject)msg.obj).getProperty("return");
					String str = detail.toString();
					
					Log.d(tag, "view_group: " + str);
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
		// The reply is "status|rows", with rows split by ';' and fields by '#'. For example,
		// "S|7#Ann#p1;8#Bob" gives Ann with phone p1 and Bob with an empty phone.
		String[] Res = str.split("\\|");
		if(Res.length == 2)
		{
			if(!getParseStatus(Res[0]))
			{
				ShowMessageBox(getString(R.string.msg_title), Res[1]);
			}
			else
			{
				String[] strTopInfo = Res[1].split(";");
				if(strTopInfo != null)
				{
					for(int i=0; i<strTopInfo.length; i++)
					{
						String[] strSubInfo = strTopInfo[i].split("#");
						// The phone field may be missing, but the id and name must be present, or
						// the index below throws.
						if(strSubInfo.length >= 3)
						{
							mListData.add(createMapNode(strSubInfo[0], strSubInfo[1], strSubInfo[2]));
						}
						else
						{
							mListData.add(createMapNode(strSubInfo[0], strSubInfo[1], ""));
						}
						
						// Called once per row, so each added row shows as it is added.
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	private Map<String, Object> createMapNode(String strID,
			  String strName,
			  String strPhone)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		// item_name is shown through the adapter's key, item_phone drives the call and message
		// icons, and item_id is passed back on a row click.
		map.put("item_id", strID);
		map.put("item_name", strName);
		map.put("item_phone", strPhone);
		
		return map;
	}
	
	public void createLayoutView()
	{
		setContentView(R.layout.groupbrowse);
		
		mButtonReturn = (Button)findViewById(R.id.groupbrowse_button_return);
		mButtonReturn.setOnClickListener(mViewListener);
		
		//UI: 从layout中取得ListView的对象
		mListView = (ListView)findViewById(R.id.groupbrowse_listview_memberlist);
		
		mListData = new ArrayList<Map<String, Object>>();	 
		
		mTextViewGroupName = (TextView)findViewById(R.id.groupbrowse_textview_groupname);
		
		//将listData绑定到ListView
		adapter = new GroupBrowseSimpleAdapter(this,
									 		   this,
									 		   mListData,
									 		   R.layout.groupbrowselistviewitem,
									 		   "item_name",
									 		   R.id.groupbrowselistviewitem_textview_name);
		mListView.setAdapter(adapter);
	}
	
	private View.OnClickListener mViewListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if(v == mButtonReturn)
			{
				GroupBrowseActivity.this.finish();
			}
		}
	};
	
	public void OnListViewItemClick(String strID)
	{
		Intent myIntent = new Intent(GroupBrowseActivity.this, ContacterMgrActivity.class);
		
		Bundle bundle = new Bundle();
		bundle.putString("contacter_id", strID);
		myIntent.putExtras(bundle);
		
		// Started for a result, so onActivityResult reloads the list once the member screen
		// closes.
		startActivityForResult(myIntent, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		//刷新Listview
		mListData.clear();
		adapter.notifyDataSetChanged();
		
		//获取最新的群组
		my_list_group();
	}
}
