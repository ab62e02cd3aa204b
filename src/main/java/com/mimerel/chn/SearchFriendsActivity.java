/*
 * Lists people the user may add as friends and lets the user search for more by a typed condition.
 * onCreate builds the views and then asks the web service for potential friends, while the search
 * button clears the list and sends a search_friend request instead. Both requests run on a
 * SoapAccessThread and hand their reply to the same parseResult. parseResult appends id/name maps
 * to mListData, the list SearchFriendsSimpleAdapter displays. Tapping a row comes back through
 * OnListViewItemClick, which opens AddFriendsActivity for that person.
 */
package com.mimerel.chn;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mimerel.logic.SoapAccessThread;
import com.mimerel.logic.SoapHandlerBase;
import com.mimerel.logic.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

public class SearchFriendsActivity extends ActivityBase {
	private static String tag = "SearchFriendsActivity";
	
	private Button mButtonReturn;
	
	private Button mButtonMenu;
	
	private Button mButtonSearch;
	
	private EditText mEditTextSearchCondition;
	
	private TextView mTextViewTypeTip;
	
	private ListView mListView = null;
	
	/**
	 * This list is shared by reference with the adapter: rows are added or cleared here and appear
	 * after adapter.notifyDataSetChanged().
	 */
	private List<Map<String, Object>> mListData; 
	
	private SearchFriendsSimpleAdapter adapter = null;
	
	/**
	 * Stays true until the first successful reply is parsed, so parseResult leaves the type tip
	 * alone for the initial potential-friend list and changes it on later searches.
	 */
	private boolean mbFirstSearch = true;
	
	private View.OnClickListener mViewListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if ( v == mButtonReturn ) {
				finish();
			} else if ( v == mButtonMenu ) {
				Intent myIntent = new Intent(SearchFriendsActivity.this, MainMenuActivity.class);
				startActivity(myIntent);
			} else if ( v == mButtonSearch ) {
				// An empty or whitespace-only condition sends nothing, and focus goes back to the
				// field.
				if ( StringUtils.isBlank(mEditTextSearchCondition.getText().toString()) ) {
					ShowMessageBox(getString(R.string.msg_title), getString(R.string.searchfriendsactivity_2));
					mEditTextSearchCondition.requestFocus();
				} else {
					// Focus is cleared and the soft keyboard hidden before the request, so the
					// keyboard does not stay open over the list.
					mEditTextSearchCondition.clearFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
					imm.hideSoftInputFromWindow(mEditTextSearchCondition.getWindowToken(), 0);
					// parseResult only appends, so the old rows are removed first; without this, a
					// new search would be added below the previous results.
					mListData.clear();
					adapter.notifyDataSetChanged();

					List<String> paraList = new ArrayList<String>();
					paraList.add("YOUR_APP_KEY");
					// The parameters are positional: app key, then the current user's master ID
					// from the application object, then the condition text.
					paraList.add(mApplication.getmMasterID());
					paraList.add(""+mEditTextSearchCondition.getText().toString());
		        	search_friend("http://www.service.example/WebService/app.php",
		        			"urn:MimeRel", 
		        			"search_friend",
		        			paraList, 
		        			null, 
		        			"urn:MimeRel#search_friend");
				}
			}
			
		}
		
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views and adapter must exist before the request starts, because parseResult adds to
        // mListData and notifies the adapter.
        createLayoutView();
        
        List<String> paraList = new ArrayList<String>();
        paraList.add("YOUR_APP_KEY");
        paraList.add(mApplication.getmMasterID());
    	list_potential_friend("http://www.service.example/WebService/app.php",
    			"urn:MimeRel", 
    			"list_potential_friend",
    			paraList, 
    			null, 
    			"urn:MimeRel#list_potential_friend");
    	
	}
	
	private void list_potential_friend(String strEndpoint, String strNameSpace, String strName, List<String> paraList, SoapObject array, String soapAction) {
		// 显示进度
		showProgressDialog();
		new SoapAccessThread(strEndpoint,
				strNameSpace,
				strName,
				paraList,
				array,
				soapAction,
				new SoapHandlerBase(SearchFriendsActivity.this) {
					
					@Override
					public void handleMessage(Message msg) {
						// A false return from handlerGeneralMessage drops the message before
						// msg.obj is read.
						if ( !super.handlerGeneralMessage(msg) ) {
							return;
						}
						
						Object detail = ((SoapObject)msg.obj).getProperty("return");
						String str = detail.toString();
						
						Log.d(tag, "list_potential_friend: "+str);
						parseResult(str);
					}}, 0).start();
				
	}
	
	private void parseResult(String str) {
		// The reply is read as status|records, where records are id#name pairs joined by ';'. For
		// "s|7#Ann;9#Bob", once getParseStatus accepts "s", two rows are appended: {item_id=7,
		// item_name=Ann} and {item_id=9, item_name=Bob}.
		String[] Res = str.split("\\|");
		
		if ( Res.length == 2 ) {
			if ( !getParseStatus(Res[0]) ) {
				ShowMessageBox(getString(R.string.msg_title), Res[1]);
			} else {
				// On the first parsed reply mbFirstSearch is still true, so the tip keeps the text
				// it already had. Every later successful reply sets the tip to
				// searchfriendsactivity_1.
				if ( !mbFirstSearch ) {
					mTextViewTypeTip.setText(getString(R.string.searchfriendsactivity_1));
				}
				mbFirstSearch = false;
				
				String[] strTopInfo = Res[1].split(";");

				if ( strTopInfo != null ) {
					for (int i = 0; i < strTopInfo.length; i++) {
						String[] strSubInfo = strTopInfo[i].split("#");
						mListData.add(createMapNode(strSubInfo[0], strSubInfo[1]));
					}
					
					adapter.notifyDataSetChanged();
				}
				
			}
		}
	}
	
	/**
	 * The keys item_id and item_name must match what the adapter reads: item_name through the key
	 * passed in createLayoutView, and both keys directly in its click listener.
	 */
	private Map<String, Object> createMapNode(String strID, String strName) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("item_id", strID);
		map.put("item_name", strName);
		return map;
	}
	
	public void createLayoutView() {
		setContentView(R.layout.searchfriends);
		
		mListView = (ListView)findViewById(R.id.searchfriends_listview_friends);
		mListData = new ArrayList<Map<String,Object>>();
		// The adapter gets this activity twice, once as context and once as the target for row
		// clicks, plus the same mListData instance that parseResult fills.
		adapter = new SearchFriendsSimpleAdapter(this, this, mListData, 
				R.layout.searchfriendslistitem,
				"item_name",
				R.id.searchfriendslistitem_textview_name);
		mListView.setAdapter(adapter);
		
		mButtonReturn = (Button)findViewById(R.id.searchfriends_button_return);
		mButtonMenu = (Button)findViewById(R.id.searchfriends_button_menu);
		mButtonSearch = (Button)findViewById(R.id.searchfriends_button_search);
		mEditTextSearchCondition = (EditText)findViewById(R.id.searchfriends_edittext_searchcondition);
		mTextViewTypeTip = (TextView)findViewById(R.id.searchfriends_textview_typetip);
		
		mButtonReturn.setOnClickListener(mViewListener);
		mButtonMenu.setOnClickListener(mViewListener);
		mButtonSearch.setOnClickListener(mViewListener);
	}
	
	/**
	 * Works like list_potential_friend apart from the log label. Results go through the shared
	 * parseResult and append to the list the click handler has just cleared.
	 */
	private void search_friend(String strEndpoint, String strNameSpace, String strName, List<String> paraList, SoapObject array, String soapAction) {
		// 显示进度
		showProgressDialog();
		new SoapAccessThread(strEndpoint,
				strNameSpace,
				strName,
				paraList,
				array,
				soapAction,
				new SoapHandlerBase(SearchFriendsActivity.this) {
					
					@Override
					public void handleMessage(Message msg) {
						if ( !super.handlerGeneralMessage(msg) ) {
							return;
						}
						
						Object detail = ((SoapObject)msg.obj).getProperty("return");
						String str = detail.toString();
						
						Log.d(tag, "search_friend: "+str);
						parseResult(str);
					}}, 0).start();
			
	}
	
	/**
	 * Called by the adapter's row listener, this passes the chosen person to AddFriendsActivity as
	 * the contacter_id and contacter_name extras.
	 */
	public void OnListViewItemClick(String strID, String strName) {
		Intent myIntent = new Intent(SearchFriendsActivity.this, AddFriendsActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("contacter_id", strID);
		bundle.putString("contacter_name", strName);
		myIntent.putExtras(bundle);
		startActivity(myIntent);
	}
	
	
}
