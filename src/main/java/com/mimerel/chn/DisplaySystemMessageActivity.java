/*
 * Shows one system message fetched from the SOAP service, with buttons to delete it or close the
 * screen. onCreate builds the views, reads the message id from the Intent and starts a
 * SoapAccessThread whose handler passes the reply text to parseResult to fill the views. Delete
 * runs a second request, and its handler closes the screen only when the reply status passes
 * getParseStatus. Every exit path that returns a result sets RESULT_OK with the "Fresh_Inteface"
 * extra, so the caller gets the same signal whether the message was deleted or simply dismissed.
 */
package com.mimerel.chn;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mimerel.logic.SoapAccessThread;
import com.mimerel.logic.SoapHandlerBase;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class DisplaySystemMessageActivity extends ActivityBase
{
	private  static String tag="DisplaySystemMessageActivity";
	private TextView mTextViewFromArea;
	private TextView mTextViewTime;
	private TextView mTextViewTitle;
	private TextView mTextViewContent;
	private Button   mButtonDelete;
	private Button   mButtonIKnow;
	private Button   mButtonReturn;
	private String Message_ID;
	private String Title;
	private String Admin;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		createLayoutView();
		
		// getStringExtra gives null when the extra is missing, and the request is still sent with
		// it.
		Message_ID =this.getIntent().getStringExtra("Message_ID");
		Title =this.getIntent().getStringExtra("Title");
		Admin =this.getIntent().getStringExtra("Admin");
		
		List<String> paraList =new ArrayList<String>();   
		paraList.add("A0311");
		paraList.add(Message_ID);
		// Parameters are the constant "A0311" then the message id.
		display_system_message("http://www.app-service.example/WebService/app.php","urn:MimeRel","display_system_message",paraList,null,"urn:MimeRel#display_system_message");

		
		
	}
	/**
	 * 显示系统消息
	 */
	private void display_system_message(String strEndpoint,String strNameSpace,String strName,List<String> paraList,SoapObject array,String  soapAction)
	{
		showProgressDialog();
		
		new SoapAccessThread(strEndpoint, strNameSpace, strName, paraList,array,soapAction, new SoapHandlerBase(this)
				
				{
					public void handleMessage(Message msg)
					{
						// Only when handlerGeneralMessage returns true is the "return" property
						// read from the reply.
						if (super.handlerGeneralMessage(msg))
						{
							SoapObject sobj = (SoapObject)msg.obj;
		                 	Object detail = sobj.getProperty("return");
		                 	String str=detail.toString();
		                 	Log.d(tag,"display_system_message: "+str);
		                 	parseResult(str);
						}
					}
				}, 0
				).start();
	}	
	private void parseResult(String  str)
	{
		String[] topInfo;
		String[] subInfo;
		String[] preInfo;
		
		// The expected reply is "status|records", for example "S|x#Area#Time#Title#Body#y", with
		// records split by ";" and fields by "#".
		preInfo=str.split("\\|");	
		
		// A reply that does not split into exactly two pieces leaves the views blank with no
		// message.
		if(preInfo.length==2)
		{
			if (getParseStatus(preInfo[0]) == false)
			{
				this.ShowMessageBox(getString(R.string.msg_title),preInfo[1]);
				return;
			}
			else
			{
				topInfo=preInfo[1].split(";");
				if(topInfo!=null)
				{
				     for(int i=0;i<topInfo.length;i++)
				     {
				    	  subInfo=topInfo[i].split("#");
				    	  // Six fields are required even though only fields 1 to 4 are shown;
				    	  // since split drops trailing empty strings, a record whose sixth field
				    	  // is empty stops parsing here.
				    	  if(subInfo.length<6)
				    	  {
				    		  return ;
				    	  }
				    	  mTextViewFromArea.setText(subInfo[1]);
				    	  mTextViewTime.setText(subInfo[2]);
				    	  mTextViewTitle.setText(subInfo[3]);
				    	  mTextViewContent.setText(subInfo[4]);
				    	  
				     }
				
				}
			}
		}
	}
	/**
	 * Must run before any reply is parsed, because parseResult writes to the views found here.
	 */
	public void createLayoutView()
	{
		// 创建页面
		setContentView(R.layout.displaysystemmessage);
		// 获取子视图
		mTextViewFromArea=(TextView)findViewById(R.id.displaysystemmessage_textview_fromarea);
		mTextViewTime=(TextView)findViewById(R.id.displaysystemmessage_textview_time);
		mTextViewTitle=(TextView)findViewById(R.id.displaysystemmessage_textview_title);
		mTextViewContent=(TextView)findViewById(R.id.displaysystemmessage_textview_content);
		mButtonDelete = (Button) findViewById(R.id.displaysystemmessage_button_delete);
		mButtonIKnow = (Button) findViewById(R.id.displaysystemmessage_button_iknow);
		mButtonReturn = (Button) findViewById(R.id.displaysystemmessage_button_return);
		// 设置监听
		mButtonDelete.setOnClickListener(mViewListener);
		mButtonIKnow.setOnClickListener(mViewListener);
		mButtonReturn.setOnClickListener(mViewListener);
		

	}
	/**
	 * 删除系统消息
	 */
	private void delete_message(String strEndpoint,String strNameSpace,String strName,List<String> paraList,SoapObject array,String  soapAction)
	{
		showProgressDialog();
		
		new SoapAccessThread(strEndpoint, strNameSpace, strName, paraList,array,soapAction, new SoapHandlerBase(this)
				
				{
					public void handleMessage(Message msg)
					{
						if (super.handlerGeneralMessage(msg))
						{
							SoapObject sobj = (SoapObject)msg.obj;
		                 	Object detail = sobj.getProperty("return");
		                 	String str=detail.toString();
		                 	Log.d(tag,"delete_message: "+str);
		                 	String[] Res;
		                	Res=str.split("\\|");	
		            		
		            		// Replies with any other piece count leave the screen open with no
		            		// feedback.
		            		if(Res.length==2)
		            		{
		            			if (getParseStatus(Res[0]) == false)
		            			{
		            				ShowMessageBox(getString(R.string.msg_title),Res[1]);
		            				return ;
		            			}
		            			else
		            			{
		            				
		            				// Success sets the same refresh result as the close buttons,
		            				// so the caller sees RESULT_OK after the delete.
		            				Intent intent = new Intent();
		        				    Bundle bundle = new Bundle();
		        				    bundle.putString("Fresh_Inteface","fresh_interface");
		        				    intent.putExtras(bundle);
		        					setResult(RESULT_OK, intent);
		        					finish();

		            			}
		            		}
						}
					}
				}, 0
				).start();
	}	
	//监听
	private View.OnClickListener mViewListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (v == mButtonDelete)
			{
				List<String> paraList =new ArrayList<String>();   
				paraList.add("A0311");
				// The delete request adds the master id from mApplication between the constant and
				// the message id.
				paraList.add(mApplication.getmMasterID());
				paraList.add(Message_ID);
				delete_message("http://www.app-service.example/WebService/app.php","urn:MimeRel","delete_message",paraList,null,"urn:MimeRel#delete_message");
			}
			else if(v==mButtonIKnow||v==mButtonReturn)
			{
                Intent intent = new Intent();
			    Bundle bundle = new Bundle();
			    bundle.putString("Fresh_Inteface","fresh_interface");
			    intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
		
	};
}
