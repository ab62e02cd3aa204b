/*
 * Presents the sign-in screen, validates the entered email and password, and checks them either
 * against a SOAP web service or, when offline, against the values saved in the "perference" shared
 * preferences. onCreate builds the layout and restores the saved checkbox and field values through
 * getLoginParam. It calls login at once when auto-login was saved. A successful online check
 * stores the returned master ID in the application object and in the local master table, then
 * either opens FindContacterActivity or first downloads query records through RefreshQuery. Each
 * SOAP call runs on a SoapAccessThread, and its SoapHandlerBase subclass splits the reply on "|"
 * and parses it.
 */
package com.mimerel.chn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.mimerel.logic.DisplayItem;
import com.mimerel.logic.MasterItem;
import com.mimerel.logic.QueryItem;
import com.mimerel.logic.SoapAccessThread;
import com.mimerel.logic.SoapHandlerBase;
import com.mimerel.logic.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class LoginActivity extends ActivityBase{
	
	private static String tag = "LoginActivity";
	
	private EditText mEditTextEmailAddress = null;
	private EditText mEditTextLoginPassword = null;
	private Button mButtonRegister = null;
	private Button mButtonForgetPassword = null;
	private Button mButtonLogin = null;
	private CheckBox mCheckBoxRememberPassword = null;
	private CheckBox mCheckBoxAutoLogin = null;
	
	/**
	 * Holds the remember, auto-login, email and password keys that setLoginParam writes and that
	 * getLoginParam, ifFirstLogin and the offline branch of login read.
	 */
	private SharedPreferences  mShare = null;
	
	//监听
	private View.OnClickListener mViewListener = new View.OnClickListener() {
		// One listener serves every button and checkbox and tells them apart by identity; the two
		// checkbox branches keep auto-login from staying ticked while remember-password is
		// unticked.
		public void onClick(View v) {
			if (v == mButtonRegister) {//认证注册
				// Registration opens only when the network was available at application start;
				// otherwise the tap does nothing.
				if (mApplication.getmNetStatus() == true) {
					Intent myIntent = new Intent(v.getContext(), RegisterActivity.class);
					startActivity(myIntent);
				}
			} else if (v == mButtonForgetPassword) {//忘记密码
				Intent myIntent = new Intent(v.getContext(), RetrievePasswordActivity.class);
				startActivity(myIntent);	
			} else if (v == mButtonLogin) {//登录
				login();
			} else if (v == mCheckBoxRememberPassword) {//记住密码
				// Unticking remember-password also clears auto-login, because auto-login relies on
				// the restored password being in the field.
				if(mCheckBoxRememberPassword.isChecked() == false)
				{
					mCheckBoxAutoLogin.setChecked(false);
				}
			} else if (v == mCheckBoxAutoLogin) {//自动登录
				// Here the two boxes move together: ticking or unticking auto-login gives
				// remember-password the same state.
				if(mCheckBoxAutoLogin.isChecked() == true)
				{
					mCheckBoxRememberPassword.setChecked(true);
				}
				else
				{
					mCheckBoxRememberPassword.setChecked(false);
				}
			}
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The preferences must be opened before getLoginParam reads the saved values below.
		mShare = getSharedPreferences("perference", Context.MODE_PRIVATE);
		
		createLayoutView();
        
		// The saved values are restored before the auto-login check, so login sees the stored
		// email and password in the fields.
		this.getLoginParam(mCheckBoxRememberPassword, mCheckBoxAutoLogin, mEditTextEmailAddress, mEditTextLoginPassword);
		
		if(mCheckBoxAutoLogin.isChecked() == true)
		{
			login();
		}
    }
	
	public void createLayoutView()
	{
		setContentView(R.layout.login);
		
		// The master table is emptied every time the screen is built, so a master row exists only
		// after parseResult handles a successful online check.
		mApplication.getmLeeABDBAdapter().DelAllRecordFromMaster();
		
		mEditTextEmailAddress = (EditText) findViewById(R.id.login_edittext_emailaddress);
		mEditTextLoginPassword = (EditText) findViewById(R.id.login_edittext_loginpassword);
		
		mButtonRegister = (Button) findViewById(R.id.login_button_register);
		mButtonForgetPassword = (Button) findViewById(R.id.login_button_forgetpassword);
		mButtonLogin = (Button) findViewById(R.id.login_button_login);
		
		mCheckBoxRememberPassword = (CheckBox) findViewById(R.id.login_checkbox_rememberpassword);
		mCheckBoxAutoLogin = (CheckBox) findViewById(R.id.login_checkbox_autologin);
		
		mButtonRegister.setOnClickListener(mViewListener);
		mButtonForgetPassword.setOnClickListener(mViewListener);
		mButtonLogin.setOnClickListener(mViewListener);
		mCheckBoxRememberPassword.setOnClickListener(mViewListener);
		mCheckBoxAutoLogin.setOnClickListener(mViewListener);
	}
	

	public void getLoginParam(CheckBox rememberPass, CheckBox autoLogin, EditText emailAddress, EditText password) {
		// Saved values are restored only when at least one flag was saved as true; otherwise the
		// fields keep their layout defaults, even though setLoginParam always writes the email and
		// password.
		if(mShare.getBoolean("BREMBER", false) == true || mShare.getBoolean("BAUTOLOGIN", false) == true)
		{
			rememberPass.setChecked(mShare.getBoolean("BREMBER", false));
			autoLogin.setChecked(mShare.getBoolean("BAUTOLOGIN", false));
			emailAddress.setText(mShare.getString("EMAIL", ""));
			password.setText(mShare.getString("PASSWORD", ""));
		}
	}
	
	public void setLoginParam(boolean bRemember, boolean bAutoLogin, String strEmailAddress, String strPassword)
	{
		SharedPreferences.Editor mEdit = mShare.edit();
		// Clearing first replaces the whole preference set on every online attempt, and commit
		// writes it synchronously before returning.
		mEdit.clear();
		mEdit.putBoolean("BREMBER", bRemember);
		mEdit.putBoolean("BAUTOLOGIN", bAutoLogin);
		mEdit.putString("EMAIL", strEmailAddress);
		mEdit.putString("PASSWORD", strPassword);
		mEdit.commit();
	}
	
	public boolean ifFirstLogin()
	{
		// A missing or empty saved email or password counts as a first login; setLoginParam only
		// runs after both fields pass the blank checks, so any earlier online attempt leaves both
		// non-empty.
		if(mShare.getString("EMAIL", "").equals("") || mShare.getString("PASSWORD", "").equals("")) {
			return true;
		}
		return false;
	}
	
	public String getLocalEmail()
	{
		return mShare.getString("EMAIL", "");
	}
	
	public String getLocalPassword()
	{
		return mShare.getString("PASSWORD", "");
	}
	
	/**
	 * The checks run in a fixed order: blank email, malformed email, blank password, then the
	 * network. Each failure shows a message and moves focus to the field to correct. Online, the
	 * values are saved and sent to the service. Offline, they are compared with the saved values,
	 * so a user who never attempted an online login is refused.
	 */
	private void login() {
		if(StringUtils.isBlank(mEditTextEmailAddress.getText().toString()) == true) {
			ShowMessageBox(getString(R.string.msg_title), getString(R.string.loginactivity_6));
	    	mEditTextEmailAddress.requestFocus();
		} else if(StringUtils.isEmailAddress(mEditTextEmailAddress.getText().toString()) == false) {
		    ShowMessageBox(getString(R.string.msg_title), getString(R.string.loginactivity_5));
		    mEditTextEmailAddress.requestFocus();
		} else if(StringUtils.isBlank(mEditTextLoginPassword.getText().toString()) == true) {
			ShowMessageBox(getString(R.string.msg_title), getString(R.string.loginactivity_4));
		    mEditTextLoginPassword.requestFocus();
		} else if(mApplication.getmNetStatus() == true) {
			// The credentials are saved before the server replies, so they stay stored even when
			// the check fails.
			setLoginParam(mCheckBoxRememberPassword.isChecked(), mCheckBoxAutoLogin.isChecked(), mEditTextEmailAddress.getText().toString(), mEditTextLoginPassword.getText().toString());
				
			// The request parameters are positional: a fixed leading code, then the email, then
			// the password.
			List<String> paraList = new ArrayList<String>();
		
			paraList.add("A0311");
		
			paraList.add(mEditTextEmailAddress.getText().toString());
		
			paraList.add(mEditTextLoginPassword.getText().toString());
			
			check_password("http://www.contactbook.example/WebService/app.php", "urn:MimeRel", "check_password", paraList, null,"urn:MimeRel#check_password");		
		} else if(ifFirstLogin() == true) {
			ShowMessageBox(getString(R.string.msg_title), getString(R.string.loginactivity_7));
		} else {
			showToast(getString(R.string.msg_tip_6));
			
			// The offline check is an exact string match against both stored values, with no
			// trimming or case folding.
			if(getLocalEmail().equals(mEditTextEmailAddress.getText().toString()) == true
			&& getLocalPassword().equals(mEditTextLoginPassword.getText().toString()) == true) {
				Intent myIntent = new Intent(this, FindContacterActivity.class);
				startActivity(myIntent);
			} else {
				ShowMessageBox(getString(R.string.msg_title), getString(R.string.loginactivity_9));
			}
		}
	}
	
	/**
	 * Fetches display-attribute settings and, on success, replaces every row of the display table.
	 * The reply must be status|records, with records separated by ';' and fields by '#'. For
	 * example, "a#b#c#d#e" becomes one DisplayItem, while a record with four or six fields is
	 * skipped. It is reached through RefreshDisplay.
	 */
	private void download_display(String strEndpoint, String strNameSpace, String strName, List<String> paraList, SoapObject array, String soapAction)
	{
		showProgressDialog();
		
		SoapAccessThread performAccess = new SoapAccessThread(strEndpoint, strNameSpace, strName, paraList, array, soapAction, new SoapHandlerBase(this) {				
	        @Override				
	        public void handleMessage(Message msg) {	
	        	if(super.handlerGeneralMessage(msg)) {				
	        		Object detail = ((SoapObject) msg.obj).getProperty("return");	
	        		
	        		String str = detail.toString();
	        		
	        		Log.d(tag, "download_display: " + str);
	        		
	        		String[] Res = str.split("\\|");
					// A reply without exactly two parts is dropped without any message.
					if(Res.length == 2) {
						if(getParseStatus(Res[0]) == false) {
							ShowMessageBox(getString(R.string.msg_title), getString(R.string.loginactivity_1));
						} else {
							// Old rows are deleted only after the status passes, so a failed reply
							// leaves the previous display table intact.
							mApplication.getmLeeABDBAdapter().DelAllRecordFromDisplay();
							
							String[] topInfo = Res[1].split(";");
							if(topInfo != null) {
								for (int i = 0; i < topInfo.length; i++) {
									String[] subInfo = topInfo[i].split("#");
									if(subInfo.length == 5) {
										DisplayItem item = new DisplayItem();
										item.Attr_ID = subInfo[0];
										item.Attr_Name = subInfo[1];
										item.Display_Flag = subInfo[2];
										item.Display_Width = subInfo[3];
										item.Display_Seq = subInfo[4];
										
										mApplication.getmLeeABDBAdapter().AddRecordToDisplay(item);
									}
								}
							}
						}
					}  
	        	}			
	        }			
	    }, 0);	
		
		performAccess.start();
	}

	
	/**
	 * Uses the same reply format as download_display, but the rows go to the query table, and each
	 * record carries a friend ID, friend name, group, attribute name and attribute value. After
	 * any reply whose status does not fail, FindContacterActivity opens, even when the reply had
	 * no records part.
	 */
	private void download_query(String strEndpoint, String strNameSpace, String strName, List<String> paraList, SoapObject array, String soapAction)
	{
		showProgressDialog();
		
		SoapAccessThread performAccess = new SoapAccessThread(strEndpoint, strNameSpace, strName, paraList, array, soapAction, new SoapHandlerBase(this) {				
	        @Override				
	        public void handleMessage(Message msg) {	
	        	if(super.handlerGeneralMessage(msg)) {				
	        		Object detail = ((SoapObject) msg.obj).getProperty("return");	
	        		
	        		String str = detail.toString();
	        		
	        		Log.d(tag, "download_query: " + str);
					
					String[] Res = str.split("\\|");
					if(Res != null) {
						// A failed status shows an error and stays on this screen. A single-part
						// reply with a passing status skips the table refresh but still navigates.
						// For a reply of just "|", split drops the trailing empty strings and
						// returns an empty array, so the status test is skipped and the screen
						// navigates.
						if(Res.length > 0 && getParseStatus(Res[0]) == false) { 
							ShowMessageBox(getString(R.string.msg_title), getString(R.string.loginactivity_1));
						} else {
							if(Res.length == 2) {
								mApplication.getmLeeABDBAdapter().DelAllRecordFromQuery();
								
								String[] topInfo = Res[1].split(";");
								if(topInfo == null) return;
								for (int i = 0; i < topInfo.length; i++) {
									String[] subInfo = topInfo[i].split("#");
									if(subInfo.length == 5) {
										QueryItem item = new QueryItem();
										item.Friend_ID = subInfo[0];
										item.Friend_Name = subInfo[1];
										item.Group = subInfo[2];
										item.Attr_Name = subInfo[3];
										item.Attr_Value = subInfo[4];
										
										mApplication.getmLeeABDBAdapter().AddRecordToQuery(item);
									}
								}
							}
							
							Intent myIntent = new Intent(LoginActivity.this, FindContacterActivity.class);
							startActivity(myIntent);
						}
					}   
	        	}			
	        }			
	    }, 0);	
		
		performAccess.start();
	}
	
	/**
	 * Shows a progress dialog and sends the login request on a worker thread; the handler passes
	 * the returned string to parseResult.
	 */
	private void check_password(String strEndpoint, String strNameSpace, String strName, List<String> paraList, SoapObject array, String soapAction)
	{
		showProgressDialog();
		
		SoapAccessThread performAccess = new SoapAccessThread(strEndpoint, strNameSpace, strName, paraList, array, soapAction, new SoapHandlerBase(this) {			
	        @Override				
	        public void handleMessage(Message msg) {	
	        	if(super.handlerGeneralMessage(msg)) {				
	        		Object detail = ((SoapObject) msg.obj).getProperty("return");	
	        		
	        		String str = detail.toString();
	        		
	        		Log.d(tag, "check_password: " + str);
	        		
	        		parseResult(str);
	        	}			
	        }	
	    }, 0);
		
		performAccess.start();
	}
	
	/**
	 * On a failed status, the second part is shown as the message and the password field is
	 * cleared. On success, the second part becomes the master ID. For example, "X|42", where
	 * getParseStatus("X") is true, stores 42 in the application and as the only master row,
	 * together with the email and password still in the fields.
	 */
	private void parseResult(String str)
	{
		String[] Res = str.split("\\|");
		if(Res.length == 2) {
			if(getParseStatus(Res[0]) == false) {
				ShowMessageBox(getString(R.string.msg_title), Res[1]);
				mEditTextLoginPassword.setText("");
				mEditTextEmailAddress.requestFocus();
			} else {
				mApplication.setmMasterID(Res[1]);
								
				mApplication.getmLeeABDBAdapter().DelAllRecordFromMaster();
				
				MasterItem item = new MasterItem();
				item.Master_ID = Res[1];
				item.Email = mEditTextEmailAddress.getText().toString();
				item.Password = mEditTextLoginPassword.getText().toString();
				mApplication.getmLeeABDBAdapter().AddRecordToMaster(item);
				
				// The LOGIN_SYNC_TO_CELLPHONE flag in "perference_mainmenu", false when unset,
				// decides between opening FindContacterActivity directly and running RefreshQuery,
				// whose reply handler navigates afterwards.
				SharedPreferences setting = getSharedPreferences("perference_mainmenu", Context.MODE_PRIVATE);
				if(setting.getBoolean("LOGIN_SYNC_TO_CELLPHONE", false) == false)
				{
					Intent myIntent = new Intent(this, FindContacterActivity.class);
					startActivity(myIntent);
				}
				else
				{
					RefreshQuery();
				}
			} 
		} 
	}
	
	/**
	 * Requests display settings for the master ID that parseResult set; before a successful login
	 * that ID is null.
	 */
	private void RefreshDisplay()
	{
		List<String> paraList = new ArrayList<String>();
		
		paraList.add("A0311");
		
		paraList.add(mApplication.getmMasterID());
		
		download_display("http://www.contactbook.example/WebService/app.php", "urn:MimeRel", "download_display", paraList, null,"urn:MimeRel#download_display");	
	}
	
	/**
	 * Uses the same request shape as RefreshDisplay but fetches query records; download_query then
	 * opens FindContacterActivity.
	 */
	private void RefreshQuery()
	{
		List<String> paraList = new ArrayList<String>();
		
		paraList.add("A0311");
		
		paraList.add(mApplication.getmMasterID());
		
		download_query("http://www.contactbook.example/WebService/app.php", "urn:MimeRel", "download_query", paraList, null, "urn:MimeRel#download_query");	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Only the first back-key event asks for confirmation, and repeats from a held key are
		// ignored. Confirming ends the whole process with System.exit instead of finishing this
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK&&event.getRepeatCount() == 0){
        	
			new AlertDialog.Builder(LoginActivity.this)
	                	.setTitle(getString(R.string.loginactivity_2))
	                	.setMessage(getString(R.string.loginactivity_3))
	                	.setIcon(R.drawable.messages)
	                	.setPositiveButton(getString(R.string.msg_confirm), new DialogInterface.OnClickListener() 								
	                	{ 
	                    	public void onClick(DialogInterface dialog, int whichButton)
		                    {
	                    		System.exit(0);
		              		}
	                	}) 
	                	.setNegativeButton(getString(R.string.msg_cancel), new DialogInterface.OnClickListener()
	                {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
	                }) 
	                .show();
		}	
		return false;
	}

}
