/*
 * Displays the user's profile from a SOAP service and saves edited attributes back. Name, email
 * and password go into fixed text views, and every further attribute becomes an editable row.
 * createLayoutView binds the views and calls my_list_my_profile, which clears old rows and
 * requests the profile; the reply reaches parseResult through a SoapHandlerBase, which builds the
 * rows. The save button collects each row's tag and text into an Attr_Array and sends it with
 * update_my_profile, whose reply appears in a message box. Tapping the header or the password
 * opens MyBaseInfoModifyActivity with the current values, and any return from it reloads the
 * profile.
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

public class MyBaseInfoActivity extends ActivityBase
{
	private static String tag = "MyBaseInfoActivity";

	/**
	 * Both return buttons only finish the activity.
	 */
	private Button mButtonReturn2;
	private Button mButtonReturn;
	/**
	 * Holds the attribute rows built by parseResult; the save code requires each child to be a
	 * LinearLayout with the label at index 0 and the EditText at index 1.
	 */
	private LinearLayout mLinearLayout;

	private TextView mTextViewForwardModifyBaseInfo;
	private TextView mTextViewName;
	private TextView mTextViewEmail;
	private TextView mTextViewPassword;
	
	private Button mButtonModifyAndSave;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		createLayoutView();
	}
	
	public void createLayoutView() 
	{
		setContentView(R.layout.mybaseinfo);
        mTextViewForwardModifyBaseInfo = (TextView) findViewById(R.id.mybaseinfo_textview_forwardmodifybaseinfo);
		mButtonModifyAndSave = (Button) findViewById(R.id.mybaseinfo_button_saveandmodify);
        mButtonReturn2 = (Button) findViewById(R.id.mybaseinfo_button_return2);
		mButtonReturn = (Button) findViewById(R.id.mybaseinfo_button_return);
		mLinearLayout = (LinearLayout) findViewById(R.id.mybaseinfo_linearlayout_info);
		mTextViewName = (TextView) findViewById(R.id.mybaseinfo_textview_name);
		mTextViewEmail = (TextView) findViewById(R.id.mybaseinfo_textview_email);
		mTextViewPassword = (TextView) findViewById(R.id.mybaseinfo_textview_password);
		mTextViewPassword.setOnClickListener(mViewListener);

		mTextViewForwardModifyBaseInfo.setOnClickListener(mViewListener);
		mButtonModifyAndSave.setOnClickListener(mViewListener);
		mButtonReturn2.setOnClickListener(mViewListener);
		mButtonReturn.setOnClickListener(mViewListener);
		
		// The profile is requested on every creation, and rows appear only after the asynchronous
		// reply arrives.
		my_list_my_profile();
	}
	

	private View.OnClickListener mViewListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// The displayed text is passed as extras, so the modify screen starts from whatever
			// the last parsed reply put into these views.
			if (v == mTextViewForwardModifyBaseInfo || v == mTextViewPassword)
			{
				Intent myIntent = new Intent(v.getContext(), MyBaseInfoModifyActivity.class);
				Bundle bundle = new Bundle(); 
				bundle.putString("name", mTextViewName.getText().toString());
				bundle.putString("email", mTextViewEmail.getText().toString());
				bundle.putString("password", mTextViewPassword.getText().toString());
				myIntent.putExtras(bundle);
				// Started for a result so that onActivityResult reloads the profile after the
				// modify screen closes.
				startActivityForResult(myIntent, 0); 
				return;
			}

			if (v == mButtonModifyAndSave)
			{
				List<String> paraList = new ArrayList<String>();
				SoapObject array = null;
				paraList.add("A0311");
				paraList.add(mApplication.getmMasterID());

				// Rows are added in layout order, which is the reply's record order from index 3
				// onward.
				array = new SoapObject("", "Attr_Array");
				for (int i = 0; i < mLinearLayout.getChildCount(); i++)
				{
					LinearLayout subItemLayout = (LinearLayout)mLinearLayout.getChildAt(i);
					TextView tvName = (TextView)subItemLayout.getChildAt(0); 	
					EditText etValue = (EditText)subItemLayout.getChildAt(1); 
					Log.d(tag, tvName.getText().toString()); 
					Log.d(tag, etValue.getText().toString()); 
					// The property name is "A" plus the record id stored as the EditText's tag, so
					// id 7 gives A7 with the edited text as its value; name, email and password
					// are not sent in this array.
					array.addProperty("A" + etValue.getTag(),
							etValue.getText().toString());
				}

				update_my_profile("http://www.app-service.example/WebService/app.php",
						"urn:MimeRel",
						"update_my_profile",	
						paraList,
						array,
						"urn:MimeRel#update_my_profile");
			}
			else if (v == mButtonReturn2)
			{
				finish();
			}
			else if (v == mButtonReturn)
			{
				finish();
			}
		}
	};
	
	private void my_list_my_profile()
	{
		// Old rows are removed before the new request, so a reload does not append a second set of
		// rows after the first.
		if(mLinearLayout.getChildCount() > 0)
		{
			mLinearLayout.removeAllViews();
		}
		List<String> paraList = new ArrayList<String>();
		paraList.add("A0311");
		paraList.add(mApplication.getmMasterID());
		list_my_profile("http://www.app-service.example/WebService/app.php",
				"urn:MimeRel", 
				"list_my_profile", 
				paraList, 
				null, 
				"urn:MimeRel#list_my_profile");
	}
	
	/**
	 * Shows the progress dialog and starts a SoapAccessThread; the anonymous handler passes the
	 * reply string to parseResult without logging its content.
	 */
	private void list_my_profile(String strEndpoint, 
			String strNameSpace, 
			String strName, 
			List<String> paraList, 
			SoapObject array, 
			String soapAction)
	{
		showProgressDialog();
		SoapHandlerBase handler = new SoapHandlerBase(MyBaseInfoActivity.this) 
		{
			@Override
			public void handleMessage(Message msg) 
			{
				if (super.handlerGeneralMessage(msg))
				{
					SoapObject object = (SoapObject) msg.obj;
					Object detail = object.getProperty("return");
					String str = detail.toString();
					// The response carries the password, so it is not logged.
					Log.d(tag, "list_my_profile: received");
					parseResult(str);
				}
			}
		};
		
		SoapAccessThread soapThread = new SoapAccessThread(strEndpoint,
				strNameSpace,
				strName, 	
				paraList,
				array,
				soapAction,
				handler, 
				0);		
	    
		soapThread.start();
	}
		
	/**
	 * Records 0 to 2 fill name, email and password from field 2, or with empty text when a record
	 * has fewer than three fields. Each later record becomes an editable row with field 0 as tag,
	 * field 1 as label and field 2 as value. Record 3 gets the top row layout, the last record the
	 * bottom layout and the rest the middle one. With exactly four records, record 3 is both first
	 * and last, and the i == 3 test gives it the top layout.
	 */
	private void parseResult(String str)
	{
		// Reply is "status|records"; records are separated by ';', fields by '#'.
		String[] Res = str.split("\\|");
		// A reply that does not split into exactly two parts adds no rows and leaves the fixed
		// views unchanged.
		if(Res.length == 2)
		{
			if(getParseStatus(Res[0]) != true)
			{
				ShowMessageBox(getString(R.string.msg_title), Res[1]);
			}
			else
			{
				String[] strTopInfo = Res[1].split(";");
				if(strTopInfo != null)
				{
					for (int i = 0; i < strTopInfo.length; i++)
					{
						LayoutInflater inflater = LayoutInflater.from(this);
						String[] subInfo = strTopInfo[i].split("#");
						if (i == 0)
						{
	    	    			mTextViewName.setText((subInfo.length >= 3) ? subInfo[2] : "");
						}
						else if (i == 1)
						{
	    	    			mTextViewEmail.setText((subInfo.length >= 3) ? subInfo[2] : "");
						}
						else if (i == 2)
						{
	    	    			mTextViewPassword.setText((subInfo.length >= 3) ? subInfo[2] : "");
						}
	    				else 
	    				{
	    					View myView = null;
	    					TextView tvName = null;
	    					EditText etValue = null;
	    					
	    					if (i == 3)
	    					{
		    					myView = inflater.inflate(R.layout.my_upedititem, null);
		    					tvName = (TextView)myView.findViewById(R.id.my_upedititem_textview_name);
		    					etValue = (EditText)myView.findViewById(R.id.my_upedititem_edittext_value);
	    					}
	    					else if (i == strTopInfo.length -1)
	    					{
			    				myView = inflater.inflate(R.layout.my_downedititem, null);
			    				tvName = (TextView)myView.findViewById(R.id.my_downedititem_textview_name);
			    				etValue = (EditText)myView.findViewById(R.id.my_downedititem_edittext_value);
	    					}
							else
	    					{
			    				myView = inflater.inflate(R.layout.my_middleedititem, null);
		    					tvName = (TextView)myView.findViewById(R.id.my_middleedititem_textview_name);
			    				etValue = (EditText)myView.findViewById(R.id.my_middleedititem_edittext_value);
	    					}

	    					// Each row record needs at least two '#' fields, because field 1 is
	    					// read unconditionally here.
	    					tvName.setText(StringUtils.getStringValue(subInfo[1]));
	    					// The tag holds the record id, which the save code turns into the
	    					// property name.
	    					etValue.setTag(subInfo[0]);
	    	    			if(subInfo.length > 2)
	    	    			{
	    	    				etValue.setText(StringUtils.getStringValue(subInfo[2]));
	    	    			}
	    	    			else
	    	    			{
	    	    				etValue.setText(StringUtils.getStringValue(""));
	    	    			}
	    	    			mLinearLayout.addView(myView);
	    	    			mLinearLayout.invalidate();
	    				}
					}
				}
			}
		}
	}

    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    { 
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads on every return, whatever the result code or data, so changes made on the modify
        // screen show up here.
        my_list_my_profile();
    } 
	
	/**
	 * Sends the row values as the Attr_Array object along with the positional parameters, using
	 * the same background thread pattern as list_my_profile.
	 */
	private void update_my_profile(String strEndpoint, 
			String strNameSpace, 
			String strName, 
			List<String> paraList, 
			SoapObject array, 
			String soapAction)
	{
		showProgressDialog();
		SoapHandlerBase handler = new SoapHandlerBase(MyBaseInfoActivity.this) 
		{
			@Override
			public void handleMessage(Message msg) 
			{
				if (super.handlerGeneralMessage(msg))
				{
					SoapObject object = (SoapObject) msg.obj;
					Object detail = object.getProperty("return");
					String str = detail.toString();
					Log.d(tag, "update_my_profile: " + str);

					String[] Res = str.split("\\|");	
					// A two-part reply shows its message part whatever the status, and a reply of
					// any other shape shows nothing.
					if(Res.length == 2)
					{
						if(getParseStatus(Res[0]) != true)
						{
							ShowMessageBox(getString(R.string.msg_title), Res[1]);
						}
						else
						{	
							ShowMessageBox(getString(R.string.msg_title), Res[1]);
						}
					}
				}
			}
		};
		
		SoapAccessThread soapThread = new SoapAccessThread(strEndpoint,
				strNameSpace,
				strName, 	
				paraList,
				array,
				soapAction,
				handler, 
				0);		
	    
		soapThread.start();
	}
}
