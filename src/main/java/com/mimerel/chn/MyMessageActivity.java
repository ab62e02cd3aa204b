/*
 * Lists the user's messages in two ListViews, system and friends, and shows how many history
 * (read) messages exist. listMessage fires two SOAP requests one after the other, and each reply
 * is handled in its own handler. The list_my_message reply is parsed by parseResult, which appends
 * rows to mListDataSysMsg or mListDataFriendsMsg, the lists backing sysAdapter and friendsAdapter,
 * and then stretches both ListViews to their full content height. The list_history_message reply
 * is kept as a raw string for ReadMessageActivity. Every return from a child screen started for a
 * result clears both lists and calls listMessage again.
 */
package com.mimerel.chn;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mimerel.logic.SoapAccessThread;
import com.mimerel.logic.SoapHandlerBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

/**
 *我的讯息清单Activity
 */
public class MyMessageActivity extends ActivityBase {
	private ListView mListViewSysMsg = null;							//系统讯息ListView
	private ListView mListViewFriendsMsg = null;						//朋友讯息ListView
	//---------------------UI组件------------------------------------
	private TextView mTextViewSysMessageNumber;							//系统通知讯息数量
	private TextView mTextViewFriendsMessageNumber;						//朋友通知讯息数量
	private TextView mTextViewForwardMyMessage;							//跳到自己的讯息页面
	private Button mButtonMainMenu;										//主目录Button
	private Button mButtonReturn;										//返回Button
	private TextView mTextViewReadNumber;									//已读取讯息件数
	//------------------------ListView配置相关数据-------------------------------
	private MyMessageSimpleAdapter friendsAdapter, sysAdapter;			//List适配器
	private List<Map<String, Object>> mListDataSysMsg;					//系统讯息数据
	private List<Map<String, Object>> mListDataFriendsMsg;				//朋友讯息数据
	/**
	 * Holds the payload part of the last accepted history reply, or "" when the reply failed or
	 * has not arrived; it is passed on unchanged as the "read_message" extra.
	 */
	private String mStrHistoryMessage = "";								//历史讯息
	
	private static String tag = "MyMessageActivity";
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createLayoutView();		
		// Called only after createLayoutView has created the data lists and adapters, which
		// parseResult appends to.
		listMessage();
    }
    
    /**
     * Sends two independent requests, each with its own parameter list and progress dialog;
     * nothing here orders their replies, and the two handlers update separate fields.
     */
    private void listMessage(){
    	 List<String>para = new ArrayList<String>();
 		 para.add("A0311");					
 		 para.add(mApplication.getmMasterID());
 	
 		 list_my_message("http://www.service.example/WebService/app.php", "urn:MimeRel", "list_my_message", para, null, "urn:MimeRel#list_my_message");	
 		
 		List<String>para1 = new ArrayList<String>();
 		para1.add("A0311");					
 		para1.add(mApplication.getmMasterID());
 		
 		list_history_message("http://www.service.example/WebService/app.php", "urn:MimeRel", "list_history_message", para1, null, "urn:MimeRel#list_history_message");		
    }
    
    /**
     * Updates only mTextViewReadNumber and mStrHistoryMessage; the list rows come from
     * list_my_message.
     */
    private void list_history_message(String strEndpoint, String strNameSpace, String strName,List<String>paraList, SoapObject array, String soapAction) {
		showProgressDialog();
		new SoapAccessThread(strEndpoint, strNameSpace, strName, paraList, array, soapAction, new SoapHandlerBase(this) {
			public void handleMessage(Message msg) {
				if(super.handlerGeneralMessage(msg)) {				
					Object detail = ((SoapObject)msg.obj).getProperty("return");
					String str = detail.toString();
					Log.d(tag, "list_history_message: " + str);
					// With no limit, split drops trailing empty strings, so a reply of "1|" gives
					// one part and takes the failure branch below.
					String Res[] = (str).split("\\|");
					// A short reply or a rejected status both reset the history to "" and show the
					// mymessageactivity_1 text instead of a count.
					if(Res.length < 2 || !getParseStatus(Res[0])) {
						mStrHistoryMessage = "";
						mTextViewReadNumber.setText(getString(R.string.mymessageactivity_1));
					}else {						
						// The count is the number of semicolon-separated entries: "a;b;c" shows 3
						// between the mymessageactivity_2 and mymessageactivity_3 strings.
						String []topInfo = Res[1].split(";");
						if(topInfo != null) {
							mTextViewReadNumber.setText(getString(R.string.mymessageactivity_2) + " " + topInfo.length + getString(R.string.mymessageactivity_3));
						}
						mStrHistoryMessage = Res[1];
					}
				}			
			}			
		},0).start();
	}
   
    private void list_my_message(String strEndpoint, String strNameSpace, String strName,List<String>paraList, SoapObject array, String soapAction) {
		showProgressDialog();
		new SoapAccessThread(strEndpoint, strNameSpace, strName, paraList, array, soapAction, new SoapHandlerBase(this) {
			public void handleMessage(Message msg) {
				if(super.handlerGeneralMessage(msg)) {				
					Object detail = ((SoapObject)msg.obj).getProperty("return");
					String str = detail.toString();
					Log.d(tag, "RequestListMyMessage: " + str);
					// All parsing and UI updates for the message lists happen in parseResult, on
					// the handler's callback.
					parseResult(str);
				}			
			}			
		},0).start();
	}
    
    //转换结果并通知
	private void parseResult(String str) {					
		// The limit of -1 keeps trailing empty parts, so "1|" gives ["1", ""] and reaches the
		// empty check below instead of being dropped.
		String []Res = str.split("\\|", -1);			
		if(Res.length >= 2){
			if(! getParseStatus(Res[0])){
				ShowMessageBox(getString(R.string.msg_title), Res[1]);
				return;
			}
		    //转换数据			
			String []topInfo = Res[1].isEmpty() ? new String[0] : Res[1].split(";");
			if(topInfo != null){
				int iSysNumber = 0;
				int iFriendsNumber = 0;
				for(int i = 0; i < topInfo.length; i ++){	
					// Each entry is "type#id#title#sender": "1#7#Hi#x" adds a system row with
					// Message_ID "7", Title "Hi", and "x" as both Sender and Admin.
					String []subInfo = topInfo[i].split("#");	
					// The first entry with fewer than four fields ends the loop, so later entries
					// are neither listed nor counted.
					if(subInfo.length < 4){
						break;
					}
					// Only a type of exactly "1" goes to the system list; any other value counts
					// as a friend message.
					if(subInfo[0].equals("1")){//Sys Message
						mListDataSysMsg.add(createMapNode(subInfo[1], subInfo[2], subInfo[3], subInfo[3]));					
						sysAdapter.notifyDataSetChanged();
						iSysNumber ++;
					}else{//Friends Message
						mListDataFriendsMsg.add(createMapNode(subInfo[1], subInfo[2], subInfo[3], subInfo[3]));					
						friendsAdapter.notifyDataSetChanged();
						iFriendsNumber ++;
					}
				}
				
				// The counts cover only this reply, while rows are appended; onActivityResult
				// clears both lists before reloading so the counts and rows stay in step.
				mTextViewSysMessageNumber.setText(" ( " + iSysNumber + " )");
				mTextViewFriendsMessageNumber.setText(" ( " + iFriendsNumber + " )");
				
				//求出ListView的实际高度，进行设置，以防止自带滚动条的出现
				modifyListViewHeight(mListViewSysMsg);
				modifyListViewHeight(mListViewFriendsMsg);
			}
		}		
	}
	
	/**
	 * Sums each row's measured height, using getView with no recycled view and measure(0, 0), then
	 * adds one divider between each pair of rows: 3 rows of 60px with a 2px divider give 184px.
	 */
	private void modifyListViewHeight(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter(); 
        if (listAdapter == null) {                                                                         
            return;
        }
        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { //listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0); //计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); //统计所有子项的总高度
        }
        
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // The cast requires the parent layout to supply MarginLayoutParams; the 10, 7, 10, 7 pixel
        // margins are set again on every call.
        params.height = totalHeight
                        + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        //listView.getDividerHeight()获取子项间分隔符占用的高度
        ((ViewGroup.MarginLayoutParams)params).setMargins(10, 7, 10, 7);
               
        //params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
	}
	
	//设置ListView内容	
	private Map<String, Object> createMapNode(String Message_ID, String Title, String Sender, String Admin) {
		// Each row is a map with the keys Message_ID, Title, Sender and Admin, filled from the
		// matching arguments in order.
		Map<String, Object> map = new HashMap<String, Object>();		
		map.put("Message_ID", Message_ID);//讯息ID
		map.put("Title", Title);//讯息标题
		map.put("Sender", Sender);//讯息发送者
		map.put("Admin", Admin);
		return map;
	}
	
	/**
	 * Creates the data lists and binds them to the adapters before any request is sent, so replies
	 * always have lists to fill.
	 */
	public void createLayoutView() {		
		//建立View
		setContentView(R.layout.mymessage);
		
		mListViewSysMsg = (ListView) findViewById(R.id.mymessage_listview_systemmessage);			
		mListViewFriendsMsg = (ListView) findViewById(R.id.mymessage_listview_friendsmessage);		
		mTextViewForwardMyMessage = (TextView) findViewById(R.id.mymessage_textview_forwardmymessage);
		mTextViewForwardMyMessage.setOnClickListener(mViewListener);
		mTextViewSysMessageNumber = (TextView) findViewById(R.id.mymessage_textview_systemmessagenumber);
		mTextViewFriendsMessageNumber = (TextView) findViewById(R.id.mymessage_textview_friendsmessagenumber);
		mTextViewReadNumber = (TextView) findViewById(R.id.mymessage_textview_mymessagereadnumber);
		mButtonMainMenu = (Button) findViewById(R.id.mymessage_button_menu);
		mButtonReturn = (Button) findViewById(R.id.mymessage_button_return);
						
		//------------------配置ListView------------------------
		mListDataSysMsg = new ArrayList<Map<String, Object>>();	
		mListDataFriendsMsg = new ArrayList<Map<String, Object>>();	
		// Both adapters share the row layout; the last flag is true for the system list and false
		// for the friends list.
		sysAdapter = new MyMessageSimpleAdapter(this, this, mListDataSysMsg,R.layout.mymessagelistitem, true);
		friendsAdapter = new MyMessageSimpleAdapter(this, this, mListDataFriendsMsg,R.layout.mymessagelistitem, false);		
		//-----------------------------------------------------		
		mListViewSysMsg.setAdapter(sysAdapter);	
		mListViewFriendsMsg.setAdapter(friendsAdapter);	
		
		//----------------------------------------------------		
		mTextViewReadNumber.setOnClickListener(mViewListener);
		mButtonMainMenu.setOnClickListener(mViewListener);
		mButtonReturn.setOnClickListener(mViewListener);
		
	}
			
	private View.OnClickListener mViewListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(v == mButtonMainMenu) {
				Intent myIntent = new Intent(MyMessageActivity.this, MainMenuActivity.class);					
				startActivity(myIntent);
			}else if(v == mTextViewForwardMyMessage || v == mTextViewReadNumber) {				
				Intent myIntent = new Intent(v.getContext(), ReadMessageActivity.class);		
				//上一笔读取内容
				Bundle bundle = new Bundle();
				bundle.putSerializable("read_message", mStrHistoryMessage);
				myIntent.putExtras(bundle);
				
				// Started for a result, so returning from the read screen triggers the reload in
				// onActivityResult.
				startActivityForResult(myIntent, 0);				
			}else if(v == mButtonReturn) {
				// Returning reports RESULT_OK with a "Fresh_Inteface" extra to whichever screen
				// started this one.
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("Fresh_Inteface", "fresh_interface");
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				
				finish();
			}
		}
	};

	/**
	 * Public entry point for an item tap; bIsSysMsg picks the detail screen, and both screens get
	 * the same four extras.
	 */
	public void OnListViewItemClick(int position, boolean bIsSysMsg, String Message_ID, String Title, String Sender, String Admin) {
		if(bIsSysMsg) {//系统讯息
			Intent myIntent = new Intent(this, DisplaySystemMessageActivity.class);		
			Bundle bundle = new Bundle();
			bundle.putString("Message_ID", Message_ID);
			bundle.putString("Title", Title);
			bundle.putString("Sender", Sender);
			bundle.putString("Admin", Admin);
			
			myIntent.putExtras(bundle);
			
			startActivityForResult(myIntent, 0);
		}else {
			//处理好友讯息
			Intent myIntent = new Intent(this, DisplayFriendsMessageActivity.class);		
			Bundle bundle = new Bundle();
			bundle.putString("Message_ID", Message_ID);
			bundle.putString("Title", Title);
			bundle.putString("Sender", Sender);
			bundle.putString("Admin", Admin);
			
			myIntent.putExtras(bundle);
			
			startActivityForResult(myIntent, 0);
		}
	}
	
	/**
	 * Reloads after any result, whatever the requestCode or resultCode; the lists are cleared
	 * first because parseResult only appends.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//更新显示
		mListDataSysMsg.clear();
		sysAdapter.notifyDataSetChanged();
		mListDataFriendsMsg.clear();
		friendsAdapter.notifyDataSetChanged();			
		listMessage();	
	}	
}
