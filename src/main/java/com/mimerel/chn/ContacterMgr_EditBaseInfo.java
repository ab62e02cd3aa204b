/*
 * Edits a friend's name and group, loading the current values from a SOAP service when the form is
 * built and sending changes back. The constructor inflates the layout and starts a background list
 * request. The reply is split into records that fill the name field and group label and are kept
 * in mStrBasicInfo. Tapping either group view opens a chooser fed with those records. Tapping
 * finish checks the name, reports it to the registered callback, maps the group label back to an
 * ID and posts an update that closes the view on success. Finish does nothing until setParamInfo
 * has stored a callback.
 */
package com.mimerel.chn;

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
import android.widget.TextView;

import com.mimerel.logic.SoapAccessThread;
import com.mimerel.logic.SoapHandlerBase;
import com.mimerel.logic.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class ContacterMgr_EditBaseInfo extends IFormBase implements View.OnClickListener{

	private static String tag = "ContacterMgr_EditBaseInfo";
	
	private TextView mTextViewSelectGroup = null;
	private TextView mTextViewGroup = null;
	
	private EditText mEdittextName = null;
	
	private Button mButtonFinish = null;
	private Button mButtonReturn = null;

	private String mStrName = "";
	private String mStrGroup = "";

	private Callback mCallback = null;
	
	/**
	 * Records from the list reply, each split on '#'. Entry 0 holds the name in its third field.
	 * Later entries are groups: ID in the second field, name in the third, and a first field of
	 * "1" marks the current group. The array stays null until a successful reply arrives.
	 */
	private String[] mStrBasicInfo = null;
	
	public interface Callback {
		void paramInfo(String strName, String strGroup);
	}
	
	public ContacterMgr_EditBaseInfo(ContacterMgrActivity active){
		this.mMgrActivity = active;
		createLayoutView();
	}
	
	private View.OnClickListener mViewListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if (v == mTextViewSelectGroup || v == mTextViewGroup) {
				ContacterMgr_ChooseGroup form = new ContacterMgr_ChooseGroup((ContacterMgrActivity)mMgrActivity);
				form.setParamInfo(mStrBasicInfo, new ContacterMgr_ChooseGroup.Callback() {		
					@Override
					public void paramInfo(int iSelIndex) {
						// The chooser's index is applied straight to mStrBasicInfo, and that
						// record's third field becomes the shown group.
						String[] subInfo = mStrBasicInfo[iSelIndex].split("#");
						mStrGroup = subInfo[2];
						mTextViewGroup.setText(mStrGroup);
					}
				});
				((ContacterMgrActivity)mMgrActivity).showFormLayer(form);
			} else if (v == mButtonFinish) {
				if (mCallback != null) {
					// A blank name only shows a message box: the callback is not called and no
					// request is sent.
					if (StringUtils.isBlank(mEdittextName.getText().toString())) {
						((ContacterMgrActivity)mMgrActivity).ShowMessageBox(mMgrActivity.getString(R.string.msg_title),
								mMgrActivity.getString(R.string.contactermgr_editbaseinfo_1));
					} else {
						mCallback.paramInfo(StringUtils.getStringValue(mEdittextName.getText().toString()), 
								StringUtils.getStringValue(mTextViewGroup.getText().toString()));
						
						// The service reads these positionally: fixed code, master ID, friend ID,
						// the raw typed name, then the group ID.
						List<String> paraList = new ArrayList<String>();
						paraList.add("A0311"); 
						paraList.add(((ActivityBase)mMgrActivity).mApplication.getmMasterID());	
						paraList.add(((ContacterMgrActivity)mMgrActivity).getmFriendsID());	
						paraList.add(mEdittextName.getText().toString());	
						// The ID is looked up from the label text. A label not found among the
						// loaded groups, or any label before the list reply arrives, gets the
						// default ID.
						paraList.add(getGroupIDByGroupName(mTextViewGroup.getText().toString()));
						update_friend_basic_info("http://www.contacts-service.example/WebService/app.php", 
								"urn:MimeRel", 
								"update_friend_basic_info", paraList, null, "urn:MimeRel#update_friend_basic_info");		
					}
				}
			} else if (v == mButtonReturn) {
				((ContacterMgrActivity)mMgrActivity).PopView();
			}
		}
	}; 

	@Override
	public void InitForm() {

	}

	@Override
	public void createLayoutMenu(Menu menu) {

	}

	@Override
	public void createLayoutView() {
		// Runs from the constructor, so the views exist before setParamInfo is called. Each time
		// the form is built, a fresh list request is fired.
		this.mView = LayoutInflater.from(this.mMgrActivity).inflate(R.layout.contactermgreditbaseinfo, null);
		mTextViewSelectGroup = (TextView)mView.findViewById(R.id.contactermgreditbaseinfo_textview_forwardgroup);
		mTextViewGroup = (TextView)mView.findViewById(R.id.contactermgreditbaseinfo_textview_group);
		
		mEdittextName = (EditText)mView.findViewById(R.id.contactermgreditbaseinfo_edittext_name);
		
		mButtonFinish = (Button)mView.findViewById(R.id.contactermgreditbaseinfo_button_finish);
		mButtonReturn = (Button)mView.findViewById(R.id.contactermgreditbaseinfo_button_return);
		
		mTextViewGroup.setOnClickListener(mViewListener);
		mTextViewSelectGroup.setOnClickListener(mViewListener);
		mButtonFinish.setOnClickListener(mViewListener);
		mButtonReturn.setOnClickListener(mViewListener);
		
		List<String> paraList = new ArrayList<String>();
		paraList.add("A0311"); 
		paraList.add(((ActivityBase)mMgrActivity).mApplication.getmMasterID());	
		paraList.add(((ContacterMgrActivity)mMgrActivity).getmFriendsID());
		
		list_friend_basic("http://www.contacts-service.example/WebService/app.php", 
				"urn:MimeRel", 
				"list_friend_basic", paraList, null, "urn:MimeRel#list_friend_basic");
	}
	
	private void list_friend_basic(String strEndpoint, String strNameSpace, String strName,
			List<String> paraList, SoapObject array, String soapAction) {
		((ActivityBase)mMgrActivity).showProgressDialog();
		// The reply reaches handleMessage on the handler. Only when handlerGeneralMessage returns
		// true is the "return" property read and parsed.
		SoapAccessThread thread = new SoapAccessThread(strEndpoint, strNameSpace, strName, paraList,
				array, soapAction, new SoapHandlerBase((ActivityBase) mMgrActivity) {

					@Override
					public void handleMessage(Message msg) {
						
						if (super.handlerGeneralMessage(msg)) {
							SoapObject so = (SoapObject) msg.obj;
							final Object detail = so.getProperty("return");
							String str = detail.toString();	
							Log.d(tag, "list_friend_basic: " + str);
							parseResult(str);
						}
					}
				}, 0);
		thread.start();
	}
	
	private void parseResult(String str) {	
		// A reply must be "status|payload"; anything not splitting into exactly two parts is
		// dropped without notice. For example, payload "x#y#Tom;1#5#Work;0#6#Home" sets the name
		// to "Tom" and the label to "Work". The "Home" record is kept only for lookups.
		String Res[] = str.split("\\|");
		if (Res.length == 2) {
			if (((ActivityBase) mMgrActivity).getParseStatus(Res[0]) == false) {			
				((ActivityBase) mMgrActivity).ShowMessageBox(mMgrActivity.getString(R.string.msg_title), Res[1]);
			} else {
				// mStrBasicInfo is replaced only when getParseStatus accepts the status. On
				// failure the previous array stays in place.
				mStrBasicInfo = Res[1].split(";");
				if (mStrBasicInfo != null) {
					for (int i = 0; i < mStrBasicInfo.length; ++i) {
						String[] subInfo = mStrBasicInfo[i].split("#");
						if (i == 0) {
							if (subInfo.length == 3) {
								mStrName = subInfo[2];
								mEdittextName.setText(mStrName);
							}
						} else if (i >= 1) {
							if (subInfo.length == 3) {
								// If several groups carry "1", the last one in the list sets the
								// label.
								if (subInfo[0].equals("1")) {
									mStrGroup = subInfo[2];
									mTextViewGroup.setText(mStrGroup);
								}
							}						
						} 
					}
				}

			}
		}
	}
	
	/**
	 * Scans the group records from index 1 and returns the second field of the first record whose
	 * third field equals the name exactly. With the example payload, "Work" yields "5".
	 */
	private String getGroupIDByGroupName(String strGroupName) {
		if (mStrBasicInfo != null) {
			for (int i = 0; i < mStrBasicInfo.length; ++i) {
				String[] subInfo = mStrBasicInfo[i].split("#");	
				if (i >= 1) {
					if (subInfo.length == 3) {						
						if (subInfo[2].equals(strGroupName)) {
							Log.d(tag, "GroupID: " + subInfo[1]);
							return subInfo[1];
						}
					}						
				} 
			}
			//如果没有找到，返回默认值
			return "6";
		}	
		return "6";
	}
	
	private void update_friend_basic_info(String strEndpoint, String strNameSpace, String strName,
			List<String> paraList, SoapObject array, String soapAction) {
		
		((ActivityBase)mMgrActivity).showProgressDialog();
		// On an accepted status, the server's message is shown and the view is popped. On a
		// rejected one, only the message is shown. A malformed reply leaves the form open with no
		// message.
		SoapAccessThread thread = new SoapAccessThread(strEndpoint, strNameSpace, strName, paraList,
				array, soapAction, new SoapHandlerBase((ActivityBase) mMgrActivity) {

					@Override
					public void handleMessage(Message msg) {

						if (super.handlerGeneralMessage(msg)) {
							SoapObject so = (SoapObject) msg.obj;
							final Object detail = so.getProperty("return");

							String str = detail.toString();	
							String Res[] = str.split("\\|");
							if (Res.length == 2) {
								if (((ActivityBase) mMgrActivity).getParseStatus(Res[0]) == false) {							
									((ActivityBase) mMgrActivity).ShowMessageBox(mMgrActivity.getString(R.string.msg_title), Res[1]);
								} else {
									((ActivityBase)mMgrActivity).ShowMessageBox(mMgrActivity.getString(R.string.msg_title), Res[1]);
									
									((ContacterMgrActivity)mMgrActivity).PopView();
								}
							}
							
						}
					}
				}, 0);
		thread.start();
	}
	
	@Override
	public View getLayoutView() {
		return this.mView;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false leaves key handling to the caller.
		return false;
	}

	@Override
	public void onMenuItemSelected(int featureId, MenuItem item) {
		
	}

	@Override
	public void onOrientedChanged(int norient) {
		
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	public void freshForm() {

	}

	@Override
	public void onClick(View v) {

	}
	
	/**
	 * Writes straight into the views. A list reply that arrives after this call overwrites the
	 * name and group again, because parseResult sets the same views.
	 */
	public void setParamInfo(String strName, String strGroup, Callback callback) {
		mStrName = strName;
		mStrGroup = strGroup;	
		mEdittextName.setText(mStrName);
		mTextViewGroup.setText(strGroup);
		mCallback = callback;
	}
}
