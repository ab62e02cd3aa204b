/*
 * A screen where the user types a message and sends it to the server through a SOAP call. The send
 * button refuses a blank message; otherwise it builds the positional parameters and calls
 * send_idea. send_idea shows progress and starts a SoapAccessThread whose handler passes the reply
 * text to parseResult. A reply of the form status|text is shown either as an error box, which
 * leaves the screen open, or as a confirmation dialog whose button closes the activity.
 */
package com.mimerel.chn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.mimerel.logic.SoapAccessThread;
import com.mimerel.logic.SoapHandlerBase;
import com.mimerel.logic.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class ContactusActivity extends ActivityBase {
	private static String tag = "ContactusActivity";

	private EditText		mEditTextMessage;
	private Button			mButtonReturn;
	private Button			mButtonSend;
	
	private OnClickListener mViewListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == mButtonReturn) {
				finish();
			} else if (v == mButtonSend) {
				// Blank input, as judged by StringUtils.isBlank, shows a prompt and sends nothing.
				if (StringUtils.isBlank(mEditTextMessage.getText().toString())) {
					ShowMessageBox(getString(R.string.msg_title), getString(R.string.activitybase_2));
				} else {
					List<String> lParm = new ArrayList<String>();
					lParm.add("A0311");
					lParm.add(mApplication.getmMasterID());
					// Parameters are sent in this order: the constant code, the master id, then
					// the message text.
					lParm.add("" + mEditTextMessage.getText().toString());
					
					String strEndpoint	= "http://www.phonebook.example/WebService/app.php";
					String strNameSpace	= "urn:PhoneBook";
					String strName	= "send_comments"; 
					String strAction= strNameSpace + "#" + strName;
					send_idea(strEndpoint, 	strNameSpace, 	strName, 	lParm, null,  	strAction);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		
		createLayoutView();
	}
	
	public void createLayoutView() {
		setContentView(R.layout.contactus);
		mEditTextMessage = (EditText)findViewById(R.id.contactus_edittext_message); 
		mButtonReturn = (Button)findViewById(R.id.contactus_button_return);
		mButtonSend = (Button)findViewById(R.id.contactus_button_send);
		
		mButtonReturn.setOnClickListener(mViewListener);
		mButtonSend.setOnClickListener(mViewListener);
	}
	
	private void send_idea(String strEndpoint, String strNameSpace, String strName, List<String> parmVector, SoapObject soapObject, String strSoapAction)
	{	    
	    SoapHandlerBase 	mHandler;
	        
		showProgressDialog();
	    mHandler = new SoapHandlerBase(this) {
			@Override
			public void handleMessage(Message msg) {
				// The reply is read only when handlerGeneralMessage(msg) returns true; msg.obj
				// must then be a SoapObject with a "return" property.
				if (super.handlerGeneralMessage(msg)) {
					Object result ;
					SoapObject rpc;
					
					rpc = (SoapObject)msg.obj;
					// Get the return value
					result = rpc.getProperty("return");
					String str = result.toString();
	
					Log.d(tag, "send_idea: " + str);
					parseResult(str);
				}
			}
	    };
	    new SoapAccessThread(strEndpoint, strNameSpace,	strName,	parmVector, soapObject,	strSoapAction, mHandler, 0).start();
	}
	
	private void parseResult(String str) {
		String[]	Res;
		
		Res = str.split("\\|"); 
		// A reply that does not split into exactly two parts on '|' produces no dialog at all, and
		// the screen stays as it is.
		if (Res.length == 2) {
			if (!getParseStatus(Res[0])) {
				ShowMessageBox(getString(R.string.msg_title), Res[1]);
			} else {
				new AlertDialog.Builder(ContactusActivity.this)   
				.setTitle(getString(R.string.msg_title))   
				.setMessage(Res[1])   
				.setIcon(R.drawable.messages)
				.setPositiveButton(getString(R.string.msg_confirm), new DialogInterface.OnClickListener() {   
	     		    @Override   
	     		    public void onClick(DialogInterface dialog, int whichButton) {   
	     		    	// The activity closes only after the user confirms the success dialog.
	     		    	finish();
	     		    }   
	     		})   
				.show(); 
			}
		}
	}
}
