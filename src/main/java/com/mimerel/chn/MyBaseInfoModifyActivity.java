/*
 * Shows an edit form for the user's name and email, prefilled from the launching Intent's "name",
 * "email" and "password" extras, and on Finish sends the edited values through a SOAP call.
 * onCreate calls createLayoutView to bind the views and attach one shared click listener, then
 * fills the fields. The listener tells the buttons apart by comparing the clicked View to the
 * stored fields. The password text is only shown here and passed on to
 * MyBaseInfoModifyPasswordActivity. The screen closes itself only when the server reply's status
 * part is accepted.
 */
package com.mimerel.chn;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mimerel.logic.SoapAccessThread;
import com.mimerel.logic.SoapHandlerBase;
import com.mimerel.logic.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 *修改基本资料Activity
 */
public class MyBaseInfoModifyActivity extends ActivityBase {
	private Button mButtonFinish;							//完成按钮
	private Button mButtonReturn;							//返回按钮
	private TextView mTextViewForwardPassword;				//跳到修改密码界面
	//-------------------------------基本资料内容----------------------------
	private EditText mEditTextName;							//名称
	private EditText mEditTextEmail;						//email
	private TextView mTextViewPassword;						//密码
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the setText calls below, because it assigns the view fields they use.
		createLayoutView();
									
		mEditTextName.setText(getIntent().getStringExtra("name"));		
		mEditTextEmail.setText(getIntent().getStringExtra("email"));
		mTextViewPassword.setText(getIntent().getStringExtra("password"));
    }
    
    private View.OnClickListener mViewListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Views are matched by reference, so a view not registered in createLayoutView falls
			// through every branch and does nothing.
			if(v == mButtonFinish) {
				// Name is checked before email, so when both are blank only the name message
				// (mybaseinfomodifyactivity_2) is shown.
				if(StringUtils.isBlank(mEditTextName.getText().toString())) {
					ShowMessageBox(getString(R.string.msg_title), getString(R.string.mybaseinfomodifyactivity_2));
					return;
				}
				if(StringUtils.isBlank(mEditTextEmail.getText().toString())) {
					ShowMessageBox(getString(R.string.msg_title), getString(R.string.mybaseinfomodifyactivity_1));
					return;
				}				
				// The server reads these parameters by position: constant code, master ID, name,
				// email; the "" + prefix leaves the text unchanged.
				List<String>para = new ArrayList<String>();
				para.add("A0311");			
				para.add(mApplication.getmMasterID());
				para.add("" + mEditTextName.getText().toString());
				para.add("" + mEditTextEmail.getText().toString());
					
				update_basic_profile("http://www.service.example/WebService/app.php", "urn:MimeRel", "update_basic_profile", para, null, "urn:MimeRel#update_basic_profile");					
			}else if(v == mTextViewForwardPassword) {
				Intent myIntent = new Intent(v.getContext(), MyBaseInfoModifyPasswordActivity.class);		
				Bundle bundle = new Bundle();
				// Forwards the displayed password text as the "password" extra that the password
				// screen reads in its onCreate.
				bundle.putString("password", mTextViewPassword.getText().toString());
				myIntent.putExtras(bundle);
				startActivity(myIntent);
			}else if(v == mButtonReturn) {				
				finish();
			}
		}
	};
	
	public void createLayoutView() {		
		//建立View
		setContentView(R.layout.mybaseinfo_baseinfomodify);		
		mButtonFinish = (Button)findViewById(R.id.mybaseinfo_baseinfomodify_button_finish);	
		mButtonReturn = (Button)findViewById(R.id.mybaseinfo_baseinfomodify_button_return);
		mTextViewForwardPassword = (TextView)findViewById(R.id.mybaseinfo_baseinfomodify_textview_forwardpassword);
		
		mEditTextName = (EditText)findViewById(R.id.mybaseinfo_baseinfomodify_edittext_name);
		mEditTextEmail = (EditText)findViewById(R.id.mybaseinfo_baseinfomodify_edittext_email);
		mTextViewPassword = (TextView)findViewById(R.id.mybaseinfo_baseinfomodify_textview_password);
		//------------------------------------------------------
		mButtonFinish.setOnClickListener(mViewListener);
		mButtonReturn.setOnClickListener(mViewListener);
		mTextViewForwardPassword.setOnClickListener(mViewListener);
		
	}
		
	/**
	 * Shows the progress dialog, then starts a SoapAccessThread; its handler only reads msg.obj as
	 * a SoapObject when handlerGeneralMessage returns true.
	 */
	private void update_basic_profile(String strEndpoint, String strNameSpace, String strName,List<String>paraList, SoapObject array, String soapAction) {	
		showProgressDialog();
		new SoapAccessThread(strEndpoint, strNameSpace, strName, paraList, array, soapAction, new SoapHandlerBase(this) {
			public void handleMessage(Message msg) {
				if(super.handlerGeneralMessage(msg)) {				
					Object detail = ((SoapObject)msg.obj).getProperty("return");
					// The "return" property is split on a literal pipe (escaped because split
					// takes a regex); "status|text" gives two parts, and a reply with any other
					// part count does nothing.
					String Res[] = (detail.toString()).split("\\|");
					if(Res.length == 2) {
						// A rejected status shows the server text from Res[1] and keeps the form
						// open; an accepted one closes it with no message.
						if(! getParseStatus(Res[0])){
							ShowMessageBox(getString(R.string.msg_title), Res[1]);
							return;
						}
					
						finish();
					}
				}			
			}			
		},0).start();	
	}

}
