/*
 * Screen for adding a contact under a chosen group, with a value for each attribute. On creation
 * it asks the web service for the master's groups and attributes. The reply is kept in ResInfo and
 * turned into one editable row per attribute; its second part is later handed to
 * ChooseGroupActivity, whose result sets mGroupID and the group label. Add and Finish both
 * validate the form and send add_friend with the name, group and row values. mbFinish, set by
 * whichever button was pressed, decides whether a success closes the screen or clears it for
 * another entry.
 */
package com.mimerel.chn;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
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

public class AddContacterActivity extends ActivityBase {
	private static String tag = "AddContacterActivity";
	
	private Button mButtonReturn;
	private Button mButtonMenu;
	private Button mButtonAdd;
	private Button mButtonFinish;
	
	private LinearLayout mLinearLayout = null; 
	/**
	 * Set by the Add or Finish button just before the request and read when the add_friend reply
	 * arrives.
	 */
	private boolean mbFinish = true;
	
	/**
	 * Pipe-split reply of list_master_group_and_attr. It stays null until the reply arrives, so
	 * the group labels do nothing before then.
	 */
	private String[] ResInfo = null;
	/**
	 * Group ID returned by ChooseGroupActivity; sent as the third add_friend parameter.
	 */
	private String mGroupID = "";
	
	private EditText mEditTextName;
	private TextView mTextViewGroup;
	private TextView mTextViewForwardGroup;
	
	private View.OnClickListener mViewListener = new View.OnClickListener(){
		public void onClick(View v) {
			if ( v == mButtonReturn ) 
			{
				finish();
			}
			else if ( v == mButtonMenu )
			{
				Intent myIntent = new Intent(AddContacterActivity.this, MainMenuActivity.class);
				startActivity(myIntent);
			}
			else if ( v == mButtonAdd ) 
			{
				mbFinish = false;
				myAddFriend();
			}
			else if ( v == mButtonFinish ) 
			{
				mbFinish = true;
				myAddFriend();
			}
			else if ( ( ( v == mTextViewGroup ) || (v == mTextViewForwardGroup) ) && ResInfo != null && ResInfo.length == 2 )
			{
				Intent myIntent = new Intent(v.getContext(), ChooseGroupActivity.class);
				
				Bundle bundle = new Bundle();   
				bundle.putString("group_and_attr_string", ResInfo[1]);
				myIntent.putExtras(bundle);
				
				// The result comes back in onActivityResult, which does not check the request
				// code.
				startActivityForResult(myIntent, 0);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		createLayoutView();
	}
	
	
	public void createLayoutView() {
		
		setContentView(R.layout.addcontacter);
		
		mButtonReturn 	= 	(Button)findViewById(R.id.addcontacter_button_return);
		mButtonMenu	=	(Button)findViewById(R.id.addcontacter_button_menu);
		mButtonAdd		= 	(Button)findViewById(R.id.addcontacter_button_add);
		mButtonFinish	= 	(Button)findViewById(R.id.addcontacter_button_finish);
		mLinearLayout = 	(LinearLayout)findViewById(R.id.addcontacter_linearlayout_info);
		mEditTextName = 	(EditText)findViewById(R.id.addcontacter_edittext_name);
		mTextViewGroup = 	(TextView)findViewById(R.id.addcontacter_textview_group);
		mTextViewForwardGroup = 	(TextView)findViewById(R.id.addcontacter_textview_forwardgroup);
		
		mButtonReturn.setOnClickListener(mViewListener);
		mButtonMenu.setOnClickListener(mViewListener);
		mButtonAdd.setOnClickListener(mViewListener);
		mButtonFinish.setOnClickListener(mViewListener);

		mTextViewGroup.setOnClickListener(mViewListener);
		mTextViewForwardGroup.setOnClickListener(mViewListener);
		
		List<String> paraList = new ArrayList<String>();    
		paraList.add( "A0311" );
		paraList.add( mApplication.getmMasterID() );
		
		list_master_group_and_attr("http://www.contacts-service.example/WebService/app.php", "urn:MimeRel", "list_master_group_and_attr", paraList, null, "urn:MimeRel#list_master_group_and_attr");
	}
	
	private void list_master_group_and_attr(String strEndpoint, String strNameSpace, String strName, List<String> paraList, SoapObject array, String soapAction) 
	{
		showProgressDialog();
		new SoapAccessThread(strEndpoint, strNameSpace, strName, paraList, array, soapAction,
				new SoapHandlerBase(this){
			public void handleMessage(Message msg) {
				// Only a message that the base handler accepts is read; its "return" property
				// holds the pipe-separated reply text.
				if ( super.handlerGeneralMessage(msg) ){
					Object detail = ((SoapObject)msg.obj).getProperty("return");
					String result = detail.toString();
					Log.d(tag, "list_master_group_and_attr: " + result);
					parseResult( result );
				}
			}},	0).start();
	}
	
	private void parseResult( String result )
	{
		// Stored in the field rather than a local because the click listener later passes
		// ResInfo[1] to the group chooser.
		ResInfo = result.split("\\|");
		if ( ResInfo.length == 2 )
		{
			if ( getParseStatus(ResInfo[0]) )
			{
				// The second part is a ';' list of '#' entries. Entries whose first field is "0"
				// make no row and are only counted; the rest become attribute rows labelled with
				// their third field.
				String[] topInfo = ResInfo[1].split(";");
				
				int iGroupNumber = 0;
				for ( int i = 0; i < topInfo.length; i++ )
				{
					String[] subInfo = topInfo[i].split("#");
					// An entry made only of '#' characters splits to an empty array and is
					// skipped.
					if ( subInfo.length < 1 )
					{
						continue;
					}
					
					if ( subInfo[0].equals("0") )
					{
						iGroupNumber++;
						continue;
					}
					
			        LayoutInflater inflater= LayoutInflater.from(this); 
			        View itemView = null;
			        TextView tvName = null;
			        EditText etValue = null;
			        // Row style: the first row after the leading "0" entries uses the top layout,
			        // the last entry the bottom layout, and the others the middle one. For
			        // example, with first fields 0,0,1,1,1, iGroupNumber reaches 2 at i = 2, so i
			        // = 2 gets top, i = 3 middle and i = 4 bottom. If the first row is also the
			        // last, the top layout wins.
			        if ( i == iGroupNumber )
			        {
			        	itemView = inflater.inflate(R.layout.my_upedititem, null);
				        tvName = (TextView)itemView.findViewById(R.id.my_upedititem_textview_name);
				        etValue= (EditText)itemView.findViewById(R.id.my_upedititem_edittext_value);
			        }
			        else if ( i == (topInfo.length - 1) )
			        {
			        	itemView = inflater.inflate(R.layout.my_downedititem, null);
				        tvName = (TextView)itemView.findViewById(R.id.my_downedititem_textview_name);
				        etValue= (EditText)itemView.findViewById(R.id.my_downedititem_edittext_value);
			        }
			        else
			        {
			        	itemView = inflater.inflate(R.layout.my_middleedititem, null);
			        	tvName = (TextView)itemView.findViewById(R.id.my_middleedititem_textview_name);
				        etValue= (EditText)itemView.findViewById(R.id.my_middleedititem_edittext_value);
			        }
					
			        // A missing third field gives an empty label.
			        tvName.setText(StringUtils.getStringValue(subInfo.length < 3 ? "" : subInfo[2]));
			        etValue.setText("");
	
					mLinearLayout.addView(itemView);
					mLinearLayout.invalidate();
				}
				
				// Add and Finish are made visible only after a successful load.
				mButtonAdd.setVisibility(View.VISIBLE);
				mButtonFinish.setVisibility(View.VISIBLE);
			}
			else
			{
				// On a failure status, the second part is the message shown to the user.
				ShowMessageBox(getString(R.string.msg_title), ResInfo[1]);
			}
		}
	}
	
	
	private void myAddFriend()
	{
		// Checks run in order: name, then group, then at least one non-blank attribute value. The
		// first failure shows its message and stops.
		if ( StringUtils.isBlank(mEditTextName.getText().toString()) )
		{
			ShowMessageBox(getString(R.string.msg_title), getString(R.string.addcontacteractivity_1));
			mEditTextName.requestFocus();
			return;
		}
		if ( StringUtils.isBlank(mTextViewGroup.getText().toString()) )
		{
			ShowMessageBox(getString(R.string.msg_title), getString(R.string.addcontacteractivity_2));
			return;
		}
		
		boolean bHaveOneAttr = false;
		for ( int i = 0; i < mLinearLayout.getChildCount(); i++ )
		{
			// Each row is taken to be a LinearLayout with the label at child 0 and the value
			// EditText at child 1, as inflated in parseResult.
			LinearLayout subItemLayout = (LinearLayout)mLinearLayout.getChildAt(i);
	        EditText etValue = (EditText)subItemLayout.getChildAt(1);
	        
	        if ( !StringUtils.isBlank(etValue.getText().toString()) )
			{
				bHaveOneAttr = true;
				break;
			}
		}
		
		if ( !bHaveOneAttr )
		{
			ShowMessageBox(getString(R.string.msg_title), getString(R.string.addcontacteractivity_3));
			return;
		}
    	
    	AddFriend();
	}
	
	private void AddFriend()
	{
		// Parameter order: fixed code, master ID, group ID, contact name.
		List<String> paraList = new ArrayList<String>();    
		paraList.add( "A0311" );
		paraList.add( mApplication.getmMasterID() );
		paraList.add( mGroupID );
		paraList.add( mEditTextName.getText().toString() );
		
		SoapObject arry = new SoapObject("", "Attr_Array");    
		for ( int i = 0; i < mLinearLayout.getChildCount(); i++ )
		{
			LinearLayout subItemLayout = (LinearLayout)mLinearLayout.getChildAt(i);
	        TextView tvName = (TextView)subItemLayout.getChildAt(0);
	        EditText etValue = (EditText)subItemLayout.getChildAt(1);
	        
	        Log.d(tag, tvName.getText().toString());
	        Log.d(tag, etValue.getText().toString());
	        
	        // Values are keyed A1, A2, ... in row order, blank ones included. For example, three
	        // rows send A1, A2 and A3.
	        arry.addProperty( "A"+(i+1), etValue.getText().toString());  
		}
		
		add_friend("http://www.contacts-service.example/WebService/app.php", "urn:MimeRel", "add_friend", paraList, arry, "urn:MimeRel#add_friend");
	}
	
	private void add_friend(String strEndpoint, String strNameSpace, String strName, List<String> paraList, SoapObject array, String soapAction) 
	{
		showProgressDialog();
		new SoapAccessThread(strEndpoint, strNameSpace, strName, paraList, array, soapAction,
				new SoapHandlerBase(this){
			public void handleMessage(Message msg) {
				if ( super.handlerGeneralMessage(msg) ){
					Object detail = ((SoapObject)msg.obj).getProperty("return");
					String[] res = detail.toString().split("\\|");
					if ( res.length == 2 )
					{
						// A failure shows the server message and keeps the entered data.
						if ( !getParseStatus(res[0]) )
						{
							ShowMessageBox(getString(R.string.msg_title), res[1]);
						}
						else
						{
							// Finish closes the screen; Add clears it for the next contact.
							if ( mbFinish )
							{
								finish();
							}
							else
							{
								clearControlContent();
							}
						}
					}
				}
			}},	0).start();
	}
	
	private void clearControlContent()
	{
		mEditTextName.setText("");
		// The group label is cleared too, so the next submit fails validation until a group is
		// chosen again, and that choice also replaces mGroupID.
		mTextViewGroup.setText("");
		for ( int i = 0; i < mLinearLayout.getChildCount(); i++ )
		{
			LinearLayout subItemLayout = (LinearLayout)mLinearLayout.getChildAt(i);
	        EditText etValue = (EditText)subItemLayout.getChildAt(1);
	        etValue.setText("");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// data is null when the chooser ends without a result intent, for example on back; the
		// group label and ID then stay as they were.
		if ( data != null )
		{
			Bundle bundle = data.getExtras();
			String strRes = bundle.getString("group_and_attr_string_ret");
			Log.d(tag, strRes);
			
			// group_id is read from the same extras and stored for AddFriend.
			mGroupID = bundle.getString("group_id");
			mTextViewGroup.setText(strRes);
		}
	}
}
