/*
 * Shows the attributes fetched from a SOAP web service and lets the user add, rename and delete
 * user-defined ones. onCreate builds the views and then requests the list. Each request method
 * shows a progress dialog, starts a SoapAccessThread and handles the reply in a SoapHandlerBase
 * subclass. That handler checks the message with handlerGeneralMessage before splitting the text
 * on '|' into a status part and a payload. The first twenty list entries become tappable rows that
 * open BasicAttributeSetupActivity, and later entries become editable rows with their own edit and
 * delete listeners.
 */
package com.mimerel.chn;

import android.content.Context;
import android.content.Intent;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

public class AttributeSetupActivity extends ActivityBase {
	private static String tag = "AttributeSetupActivity";
	
	private LinearLayout mLinearLayout = null;
	private LinearLayout mLinearLayoutUserDefinedAttr = null;
	
	private EditText mEditTextAddNewAttr = null;
	private TextView mTextViewAddNewAttr = null;
	
	private Button mButtonReturn;
	/**
	 * Filled in parseResult only for the first twenty entries, so user-defined attributes never
	 * get an entry here. mViewListener reads it to pass the name together with the tapped row's
	 * id.
	 */
	private Map<String, Object> mMapIDToName = new HashMap<String, Object>();	// <属性编号，属性名>;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		createLayoutView();
    	
    	// Every request in this class starts with the same two parameters: the fixed code string
    	// and the master id held by the application object.
    	List<String> paraList = new ArrayList<String>();
    	paraList.add("A0311");
    	paraList.add(mApplication.getmMasterID());
    	
    	list_my_attr("http://ws.example/WebService/app.php", "urn:SampleService", "list_my_attr", 
    			paraList, 
    			null, "urn:SampleService#list_my_attr");
	}

	public void createLayoutView() {
		setContentView(R.layout.attributesetup);
		
		mLinearLayout = (LinearLayout)findViewById(R.id.attributesetup_linearlayout);
		mLinearLayoutUserDefinedAttr = (LinearLayout)findViewById(R.id.attributesetup_linearlayout_user_defined_attr);
		
		mEditTextAddNewAttr = (EditText)findViewById(R.id.attributesetup_edittext_addnewattr);
		
		mTextViewAddNewAttr = (TextView)findViewById(R.id.attributesetup_textview_addnewattr);
		
		mButtonReturn = (Button)findViewById(R.id.attributesetup_button_return);
		
		mTextViewAddNewAttr.setOnClickListener(mViewListener);
		mButtonReturn.setOnClickListener(mViewListener);
	}
	
	/**
	 * Shows the progress dialog and then runs the list request on its own thread. The reply comes
	 * back through handleMessage, which passes the text of the 'return' property to parseResult,
	 * so views are built from the handler rather than from the worker thread.
	 */
	private void list_my_attr(String strEndpoint, String strNameSpace, String strName, 
			List<String> paraList, SoapObject array, String soapAction){
		showProgressDialog();
		
		SoapHandlerBase handler = new SoapHandlerBase(this) {
            @Override
            public void handleMessage(Message msg) {
            	// Only when handlerGeneralMessage accepts the message is msg.obj cast to
            	// SoapObject and read.
            	if(super.handlerGeneralMessage(msg)) {
					Object detail = ((SoapObject)msg.obj).getProperty("return"); 
					String str = detail.toString();Log.d(tag, "list_my_attr: " + str);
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
	 * Expects a reply of the form status|payload, where payload is a ';'-separated list of
	 * 'id#name' entries. A reply that does not split into exactly two parts is dropped without any
	 * message. For example, a status accepted by getParseStatus followed by '|1#Age;2#Height'
	 * yields two basic rows tagged '1' and '2'.
	 */
	private void parseResult(String str) {
		String[] Res = str.split("\\|");
		if(Res.length == 2){
			if(!getParseStatus(Res[0])){
				ShowMessageBox(getString(R.string.msg_title), Res[1]);
			}
			else{
				String[] strTopInfo = Res[1].split(";");
				if(strTopInfo != null){
					for(int i = 0; i < strTopInfo.length; i++){
						String[] strSubInfo = strTopInfo[i].split("#");
						LayoutInflater inflater = LayoutInflater.from(this);
						View itemView = null;
						// the first 20 entries are basic attributes, the rest are user-defined
						if(i <= 19){
							TextView tvName = null;
							TextView tvValue;
							TextView tvForwardImage;
							// Index 0 gets the 'up' item layout, index 19 the 'down' layout and
							// indices 1 to 18 the 'middle' layout. With fewer than twenty entries,
							// no row gets the 'down' layout.
							if(i == 0){
								itemView = inflater.inflate(R.layout.my_upitem, null);
								tvName = (TextView) itemView.findViewById(R.id.my_upitem_textview_name);
								tvValue = (TextView) itemView.findViewById(R.id.my_upitem_textview_value);
								tvForwardImage = (TextView) itemView.findViewById(R.id.my_upitem_textview_forwardimage);
							}
							else if(i == 19){
								itemView = inflater.inflate(R.layout.my_downitem, null);
								tvName = (TextView) itemView.findViewById(R.id.my_downitem_textview_name);
								tvValue = (TextView) itemView.findViewById(R.id.my_downitem_textview_value);
								tvForwardImage = (TextView) itemView.findViewById(R.id.my_downitem_textview_forwardimage);
							}
							else{
								itemView = inflater.inflate(R.layout.my_middleitem, null);
								tvName = (TextView) itemView.findViewById(R.id.my_middleitem_textview_name);
								tvValue = (TextView) itemView.findViewById(R.id.my_middleitem_textview_value);
								tvForwardImage = (TextView) itemView.findViewById(R.id.my_middleitem_textview_forwardimage);
							}
							tvName.setText(strSubInfo[1]);
							// Basic rows show only the name. INVISIBLE hides the value field but
							// keeps its space in the row.
							tvValue.setVisibility(View.INVISIBLE);
							
							itemView.setOnClickListener(mViewListener);
							// The tag carries the attribute id, so mViewListener can tell which
							// row was tapped and look up its name in mMapIDToName.
							itemView.setTag(strSubInfo[0]);
							mMapIDToName.put(strSubInfo[0], strSubInfo[1]);
							mLinearLayout.addView(itemView);
						}
						else{
							// User-defined rows put the name in an EditText, so it can be changed
							// in place and then sent by the row's edit control.
							itemView = inflater.inflate(R.layout.attrsetupitem, null);
							EditText etName = (EditText)itemView.findViewById(R.id.attrsetupitem_edittext_name);
							TextView tvEdit = (TextView)itemView.findViewById(R.id.attrsetupitem_textview_edit);
							TextView tvDelete = (TextView)itemView.findViewById(R.id.attrsetupitem_textview_delete);
							
							// A user-defined entry such as '25#' or '25' splits to a single
							// element, so the name field is left empty instead of reading a
							// missing part.
							etName.setText(strSubInfo.length < 2 ? "" : strSubInfo[1]);
							itemView.setTag(strSubInfo[0]);
							
							// Edit and delete each get their own listener instance holding the
							// same row references. The instance compares the clicked view to
							// choose between the two actions.
							tvEdit.setOnClickListener(new EditAndDeleteOnClickListener(itemView, etName, tvEdit, tvDelete));
							tvDelete.setOnClickListener(new EditAndDeleteOnClickListener(itemView, etName, tvEdit, tvDelete));
							
							mLinearLayoutUserDefinedAttr.addView(itemView);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Sends the new attribute name. On success, the server's payload becomes the new row's id tag,
	 * and the row is appended locally instead of the whole list being reloaded. strAttrName is
	 * final so the anonymous handler can fill the row with the name that was sent.
	 */
	private void add_attr(String strEndpoint, String strNameSpace, String strName, 
			List<String> paraList, SoapObject array, String soapAction, final String strAttrName){
		showProgressDialog();
		
		SoapHandlerBase handler = new SoapHandlerBase(this) {
            @Override
            public void handleMessage(Message msg) {
            	if(super.handlerGeneralMessage(msg)) {
					Object detail = ((SoapObject)msg.obj).getProperty("return"); 
					String str = detail.toString();Log.d(tag, "add_attr: " + str);
					String[] Res = str.split("\\|");
					if(Res.length == 2){
						if(!getParseStatus(Res[0])){
							ShowMessageBox(getString(R.string.msg_title), Res[1]);
						}
						else{
							// The input is cleared only on success, so after a failed add the
							// typed text is still there to retry.
							mEditTextAddNewAttr.setText("");
							View itemView = LayoutInflater.from(AttributeSetupActivity.this).inflate(R.layout.attrsetupitem, null);
							EditText etName = (EditText)itemView.findViewById(R.id.attrsetupitem_edittext_name);
							TextView tvEdit = (TextView)itemView.findViewById(R.id.attrsetupitem_textview_edit);
							TextView tvDelete = (TextView)itemView.findViewById(R.id.attrsetupitem_textview_delete);
							
							etName.setText(strAttrName);
							itemView.setTag(Res[1]);
							
							tvEdit.setOnClickListener(new EditAndDeleteOnClickListener(itemView, etName, tvEdit, tvDelete));
							tvDelete.setOnClickListener(new EditAndDeleteOnClickListener(itemView, etName, tvEdit, tvDelete));
							
							mLinearLayoutUserDefinedAttr.addView(itemView);
						}
					}
				}
            }
        };

        // 启动线程来执行任务
        SoapAccessThread myThread = new SoapAccessThread(strEndpoint, strNameSpace, strName, 
        		paraList, array, soapAction, handler, 0);
        myThread.start();
	}
	
	/**
	 * Sends the changed name. The row already shows the edited text, so the handler only displays
	 * the server's message, in the same way for success and failure.
	 */
	private void edit_attr(String strEndpoint, String strNameSpace, String strName, 
			List<String> paraList, SoapObject array, String soapAction){
		showProgressDialog();
		
		SoapHandlerBase handler = new SoapHandlerBase(this) {
            @Override
            public void handleMessage(Message msg) {
            	if(super.handlerGeneralMessage(msg)) {
					Object detail = ((SoapObject)msg.obj).getProperty("return"); 
					String str = detail.toString();Log.d(tag, "edit_attr: " + str);
					String[] Res = str.split("\\|");
					if(Res.length == 2){
						if(!getParseStatus(Res[0])){
							ShowMessageBox(getString(R.string.msg_title), Res[1]);
						}
						else{
							ShowMessageBox(getString(R.string.msg_title), Res[1]);
						}
					}
				}
            }
        };

        // 启动线程来执行任务
        SoapAccessThread myThread = new SoapAccessThread(strEndpoint, strNameSpace, strName, 
        		paraList, array, soapAction, handler, 0);
        myThread.start();
	}
	
	/**
	 * convertView is the row the delete was pressed on. It is removed from the user-defined list
	 * only after the server reports success.
	 */
	private void delete_attr(String strEndpoint, String strNameSpace, String strName, 
			List<String> paraList, SoapObject array, String soapAction, final View convertView){
		showProgressDialog();
		
		SoapHandlerBase handler = new SoapHandlerBase(this) {
            @Override
            public void handleMessage(Message msg) {
            	if(super.handlerGeneralMessage(msg)) {
					Object detail = ((SoapObject)msg.obj).getProperty("return"); 
					String str = detail.toString();Log.d(tag, "delete_attr: " + str);
					String[] Res = str.split("\\|");
					if(Res.length == 2){
						if(!getParseStatus(Res[0])){
							ShowMessageBox(getString(R.string.msg_title), Res[1]);
						}
						else{
							mLinearLayoutUserDefinedAttr.removeView(convertView);
							ShowMessageBox(getString(R.string.msg_title), Res[1]);
						}
					}
				}
            }
        };

        // 启动线程来执行任务
        SoapAccessThread myThread = new SoapAccessThread(strEndpoint, strNameSpace, strName, 
        		paraList, array, soapAction, handler, 0);
        myThread.start();
	}
	
	/**
	 * Serves the return button, the add control and every basic attribute row. Any other view is
	 * treated as a basic row, so it must carry a String id tag.
	 */
	private View.OnClickListener mViewListener = new View.OnClickListener() {
		@Override
        public void onClick(View v) {
			if (v == mButtonReturn) {
				finish();
			}
			else if(v == mTextViewAddNewAttr){
				// Drops focus and hides the soft keyboard before validating and sending the new
				// name.
				mEditTextAddNewAttr.clearFocus();
        		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        		imm.hideSoftInputFromWindow(mEditTextAddNewAttr.getWindowToken(), 0);
        		
				// Input that isBlank rejects never reaches the server; the user gets a prompt
				// instead.
				if(StringUtils.isBlank(mEditTextAddNewAttr.getText().toString())){
					ShowMessageBox(getString(R.string.msg_title), getString(R.string.attributesetupactivity_1));
				}
				else{
					List<String> paraList = new ArrayList<String>();
					paraList.add("A0311");
					paraList.add(mApplication.getmMasterID());
					paraList.add(mEditTextAddNewAttr.getText().toString());
					
					add_attr("http://ws.example/WebService/app.php", "urn:SampleService", "add_attr", 
							paraList, 
							null, "urn:SampleService#add_attr", mEditTextAddNewAttr.getText().toString());
				}
			}
			else{
				// The id set in parseResult. It is sent as 'attr_id' with its name as 'attr_name',
				// the two extras BasicAttributeSetupActivity reads in onCreate.
				String strAttrID = (String)v.getTag();
				
				Intent myIntent = new Intent(v.getContext(), BasicAttributeSetupActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("attr_id", strAttrID);
				bundle.putString("attr_name", (String)mMapIDToName.get(strAttrID));
				
				myIntent.putExtras(bundle);
				startActivity(myIntent);
			}
        }
	};
	
	/**
	 * Bound to one user-defined row. It keeps the row view (whose tag is the attribute id), the
	 * name field and both action views, so one class can serve either button.
	 */
	public class EditAndDeleteOnClickListener implements View.OnClickListener{
		private View convertView;
		private EditText name;
		private TextView edit;
		private TextView delete;
		
		public EditAndDeleteOnClickListener(View convertView, EditText name, TextView edit, TextView delete) {
			this.convertView = convertView;
			this.name = name;
			this.edit = edit;
			this.delete = delete;
		}

		@Override
		public void onClick(View v) {
			if(v == edit){
				if(StringUtils.isBlank(name.getText().toString())){
					ShowMessageBox(getString(R.string.msg_title), getString(R.string.attributesetupactivity_1));
				}
				else{
					List<String> paraList = new ArrayList<String>();
					paraList.add("A0311");
					paraList.add(mApplication.getmMasterID());
					// The row's tag is the attribute id set by parseResult or add_attr.
					paraList.add((String)convertView.getTag());
					paraList.add(name.getText().toString());
					
					edit_attr("http://ws.example/WebService/app.php", "urn:SampleService", "edit_attr", 
							paraList, 
							null, "urn:SampleService#edit_attr");
				}
			}
			else if(v == delete){
				List<String> paraList = new ArrayList<String>();
				paraList.add("A0311");
				paraList.add(mApplication.getmMasterID());
				paraList.add((String)convertView.getTag());
				
				delete_attr("http://ws.example/WebService/app.php", "urn:SampleService", "delete_attr", 
						paraList, 
						null, "urn:SampleService#delete_attr", convertView);
			}
		}
	}
}
