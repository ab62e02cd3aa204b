/*
 * Registration screen that checks the name, email and both password fields in a fixed order and
 * stops at the first failure. A failure shows a message box and moves focus to the field at fault.
 * Valid input is sent as a positional parameter list to the service's "register" method on a
 * SoapAccessThread while a progress dialog shows. The thread's handler passes the reply's "return"
 * text to parseResult. That method shows the server's message and, on success, closes the screen
 * once the message is confirmed.
 */
package com.mimerel.chn;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

/**
 * 注册新用户Activity
 */
public class RegisterActivity extends ActivityBase {
	private static String tag = "RegisterActivity";

	private EditText mEditTextName;
	private EditText mEditTextEmail;
	private EditText mEditTextPassword;
	private EditText mEditTextRepeatPassword;
	private Button mButtonRegister;
	private Button mButtonReturn;

	/**
	 * One listener serves both buttons and tells them apart by object identity.
	 */
	private View.OnClickListener mViewListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v == mButtonReturn) {
				finish();
			} else if (v == mButtonRegister) {
				register();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createLayoutView();
	}

	public void createLayoutView() {
		setContentView(R.layout.register);

		mEditTextName = (EditText) findViewById(R.id.register_edittext_name);
		mEditTextEmail = (EditText) findViewById(R.id.register_edittext_email);
		mEditTextPassword = (EditText) findViewById(R.id.register_edittext_password);
		mEditTextRepeatPassword = (EditText) findViewById(R.id.register_edittext_repeatpassword);
		mButtonRegister = (Button) findViewById(R.id.register_button_register);
		mButtonReturn = (Button) findViewById(R.id.register_button_return);

		mButtonRegister.setOnClickListener(mViewListener);
		mButtonReturn.setOnClickListener(mViewListener);
	}

	/**
	 * Only the first failing check reports. For example, a blank name together with a malformed
	 * email shows only the name message.
	 */
	private void register() {
		String strName = mEditTextName.getText().toString();
		String strEmail = mEditTextEmail.getText().toString();
		String strPassword = mEditTextPassword.getText().toString();

		if (StringUtils.isBlank(strName)) {
			ShowMessageBox(getString(R.string.msg_title), getString(R.string.registeractivity_1));
			mEditTextName.requestFocus();
		} else if (StringUtils.isBlank(strEmail)) {
			ShowMessageBox(getString(R.string.msg_title), getString(R.string.registeractivity_2));
			mEditTextEmail.requestFocus();
		} else if (!StringUtils.isEmailAddress(strEmail)) {
			ShowMessageBox(getString(R.string.msg_title), getString(R.string.registeractivity_3));
			mEditTextEmail.requestFocus();
		} else if (StringUtils.isBlank(strPassword)) {
			ShowMessageBox(getString(R.string.msg_title), getString(R.string.registeractivity_4));
			mEditTextPassword.requestFocus();
		} else if (StringUtils.isBlank(mEditTextRepeatPassword.getText().toString())) {
			ShowMessageBox(getString(R.string.msg_title), getString(R.string.registeractivity_5));
			mEditTextRepeatPassword.requestFocus();
		} else if (!strPassword.equals(mEditTextRepeatPassword.getText().toString())) {
			ShowMessageBox(getString(R.string.msg_title), getString(R.string.msg_passwordnotmatch));
			mEditTextRepeatPassword.requestFocus();
		} else {
			// The service reads these parameters by position: the constant code first, then name,
			// email and password. AppTestBase.register sends them in the same order.
			List<String> paraList = new ArrayList<String>();
			paraList.add("A0311");
			paraList.add(strName);
			paraList.add(strEmail);
			paraList.add(strPassword);

			register("http://www.contactbook.example/WebService/app.php", "urn:MimeRel", "register", paraList, null, "urn:MimeRel#register");
		}
	}

	private void register(String strEndpoint, String strNameSpace, String strName, List<String> paraList, SoapObject array, String soapAction) {
		// The progress dialog is shown before the thread starts, so it is already up while the
		// call is in flight.
		showProgressDialog();
		new SoapAccessThread(strEndpoint, strNameSpace, strName, paraList, array, soapAction, new SoapHandlerBase(this) {
			@Override
			public void handleMessage(Message msg) {
				// Only when the base class accepts the message is msg.obj treated as a SoapObject
				// and its "return" property read. AccountTest shows that an unreachable service or
				// a reply without return ends in the soaphandlerbase_1 message box instead.
				if (super.handlerGeneralMessage(msg)) {
					Object detail = ((SoapObject) msg.obj).getProperty("return");
					String str = detail.toString();
					Log.d(tag, "register: " + str);
					parseResult(str);
				}
			}
		}, 0).start();
	}

	/**
	 * The reply is split on a literal pipe and must give exactly "status|message". A reply with no
	 * pipe, or with two such as "a|b|c", shows nothing at all.
	 */
	private void parseResult(String str) {
		String[] Res = str.split("\\|");
		if (Res.length == 2) {
			// A failed status shows the server's message and leaves the form open for another try,
			// as with a duplicate email in AccountTest. A successful one finishes the screen only
			// when the confirm button is pressed.
			if (!getParseStatus(Res[0])) {
				ShowMessageBox(getString(R.string.msg_title), Res[1]);
			} else {
				new AlertDialog.Builder(this)
				.setTitle(getString(R.string.msg_title))
				.setMessage(Res[1])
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
