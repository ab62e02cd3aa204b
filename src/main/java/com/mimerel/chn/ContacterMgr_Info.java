/*
 * Shows one contact's details as a stack of label/value rows and turns the phone and email rows
 * into enabled call, SMS and email buttons. The constructor builds the view at once. When the
 * application's getmNetStatus() is true, displayFriend sends a SOAP request on a SoapAccessThread,
 * and parseResult fills the rows when the handler gets the reply. Otherwise the rows come from the
 * activity's mContacterInfoList and the edit button is hidden. Both paths write mTelphoneNumber
 * and mEmailAddress, which the button listener later reads. freshForm repeats the network path.
 */
package com.mimerel.chn;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimerel.logic.QueryItem;
import com.mimerel.logic.SoapAccessThread;
import com.mimerel.logic.SoapHandlerBase;
import com.mimerel.logic.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Every member casts mMgrActivity to ContacterMgrActivity or to ActivityBase, so the activity
 * passed to the constructor must satisfy both casts.
 */
public class ContacterMgr_Info extends IFormBase implements OnClickListener {
	private static String tag = "ContacterMgr_Info";
	
	private Button				mButtonEdit;
	private Button				mButtonTelphone;
	private Button				mButtonMessage;
	private Button				mButtonEmail;
	private Button				mButtonReturn;
	private TextView			mTextViewName;
	
	private LinearLayout		mLinearLayout = null;
	
	/**
	 * Assigned only together with enabling the call and SMS buttons, so those buttons become
	 * clickable only after a phone row has supplied a value; mEmailAddress follows the same rule
	 * for the email button.
	 */
	private String				mTelphoneNumber = "";
	private String				mEmailAddress = "";
	
	/**
	 * One listener serves all five buttons and dispatches on the identity of the clicked view; the
	 * class's own onClick below is empty and is not attached to any view here.
	 */
	private OnClickListener		mViewListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == mButtonEdit) {
				ContacterMgr_Edit	lContacterMgr_Form;
				
				// Opens the edit form as a new layer inside the hosting activity instead of
				// starting another activity.
				lContacterMgr_Form = new ContacterMgr_Edit((ContacterMgrActivity)mMgrActivity);
				((ContacterMgrActivity)mMgrActivity).showFormLayer(lContacterMgr_Form);
			} else if (v == mButtonTelphone) {
				Intent	intent;
				String	lTelphone;
				
				lTelphone = "tel:" + mTelphoneNumber;
				// ACTION_CALL dials directly rather than only opening the dialer; for example,
				// mTelphoneNumber "123" gives the URI "tel:123".
				intent = new Intent(Intent.ACTION_CALL,Uri.parse(lTelphone));  
				mMgrActivity.startActivity(intent);
			} else if (v == mButtonMessage) {
				Intent	intent;
				String	lMessage;
				
				// The smsto: URI with ACTION_SENDTO opens a messaging app addressed to the same
				// number that the call button uses.
				lMessage = "smsto:" + mTelphoneNumber;
				intent = new Intent(Intent.ACTION_SENDTO,Uri.parse(lMessage));  
				mMgrActivity.startActivity(intent);
			} else if (v == mButtonEmail) {
				Intent	email;
				String	m_mailbox[] = new String[2];
				String	mailsubject;
				String	body;
				
				email = new Intent(android.content.Intent.ACTION_SEND);   
				email.setType("plain/text");
				m_mailbox[0] = mEmailAddress;
				m_mailbox[1] = mEmailAddress;
				mailsubject = "PhoneBook";
				body = mMgrActivity.getString(R.string.contactermgr_info_3);
				email.putExtra(android.content.Intent.EXTRA_EMAIL, m_mailbox);
				email.putExtra(android.content.Intent.EXTRA_SUBJECT, mailsubject); 
				email.putExtra(android.content.Intent.EXTRA_TEXT, body); 
				// createChooser lets the user pick a mail app; the chooser title and the body text
				// both come from string resources.
				mMgrActivity.startActivity(Intent.createChooser(email, mMgrActivity.getString(R.string.contactermgr_info_4))); 
			} else if (v == mButtonReturn) {
				// Return closes the whole hosting activity, not just this form.
				mMgrActivity.finish();
			}
		}
	};
	
	/**
	 * Because the view is built here, the request or the cached rows start as soon as the form is
	 * created, before getLayoutView is ever called.
	 */
	public ContacterMgr_Info(ContacterMgrActivity active) {
		mMgrActivity = active;
		createLayoutView();
	}
	
	@Override
	public void InitForm() {
		
	}

	@Override
	public void createLayoutMenu(Menu menu) {
	}

	@Override
	public void createLayoutView() {
		// Inflated with a null root, so the layout parameters come from whatever container later
		// receives getLayoutView().
		mView	= LayoutInflater.from(mMgrActivity).inflate(R.layout.contactermgrinfo, null);
		
		mTextViewName = (TextView)mView.findViewById(R.id.contactermgrinfo_textview_name);
		mButtonEdit = (Button)mView.findViewById(R.id.contactermgrinfo_button_menu);
		mButtonTelphone = (Button)mView.findViewById(R.id.contactermgrinfo_button_telphone);
		mButtonMessage = (Button)mView.findViewById(R.id.contactermgrinfo_button_message);
		mButtonEmail = (Button)mView.findViewById(R.id.contactermgrinfo_button_email);
		mLinearLayout = (LinearLayout)mView.findViewById(R.id.contactermgrinfo_linearlayout_info);
		
		mButtonReturn = (Button)mView.findViewById(R.id.contactermgrinfo_button_return);
		
		mButtonEdit.setOnClickListener(mViewListener);
		mButtonTelphone.setOnClickListener(mViewListener);
		mButtonMessage.setOnClickListener(mViewListener);
		mButtonEmail.setOnClickListener(mViewListener);
		mButtonReturn.setOnClickListener(mViewListener);

		// Starting state: the contact buttons are disabled and show the d11_03 background with a
		// text label. A matching phone or email row later swaps in the icon background and clears
		// the text.
		mButtonTelphone.setEnabled(false);
		mButtonMessage.setEnabled(false);
		mButtonEmail.setEnabled(false);
		mButtonTelphone.setBackgroundResource(R.drawable.d11_03);
		mButtonTelphone.setText(R.string.contactermgrinfo_3);
		mButtonMessage.setBackgroundResource(R.drawable.d11_03);
		mButtonMessage.setText(R.string.contactermgrinfo_4);
		mButtonEmail.setBackgroundResource(R.drawable.d11_03);
		mButtonEmail.setText(R.string.contactermgrinfo_5);
	
		// When getmNetStatus() is true the rows come from the server. Otherwise they are rebuilt
		// from the cached mContacterInfoList and editing is not offered.
		if (((ActivityBase)mMgrActivity).mApplication.getmNetStatus()) {
			displayFriend();
		} else {
			mButtonEdit.setVisibility(View.GONE);
			
			if (((ContacterMgrActivity)mMgrActivity).mContacterInfoList != null) {
				// Each QueryItem is one attribute of the same contact. The first item yields two
				// rows: an up row with the Group value, then its own attribute row, which is a
				// down row when the list has one item and a middle row otherwise. The last item
				// gives a down row and every other item a middle row. For example, three items
				// give up, middle, middle, down.
				for (int i = 0; i < ((ContacterMgrActivity)mMgrActivity).mContacterInfoList.size(); i++) {
					QueryItem	lQueryData; 
					
					lQueryData = ((ContacterMgrActivity)mMgrActivity).mContacterInfoList.get(i);
					
					LayoutInflater	inflater;
					inflater = LayoutInflater.from(mMgrActivity);

					// Overwritten on every pass, so the header ends up showing the last item's
					// Friend_Name.
					mTextViewName.setText(lQueryData.Friend_Name);
					
					View			itemLayout;
					TextView		txt_name;
					TextView		txt_value;
					TextView		txt_forward_image;
					if (i == 0) {
						itemLayout = inflater.inflate(R.layout.my_upitem, null);
						txt_name = (TextView)itemLayout.findViewById(R.id.my_upitem_textview_name);
				        txt_value = (TextView)itemLayout.findViewById(R.id.my_upitem_textview_value);
				        txt_forward_image = (TextView)itemLayout.findViewById(R.id.my_upitem_textview_forwardimage);
				        
				        txt_name.setText(StringUtils.getStringValue(mMgrActivity.getString(R.string.contactermgr_info_1)));
				        txt_value.setText(StringUtils.getStringValue(lQueryData.Group));
				        txt_forward_image.setVisibility(View.GONE);
				        
				        mLinearLayout.addView(itemLayout);
				        mLinearLayout.invalidate();
				        
						if (((ContacterMgrActivity)mMgrActivity).mContacterInfoList.size() == 1) {
							itemLayout = inflater.inflate(R.layout.my_downitem, null);
							txt_name = (TextView)itemLayout.findViewById(R.id.my_downitem_textview_name);
					        txt_value = (TextView)itemLayout.findViewById(R.id.my_downitem_textview_value);
					        txt_forward_image = (TextView)itemLayout.findViewById(R.id.my_downitem_textview_forwardimage);
						} else {
							itemLayout = inflater.inflate(R.layout.my_middleitem, null);
							txt_name = (TextView)itemLayout.findViewById(R.id.my_middleitem_textview_name);
					        txt_value = (TextView)itemLayout.findViewById(R.id.my_middleitem_textview_value);
					        txt_forward_image = (TextView)itemLayout.findViewById(R.id.my_middleitem_textview_forwardimage);
						}
				        
				        txt_name.setText(StringUtils.getStringValue(lQueryData.Attr_Name));
				        txt_value.setText(StringUtils.getStringValue(lQueryData.Attr_Value));
				        txt_forward_image.setVisibility(View.GONE);
				        
				        // In this cached path a phone row is found by an exact label match against
				        // contactermgr_info_2, while parseResult matches contactermgr_info_6; an
				        // email row matches contactermgr_info_7 in both paths. A later matching
				        // row overwrites the value taken from an earlier one.
				        if (StringUtils.getStringValue(lQueryData.Attr_Name).equals(mMgrActivity.getString(R.string.contactermgr_info_2))) {
							mTelphoneNumber = lQueryData.Attr_Value;
							mButtonTelphone.setEnabled(true);
							mButtonMessage.setEnabled(true);
							mButtonTelphone.setBackgroundResource(R.drawable.btn_phone);
							mButtonTelphone.setText(null);
							mButtonMessage.setBackgroundResource(R.drawable.btn_sms);
							mButtonMessage.setText(null);
						} else if (StringUtils.getStringValue(lQueryData.Attr_Name).equals(mMgrActivity.getString(R.string.contactermgr_info_7))) {
							mEmailAddress = lQueryData.Attr_Value;
							mButtonEmail.setEnabled(true);
							mButtonEmail.setBackgroundResource(R.drawable.btn_email);
							mButtonEmail.setText(null);
						}
				        
				        mLinearLayout.addView(itemLayout);
				        mLinearLayout.invalidate();
					} else if (i == (((ContacterMgrActivity)mMgrActivity).mContacterInfoList.size() - 1)) {
						itemLayout = inflater.inflate(R.layout.my_downitem, null);
						txt_name = (TextView)itemLayout.findViewById(R.id.my_downitem_textview_name);
				        txt_value = (TextView)itemLayout.findViewById(R.id.my_downitem_textview_value);
				        txt_forward_image = (TextView)itemLayout.findViewById(R.id.my_downitem_textview_forwardimage);
				        
				        txt_name.setText(StringUtils.getStringValue(lQueryData.Attr_Name));
				        txt_value.setText(StringUtils.getStringValue(lQueryData.Attr_Value));
				        txt_forward_image.setVisibility(View.GONE);
				        
				        if (StringUtils.getStringValue(lQueryData.Attr_Name).equals(mMgrActivity.getString(R.string.contactermgr_info_2))) {
							mTelphoneNumber = lQueryData.Attr_Value;
							mButtonTelphone.setEnabled(true);
							mButtonMessage.setEnabled(true);
							mButtonTelphone.setBackgroundResource(R.drawable.btn_phone);
							mButtonTelphone.setText(null);
							mButtonMessage.setBackgroundResource(R.drawable.btn_sms);
							mButtonMessage.setText(null);
						} else if (StringUtils.getStringValue(lQueryData.Attr_Name).equals(mMgrActivity.getString(R.string.contactermgr_info_7))) {
							mEmailAddress = lQueryData.Attr_Value;
							mButtonEmail.setEnabled(true);
							mButtonEmail.setBackgroundResource(R.drawable.btn_email);
							mButtonEmail.setText(null);
						}
				        
				        mLinearLayout.addView(itemLayout);
				        mLinearLayout.invalidate();
					} else {
						itemLayout = inflater.inflate(R.layout.my_middleitem, null);
						txt_name = (TextView)itemLayout.findViewById(R.id.my_middleitem_textview_name);
				        txt_value = (TextView)itemLayout.findViewById(R.id.my_middleitem_textview_value);
				        txt_forward_image = (TextView)itemLayout.findViewById(R.id.my_middleitem_textview_forwardimage);
				        
				        txt_name.setText(StringUtils.getStringValue(lQueryData.Attr_Name));
				        txt_value.setText(StringUtils.getStringValue(lQueryData.Attr_Value));
				        txt_forward_image.setVisibility(View.GONE);
				        
				        if (StringUtils.getStringValue(lQueryData.Attr_Name).equals(mMgrActivity.getString(R.string.contactermgr_info_2))) {
							mTelphoneNumber = lQueryData.Attr_Value;
							mButtonTelphone.setEnabled(true);
							mButtonMessage.setEnabled(true);
							mButtonTelphone.setBackgroundResource(R.drawable.btn_phone);
							mButtonTelphone.setText(null);
							mButtonMessage.setBackgroundResource(R.drawable.btn_sms);
							mButtonMessage.setText(null);
						} else if (StringUtils.getStringValue(lQueryData.Attr_Name).equals(mMgrActivity.getString(R.string.contactermgr_info_7))) {
							mEmailAddress = lQueryData.Attr_Value;
							mButtonEmail.setEnabled(true);
							mButtonEmail.setBackgroundResource(R.drawable.btn_email);
							mButtonEmail.setText(null);
						}
				        
				        mLinearLayout.addView(itemLayout);
				        mLinearLayout.invalidate();
					}
				}
			}
		}
	}

	
	private void displayFriend() {
		// Clears the earlier rows first, so freshForm can call this again without duplicating
		// them. The header name and the button states are not reset here.
		mLinearLayout.removeAllViews();
		mLinearLayout.invalidate();
		
		List<String> lParm = new ArrayList<String>();
		// Positional parameters are sent in this order: the constant code, the application's
		// master id, then the friend id held by the activity.
		lParm.add("A0311");
		lParm.add(((ActivityBase)mMgrActivity).mApplication.getmMasterID());
		lParm.add(((ContacterMgrActivity)mMgrActivity).getmFriendsID());
		
		String strEndpoint	= "http://www.phonebook.example/WebService/app.php";
		String strNameSpace	= "urn:PhoneBook";
		String strName	= "display_friend"; 
		// The SOAP action is the namespace and the method name joined by '#'.
		String strAction= strNameSpace + "#" + strName;
		display_friend( strEndpoint, 	strNameSpace, 	strName, 	lParm, null,  	strAction);
	}

	@Override
	public View getLayoutView() {
		return mView;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key, so this form consumes none of them.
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
	public void onClick(View v) {
	}
	
	private void display_friend(String strEndpoint, String strNameSpace, String strName, List<String> parmVector, SoapObject soapObject, String strSoapAction)
	{	    
	    SoapHandlerBase 	mHandler;
	        
	    ((ActivityBase)mMgrActivity).showProgressDialog();
	    // The reply is read only when the base handlerGeneralMessage(msg) returns true. In that
	    // case msg.obj must be a SoapObject with a "return" property, whose string form is passed
	    // to parseResult.
	    mHandler = new SoapHandlerBase((ActivityBase)mMgrActivity) {
			@Override
			public void handleMessage(Message msg) {
				if (super.handlerGeneralMessage(msg)) {
					Object result ;
					SoapObject rpc;
					
					rpc = (SoapObject)msg.obj;
					// Get the return value
					result = rpc.getProperty("return");
					String str = result.toString();
	
					Log.d(tag, "display_friend: " + str);
					parseResult(str);
				}
			}
	    };
	    // Starting the thread runs the request off the calling thread; its outcome arrives through
	    // mHandler.
	    new SoapAccessThread(strEndpoint, strNameSpace,	strName,	parmVector, soapObject,	strSoapAction, mHandler, 0).start();
	}

	private void parseResult(String str) {
		String[]	Res;
		
		// The reply is a status and a payload separated by '|'. Anything that does not split into
		// exactly two parts is silently ignored; for example, a payload that itself contains '|'
		// gives three parts and builds nothing.
		Res = str.split("\\|"); 
		if (Res.length == 2) {
			// getParseStatus judges the status part. On failure the payload is shown as the
			// message text and no rows are built.
			if (!((ActivityBase)mMgrActivity).getParseStatus(Res[0])) {
				((ActivityBase)mMgrActivity).ShowMessageBox(mMgrActivity.getString(R.string.msg_title), Res[1]);
				return;
			} else {
				// The payload is a ';'-separated list of entries, each in the form label#value.
				String[]	listFriendsInfo = Res[1].split(";");
				if (listFriendsInfo != null) {
					for (int i = 0; i < listFriendsInfo.length; i++) {
						String[]	personInfo;
						
						// The -1 limit keeps trailing empty fields, so "x#" yields ["x", ""] and
						// personInfo[1] exists. An entry with no '#' has no index 1 and throws.
						personInfo = listFriendsInfo[i].split("#", -1);
						
						LayoutInflater	inflater;
						inflater = LayoutInflater.from(mMgrActivity);
						
						// Entry 0, and any entry whose label equals contactermgr_info_5, only sets
						// the header name. Every other entry becomes a row: index 1 is the up row,
						// the last index is the down row and the rest are middle rows. For
						// example, "h#N;a#1;b#2" sets the header to N, then adds an up row for a
						// and a down row for b. With only two entries, the single row is an up
						// row.
						if ((i != 0) && !personInfo[0].equals(mMgrActivity.getString(R.string.contactermgr_info_5))) {
							View			itemLayout;
							TextView		txt_name;
							TextView		txt_value;
							TextView		txt_forward_image;
							
							if (i == 1) {
								itemLayout = inflater.inflate(R.layout.my_upitem, null);
								txt_name = (TextView)itemLayout.findViewById(R.id.my_upitem_textview_name);
						        txt_value = (TextView)itemLayout.findViewById(R.id.my_upitem_textview_value);
						        txt_forward_image = (TextView)itemLayout.findViewById(R.id.my_upitem_textview_forwardimage);
							} else if (i == (listFriendsInfo.length - 1)) {
								itemLayout = inflater.inflate(R.layout.my_downitem, null);
								txt_name = (TextView)itemLayout.findViewById(R.id.my_downitem_textview_name);
						        txt_value = (TextView)itemLayout.findViewById(R.id.my_downitem_textview_value);
						        txt_forward_image = (TextView)itemLayout.findViewById(R.id.my_downitem_textview_forwardimage);
							} else {
								itemLayout = inflater.inflate(R.layout.my_middleitem, null);
								txt_name = (TextView)itemLayout.findViewById(R.id.my_middleitem_textview_name);
						        txt_value = (TextView)itemLayout.findViewById(R.id.my_middleitem_textview_value);
						        txt_forward_image = (TextView)itemLayout.findViewById(R.id.my_middleitem_textview_forwardimage);
							}
					        
							txt_name.setText(StringUtils.getStringValue(personInfo[0]));
					        txt_value.setText(StringUtils.getStringValue(personInfo[1]));
					        txt_forward_image.setVisibility(View.GONE);
					        
					        if (StringUtils.getStringValue(personInfo[0]).equals(mMgrActivity.getString(R.string.contactermgr_info_6))) {
								mTelphoneNumber = personInfo[1];
								mButtonTelphone.setEnabled(true);
								mButtonMessage.setEnabled(true);
								mButtonTelphone.setBackgroundResource(R.drawable.btn_phone);
								mButtonTelphone.setText(null);
								mButtonMessage.setBackgroundResource(R.drawable.btn_sms);
								mButtonMessage.setText(null);
							} else if (StringUtils.getStringValue(personInfo[0]).equals(mMgrActivity.getString(R.string.contactermgr_info_7))) {
								mEmailAddress = personInfo[1];
								mButtonEmail.setEnabled(true);
								mButtonEmail.setBackgroundResource(R.drawable.btn_email);
								mButtonEmail.setText(null);
							}
					        
					        mLinearLayout.addView(itemLayout);
					        mLinearLayout.invalidate();
						} else {
							// The header takes the raw value, without passing it through
							// getStringValue as the row fields do.
							mTextViewName.setText(personInfo[1]);
						}
					}
				}
			}
		}
	}

	@Override
	public void freshForm() {
		displayFriend();
	}
}
