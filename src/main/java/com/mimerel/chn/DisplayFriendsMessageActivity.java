/*
 * Shows one friend message fetched from a SOAP web service and lets the user delete it or act on
 * it according to its type. onCreate builds the views, reads the message id from the launching
 * Intent and starts a SoapAccessThread. The thread's SoapHandlerBase callback passes the reply
 * text to parseResult, which fills the views and stores the message type and friend id. The click
 * listener later reads those two fields, so the action button only acts by type once the reply has
 * been parsed. Delete and add-friendship close the screen on success, while sync only logs its
 * reply.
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

public class DisplayFriendsMessageActivity extends ActivityBase
{
	/**
	 * Log tag used by every reply handler in this class.
	 */
	private  static String tag="DisplayFriendsMessageActivity";
	private TextView mTextViewFromArea;
	private TextView mTextViewTime;
	private TextView mTextViewTitle;
	private TextView mTextViewContent;
	private Button   mButtonDelete;
	private Button   mButtonAddFriends;
	private Button   mButtonReturn;
	private String Message_ID;
	/**
	 * Starts as "" rather than null, so the listener's equals() checks cannot throw before a reply
	 * arrives; "" falls through to the default close branch.
	 */
	private String Message_Type_ID="";
	private String Friend_ID="";
	private String Title;
	private String Admin;
	    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		createLayoutView();
		
		// getStringExtra returns null when the extra is absent, and that value is passed into the
		// request list unchanged.
		Message_ID =this.getIntent().getStringExtra("Message_ID");
		Title =this.getIntent().getStringExtra("Title");
		Admin =this.getIntent().getStringExtra("Admin");
		
		List<String> paraList =new ArrayList<String>();   
		paraList.add("A0311");
		paraList.add(Message_ID);
		// The request parameters are the constant "A0311" followed by the message id, in that
		// order.
		display_friend_message("http://www.app-service.example/WebService/app.php","urn:MimeRel","display_friend_message_new",paraList,null,"urn:MimeRel#display_friend_message_new");

		

		
		
	}
	/**
	 * 显示单个朋友消息
	 */
	private void display_friend_message(String strEndpoint,String strNameSpace,String strName,List<String> paraList,SoapObject array,String  soapAction)
	{
		showProgressDialog();
		
		new SoapAccessThread(strEndpoint, strNameSpace, strName, paraList,array,soapAction, new SoapHandlerBase(this)
				
				{
					public void handleMessage(Message msg)
					{
						// Only when handlerGeneralMessage returns true is msg.obj cast to
						// SoapObject; otherwise this handler does nothing more.
						if (super.handlerGeneralMessage(msg))
						{
							SoapObject sobj = (SoapObject)msg.obj;
		                 	Object detail = sobj.getProperty("return");
		                 	String str=detail.toString();
		                 	Log.d(tag,"display_friend_message: "+str);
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
		
		// The reply is expected as status and payload split by a single "|", for example
		// "S|x#Area#Time#Title#Body#3#17", where S is the status text that getParseStatus checks.
		preInfo=str.split("\\|");	
		
		// Any other piece count, such as no "|" or two of them, is ignored with no change to the
		// views and no message.
		if(preInfo.length==2)
		{
			// On a failed status, the payload part is shown to the user as the error text.
			if (getParseStatus(preInfo[0]) == false)
			{
				this.ShowMessageBox(getString(R.string.msg_title),preInfo[1]);
				return;
			}
			else
			{
				// Records are separated by ";", and each record is written into the same views.
				topInfo=preInfo[1].split(";");
				if(topInfo!=null)
				{
				     for(int i=0;i<topInfo.length;i++)
				     {
				    	  // Tracing the example record "x#Area#Time#Title#Body#3#17" gives seven
				    	  // fields: field 0 is not read, 1 to 4 fill the views, 5 becomes type "3"
				    	  // and 6 becomes friend id "17".
				    	  subInfo=topInfo[i].split("#");
				    	  // String.split drops trailing empty strings, so a record ending in empty
				    	  // fields has fewer than seven pieces and stops all parsing here, keeping
				    	  // whatever earlier records set.
				    	  if(subInfo.length<7)
				    	  {
				    		  return ;
				    	  }
				    	  mTextViewFromArea.setText(subInfo[1]);
				    	  mTextViewTime.setText(subInfo[2]);
				    	  mTextViewTitle.setText(subInfo[3]);
				    	  mTextViewContent.setText(subInfo[4]);
				    	  Message_Type_ID=subInfo[5];
				    	  Friend_ID=subInfo[6];
				    	  if(Message_Type_ID.equals("3"))
				    	  {
				    		  mButtonAddFriends.setBackgroundResource(R.drawable.btn_agree);
				    	  }
				    	  else if(Message_Type_ID.equals("8"))
				    	  {
				    		  mButtonAddFriends.setBackgroundResource(R.drawable.btn_sync);
				    	  }
				    	  else
				    	  {
							mButtonAddFriends.setBackgroundResource(R.drawable.btn_iknow);
				    	  }
				    	  
				     }
				
				}
			}
		}
	}
	/**
	 * Views must be looked up after setContentView and before any reply reaches parseResult, which
	 * is why onCreate calls this first.
	 */
	public void createLayoutView()
	{
		// 创建页面
		setContentView(R.layout.displayfriendsmessage);
		// 获取子视图
		mTextViewFromArea=(TextView)findViewById(R.id.displayfriendsmessage_textview_fromarea);
		mTextViewTime=(TextView)findViewById(R.id.displayfriendsmessage_textview_time);
		mTextViewTitle=(TextView)findViewById(R.id.displayfriendsmessage_textview_title);
		mTextViewContent=(TextView)findViewById(R.id.displayfriendsmessage_textview_content);
		mButtonDelete = (Button) findViewById(R.id.displayfriendsmessage_button_delete);
		mButtonAddFriends = (Button) findViewById(R.id.displayfriendsmessage_button_addfriends);
		mButtonReturn = (Button) findViewById(R.id.displayfriendsmessage_button_return);
		// 设置监听
		mButtonDelete.setOnClickListener(mViewListener);
		mButtonAddFriends.setOnClickListener(mViewListener);
		mButtonReturn.setOnClickListener(mViewListener);
		

	}
	/**
	 * 添加朋友同步
	 */
	private void syn_friend(String strEndpoint,String strNameSpace,String strName,List<String> paraList,SoapObject array,String  soapAction)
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
		                 	// The sync reply is only logged; the screen stays open and no result
		                 	// is set.
		                 	Log.d(tag,"syn_friend: "+str);
						}
					}
				}, 0
				).start();
	}
	/**
	 * 删除消息或添加朋友,成功后返回上一级界面
	 */
	private void delete_and_add_message(String strEndpoint,String strNameSpace,String strName,List<String> paraList,SoapObject array,String  soapAction)
	{
		showProgressDialog();
		
		// Shared by delete_message and add_friendship; on success the screen closes without
		// calling setResult, unlike the return button.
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
		            		
		            		// A reply without exactly one "|" leaves the screen open and shows
		            		// nothing.
		            		if(Res.length==2)
		            		{
		            			if (getParseStatus(Res[0]) == false)
		            			{
		            				ShowMessageBox(getString(R.string.msg_title),Res[1]);
		            				return ;
		            			}
		            			else
		            			{
		            				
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
				// Delete sends the constant, the master id from mApplication, then the message id.
				List<String> paraList =new ArrayList<String>();   
				paraList.add("A0311");
				paraList.add(mApplication.getmMasterID());
				paraList.add(Message_ID);
				delete_and_add_message("http://www.app-service.example/WebService/app.php","urn:MimeRel","delete_message",paraList,null,"urn:MimeRel#delete_message");
			}
			else if(v==mButtonAddFriends)
			{
				// Type "3" sends add_friendship with the message id, while type "8" syncs using
				// Friend_ID taken from the parsed reply.
				if(Message_Type_ID.equals("3"))
				{
					List<String> paraList =new ArrayList<String>();   
					paraList.add("A0311");
					paraList.add(mApplication.getmMasterID());
					paraList.add(Message_ID);
					delete_and_add_message("http://www.app-service.example/WebService/app.php","urn:MimeRel","add_friendship",paraList,null,"urn:MimeRel#add_friendship");
				}
				else if(Message_Type_ID.equals("8"))
				{
					List<String> paraList =new ArrayList<String>();   
					paraList.add("A0311");
					paraList.add(mApplication.getmMasterID());
					paraList.add(Friend_ID);
					syn_friend("http://www.app-service.example/WebService/app.php","urn:MimeRel","syn_friend",paraList,null,"urn:MimeRel#syn_friend");
					// The toast appears as soon as the thread starts, before the sync reply
					// arrives.
					showToast(getString(R.string.displayfriendsmessage_9));
				}
				else
				{
				    // Every other type, including "" before the reply, returns RESULT_OK with the
				    // "Fresh_Inteface" extra, the same as the return button.
				    Intent intent = new Intent();
				    Bundle bundle = new Bundle();
				    bundle.putString("Fresh_Inteface","fresh_interface");
				    intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
				}
				
				
			}
		     else if(v==mButtonReturn)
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
