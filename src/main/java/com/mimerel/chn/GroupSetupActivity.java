/*
 * Lets the user manage groups for the current master ID. On creation it requests the group list.
 * The first six entries become non-editable rows in one container, and any later entries become
 * editable rows in a second container, each tagged with its group ID. Add, edit and delete each
 * start a SoapAccessThread with the literal code and master ID as their first parameters. Every
 * handler first requires handlerGeneralMessage to accept the message, and the reply must hold
 * exactly one '|'. Edit and delete read the group ID back from the row's tag, so every editable
 * row must carry one.
 */
package com.mimerel.chn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimerel.logic.SoapAccessThread;
import com.mimerel.logic.SoapHandlerBase;
import com.mimerel.logic.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class GroupSetupActivity extends ActivityBase {
	private static String tag = "GroupSetupActivity";

	/**
	 * Container for the first six listed groups, shown as fixed rows.
	 */
	private LinearLayout mLinearLayout = null;
	/**
	 * Container for listed groups after the sixth and for groups added on this screen; delete
	 * removes rows from here.
	 */
	private LinearLayout mLinearLayoutUserDefinedGroup = null;
	private EditText mEditTextAddNewGroup = null;
	private TextView mTextViewAddNewGroup = null;
	private Button mButtonReturn = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		createLayoutView();

		// Parameters in order: the literal code, then the master ID from the application.
		List<String> paraList = new ArrayList<String>();
		paraList.add("A0311");
		paraList.add(mApplication.getmMasterID());

		list_my_group("http://www.webservice.example/WebService/app.php",
				"urn:MimeRel", "list_my_group", paraList, null,
				"urn:MimeRel#list_my_group");
	}

	private void list_my_group(String strEndpoint, String strNameSpace, String strName, List<String> paraList,
			SoapObject array, String soapAction) {
		showProgressDialog();
		new SoapAccessThread(strEndpoint, strNameSpace, strName, paraList, array,
				soapAction, new SoapHandlerBase(this) {
					@Override
					public void handleMessage(Message msg) {
						// Nothing is built unless handlerGeneralMessage accepts the message.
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
		// The reply has the same 'status|id#name;id#name' shape as in the group list; any piece
		// count other than two is ignored.
		if (Res.length == 2) {
			if (getParseStatus(Res[0]) != true) { // failure
				ShowMessageBox(getString(R.string.msg_title), Res[1]);
			} else {// success
				String strTopInfo[] = Res[1].split(";");

				if (strTopInfo != null) {
					for (int i = 0; i < strTopInfo.length; i++) {
						String strSubInfo[] = strTopInfo[i].split("#");

						LayoutInflater layoutInflater = LayoutInflater
								.from(this);

						// Position alone picks the section. With eight entries, indices 0 to 5 go
						// to the fixed container and 6 and 7 become editable rows.
						if (i <= 5) { // out edited groups
							View view = null;
							TextView name = null;
							TextView value = null;
							TextView forwardimage = null;

							// 获取view
							if (i == 0) {
								view = layoutInflater.inflate(
										R.layout.my_upitem, null);
								name = (TextView) view
										.findViewById(R.id.my_upitem_textview_name);
								value = (TextView) view
										.findViewById(R.id.my_upitem_textview_value);
								forwardimage = (TextView) view
										.findViewById(R.id.my_upitem_textview_forwardimage);
							} else if (i == 5) {
								view = layoutInflater.inflate(
										R.layout.my_downitem, null);
								name = (TextView) view
										.findViewById(R.id.my_downitem_textview_name);
								value = (TextView) view
										.findViewById(R.id.my_downitem_textview_value);
								forwardimage = (TextView) view
										.findViewById(R.id.my_downitem_textview_forwardimage);
							} else {
								view = layoutInflater.inflate(
										R.layout.my_middleitem, null);
								name = (TextView) view
										.findViewById(R.id.my_middleitem_textview_name);
								value = (TextView) view
										.findViewById(R.id.my_middleitem_textview_value);
								forwardimage = (TextView) view
										.findViewById(R.id.my_middleitem_textview_forwardimage);
							}

							// 为控件赋值
							name.setText(strSubInfo.length > 1 ? strSubInfo[1]
									: "");

							// This listener only reacts to the add button and the return button,
							// so a tap on a fixed group name matches neither branch.
							name.setOnClickListener(mViewListener);

							// 隐藏value
							value.setVisibility(View.INVISIBLE);

							// 隐藏箭头
							forwardimage.setVisibility(View.INVISIBLE);

							// 显示View
							mLinearLayout.addView(view);
						} else { // my user defined groups
							// 获取view
							View view = layoutInflater.inflate(
									R.layout.groupsetupitem, null);
							EditText name = (EditText) view
									.findViewById(R.id.groupsetupitem_edittext_name);
							TextView edit = (TextView) view
									.findViewById(R.id.groupsetupitem_textview_edit);
							TextView delete = (TextView) view
									.findViewById(R.id.groupsetupitem_textview_delete);

							// 为控件赋值
							name.setText(strSubInfo.length > 1 ? strSubInfo[1]
									: "");
							// The tag holds the group ID, the part before '#'. Edit and delete
							// send it back as the third request parameter.
							view.setTag(strSubInfo[0]);
							// Edit and delete get separate listener instances holding the same
							// four references; onClick tells them apart by which view was clicked.
							edit.setOnClickListener(new EditAndDeleteOnClickListener(view,
									name, edit, delete));

							delete.setOnClickListener(new EditAndDeleteOnClickListener(view,
									name, edit, delete));

							// 显示View
							mLinearLayoutUserDefinedGroup.addView(view);
						}
					}
				}
			}
		}
	}

	public void createLayoutView() {
		setContentView(R.layout.groupsetup);
		mLinearLayout = (LinearLayout) findViewById(R.id.groupsetup_linearlayout);
		mLinearLayoutUserDefinedGroup = (LinearLayout) findViewById(R.id.groupsetup_linearlayout_user_defined_group);
		mEditTextAddNewGroup = (EditText) findViewById(R.id.groupsetup_edittext_addnewgroup);
		mTextViewAddNewGroup = (TextView) findViewById(R.id.groupsetup_textview_addnewgroup);
		mButtonReturn = (Button) findViewById(R.id.groupsetup_button_return);
		mTextViewAddNewGroup.setOnClickListener(mViewListener);
		mButtonReturn.setOnClickListener(mViewListener);
	}

	private View.OnClickListener mViewListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == mTextViewAddNewGroup) {
				// Focus is cleared and the keyboard hidden before the blank check, so the message
				// box is not covered.
				mEditTextAddNewGroup.clearFocus();
				// 隐藏软键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						mEditTextAddNewGroup.getWindowToken(), 0);

				// A blank name is rejected locally and no request is sent.
				if (StringUtils.isBlank(mEditTextAddNewGroup.getText()
						.toString())) {
					ShowMessageBox(getString(R.string.msg_title),
							getString(R.string.groupsetupactivity_3));
				} else {
					List<String> paraList = new ArrayList<String>();
					paraList.add("A0311");
					paraList.add(mApplication.getmMasterID());
					// The third parameter is the new group name as typed.
					paraList.add(mEditTextAddNewGroup.getText().toString());

					// The name is also passed on its own as a final parameter so the handler can
					// label the new row after the reply arrives.
					add_group("http://www.webservice.example/WebService/app.php", "urn:MimeRel",
							"add_group", paraList, null, "urn:MimeRel#add_group", mEditTextAddNewGroup.getText().toString());
				}
			} else if (v == mButtonReturn) {
				finish();
			}
		}

	};

	private void add_group(String strEndpoint, String strNameSpace, String strName, List<String> paraList,
			SoapObject array, String soapAction, final String strGroupName) {
		showProgressDialog();
		new SoapAccessThread(strEndpoint, strNameSpace, strName, paraList, array,
				soapAction, new SoapHandlerBase(this) {
					@Override
					public void handleMessage(Message msg) {
						if (super.handlerGeneralMessage(msg)) { // success
							SoapObject detail = (SoapObject) msg.obj;

							Object result = detail.getProperty("return");

							String str = result.toString();
							Log.d(tag, "add_group: " + str);
							String[] Res = str.split("\\|");
							if (Res.length == 2) {
								if (getParseStatus(Res[0]) != true) { // failure
									ShowMessageBox(getString(R.string.msg_title), Res[1]);
								} else {// success
									// The input is cleared only on success, so a failed add keeps
									// the typed name for another try.
									mEditTextAddNewGroup.setText("");

									LayoutInflater layoutInflater = LayoutInflater
											.from(GroupSetupActivity.this);

									// 获取view
									View view = layoutInflater.inflate(
											R.layout.groupsetupitem, null);
									EditText name = (EditText) view
											.findViewById(R.id.groupsetupitem_edittext_name);
									TextView edit = (TextView) view
											.findViewById(R.id.groupsetupitem_textview_edit);
									TextView delete = (TextView) view
											.findViewById(R.id.groupsetupitem_textview_delete);

									// 为控件赋值
									name.setText(strGroupName);
									// The text after '|' becomes the row's tag and so serves as
									// the group ID in later edit and delete requests.
									view.setTag(Res[1]);
									edit.setOnClickListener(new EditAndDeleteOnClickListener(view,
											name, edit, delete));

									delete.setOnClickListener(new EditAndDeleteOnClickListener(view,
											name, edit, delete));

									// 显示View
									mLinearLayoutUserDefinedGroup.addView(view);
								}
							}
						}

					}
				}, 0).start();
	}

	/**
	 * The row already shows the edited text in its EditText, so the handler only reports the reply
	 * text, in both the success and the failure branch.
	 */
	private void edit_group(String strEndpoint, String strNameSpace, String strName, List<String> paraList,
			SoapObject array, String soapAction) {
		showProgressDialog();
		new SoapAccessThread(strEndpoint, strNameSpace, strName, paraList, array,
				soapAction, new SoapHandlerBase(this) {
					@Override
					public void handleMessage(Message msg) {
						if (super.handlerGeneralMessage(msg)) { // success
							SoapObject detail = (SoapObject) msg.obj;

							Object result = detail.getProperty("return");

							String str = result.toString();
							Log.d(tag, "edit_group: " + str);
							String[] Res = str.split("\\|");
							if (Res.length == 2) {
								if (getParseStatus(Res[0]) != true) { // failure
									ShowMessageBox(getString(R.string.msg_title), Res[1]);
								} else {// success
									ShowMessageBox(getString(R.string.msg_title), Res[1]);
								}
							}
						}

					}
				}, 0).start();
	}

	/**
	 * convertView is the row to drop; it is removed only after a successful reply, so a failure
	 * leaves it in place.
	 */
	private void delete_group(String strEndpoint, String strNameSpace, String strName, List<String> paraList,
			SoapObject array, String soapAction, final View convertView) {
		showProgressDialog();
		new SoapAccessThread(strEndpoint, strNameSpace, strName, paraList, array,
				soapAction, new SoapHandlerBase(this) {
					@Override
					public void handleMessage(Message msg) {
						if (super.handlerGeneralMessage(msg)) { // success
							SoapObject detail = (SoapObject) msg.obj;

							Object result = detail.getProperty("return");

							String str = result.toString();
							Log.d(tag, "delete_group: " + str);
							String[] Res = str.split("\\|");
							if (Res.length == 2) {
								if (getParseStatus(Res[0]) != true) { // failure
									ShowMessageBox(getString(R.string.msg_title), Res[1]);
								} else {// success
									// 删除convertView
									mLinearLayoutUserDefinedGroup.removeView(convertView);

									ShowMessageBox(getString(R.string.msg_title), Res[1]);
								}
							}
						}

					}
				}, 0).start();
	}

	/**
	 * Serves both the edit and the delete control of one editable row, keeping that row's view so
	 * the group ID can be read from its tag.
	 */
	public class EditAndDeleteOnClickListener implements View.OnClickListener {
		private View convertView;
		private EditText groupName;
		private TextView edit;
		private TextView delete;

		public EditAndDeleteOnClickListener(View convertView, EditText groupName, TextView edit, TextView delete) {
			this.convertView = convertView;
			this.groupName = groupName;
			this.edit = edit;
			this.delete = delete;
		}

		@Override
		public void onClick(View v) {
			if (v == edit) {
				// An edited name that is blank is rejected without a request.
				if (StringUtils.isBlank(groupName.getText().toString())) {
					ShowMessageBox(getString(R.string.msg_title),
							getString(R.string.groupsetupactivity_1));
				} else {
					List<String> paraList = new ArrayList<String>();
					paraList.add("A0311");
					paraList.add(mApplication.getmMasterID());
					// Edit sends the group ID from the row tag, then the new name as it stands in
					// the row's EditText.
					paraList.add((String) convertView.getTag());
					paraList.add(groupName.getText().toString());

					edit_group("http://www.webservice.example/WebService/app.php", "urn:MimeRel",
							"edit_group", paraList, null, "urn:MimeRel#edit_group");
				}
			} else if (v == delete) {
				// Delete first asks for confirmation. Only the positive button sends the request,
				// and the negative button leaves the row untouched.
				new AlertDialog.Builder(GroupSetupActivity.this)
				.setTitle(getString(R.string.msg_title))
				.setMessage(getString(R.string.groupsetupactivity_2))
				.setIcon(R.drawable.messages)
				.setPositiveButton(getString(R.string.msg_confirm),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dia,
							int whichButton) {
						List<String> paraList = new ArrayList<String>();
						paraList.add("A0311");
						paraList.add(mApplication.getmMasterID());
						paraList.add((String) convertView.getTag());

						delete_group("http://www.webservice.example/WebService/app.php",
								"urn:MimeRel", "delete_group", paraList,
								null, "urn:MimeRel#delete_group",
								convertView);
					}
				})
				.setNegativeButton(getString(R.string.msg_cancel),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dia,
							int whichButton) {
						// do nothing
					}
				})
				.show();
			}
		}

	}
}
