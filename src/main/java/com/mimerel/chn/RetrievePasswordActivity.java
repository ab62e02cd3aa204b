/*
 * Shows a form where the user enters an email address and asks the web service to send the account
 * password to it. The click listener checks the field, builds the parameter list and calls
 * RequestSendPassword. RequestSendPassword shows a progress dialog and starts a SoapAccessThread,
 * and the reply arrives on an anonymous SoapHandlerBase whose handleMessage passes the returned
 * text to parseResult for display in a message box. createLayoutView must run from onCreate before
 * any click, since it binds the views the listener reads.
 */
package com.mimerel.chn;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.mimerel.logic.SoapAccessThread;
import com.mimerel.logic.SoapHandlerBase;
import com.mimerel.logic.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class RetrievePasswordActivity extends ActivityBase {
	private static String tag = "RetrievePasswordActivity";
	
	private Button mButtonReturn;
	
	private Button mButtonFinish;
	
	private EditText mEdittextEmailAddress;
	
	private View.OnClickListener mbtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if ( v == mButtonReturn ) {
				finish();
			} else if ( v == mButtonFinish ) {
				// A blank or whitespace-only entry is caught before the format check, so it gets
				// retrievepasswordactivity_1 rather than the format message.
				if ( StringUtils.isBlank(mEdittextEmailAddress.getText().toString()) ) {
					ShowMessageBox(getString(R.string.msg_title), 
							getString(R.string.retrievepasswordactivity_1));
				} else if ( !StringUtils.isEmailAddress(mEdittextEmailAddress.getText().toString()) ) {
					ShowMessageBox(getString(R.string.msg_title), 
							getString(R.string.retrievepasswordactivity_2));

				} else {
					// The list is positional: the app key comes first, then the address exactly as
					// typed.
					List<String> paraList = new ArrayList<String>();
			        paraList.add("YOUR_APP_KEY");
					paraList.add(mEdittextEmailAddress.getText().toString());
		        	RequestSendPassword("http://www.service.example/WebService/app.php",
		        			"urn:MimeRel", 
		        			"send_password",
		        			paraList, 
		        			null, 
		        			"urn:MimeRel#send_password");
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
		setContentView(R.layout.retrievepassword);
		
		mButtonReturn = (Button)findViewById(R.id.retrievepassword_button_return);
		mButtonFinish = (Button)findViewById(R.id.retrievepassword_button_finish);
		mEdittextEmailAddress = (EditText)findViewById(R.id.retrievepassword_edittext_emailaddress);
		
		mButtonReturn.setOnClickListener(mbtnListener);
		mButtonFinish.setOnClickListener(mbtnListener);
	}
	
	private void RequestSendPassword(String strEndpoint, String strNameSpace, String strName, List<String> paraList, SoapObject array, String soapAction) {
		// 显示进度
		showProgressDialog();
		// The request runs on its own thread, and the reply comes back through this
		// SoapHandlerBase, whose handleMessage does the parsing.
		new SoapAccessThread(strEndpoint,
				strNameSpace,
				strName,
				paraList,
				array,
				soapAction,
				new SoapHandlerBase(RetrievePasswordActivity.this) {
					
					@Override
					public void handleMessage(Message msg) {
						// When handlerGeneralMessage returns false the message is dropped before
						// msg.obj is read.
						if ( !super.handlerGeneralMessage(msg) ) {
							return;
						}
						
						// The result text is the "return" property, so msg.obj must be a
						// SoapObject here.
						Object detail = ((SoapObject)msg.obj).getProperty("return");
						String str = detail.toString();
						
						Log.d(tag, "RequestSendPassword: "+str);
						parseResult(str);
					}}, 0).start();
				
	}
	
	private void parseResult(String str) {
		// The reply is read as status|text, and the pipe is escaped because split takes a regex.
		// For "x|Mail sent", Res is ["x","Mail sent"] and "Mail sent" is shown. A reply with one
		// part, or with three or more, shows nothing. split drops trailing empty parts, so "x|"
		// also shows nothing.
		String[] Res = str.split("\\|");
		
		if ( Res.length == 2 ) {
			if ( !getParseStatus(Res[0]) ) {
				ShowMessageBox(getString(R.string.msg_title), Res[1]);
			} else {
				ShowMessageBox(getString(R.string.msg_title), Res[1]);
			}
		}
	}
}
