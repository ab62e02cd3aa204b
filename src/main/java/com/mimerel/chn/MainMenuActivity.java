/*
 * Shows the main menu screen, sends each menu tap to the matching screen, keeps the "sync to
 * cellphone on login" option in private preferences, and displays a count of the user's messages
 * fetched from a SOAP service. createLayoutView binds every view to the single shared click
 * listener, restores the checkbox from preferences and starts the message request. The request
 * runs on a SoapAccessThread, and its reply comes back through a SoapHandlerBase into parseResult,
 * which writes the count. Returning from the message screen with a result Intent repeats the same
 * request, so the count is refreshed after the user visits that screen.
 */
package com.mimerel.chn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mimerel.logic.SoapAccessThread;
import com.mimerel.logic.SoapHandlerBase;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class MainMenuActivity extends ActivityBase
{
	private static String tag = "MainMenuActivity";
	/**
	 * Opened in createLayoutView before any click can arrive; the sync-option branch of the click
	 * listener relies on it being non-null.
	 */
	private SharedPreferences mShare = null;

	private Button mButtonReturn;
	/**
	 * Each feature has a Forward view here and a label view further down, and the listener sends
	 * both to the same screen.
	 */
	private TextView mTextViewForwardBrowseByGroup;
	private TextView mTextViewForwardSearchFriends;
	private TextView mTextViewForwardAddContacter;
	private TextView mTextViewForwardFriendsManage;
	private TextView mTextViewForwardDisplayAndUpdateData;
	private TextView mTextViewForwardMymessage;
	private TextView mTextViewForwardGroupconfig;
	private TextView mTextViewForwardAttributeConfig;
	private TextView mTextViewForwardSyncWithCellphone;
	private TextView mTextViewForwardContactUs;
	
	/**
	 * All three message views open the message screen; mTextViewMessageNumber also shows the count
	 * written by parseResult.
	 */
	private TextView mTextViewMessageNumber;
	private TextView mTextViewMessageLefttip;
	private TextView mTextViewMessageRighttip;
	
	private TextView mTextViewBrowseByGroup;	
	private TextView mTextViewSearchFriends;
	private TextView mTextViewAddContacter;
	private TextView mTextViewFriendsManage;
	private TextView mTextViewDisplayAndUpdateData;
	private TextView mTextViewGroupconfig;
	private TextView mTextViewAttributeConfig;
	private TextView mTextViewSyncWithCellphone;
	private TextView mTextViewLoginSyncToCellphone;
	private TextView mTextViewContactUs;
	
	/**
	 * Its checked state mirrors the LOGIN_SYNC_TO_CELLPHONE preference, and the click listener
	 * keeps the two in step.
	 */
	private CheckBox mCheckBoxLoginSyncToCellphone;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		createLayoutView();
	}

	public void createLayoutView() 
	{
		// setContentView must come first, because every findViewById below looks up views in this
		// layout and would return null before it.
		setContentView(R.layout.mainmenu);
		mButtonReturn = (Button) findViewById(R.id.mainmenu_button_return);
		
		mTextViewForwardBrowseByGroup = (TextView) findViewById(R.id.mainmenu_textview_forwardbrowsebygroup);
		mTextViewForwardSearchFriends = (TextView) findViewById(R.id.mainmenu_textview_forwardsearchfriends);
		mTextViewForwardAddContacter = (TextView) findViewById(R.id.mainmenu_textview_forwardaddcontacter);
		mTextViewForwardFriendsManage = (TextView) findViewById(R.id.mainmenu_textview_forwardfriendsmanage);
		mTextViewForwardDisplayAndUpdateData = (TextView) findViewById(R.id.mainmenu_textview_forwarddisplayandupdatedata);
		mTextViewForwardMymessage = (TextView) findViewById(R.id.mainmenu_textview_forwardmymessage);
		mTextViewForwardGroupconfig = (TextView) findViewById(R.id.mainmenu_textview_forwardgroupconfig);
		mTextViewForwardAttributeConfig = (TextView) findViewById(R.id.mainmenu_textview_forwardattributeconfig);
		mTextViewForwardSyncWithCellphone = (TextView) findViewById(R.id.mainmenu_textview_forwardsyncwithcellphone);
		mTextViewForwardContactUs = (TextView) findViewById(R.id.mainmenu_textview_forwardcontactus);
		
		mTextViewMessageNumber = (TextView) findViewById(R.id.mainmenu_textview_messagenumber);
		mTextViewMessageLefttip = (TextView) findViewById(R.id.mainmenu_textview_messagelefttip);
		mTextViewMessageRighttip = (TextView) findViewById(R.id.mainmenu_textview_messagerighttip);
		
		mTextViewBrowseByGroup = (TextView) findViewById(R.id.mainmenu_textview_browsebygroup);
		mTextViewSearchFriends = (TextView) findViewById(R.id.mainmenu_textview_searchfriends);
		mTextViewAddContacter = (TextView) findViewById(R.id.mainmenu_textview_addcontacter);
		mTextViewFriendsManage = (TextView) findViewById(R.id.mainmenu_textview_friendsmanage);
		mTextViewDisplayAndUpdateData = (TextView) findViewById(R.id.mainmenu_textview_displayandupdatedata);
		mTextViewGroupconfig = (TextView) findViewById(R.id.mainmenu_textview_groupconfig);
		mTextViewAttributeConfig = (TextView) findViewById(R.id.mainmenu_textview_attributeconfig);
		mTextViewSyncWithCellphone = (TextView) findViewById(R.id.mainmenu_textview_syncwithcellphone);
		mTextViewLoginSyncToCellphone = (TextView) findViewById(R.id.mainmenu_textview_loginsynctocellphone);
		mCheckBoxLoginSyncToCellphone = (CheckBox) findViewById(R.id.mainmenu_checkbox_loginsynctocellphone);
		mTextViewContactUs = (TextView) findViewById(R.id.mainmenu_textview_contactus);
		
		// Every view shares mViewListener, which tells views apart by reference, so a new menu
		// entry needs both a listener line here and a branch in onClick.
		mButtonReturn.setOnClickListener(mViewListener);	
		mTextViewForwardBrowseByGroup.setOnClickListener(mViewListener);
		mTextViewForwardSearchFriends.setOnClickListener(mViewListener);
		mTextViewForwardAddContacter.setOnClickListener(mViewListener);	
		mTextViewForwardFriendsManage.setOnClickListener(mViewListener);
		mTextViewForwardDisplayAndUpdateData.setOnClickListener(mViewListener);
		mTextViewForwardMymessage.setOnClickListener(mViewListener);	
		mTextViewForwardGroupconfig.setOnClickListener(mViewListener);
		mTextViewForwardAttributeConfig.setOnClickListener(mViewListener);
		mTextViewForwardSyncWithCellphone.setOnClickListener(mViewListener);
		mTextViewForwardContactUs.setOnClickListener(mViewListener);
		
		mTextViewMessageNumber.setOnClickListener(mViewListener);
		mTextViewMessageLefttip.setOnClickListener(mViewListener);
		mTextViewMessageRighttip.setOnClickListener(mViewListener);

		mTextViewBrowseByGroup.setOnClickListener(mViewListener);
		mTextViewSearchFriends.setOnClickListener(mViewListener);
		mTextViewAddContacter.setOnClickListener(mViewListener);	
		mTextViewFriendsManage.setOnClickListener(mViewListener);
		mTextViewDisplayAndUpdateData.setOnClickListener(mViewListener);
		mTextViewGroupconfig.setOnClickListener(mViewListener);
		mTextViewAttributeConfig.setOnClickListener(mViewListener);
		mTextViewSyncWithCellphone.setOnClickListener(mViewListener);
		mTextViewLoginSyncToCellphone.setOnClickListener(mViewListener);
		mCheckBoxLoginSyncToCellphone.setOnClickListener(mViewListener);
		mTextViewContactUs.setOnClickListener(mViewListener);
		

		// Restore the saved "sync to cellphone on login" option.
		mShare = getSharedPreferences("perference_mainmenu", Context.MODE_PRIVATE);
		// Defaults to false when the key has never been written, so the box starts unchecked on a
		// first run.
		boolean loginsync = mShare.getBoolean("LOGIN_SYNC_TO_CELLPHONE", false);
		mCheckBoxLoginSyncToCellphone.setChecked(loginsync);
		
		// Update message queue.
		List<String> paraList = new ArrayList<String>();
		// Parameters are positional: the fixed code first, then the master ID from the application
		// object.
		paraList.add("A0311");
		paraList.add(mApplication.getmMasterID());
		// Runs on every layout build, so the count is fetched each time the activity is created.
		list_my_message("http://www.app-service.example/WebService/app.php",
				"urn:MimeRel", 
				"list_my_message", 
				paraList, 
				null, 
				"urn:MimeRel#list_my_message");
	}
	
	/**
	 * Shows the progress dialog, then runs the SOAP call on a background SoapAccessThread. The
	 * anonymous handler receives the reply, reads its return property as a string and passes it to
	 * parseResult. The method returns at once, without waiting for the reply.
	 */
	private void list_my_message(String strEndpoint, 
			String strNameSpace, 
			String strName, 
			List<String> paraList, 
			SoapObject array, 
			String soapAction)
	{
		showProgressDialog();
		SoapHandlerBase handler = new SoapHandlerBase(MainMenuActivity.this) 
		{
			@Override
			public void handleMessage(Message msg) 
			{
				// msg.obj is treated as the SoapObject reply only when handlerGeneralMessage
				// accepts the message; otherwise this handler does nothing.
				if (super.handlerGeneralMessage(msg))
				{
					SoapObject object = (SoapObject) msg.obj;
					Object detail = object.getProperty("return");
					String str = detail.toString();
					Log.d(tag, "RequestListMyMessage: " + str);
					parseResult(str);
				}
			}
		};
		
		SoapAccessThread soapThread = new SoapAccessThread(strEndpoint,
				strNameSpace,
				strName, 	
				paraList,
				array,
				soapAction,
				handler, 
				0);		
		// start runs the call off the calling thread and the handler receives the result later, so
		// nothing after this line can expect the count to be set.
		soapThread.start();	
	}

	/**
	 * Expects "status|records", with records separated by ';' and fields within a record by '#'.
	 * The count is reset to 0 first, so a reply that is not exactly two parts, or whose status is
	 * rejected, leaves 0 on screen. Example: "S|a#b#c;d#e#f" with an accepted status S splits into
	 * two records and shows 2.
	 */
	private void parseResult(String str)
	{
		String[] Res = str.split("\\|");
		mTextViewMessageNumber.setText("0");
	
		// A message text that itself contains '|' splits into more than two parts and is ignored,
		// leaving the count at 0.
		if(Res.length == 2)
		{
			if(getParseStatus(Res[0]) != true)
			{
				// When getParseStatus rejects the status part, the second part is shown to the
				// user as the message text.
				ShowMessageBox(getString(R.string.msg_title), Res[1]);
			}
			else
			{
				String[] topInfo = Res[1].split(";");
				if(topInfo != null)
				{
					// The count is the number of ';'-separated records and is set before any
					// record is inspected.
					mTextViewMessageNumber.setText(""+topInfo.length);
					// The loop only logs records and stops at the first one with fewer than three
					// '#' fields; stopping does not change the count already shown.
					for(int i = 0; i < topInfo.length; i++)
					{
						String[] subInfo = topInfo[i].split("#");
			
						Log.d(tag, topInfo[i]);
						if(subInfo == null || 
								(subInfo != null && subInfo.length <= 2))
						{
							break;
						}
					}
				}
			}
		}
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{ 
		super.onActivityResult(requestCode, resultCode, data);
		// Of the screens opened here, only the message screen is started with
		// startActivityForResult, so only its return reaches this method; the refresh runs only
		// when it hands back an Intent.
		if(data != null)
		{
			// Update message queue.
			List<String> paraList = new ArrayList<String>();
			paraList.add("A0311");
			paraList.add(mApplication.getmMasterID());
			list_my_message("http://www.app-service.example/WebService/app.php",
					"urn:MimeRel", 
					"list_my_message", 
					paraList, 
					null, 
					"urn:MimeRel#list_my_message");
		}
	} 
	
	/**
	 * Compares the clicked view by reference with the stored fields and ignores any view no branch
	 * matches. Screens other than the message screen are opened with startActivity, so returning
	 * from them never reaches onActivityResult.
	 */
	private View.OnClickListener mViewListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (v == mButtonReturn)
			{
				// finish closes the menu and returns to the activity below it in the task.
				finish();
			}
			else if ((v == mTextViewForwardBrowseByGroup)
					|| (v == mTextViewBrowseByGroup))
			{
            	Intent myIntent = new Intent(v.getContext(), GroupListActivity.class);
            	startActivity(myIntent);
			}
			else if ((v == mTextViewForwardSearchFriends)
					|| (v == mTextViewSearchFriends))
			{
            	Intent myIntent = new Intent(v.getContext(), SearchFriendsActivity.class);
            	startActivity(myIntent);
			}
			else if ((v == mTextViewForwardAddContacter)
					|| (v == mTextViewAddContacter))
			{
            	Intent myIntent = new Intent(v.getContext(), AddContacterActivity.class);
            	startActivity(myIntent);
			}
			else if ((v == mTextViewForwardFriendsManage)
					|| (v == mTextViewFriendsManage))
			{
            	Intent myIntent = new Intent(v.getContext(), FriendsManageActivity.class);
            	startActivity(myIntent);
			}
			else if ((v == mTextViewForwardDisplayAndUpdateData)
					|| (v == mTextViewDisplayAndUpdateData))
			{
				Intent myIntent = new Intent(v.getContext(), MyBaseInfoActivity.class);
            	startActivity(myIntent);
			}
			else if ((v == mTextViewForwardMymessage)
					|| (v == mTextViewMessageNumber)
					|| (v == mTextViewMessageLefttip)
					|| (v == mTextViewMessageRighttip))
			{
				Intent myIntent = new Intent(v.getContext(), MyMessageActivity.class);
				Bundle bundle = new Bundle(); 
	
				// This key and value travel to MyMessageActivity as an extra; onActivityResult
				// does not check request code 0.
				bundle.putString("Fresh_Inteface", "fresh_interface");
				myIntent.putExtras(bundle); 
				startActivityForResult(myIntent, 0); 
			}
			else if ((v == mTextViewForwardGroupconfig)
					|| (v == mTextViewGroupconfig))
			{
				Intent myIntent = new Intent(v.getContext(), GroupSetupActivity.class);
            	startActivity(myIntent);
			}
			else if ((v == mTextViewForwardAttributeConfig)
					|| (v == mTextViewAttributeConfig))
			{
				Intent myIntent = new Intent(v.getContext(), AttributeSetupActivity.class);
            	startActivity(myIntent);
			}
			else if ((v == mTextViewForwardSyncWithCellphone)
					|| (v == mTextViewSyncWithCellphone))
			{
				Intent myIntent = new Intent(v.getContext(), CellphoneSyncActivity.class);
            	startActivity(myIntent);
			}
			else if ((v == mTextViewLoginSyncToCellphone)
					|| (v == mCheckBoxLoginSyncToCellphone))
			{
				// clear removes every key in this preferences file before the single key is
				// written back, so LOGIN_SYNC_TO_CELLPHONE is the only entry left after commit.
				SharedPreferences.Editor edit = mShare.edit();
				edit.clear();

				// A CheckBox toggles itself before its click listener runs, but a tap on the label
				// does not, so the two sources are handled differently. Both end with the stored
				// value equal to the box's new state. Example: box unchecked and label tapped sets
				// the box checked and stores true; box checked and box tapped arrives here already
				// unchecked and stores false, because v is not the label.
				if(!mCheckBoxLoginSyncToCellphone.isChecked())
				{
					Log.d(tag, "未选中状态");
					if(v != mCheckBoxLoginSyncToCellphone)
						mCheckBoxLoginSyncToCellphone.setChecked(true);
					edit.putBoolean("LOGIN_SYNC_TO_CELLPHONE", (v == mTextViewLoginSyncToCellphone));
				}
				else
				{
					// The box reads checked here in two cases. If the label was tapped on a
					// checked box, the box is unchecked and false is stored. If the box itself was
					// just ticked, true is stored because v is not the label.
					Log.d(tag, "已选中状态");
					if(v != mCheckBoxLoginSyncToCellphone)
						mCheckBoxLoginSyncToCellphone.setChecked(false);
					edit.putBoolean("LOGIN_SYNC_TO_CELLPHONE", !(v == mTextViewLoginSyncToCellphone));
				}
				
				// commit writes synchronously on the UI thread and returns only after the change
				// is saved.
				edit.commit();
			}
			else if ((v == mTextViewForwardContactUs)
					|| (v == mTextViewContactUs))
			{
				Intent myIntent = new Intent(v.getContext(), ContactusActivity.class);
            	startActivity(myIntent);
			}
		}
	};
}
