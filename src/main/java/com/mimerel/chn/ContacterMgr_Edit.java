/*
 * Loads one contact's attributes from a SOAP service, edits them, saves them and deletes the
 * contact, all within a form that the contact manager activity hosts. Creating the form starts the
 * load request at once. parseResult turns the reply into one editable row per attribute, puts the
 * name and group values into header fields instead of rows, and only then reveals the delete and
 * finish buttons. The finish button gathers every row into an attribute array for the update call.
 * Every request sends the same three leading parameters and reads a reply of the form
 * "status|payload".
 */
package com.mimerel.chn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mimerel.logic.SoapAccessThread;
import com.mimerel.logic.SoapHandlerBase;
import com.mimerel.logic.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class ContacterMgr_Edit extends IFormBase implements View.OnClickListener {
	private static String tag = "ContacterMgr_Edit";

	private LinearLayout mLinearLayout = null;
	private TextView mTextViewName = null;
	private TextView mTextViewGroup = null;
	private TextView mTextViewEditBaseInfo;
	private TextView mTextViewEditBaseInfoEx;
	private Button mButtonDelete = null;
	private Button mButtonFinish = null;
	private Button mButtonReturn = null;

	/**
	 * Holds the ";"-separated entries of the last successful load, each shaped "id#label#value" or
	 * "id#label".
	 */
	private String[] listFriendsInfo = null;

	/**
	 * One listener serves every clickable view and picks the action by comparing the clicked
	 * view's identity against the fields set in createLayoutView.
	 */
	private View.OnClickListener mViewListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == mTextViewEditBaseInfo || v == mTextViewEditBaseInfoEx
					|| v == mTextViewGroup) {
				ContacterMgr_EditBaseInfo form = new ContacterMgr_EditBaseInfo(
						(ContacterMgrActivity) mMgrActivity);
				// The sub-form starts from the current header text, and its callback writes the
				// edited values back into the header TextViews only.
				form.setParamInfo(mTextViewName.getText().toString(),
						mTextViewGroup.getText().toString(),
						new ContacterMgr_EditBaseInfo.Callback() {

							@Override
							public void paramInfo(String strName, String strGroup) {
								mTextViewName.setText(strName);
								mTextViewGroup.setText(strGroup);
							}
						});
				((ContacterMgrActivity) mMgrActivity).showFormLayer(form);
			} else if (v == mButtonDelete) {
				new AlertDialog
						.Builder(mMgrActivity)
						.setTitle(
								mMgrActivity
										.getString(R.string.msg_title))
						.setMessage(
								mMgrActivity
										.getString(R.string.contactermgr_edit_3))
						.setIcon(R.drawable.messages)
						.setPositiveButton(
								mMgrActivity
										.getString(R.string.msg_confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// The request is built only after the user confirms, with
										// the same parameter order as the load request and no
										// attribute array.
										List<String> paraList = new ArrayList<String>();
										paraList.add("A0311");
										paraList.add(((ActivityBase) mMgrActivity).mApplication
												.getmMasterID());
										paraList.add(((ContacterMgrActivity) mMgrActivity)
												.getmFriendsID());
										delete_friend(
												"http://www.contacts-service.example/WebService/app.php",
												"urn:MimeRel",
												"delete_friend",
												paraList,
												null,
												"urn:MimeRel#delete_friend");
									}
								})
						.setNegativeButton(
								mMgrActivity
										.getString(R.string.msg_cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
									}
								}).show();
			} else if (v == mButtonFinish) {
				List<String> paraList = new ArrayList<String>();
				paraList.add("A0311");
				paraList.add(((ActivityBase) mMgrActivity).mApplication
						.getmMasterID());
				paraList.add(((ContacterMgrActivity) mMgrActivity)
						.getmFriendsID());

				// The array is rebuilt from whatever rows are present at click time, so it is
				// empty if the load has not finished or failed.
				SoapObject arry = new SoapObject("", "Attr_Array");
				for (int i = 0; i < mLinearLayout.getChildCount(); i++) {
					LinearLayout subItemLayout = (LinearLayout) mLinearLayout
							.getChildAt(i);
					// Each row is assumed to be a LinearLayout whose first child is the label and
					// second the editor, matching the item layouts that parseResult inflates.
					TextView tvName = (TextView) subItemLayout.getChildAt(0);
					EditText etValue = (EditText) subItemLayout.getChildAt(1);
					Log.d(tag, tvName.getText().toString());
					Log.d(tag, etValue.getText().toString());
					// The property key is "A" plus the id tag from parseResult; a row tagged "5"
					// holding "123" sends A5 = "123".
					arry.addProperty("A" + tvName.getTag(), etValue
							.getText().toString());
				}

				update_friend_info(
						"http://www.contacts-service.example/WebService/app.php",
						"urn:MimeRel",
						"update_friend_info",
						paraList,
						arry,
						"urn:MimeRel#update_friend_info");
			} else if (v == mButtonReturn) {
				((ContacterMgrActivity) mMgrActivity).PopView();
			}
		}
	};

	/**
	 * mMgrActivity must be assigned before createLayoutView, because inflation, the casts and the
	 * load request all use it.
	 */
	public ContacterMgr_Edit(ContacterMgrActivity active) {
		mMgrActivity = active;
		createLayoutView();
	}

	@Override
	public View getLayoutView() {
		return mView;
	}

	protected void showToast(CharSequence msg) {
		Toast.makeText(mMgrActivity, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void onMenuItemSelected(int featureId, MenuItem item) {
	}

	@Override
	public void onOrientedChanged(int norient) {
	}

	@Override
	public void InitForm() {
	}

	@Override
	public void freshForm() {
	}

	@Override
	public void createLayoutMenu(Menu menu) {
	}

	@Override
	public void createLayoutView() {
		mView = LayoutInflater.from(mMgrActivity).inflate(R.layout.contactermgredit, null);
        mTextViewEditBaseInfo = (TextView) mView.findViewById(R.id.contactermgredit_textview_forwardgroup);
        mTextViewEditBaseInfoEx = (TextView) mView.findViewById(R.id.contactermgredit_textview_forwardname);
		mTextViewName = (TextView) mView.findViewById(R.id.contactermgredit_textview_name);
		mTextViewGroup = (TextView) mView.findViewById(R.id.contactermgredit_textview_group);
		mLinearLayout = (LinearLayout) mView.findViewById(R.id.contactermgredit_linearlayout_info);
		mButtonDelete = (Button) mView.findViewById(R.id.contactermgredit_button_delete);
		mButtonFinish = (Button) mView.findViewById(R.id.contactermgredit_button_finish);
		mButtonReturn = (Button) mView.findViewById(R.id.contactermgredit_button_return);

        // Listeners are attached before the request starts, so the header and buttons respond even
        // while the load is still pending.
        mTextViewEditBaseInfo.setOnClickListener(mViewListener);
        mTextViewEditBaseInfoEx.setOnClickListener(mViewListener);
        mTextViewGroup.setOnClickListener(mViewListener);
		mButtonFinish.setOnClickListener(mViewListener);
		mButtonReturn.setOnClickListener(mViewListener);
		mButtonDelete.setOnClickListener(mViewListener);

		// Parameter order is the fixed code, then the master ID from the application, then the
		// friend ID held by the host activity.
		List<String> paraList = new ArrayList<String>();
		paraList.add("A0311");
		paraList.add(((ActivityBase) mMgrActivity).mApplication.getmMasterID());
		paraList.add(((ContacterMgrActivity) mMgrActivity).getmFriendsID());

		// The load is asynchronous; rows and the delete and finish buttons appear only when
		// parseResult handles a successful reply.
		list_friend_attr_and_value(
				"http://www.contacts-service.example/WebService/app.php", 
				"urn:MimeRel",
				"list_friend_attr_and_value",
				paraList,
				null,
				"urn:MimeRel#list_friend_attr_and_value");
	}

	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}

	@Override
	public void onClick(View arg0) {
	}

	private void list_friend_attr_and_value(String strEndpoint,
			String strNameSpace, String strName, List<String> paraList,
			SoapObject array, String soapAction) {
		((ActivityBase) mMgrActivity).showProgressDialog();
		new SoapAccessThread(strEndpoint,
				strNameSpace, strName,
				paraList, array, soapAction,
				new SoapHandlerBase((ActivityBase) mMgrActivity) {
					@Override
					public void handleMessage(Message msg) {
						// The body runs only when the base handler's general check accepts the
						// message, and it expects msg.obj to be a SoapObject with a "return"
						// property.
						if (super.handlerGeneralMessage(msg)) {

							SoapObject detail = (SoapObject) msg.obj;
							Object object = detail.getProperty("return");
							String str = object.toString();
							Log.d(tag, "list_friend_attr_and_value: " + str);
							parseResult(str);
						}
					}
				}, 0x00).start();
	}

	private void parseResult(String str) {
		// Only a reply that splits into exactly two pieces is handled; a third "|" anywhere in the
		// text makes the whole reply silently ignored.
		String Res[] = str.split("\\|");
		if (Res.length == 2) {
			if(!((ActivityBase) mMgrActivity).getParseStatus(Res[0])) {
				((ActivityBase) mMgrActivity).ShowMessageBox(mMgrActivity.getString(R.string.msg_title), Res[1]);
			} else {
				// An empty payload still gives one empty entry, which becomes a single row with a
				// blank label.
				listFriendsInfo = Res[1].split(";");
				if (listFriendsInfo != null) {
					for (int i = 0; i < listFriendsInfo.length; i++) {
						View itemView = null;
						TextView tvName = null;
						EditText etValue = null;
						LayoutInflater inflater = LayoutInflater.from(mMgrActivity);

						// The layout depends on the entry's position: with five entries, index 2
						// takes the up layout, index 4 the down layout, and 0, 1 and 3 the middle
						// one. With exactly three entries, index 2 is also the last one but gets
						// the up layout, because that test comes first.
						if (i == 2){
							itemView = inflater.inflate(
									R.layout.my_upedititem, null);
							tvName = (TextView) itemView
									.findViewById(R.id.my_upedititem_textview_name);
							etValue = (EditText) itemView
									.findViewById(R.id.my_upedititem_edittext_value);
						} else if (i == listFriendsInfo.length -1){
							itemView = inflater.inflate(
									R.layout.my_downedititem, null);
							tvName = (TextView) itemView
									.findViewById(R.id.my_downedititem_textview_name);
							etValue = (EditText) itemView
									.findViewById(R.id.my_downedititem_edittext_value);
						} else {
							itemView = inflater.inflate(
									R.layout.my_middleedititem, null);
							tvName = (TextView) itemView
									.findViewById(R.id.my_middleedititem_textview_name);
							etValue = (EditText) itemView
									.findViewById(R.id.my_middleedititem_edittext_value);
						}

						// Name and group entries fill the header fields instead of the list
						boolean bAdd = true;
						// "7#Phone#555" splits into id "7", label "Phone" and value "555";
						// "7#Phone" has no value part.
						String[] personInfo = listFriendsInfo[i].split("#");
						if (personInfo.length == 3) {
							tvName.setText(StringUtils
									.getStringValue(personInfo[1]));
							etValue.setText(StringUtils
									.getStringValue(personInfo[2]));
							// The label is compared against the localized name and group strings.
							// On a match the raw value goes to the header and the row is dropped,
							// so the header value does not pass through getStringValue the way row
							// text does.
							if (StringUtils.getStringValue(personInfo[1]).equals(mMgrActivity.getString(R.string.contactermgr_edit_1))) {
								mTextViewName.setText(personInfo[2]);
								bAdd = false;
							} else if (StringUtils.getStringValue(personInfo[1]).equals(mMgrActivity.getString(R.string.contactermgr_edit_2))) {
								mTextViewGroup.setText(personInfo[2]);
								bAdd = false;
							}
						} else if (personInfo.length == 2) {
							tvName.setText(StringUtils
									.getStringValue(personInfo[1]));
							etValue.setText("");
						}
						// The tag is set for every entry, dropped ones included, and later
						// supplies the property-key suffix when saving.
						tvName.setTag(personInfo[0]);
						if (bAdd) {
							mLinearLayout.addView(itemView);
						}
						mLinearLayout.invalidate();
					}
					// The buttons become visible only after a successful status, even if no rows
					// were added.
					mButtonDelete.setVisibility(View.VISIBLE);
					mButtonFinish.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Sends the collected attribute array alongside the standard parameter list and waits for a
	 * reply in the same "status|payload" form.
	 */
	private void update_friend_info(String strEndpoint, String strNameSpace,
			String strName, List<String> paraList, SoapObject array,
			String soapAction) {
		((ActivityBase) mMgrActivity).showProgressDialog();
		new SoapAccessThread(
				strEndpoint, strNameSpace, strName,
				paraList, array, soapAction,
				new SoapHandlerBase((ActivityBase) mMgrActivity) {
					@Override
					public void handleMessage(Message msg) {
						if (super.handlerGeneralMessage(msg)) {
							SoapObject detail = (SoapObject) msg.obj;
							Object object = detail.getProperty("return");
							String Res[] = object.toString().split("\\|");
							if (Res.length == 2) {
								// A failed status shows the payload as the message text; a reply
								// not in two pieces does nothing visible.
								if(!((ActivityBase) mMgrActivity).getParseStatus(Res[0])) {
									((ActivityBase) mMgrActivity).ShowMessageBox(mMgrActivity.getString(R.string.msg_title), Res[1]);
								} else {
									((ContacterMgrActivity) mMgrActivity).PopViewEx();
								}
							}
						}
					}
				}, 0x00).start();
	}

	/**
	 * Its reply handling matches update_friend_info, but success ends the host activity instead of
	 * only leaving this form.
	 */
	private void delete_friend(String strEndpoint, String strNameSpace,
			String strName, List<String> paraList, SoapObject array,
			String soapAction) {
		((ActivityBase) mMgrActivity).showProgressDialog();
		new SoapAccessThread(strEndpoint, strNameSpace, strName, paraList,
				array, soapAction, new SoapHandlerBase(
						(ActivityBase) mMgrActivity) {
					@Override
					public void handleMessage(Message msg) {
						if (super.handlerGeneralMessage(msg)) {
							SoapObject detail = (SoapObject) msg.obj;
							Object object = detail.getProperty("return");
							String Res[] = object.toString().split("\\|");
							if (Res.length == 2) {
								if(!((ActivityBase) mMgrActivity).getParseStatus(Res[0])) {
									((ActivityBase) mMgrActivity).ShowMessageBox(mMgrActivity.getString(R.string.msg_title), Res[1]);
								} else {
									// The deleted friend's ID goes back to the caller under
									// "contacter_id" with RESULT_OK before the host activity
									// finishes.
									Intent intent = new Intent();
									Bundle bundle = new Bundle();
									bundle.putString("contacter_id", ((ContacterMgrActivity) mMgrActivity).getmFriendsID());
									intent.putExtras(bundle);
									mMgrActivity.setResult(Activity.RESULT_OK, intent);
									mMgrActivity.finish();
								}
							}
						}
					}
				}, 0x00).start();
	}
}
