/*
 * Provides a screen that sends the phone contacts held by the application object up to a web
 * service, or pulls the user's contact list down into the local query table. Upload runs on a
 * plain worker thread that posts contacts in batches of at most 100 through SoapAccess. It then
 * sends exactly one status Integer to a Handler, which hides the progress dialog and shows the
 * outcome. Download hands the request to SoapAccessThread, whose SoapHandlerBase callback parses a
 * "status|payload" reply and rewrites the query table. Both paths show the progress dialog before
 * any network work starts.
 */
package com.mimerel.chn;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.mimerel.logic.ContacterInfo;
import com.mimerel.logic.MACRO;
import com.mimerel.logic.QueryItem;
import com.mimerel.logic.SoapAccess;
import com.mimerel.logic.SoapAccessThread;
import com.mimerel.logic.SoapHandlerBase;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class CellphoneSyncActivity  extends ActivityBase {
	// 日志
    private static String tag="CellphoneSyncActivity";
	// 主菜单
	private Button mButtonMainMenu=null;	
	// 返回按钮
	private Button mButtonReturn=null;
	// 上传到人脉信息
	private Button mButtonLoadToMimerel=null;
	// 从人脉信息下载
	private Button mButtonLoadToCellphone=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only builds the view and wires the buttons; contact data is read later, when a button is
		// pressed.
		createLayoutView();
	}
	
	/**
	 * 按钮被点击后执行的响应函数
	 */
	private View.OnClickListener mViewListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Buttons are matched by reference, so createLayoutView must have stored them before
			// any click arrives.
			if(v==mButtonMainMenu)
			{
		    	//定义一个意图 
				Intent myIntent=new Intent(CellphoneSyncActivity.this,MainMenuActivity.class); 
				//通过startActivity跳转Activity 
				startActivity(myIntent);				
			}
			else if(v==mButtonReturn)
			{
				// 关闭当前activity
				CellphoneSyncActivity.this.finish();
			}
			else if(v==mButtonLoadToMimerel)
			{
				// 发送到Leeab
				List<ContacterInfo> list=mApplication.getmContacterValuesList();
				// In effect the upload starts only when the list exists and holds at least one
				// contact; otherwise a message box is shown and nothing is sent.
				if(list!=null && (list==null || list.size()>0) )
				{
					upload_from_phone_bythread();
				}
				else
				{
					ShowMessageBox(getString(R.string.msg_title),
						getString(R.string.cellphonesyncactivity_1));
				}
			}
			else if(v==mButtonLoadToCellphone)
			{
				// 下载到手机上去
				RefreshQuery();
			}
		}
	};
	
    /**
     * 布局界面
     */
	public void createLayoutView()
	{
		// 加载界面
		setContentView(R.layout.cellphonesync);
		// 获得主菜单按钮
		mButtonMainMenu=(Button) findViewById(R.id.cellphonesync_button_menu);;
		// 获得返回按钮
		mButtonReturn=(Button) findViewById(R.id.cellphonesync_button_return);
		// 获得发送到Leeab按钮
		mButtonLoadToMimerel=(Button) findViewById(R.id.cellphonesync_button_loadtoleeab);
		// 获得下载到手机按钮
		mButtonLoadToCellphone=(Button) findViewById(R.id.cellphonesync_button_loadtocellphone);				
		mButtonMainMenu.setOnClickListener(mViewListener);
		mButtonReturn.setOnClickListener(mViewListener);
		mButtonLoadToMimerel.setOnClickListener(mViewListener);
		mButtonLoadToCellphone.setOnClickListener(mViewListener);		
	}
	
	/**
	 *  上传从手机读取的联系人数据到Leeab服务器端，用线程来做
	 *  参数为 A0311，mMasterID，联系人信息数组
	 */
    public void upload_from_phone_bythread()
    {
    	// 显示进度条
		showProgressDialog();

		// Created while the click listener runs on the UI thread, so handleMessage also runs there
		// and may touch the dialog. The worker posts the status as msg.obj, and anything other
		// than the success Integer counts as failure.
		final Handler handler = new Handler()
		{
			@Override  
            public void handleMessage(Message msg)
			{
				// 关闭进度条
				hideProgressDialog();
				// 消息对象中携带状态：0为成功，1为失败
				if (Integer.valueOf(MACRO.EXECUTE_SUCCESS).equals(msg.obj))
				{
					Log.d(tag, "upload_from_phone_bythread success");
					// Reports the size of the whole contact list, not of the last batch.
					ShowMessageBox(getString(R.string.msg_title),					
						getString(R.string.cellphonesyncactivity_3) 
						   		+ mApplication.getmContacterValuesList().size() 
						   		+ getString(R.string.cellphonesyncactivity_4));  
		        }
		        else
		        {
		         	Log.d(tag,"upload_from_phone_bythread error!");		        
		         	ShowMessageBox(getString(R.string.msg_title), getString(R.string.soaphandlerbase_1));
		        }  
			}
		};

		// Every exit path of run sends exactly one message, so the progress dialog is hidden
		// exactly once.
		Thread thread=new Thread()
		{
			@Override
		    public void run() 
			{
				try
				{
					// The outer loop count is a ceiling division: 250 contacts give (250+99)/100 =
					// 3 batches of 100, 100 and 50.
					List<ContacterInfo> list=mApplication.getmContacterValuesList();
					// 准备该方法的参数值
					for (int index = 0; index < (list.size()+99)/100; index++)//每循环一次发送一次数据包，每次发不超过100联系人信息 
					{
						// A fresh parameter list is built for each batch, always holding "A0311"
						// and then the master ID.
						List<String> paraList = new ArrayList<String>();
						paraList.add(0, "A0311");
						paraList.add(1, mApplication.getmMasterID());					
						// 封装起数组对象
						SoapObject arry = new SoapObject("", "Attr_Array");
						// Property names restart at A1 in every batch. For example, batch 2 with
						// innerIndex 49 sends list element 249 as "A50". A null contact is skipped
						// and leaves a gap in the numbering.
						for (int innerIndex = 0; innerIndex < 100; innerIndex++) {
							if (index * 100 + innerIndex < list.size())
							{
								ContacterInfo cv = list.get(index * 100	+ innerIndex);
								if (cv != null) {
									// Each contact becomes one '#'-joined string: name, a fixed
									// resource string, phone, email.
									String str = cv.Name + "#";							
									str += getString(R.string.cellphonesyncactivity_2)+"#";
									str += cv.Phone+"#";					
									str += cv.Email;
									arry.addProperty("A" + (innerIndex+1), str);
								}
							}
						}																		
						//最后调用，发送数据，获取返回值
						SoapAccess access = new SoapAccess(
								"http://www.sync-service.example/WebService/app.php",
								"urn:MimeRel", "upload_from_phone", paraList, arry,
								"urn:MimeRel#upload_from_phone");
						// Blocks this worker thread; a null reply stops all remaining batches and
						// reports failure.
						SoapObject detail = access.execute();
						if (detail == null)
						{
							handler.sendMessage(handler.obtainMessage(0, Integer.valueOf(MACRO.EXECUTE_FAIL)));
							return;
						}
						Object obj = detail.getProperty("return");
						String str = obj.toString();						
						// The reply must split on '|' into exactly two parts: "x|y" passes, while
						// "x" or "x|y|z" fails the whole upload.
						String[] s = str.split("\\|");
						if (s.length != 2)// 返回数据出错
						{
							handler.sendMessage(handler.obtainMessage(0, Integer.valueOf(MACRO.EXECUTE_FAIL)));
							return;
						}
						if (getParseStatus(s[0]) == false) {
							handler.sendMessage(handler.obtainMessage(0, Integer.valueOf(MACRO.EXECUTE_FAIL)));
							return;// 传输数据失败
						}
						// Waits one second between batches, including after the last one; an
						// interrupt is only printed, and the loop goes on.
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				catch (Exception e) 
				{
					// Any exception, such as a missing "return" property, ends the whole upload as
					// a failure, even if earlier batches were accepted.
					e.printStackTrace();
					handler.sendMessage(handler.obtainMessage(0, Integer.valueOf(MACRO.EXECUTE_FAIL)));
					return;
				}
				// Success is reported only after every batch passed all three checks.
				handler.sendMessage(handler.obtainMessage(0, Integer.valueOf(MACRO.EXECUTE_SUCCESS)));
			}
		};
		thread.start();	
    }

	/**
	 *  从Leeab服务器下载用户的通讯录列表到user_query_table中
	 *  参数包括：属性名A0311，Master_ID
	 */	
	private void RefreshQuery()
	{		
		// 准备该方法的参数值
		List<String> paraList=new ArrayList<String>();
		// Uses the same two positional parameters as the upload, with no array payload.
		paraList.add(0,"A0311");
		paraList.add(1,mApplication.getmMasterID());
		download_query("http://www.sync-service.example/WebService/app.php",
				        "urn:MimeRel",
				        "download_query",
				         paraList,
				         null,
				        "urn:MimeRel#download_query");
	}
	
	/**
	 * 下载用户的通讯录列表到user_query_table中
	 */
	private void download_query(String strEndpoint,String strNameSpace,String strName,List<String> paraList,SoapObject array,String soapAction)
	{
		// 显示进度条
		showProgressDialog();

	    // 发送请求给服务器数据并得到应答结果的thread
	    SoapAccessThread sat=new SoapAccessThread(strEndpoint,strNameSpace,strName,paraList,array,soapAction,new SoapHandlerBase(this) {
	    	                                                    // Runs when SoapAccessThread posts the reply; if the
	    	                                                    // base handler's general check returns false,
	    	                                                    // nothing further is done here.
	    	                                                    public void handleMessage(Message msg)
	    	                                                    {
	    	                                                    	// 执行基类的该方法							        			
	    							        			        if(super.handlerGeneralMessage(msg)==false)
	    							        			        {
	    							        			        	// 如果出错则不执行
	    							        			        	return;
	    							        			        }
	    							        			        
	    	                                                    	//对消息进行显示并获得其中的返回值对象=====================================================================================
	    	                                                    	SoapObject detail=(SoapObject) msg.obj;
	    	                                                    	Object obj= detail.getProperty("return");
										        			        String str=obj.toString();
										        			        Log.d(tag,"download_query: "+str);
										        			        // 切割字符串返回真实的数据和状态
										        			        String []s=str.split("\\|");
										        			        
										        			        // A failing status shows an error. A passing status
										        			        // with other than exactly two parts shows nothing at
										        			        // all.
										        			        if(s.length>0 && getParseStatus(s[0])==false)
										        			        {
										        			            // 出错
										        			        	ShowMessageBox(getString(R.string.msg_title),
											        			        		getString(R.string.cellphonesyncactivity_5));	
										        			        	return;
										        			        }
										        			        else if(s.length==2)
										        			        {
										        			        	// 删掉原有记录后先保存下载下来的好友列表信息
										        			        	mApplication.getmLeeABDBAdapter().DelAllRecordFromQuery();
										        			        	// Records are separated by ';' and fields by '#'.
										        			        	// For example, "7#Ann#Work#Phone#123" becomes one
										        			        	// QueryItem with ID 7, name Ann, group Work,
										        			        	// attribute Phone and value 123.
										        			        	String namelist[]=s[1].split(";");
										        			        	if(namelist!=null)
										        			        	{											        			        	
											        			        	for(int i=0;i<namelist.length;i++)
											        			        	{
											        			        		// 获取好友信息（ID#名称#分组#属性名#属性值）
											        			        		String friendinfo[]=namelist[i].split("#");
											        			        		// Records without exactly five fields are skipped
											        			        		// silently; the success message still shows.
											        			        		if(friendinfo.length==5)
											        			        		{											        			        			
											        			        			QueryItem it=new QueryItem();
											        			        			it.Friend_ID=friendinfo[0];
											        			        			it.Friend_Name=friendinfo[1];
											        			        			it.Group = friendinfo[2];
											        			        			it.Attr_Name = friendinfo[3];
											        			        			it.Attr_Value = friendinfo[4];
											        			        			mApplication.getmLeeABDBAdapter().AddRecordToQuery(it);
											        			        		}
											        			        	}
											        			        	
											        			        	// 显示成功信息
											                     	        ShowMessageBox(getString(R.string.msg_title),
											                     	        		getString(R.string.cellphonesyncactivity_3));
										        			        	}
										        			        }
	    	                                                    }
	    	                                                }
	    	                                                ,0);
	    // 对上述thread进行启动
	    sat.start();
	}
}
