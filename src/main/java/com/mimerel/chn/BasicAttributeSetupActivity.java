/*
 * Lets the user toggle a set of block options for one basic attribute and sends the choice back to
 * the SOAP service. onCreate reads the 'attr_id' and 'attr_name' extras sent by
 * AttributeSetupActivity, shows the name in a tip and requests the option list. parseResult turns
 * each entry into a checkbox row. The finish button gathers every checkbox state into a SoapObject
 * and posts it through basic_attr_block, which closes the screen unless the server reports a
 * failure.
 */
package com.mimerel.chn;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimerel.logic.SoapAccessThread;
import com.mimerel.logic.SoapHandlerBase;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class BasicAttributeSetupActivity extends ActivityBase {
	private static String tag = "BasicAttributeSetupActivity";
	
	private TextView mTextViewMaskTip;
	
	private LinearLayout mLinearLayoutAttr = null;
	private Button mButtonFinish = null;
	private Button mButtonReturn;
	
	private String mStrAttrID = "";
	private String mStrAttrName = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		createLayoutView();
    	
		mStrAttrID = getIntent().getStringExtra("attr_id");
		mStrAttrName = getIntent().getStringExtra("attr_name");
    	
    	// The tip is the attribute name placed between two string resources.
    	mTextViewMaskTip.setText(getString(R.string.basicattributesetupactivity_1) 
    			+ mStrAttrName + getString(R.string.basicattributesetupactivity_2));
    	
    	List<String> paraList = new ArrayList<String>();
    	paraList.add("A0311");
    	paraList.add(mApplication.getmMasterID());
    	paraList.add(mStrAttrID);
    	
    	list_basic_attr_block("http://ws.example/WebService/app.php", "urn:SampleService", "list_basic_attr_block", 
    			paraList, 
    			null, "urn:SampleService#list_basic_attr_block");
	}
	
	private void list_basic_attr_block(String strEndpoint, String strNameSpace, String strName, 
			List<String> paraList, SoapObject array, String soapAction){
		showProgressDialog();
		
		SoapHandlerBase handler = new SoapHandlerBase(this) {
            @Override
            public void handleMessage(Message msg) {
            	if(super.handlerGeneralMessage(msg)) {
					Object detail = ((SoapObject)msg.obj).getProperty("return"); 
					String str = detail.toString();Log.d(tag, "list_basic_attr_block: " + str);
					parseResult(str);
				}
            }
        };

        // 启动线程来执行任务
        SoapAccessThread myThread = new SoapAccessThread(strEndpoint, strNameSpace, strName, 
        		paraList, array, soapAction, handler, 0);
        myThread.start();
	}
	
	/**
	 * Expects 'status|payload', where payload is a ';'-separated list of 'checked#id#label'
	 * entries. A failure status or a malformed reply adds no rows and shows no message. Example:
	 * '1#7#Email' gives a checked box labelled Email and tagged '7'; '0#8#SMS' gives an unchecked
	 * box tagged '8'.
	 */
	private void parseResult(String str) {
		String[] Res = str.split("\\|");
		if(Res.length == 2){
			if(getParseStatus(Res[0])){
				String[] strTopInfo = Res[1].split(";");
				if(strTopInfo != null){
					for(int i = 0; i < strTopInfo.length; i++){
						LayoutInflater inflater = LayoutInflater.from(this);
						View itemView = null;
						CheckBox cbCheck = null;
						
						// The first row uses the 'up' layout and the last row the 'down' layout.
						// With a single entry, the i == 0 test wins, so that row gets the 'up'
						// layout.
						if(i == 0){
							itemView = inflater.inflate(R.layout.my_upgroupitem, null);
							cbCheck = (CheckBox)itemView.findViewById(R.id.my_upgroupitem_checkbox);
						}
						else if(i == strTopInfo.length - 1){
							itemView = inflater.inflate(R.layout.my_downgroupitem, null);
							cbCheck = (CheckBox)itemView.findViewById(R.id.my_downgroupitem_checkbox);
						}
						else{
							itemView = inflater.inflate(R.layout.my_middlegroupitem, null);
							cbCheck = (CheckBox)itemView.findViewById(R.id.my_middlegroupitem_checkbox);
						}
						
						String[] subInfo = strTopInfo[i].split("#");
						// Only three-part entries set the checked state and the label; other
						// entries stay unchecked and unlabelled. The tag is set outside this
						// check.
						if(subInfo.length == 3){
							if(subInfo[0].trim().equals("1")){
								cbCheck.setChecked(true);
							}
							cbCheck.setText(subInfo[2]);
						}
						// The tag holds the option id, which the finish handler prefixes with 'A'
						// to name the SOAP property.
						cbCheck.setTag(subInfo[1]);
						cbCheck.setOnClickListener(mViewListener);
						mLinearLayoutAttr.addView(itemView);
						mLinearLayoutAttr.invalidate();
					}
				}
			}
		}
	}

	public void createLayoutView() {
		setContentView(R.layout.basicattributesetup);
		
		mLinearLayoutAttr = (LinearLayout)findViewById(R.id.basicattributesetup_linearlayout);
		mButtonFinish = (Button)findViewById(R.id.basicattributesetup_button_finish);
		mButtonReturn = (Button)findViewById(R.id.basicattributesetup_button_return);
		mTextViewMaskTip = (TextView)findViewById(R.id.basicattributesetup_textview_masktipinfo);
		
		mButtonFinish.setOnClickListener(mViewListener);
		mButtonReturn.setOnClickListener(mViewListener);
	}
	
	/**
	 * Closes the screen on success and also when the reply does not split into exactly two parts.
	 * Only a failure status keeps the screen open and shows the server's message.
	 */
	private void basic_attr_block(String strEndpoint, String strNameSpace, String strName, 
			List<String> paraList, SoapObject array, String soapAction){
		showProgressDialog();
		
		SoapHandlerBase handler = new SoapHandlerBase(this) {
            @Override
            public void handleMessage(Message msg) {
            	if(super.handlerGeneralMessage(msg)) {
					Object detail = ((SoapObject)msg.obj).getProperty("return"); 
					String str = detail.toString();Log.d(tag, "basic_attr_block: " + str);
					String[] Res = str.split("\\|");
					if (Res.length == 2 && !getParseStatus(Res[0])) {
						ShowMessageBox(getString(R.string.msg_title), Res[1]);
					} else {
						finish();
					}
				}
            }
        };

        // 启动线程来执行任务
        SoapAccessThread myThread = new SoapAccessThread(strEndpoint, strNameSpace, strName, 
        		paraList, array, soapAction, handler, 0);
        myThread.start();
	}
	
	private View.OnClickListener mViewListener = new View.OnClickListener() {
		@Override
        public void onClick(View v) {
			if (v == mButtonReturn) {
				finish();
			}
			else if(v == mButtonFinish){
				List<String> paraList = new ArrayList<String>();
				paraList.add("A0311");
				paraList.add(mApplication.getmMasterID());
				paraList.add(mStrAttrID);
				
				// Each row becomes one property named 'A' plus the option id, with value Y or N.
				// For example, a checked box tagged '7' gives A7=Y.
				SoapObject arry = new SoapObject("", "Attr_Array");
				CheckBox cbCheck = null;
				for(int i = 0; i < mLinearLayoutAttr.getChildCount(); i++){
					// Assumes each row's root is a LinearLayout whose first child is the checkbox.
					// A row layout built differently would make these casts fail.
					LinearLayout childlayout = (LinearLayout)mLinearLayoutAttr.getChildAt(i);
					cbCheck = (CheckBox)childlayout.getChildAt(0);
					
					arry.addProperty(
							"A" + cbCheck.getTag(), 
							(cbCheck.isChecked() ? "Y" : "N"));
				}
				
				basic_attr_block("http://ws.example/WebService/app.php", "urn:SampleService", "basic_attr_block", 
						paraList, 
						arry, "urn:SampleService#basic_attr_block");
			}
        }
	};
}
