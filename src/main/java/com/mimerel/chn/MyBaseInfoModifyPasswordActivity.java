/*
 * Changes the user's password. It checks three fields in turn (old password, new password,
 * repeated new password), then sends the old and new passwords in a SOAP change_password request.
 * Each failed check shows one message box and stops. When the server accepts the request, its
 * reply text is shown in a dialog, and confirming that dialog closes the screen. createLayoutView
 * must run in onCreate before any click can reach the shared listener, because the listener
 * compares against the view fields it assigns.
 */
package com.mimerel.chn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.mimerel.logic.SoapAccessThread;
import com.mimerel.logic.SoapHandlerBase;
import com.mimerel.logic.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 *修改基本资料 -修改密码的Activity
 */
public class MyBaseInfoModifyPasswordActivity extends ActivityBase {
	private Button mButtonFinish;					//完成按钮
	private Button mButtonReturn;					//返回按钮
	private String mStrPassword;					//原来的密码
	//------------------------------基本资料内容------------------------
	private EditText mEditTextOldPassword;			//旧的密码
	private EditText mEditTextNewPassword;			//新的密码
	private EditText mEditTextRepeatNewPassword;	//重新输入新的密码	
		
	 	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Binds the views and listeners first; reading the extra after that does not depend on any
		// view.
		createLayoutView();	
		mStrPassword = getIntent().getStringExtra("password");				
    }
	 
	private View.OnClickListener mViewListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(v == mButtonFinish) {
				// Checks run in order (old blank, either new field blank, then mismatch), and the
				// first one that fails returns, so at most one message appears per tap.
				if(StringUtils.isBlank(mEditTextOldPassword.getText().toString())) {
					ShowMessageBox(getString(R.string.msg_title), getString(R.string.mybaseinfomodifypasswordactivity_1));
					return;
				}
				if(StringUtils.isBlank(mEditTextNewPassword.getText().toString()) || StringUtils.isBlank(mEditTextRepeatNewPassword.getText().toString())) {
					ShowMessageBox(getString(R.string.msg_title), getString(R.string.mybaseinfomodifypasswordactivity_2));
					return;
				}
				// Plain String.equals, so the comparison is exact and case-sensitive: "Abc" and
				// "abc" count as a mismatch.
				if(!mEditTextNewPassword.getText().toString().equals(mEditTextRepeatNewPassword.getText().toString())) {
					ShowMessageBox(getString(R.string.msg_title), getString(R.string.mybaseinfomodifypasswordactivity_3));
					return;
				}
				
				// Parameters by position: constant code, master ID, old password, new password;
				// the repeated password is only compared here and never sent.
				List<String>para = new ArrayList<String>();
				para.add("A0311");					
				para.add(mApplication.getmMasterID());
				para.add("" + mEditTextOldPassword.getText().toString());
				para.add("" + mEditTextNewPassword.getText().toString());
										
				change_password("http://www.service.example/WebService/app.php", "urn:MimeRel", "change_password", para, null, "urn:MimeRel#change_password");					
			}else if(v == mButtonReturn) {				
				finish();
			}
		}
	};
		
	public void createLayoutView() {		
		//建立View
		setContentView(R.layout.mybaseinfo_passwordmodify);	
		mEditTextOldPassword = (EditText)findViewById(R.id.mybaseinfo_passwordmodify_textview_oldpassword);
		mEditTextNewPassword = (EditText)findViewById(R.id.mybaseinfo_passwordmodify_textview_newpassword);		
		mEditTextRepeatNewPassword = (EditText)findViewById(R.id.mybaseinfo_passwordmodify_edittext_repeatpassword);		

		mButtonFinish = (Button)findViewById(R.id.mybaseinfo_passwordmodify_button_finish);	
		mButtonReturn = (Button)findViewById(R.id.mybaseinfo_passwordmodify_button_return);
		
		mButtonFinish.setOnClickListener(mViewListener);
		mButtonReturn.setOnClickListener(mViewListener);
		
	}
		
	/**
	 * Shows the progress dialog and runs the request on a SoapAccessThread; the anonymous handler
	 * acts only when handlerGeneralMessage accepts the message.
	 */
	private void change_password(String strEndpoint, String strNameSpace, String strName,List<String>paraList, SoapObject array, String soapAction) {	
		showProgressDialog();
		new SoapAccessThread(strEndpoint, strNameSpace, strName, paraList, array, soapAction, new SoapHandlerBase(this) {
			public void handleMessage(Message msg) {
				if(super.handlerGeneralMessage(msg)) {				
					Object detail = ((SoapObject)msg.obj).getProperty("return");
					// A reply such as "status|text" splits on the escaped pipe into two parts;
					// replies with any other number of parts are ignored, and the screen stays
					// open.
					String Res[] = (detail.toString()).split("\\|");
					if(Res.length == 2) {
						// On a rejected status the server's text appears in a message box and the
						// form stays editable, so the user can correct the input.
						if(! getParseStatus(Res[0])){
							ShowMessageBox(getString(R.string.msg_title), Res[1]);
							return;
						}
						// On success the screen is not closed right away; it waits under this
						// dialog, which shows the server's text, until the user confirms.
						new AlertDialog.Builder(MyBaseInfoModifyPasswordActivity.this)  
                        .setTitle(getString(R.string.msg_title))
                        .setMessage(Res[1])
                        .setIcon(R.drawable.messages)
                        .setPositiveButton(getString(R.string.msg_confirm), 
                             new DialogInterface.OnClickListener() {
                              // Closing happens only here, on the positive button.
                              public void onClick(DialogInterface dialog, int whichButton) {	
                            	  finish();
                              }		
                        })
                        .show();
					}
				}			
			}			
		},0).start();	
	}
}
