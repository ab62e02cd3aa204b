/*
 * Shows the groups of the current master ID as a list. On creation it builds the layout and then
 * requests the groups on a background SoapAccessThread. The reply string is split into id/name
 * pairs, and each pair is stored as a map in mListData. That is the same list object
 * GroupListSimpleAdapter draws from, so notifying the adapter redraws the rows. Tapping a row
 * calls back OnListViewItemClick, which opens GroupBrowseActivity for that group.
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

public class GroupListActivity extends ActivityBase {
	private static String tag = "GroupListActivity";

	private ListView mListView = null;
	/**
	 * One map per row, keyed item_groupname and item_groupid. The adapter holds this same object,
	 * so rows appended here appear once it is notified.
	 */
	private List<Map<String, Object>> mListData;
	private GroupListSimpleAdapter adapter = null;

	private Button mButtonReturn;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		createLayoutView();
	}

	public void createLayoutView() {
		setContentView(R.layout.grouplist);

		mListView = (ListView) findViewById(R.id.grouplist_listview_group);
		mListData = new ArrayList<Map<String, Object>>();
		// The activity is passed twice: once as the Context for inflating rows and once as the
		// target of row-click callbacks.
		adapter = new GroupListSimpleAdapter(this, this, mListData,
				R.layout.grouplistlistviewitem);

		mListView.setAdapter(adapter);

		mButtonReturn = (Button) findViewById(R.id.grouplist_button_return);
		mButtonReturn.setOnClickListener(mViewListener);

		List<String> paraList = new ArrayList<String>();
		// Request parameters in order: the literal code, then the master ID held by the
		// application.
		paraList.add("A0311");
		paraList.add(mApplication.getmMasterID());

		view_group("http://www.webservice.example/WebService/app.php",
				"urn:MimeRel", "view_group",
				paraList, null, "urn:MimeRel#view_group");
	}

	private void view_group(String strEndpoint, String strNameSpace, String strName, List<String> paraList,
			SoapObject array, String soapAction) {
		showProgressDialog();
		new SoapAccessThread(strEndpoint, strNameSpace, strName, paraList, array,
				soapAction, new SoapHandlerBase(this) {
					@Override
					public void handleMessage(Message msg) {
						// Only a reply that handlerGeneralMessage accepts is parsed; otherwise the
						// list stays unchanged.
						if (super.handlerGeneralMessage(msg)) { // success
							SoapObject detail = (SoapObject) msg.obj;

							Object result = detail.getProperty("return");

							String str = result.toString();
							Log.d(tag, "view_group: " + str);
							// response: status|id#name;id#name;...
							parseResult(str);
						}

					}
				}, 0).start();
	}

	private void parseResult(String str) {
		String[] Res = str.split("\\|");
		// Exactly one '|' is expected. For 'X|3#Home;7#Work', Res is ['X', '3#Home;7#Work']; any
		// other piece count makes the reply be ignored.
		if (Res.length == 2) {
			if (getParseStatus(Res[0]) != true) { // failure
				ShowMessageBox(getString(R.string.msg_title), Res[1]);
			} else {// success
				String strTopInfo[] = Res[1].split(";");
				if (strTopInfo != null) {
					for (int i = 0; i < strTopInfo.length; i++) {
						String strSubInfo[] = strTopInfo[i].split("#");
						// Each entry splits on '#' into id then name, so '3#Home' adds name Home
						// with id 3. The name is passed first.
						mListData.add(createMapNode(strSubInfo[1],
								strSubInfo[0]));
					}

					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private Map<String, Object> createMapNode(String strName, String strID) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("item_groupname", strName);
		map.put("item_groupid", strID);

		return map;
	}

	private View.OnClickListener mViewListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == mButtonReturn) {
				finish();
			}
		}

	};

	// Called by the adapter when a list item is clicked
	public void OnListViewItemClick(String strName, String strID, int position) {
		// The extras keys group_name and group_id are how GroupBrowseActivity receives the tapped
		// group.
		Intent myIntent = new Intent(this, GroupBrowseActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("group_name", strName);
		bundle.putString("group_id", strID);
		myIntent.putExtras(bundle);

		startActivity(myIntent);
	}

}
