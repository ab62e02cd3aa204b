/*
 * Screen that sends a friend request to one contact, with an optional message. The contact's name
 * and ID arrive as intent extras. Pressing Add sends send_request with the master ID, contact ID
 * and message on a SoapAccessThread, and the pipe-separated reply decides the outcome. A failure
 * shows the server's message and leaves the screen open. A success shows the server's message in a
 * dialog whose confirm button closes the screen.
 */
package com.mimerel.chn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mimerel.logic.SoapAccessThread;
import com.mimerel.logic.SoapHandlerBase;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class AddFriendsActivity extends ActivityBase {
	private static String tag = "AddFriendsActivity";
	
	private Button mButtonReturn;
	private Button mButtonAdd;
	private Button mButtonMainMenu;
	
	private TextView mTextViewName;
	private EditText mEditTextMessage;
	
	/**
	 * Filled from the contacter_id extra in createLayoutView and sent as the third request
	 * parameter.
	 */
	private String mStrFriendID = ""; 
	
	private View.OnClickListener mViewListener = new View.OnClickListener(){
		public void onClick(View v) {
			if ( v == mButtonReturn ) 
			{
				finish();
			}
			else if ( v == mButtonMainMenu ) 
			{
				Intent myIntent = new Intent(AddFriendsActivity.this, MainMenuActivity.class);
				startActivity(myIntent);
			}
			else if ( v == mButtonAdd ) 
			{
		    	// Parameter order: fixed code, master ID, contact ID, message text.
		    	List<String> paraList = new ArrayList<String>();    
				paraList.add( "A0311" );
				paraList.add( mApplication.getmMasterID() );
				paraList.add( mStrFriendID );
				paraList.add( "" + mEditTextMessage.getText().toString() );
		    	
		    	send_request("http://www.contacts-service.example/WebService/app.php", "urn:MimeRel", "send_request", paraList, null, "urn:MimeRel#send_request");
			}
		}
	};
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		createLayoutView();
	}
	
	
	public void createLayoutView() {
		setContentView(R.layout.addfriends);
		
		mTextViewName 	= 	(TextView)findViewById(R.id.addfriends_textview_name);
		mEditTextMessage = 	(EditText)findViewById(R.id.addfriends_edittext_message);
		mButtonReturn 	= 	(Button)findViewById(R.id.addfriends_button_return);
		mButtonAdd		= 	(Button)findViewById(R.id.addfriends_button_add);
		mButtonMainMenu	= 	(Button)findViewById(R.id.addfriends_button_menu);
		
		// Both extras are read once here; the name is only displayed.
		mTextViewName.setText(getIntent().getStringExtra("contacter_name"));
		
		mStrFriendID = getIntent().getStringExtra("contacter_id");
		
		mButtonReturn.setOnClickListener(mViewListener);
		mButtonAdd.setOnClickListener(mViewListener);
		mButtonMainMenu.setOnClickListener(mViewListener);
	}
	
	private void send_request(String strEndpoint, String strNameSpace, String strName, List<String> paraList, SoapObject array, String soapAction) 
	{
		showProgressDialog();
		new SoapAccessThread(strEndpoint, strNameSpace, strName, paraList, array, soapAction,
				new SoapHandlerBase(this){
			public void handleMessage(Message msg) {
				// Only a message that the base handler accepts is read; its "return" property
				// holds the reply text.
				if ( super.handlerGeneralMessage(msg) ){
					Object detail = ((SoapObject)msg.obj).getProperty("return");
					String result = detail.toString();
					Log.d(tag, "send_request: " + result);
					parseResult( result );
				}
			}},	0).start();
	}
	
	private void parseResult( String result )
	{
		String[] res = result.split("\\|");
		// Replies that do not split into exactly two parts are dropped without any feedback.
		if ( res.length == 2 )
		{
			if ( !getParseStatus(res[0]) )
			{
				ShowMessageBox(getString(R.string.msg_title), res[1]);
			}
			else
			{
				// Unlike ShowMessageBox, this dialog's button finishes the activity, so the screen
				// closes only after the user confirms.
				new AlertDialog.Builder(this)
	            .setTitle(getString(R.string.msg_title))
	            .setMessage(res[1])
	            .setIcon(R.drawable.messages)
	            .setPositiveButton(getString(R.string.msg_confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
					}).show();
			}
		}
	}
}
