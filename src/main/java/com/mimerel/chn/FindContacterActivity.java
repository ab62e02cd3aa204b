/*
 * A contact search screen that lists the signed-in user's contacts and filters them by a keyword,
 * switching on the application's network status. Online, it sends SOAP requests on a
 * SoapAccessThread; each reply comes back to an anonymous SoapHandlerBase and is passed to
 * parseResult, which fills the list. Offline, it reads the local query table, groups its rows into
 * one attribute list per contact, and searches those lists in memory. mListData is the adapter's
 * backing list, so every change to it is followed by notifyDataSetChanged. Offline list rows keep
 * an index into mListLocalContacter, which OnListViewItemClick uses to send the contact's
 * attributes to ContacterMgrActivity.
 */
package com.mimerel.chn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.mimerel.logic.ContacterInfo;
import com.mimerel.logic.QueryItem;
import com.mimerel.logic.SoapAccessThread;
import com.mimerel.logic.SoapHandlerBase;
import com.mimerel.logic.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

public class FindContacterActivity extends ActivityBase {
	private static String tag = "FindContacterActivity";
	private ListView mListView=null;
	private ContacterSimpleAdapter adapter = null;
	/**
	 * Backing list of the adapter; each row map has the keys item_id, item_name, item_phone and
	 * position, built by createMapNode.
	 */
	private List<Map<String, Object>> mListData;
	
	private Button mButtonReturn;        //查找联系人界面 ‘返回’按钮
	private Button mButtonMainMenu;      //查找联系人界面 ‘主菜单’按钮
	private Button mButtonFind=null;     //查找联系人界面 ‘查找’按钮
	private EditText mEditTextFindCondition=null; //查找联系人界面 ‘查找条件’
	private Button mButtonExitProgram;   //查找联系人界面 ‘退出程序’按钮
	/**
	 * One List of QueryItem per contact, filled only by the offline branch of myListFriends; a
	 * row's position value indexes into this list.
	 */
	private List<List> mListLocalContacter = new ArrayList<List>();  //本地联系人
	/**
	 * Cleared after the first empty listing reply, so parseResult offers to upload phone contacts
	 * at most once per activity instance.
	 */
	private boolean   mbList_FriendFirstRun=true;                    //在线状态查询联系人成功, 第一次运行标志
	
	/**
	 * Set by the Find button so parseResult treats an empty reply as "no match" rather than as an
	 * empty contact book; it is cleared only on a null result or a failed find message.
	 */
	private boolean   mbButtonType_Find=false;     //查找按钮类型=true, 找到服务器端没有符合条件的联系人标识
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before myListFriends, which uses mListData, adapter and mButtonMainMenu created
		// here.
		this.createLayoutView(); //创建并初始化 ‘查找联系人’ 视图组
		this.myListFriends();    //列出联系人列表
	}
	
	/** 列出网络或本地用户联系人列表 */
	private void myListFriends()
	{
		// Online, the list is filled later and asynchronously by parseResult; offline, it is built
		// right here from the local database.
		if (mApplication.getmNetStatus()) { //在线状态
			List<String> paraList=new ArrayList<String>();
			paraList.add("A0311");
			paraList.add(mApplication.getmMasterID());
			list_friend("http://www.contacts-service.example/WebService/app.php",
					    "urn:MimeRel",
					    "list_friend",
					    paraList,
					    null,
					    "urn:MimeRel#list_friend");
    	}
    	else //离线状态 
    	{
    		// The main menu button is hidden whenever the list is loaded offline.
    		mButtonMainMenu.setVisibility(View.GONE);
    		
    		Cursor cur = mApplication.getmLeeABDBAdapter().getAllQueryRecord(); //取得查询表所有记录
			if (cur==null) {
				return;   //无记录可列出...
			}
			// The grouping below assumes rows for one contact are adjacent in the cursor, since a
			// new group starts whenever Friend_ID changes from the previous row.
			mListLocalContacter.clear();
			
			// tempList collects the rows of the contact being read, and oldFriendID/oldFriendName
			// hold that contact's identity until a different ID shows up and the group is flushed
			// to both lists.
			List<QueryItem> tempList=new ArrayList<QueryItem>();
			String oldFriendID="";
			String oldFriendName="";
			for(cur.moveToFirst(); !(cur.isAfterLast()); cur.moveToNext())
		    {
				int columnIndex1 = cur.getColumnIndex("Friend_ID");         //获得"Friend_ID"列的索引
				int columnIndex2 = cur.getColumnIndex("Friend_Name");       //获得"Friend_Name"列的索引
				int columnIndex3 = cur.getColumnIndex("GroupQ");            //获得"GroupQ"列的索引
				int columnIndex4 = cur.getColumnIndex("Attr_Name");         //获得"Attr_Name"列的索引
				int columnIndex5 = cur.getColumnIndex("Attr_Value");        //获得"Attr_Value"列的索引
				
		        String friendID = cur.getString(columnIndex1);  //取第columnIndex1列的当前行的值
		        String friendName = cur.getString(columnIndex2);          
		        String group = cur.getString(columnIndex3);       
		        String attrName = cur.getString(columnIndex4); 
		        String attrValue = cur.getString(columnIndex5);

		        QueryItem item = new QueryItem();
		        item.Friend_ID=friendID;
		        item.Friend_Name=friendName;
		        item.Group=group;
		        item.Attr_Name=attrName;
		        item.Attr_Value=attrValue;
		        
		        // oldFriendID starts empty, so the first row takes this branch and opens the first
		        // group without flushing anything.
		        if (oldFriendID.equals("")) { //第一次(特殊处理)
		        	oldFriendID=friendID;
		        	oldFriendName=friendName;

		        	tempList.add(item);  //添加一个联系人列数组元素
		        	Log.d(tag, item.Friend_ID);
		        	// A lone row must be flushed here, because no later row will arrive to close
		        	// the group.
		        	if (cur.isLast()) { //只有一条记录
		        		mListLocalContacter.add(tempList);   //暂存联系人属性列表用于查找
		        		mListData.add(createMapNode(oldFriendID,oldFriendName, getAttrValueByAttrName(tempList,getString(R.string.findcontacteractivity_1)),-1)); //添加联系人列表
		        	}
		        } 
		        else 
		        {
		        	// On the last row the open group must be flushed now. Example with IDs A, A,
		        	// B: rows 1 and 2 build [A,A]; row 3 (B, last) flushes [A,A], then builds and
		        	// flushes [B], giving two list entries.
		        	if (cur.isLast())  //最后一条记录(特殊处理)
		        	{
		        		// The last row starts a new contact, so two groups are flushed: the open
		        		// one and a one-row group for this row.
		        		if (!oldFriendID.equals(friendID)) //最后一个联系人只有一条记录(特殊处理) 
		        		{
		        			mListLocalContacter.add(tempList);   //暂存联系人属性列表用于查找
		        			mListData.add(createMapNode(oldFriendID,oldFriendName, getAttrValueByAttrName(tempList,getString(R.string.findcontacteractivity_1)),-1)); //添加联系人列表
		        			tempList = new ArrayList<QueryItem>();   

		        			oldFriendID=friendID;
		        			oldFriendName=friendName;
		        			tempList.add(item);
		        			mListLocalContacter.add(tempList);   //暂存联系人属性列表用于查找
		    	        	mListData.add(createMapNode(oldFriendID,oldFriendName, getAttrValueByAttrName(tempList,getString(R.string.findcontacteractivity_1)),-1)); //添加联系人列表
		    	        	
			        		Log.d(tag, item.Friend_ID);
			        		Log.d(tag, "最后一个联系人只有一条记录");
		        		}
		        		else {  //最后一个联系人有多条记录(特殊处理) 
		        			// The last row belongs to the open contact, so it is appended and the
		        			// whole group is flushed once.
		        			oldFriendID=friendID;
				        	oldFriendName=friendName;

				        	tempList.add(item);  //添加一个联系人列数组元素
		        			mListLocalContacter.add(tempList);   //暂存联系人属性列表用于查找
		        			mListData.add(createMapNode(oldFriendID,oldFriendName, getAttrValueByAttrName(tempList,getString(R.string.findcontacteractivity_1)),-1)); //添加联系人列表
		        			Log.d(tag, item.Friend_ID);
			        		Log.d(tag, "最后一个联系人有多条记录");
		        		}
		        	}
		        	else
		        	{  
		        		// A change of Friend_ID closes the previous contact's group; a new list is
		        		// made so the saved group isn't changed by later rows.
		        		if (!oldFriendID.equals(friendID)) //当前属性与前联系人不相同
		    	        {
		        			//关闭前面的联系人列表记录, 保存前面的联系人记录列表到联系人列表中
		        			
		        			mListLocalContacter.add(tempList);   //暂存联系人属性列表用于查找
		        			mListData.add(createMapNode(oldFriendID,oldFriendName, getAttrValueByAttrName(tempList,getString(R.string.findcontacteractivity_1)),-1)); //添加联系人列表
		        			tempList = new ArrayList<QueryItem>();   //构建当前属性数组用于存放下一联系人属性
		    	        	
		        			oldFriendID=friendID;
		    	        	oldFriendName=friendName;
		    	        	//把当前属性加入新联系人属性数组中
		    	        	tempList.add(item);
		    	        	Log.d(tag, item.Friend_ID);
		    	        }
		        		else //当前属性与前联系人相同, 把当前属性加入到前一联系人属性数组中
		    	        {
		        			tempList.add(item);
		        			Log.d(tag, item.Friend_ID);
		    	        }
		        	}
		        }
		    }   
		    // The adapter is refreshed once after all groups have been added, not per row.
		    cur.close();
		    adapter.notifyDataSetChanged(); //刷新列表
    	}
	}
	
	/** 返回联系人列表数组中所有属性记录中指定属性名称项的属性值 */
	private String getAttrValueByAttrName(List<QueryItem> list, String attrName)
	{
		// Returns the Attr_Value of the first item whose Attr_Name equals attrName, or an empty
		// string when none matches.
		String res="";
		for(int i=0; i<list.size(); i++)
		{
			QueryItem item = list.get(i);
			if (item!=null && item.Attr_Name.equals(attrName)) {
				res=item.Attr_Value;
				break;
			}
		}
		return res;
	}
	
	/** 在联系人列表数组中所有联系人记录中查找指定关键字,如找到返回true, 否则返回false */
	private boolean existAttrValue(List<QueryItem> list, String key)
	{
		boolean flag=false;
		for(int i=0; i<list.size(); i++)
		{
			QueryItem item = list.get(i);
			if (item!=null){
				//忽略大小写比较
				String strKEY=key.toLowerCase();
				String strID=StringUtils.getStringValue(item.Friend_ID).toLowerCase();
				String strName=StringUtils.getStringValue(item.Friend_Name).toLowerCase();
				String strGroup=StringUtils.getStringValue(item.Group).toLowerCase();
				String strAttrName=StringUtils.getStringValue(item.Attr_Name).toLowerCase();
				String strAttrValue=StringUtils.getStringValue(item.Attr_Value).toLowerCase();
				
			    // A contact matches when the key occurs in any of the five fields of any one of
			    // its rows; the scan stops at the first hit.
			    if (strID.contains(strKEY)||
			    	strName.contains(strKEY)||
			    	strGroup.contains(strKEY)||
			    	strAttrName.contains(strKEY)||
			    	strAttrValue.contains(strKEY))
			    {
					Log.d(tag, "找到符合条件记录: "+item.Friend_ID+" "
		                    +item.Friend_Name+" "
		                    +item.Group+" "
		                    +item.Attr_Name+" "
		                    +item.Attr_Value);
				   flag=true;
				   break;
				}
			}
		}
		return flag;
	}
	
	 //联系人查询方式项
	 private View.OnClickListener mViewListener = new View.OnClickListener()
	 {
		@Override
		public void onClick(View v) {
			// One listener serves all four buttons, telling them apart by identity of the clicked
			// view.
			if (v==mButtonReturn) 
			{
				FindContacterActivity.this.finish();
			}
			else if (v==mButtonMainMenu)
			{
				final Intent myIntent = new Intent(FindContacterActivity.this,
				                                   MainMenuActivity.class);
				startActivityForResult(myIntent, 0);
			}
			else if (v==mButtonFind) //查找联系人按钮
			{
				mEditTextFindCondition.clearFocus();
				
				//查找前隐藏键盘
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mEditTextFindCondition.getWindowToken(), 0);

				// Old results are cleared first so the list shows only matches for this search.
				mListData.clear();
				adapter.notifyDataSetChanged();
				
				mbButtonType_Find=true;
				
				if (mApplication.getmNetStatus()) { //在线状态
					List<String> paraList=new ArrayList<String>();
					paraList.add("A0311");
					paraList.add(mApplication.getmMasterID());
					// The search text becomes the third parameter; the first two are the same as
					// in the plain listing request.
					paraList.add(""+mEditTextFindCondition.getText().toString());
					find_friend("http://www.contacts-service.example/WebService/app.php",
					            "urn:MimeRel",
					            "find_friend",
					            paraList,
					            null,
					            "urn:MimeRel#find_friend");
		    	}
		    	else //离线状态 
		    	{
					// Offline search walks every cached contact group and re-adds only the
					// matching contacts to mListData.
					for (int i=0; i<mListLocalContacter.size(); i++)
					{
						List<QueryItem> tempList=mListLocalContacter.get(i);  //取得联系人属性数组
						if (existAttrValue(tempList, ""+mEditTextFindCondition.getText().toString())) { //在联系人属性组中找到匹配项
							//过滤联系人属性列表, 重新创建联系人属性UI列表
							QueryItem item = tempList.get(0);
							// The group's first row supplies ID and name, and the loop index i is
							// stored as position so a click can find this group again in
							// mListLocalContacter.
							mListData.add(createMapNode(item.Friend_ID,
									                    item.Friend_Name,
									                    getAttrValueByAttrName(tempList,getString(R.string.findcontacteractivity_1)),
									                    i));  //添加联系人列表(并附带联系人属性索引)
							adapter.notifyDataSetChanged(); //刷新列表
						}
					}   
					return ;
		    	}
			}
			else if (v==mButtonExitProgram)
			{
				// Confirming calls finishAllActivity on the application; cancelling only closes
				// the dialog.
				new AlertDialog.Builder(FindContacterActivity.this)
				               .setTitle(getString(R.string.findcontacteractivity_2))
				               .setMessage(getString(R.string.findcontacteractivity_3))
				               .setIcon(R.drawable.messages)
				               .setPositiveButton(getString(R.string.msg_confirm), new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int whichButton) {
					                  mApplication.finishAllActivity();
					               }
				               })
				               .setNegativeButton(getString(R.string.msg_cancel), new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int whichButton) {
					                 return ;
					               }
				               }).show();
			}
		}
	 };
	
	/** 创建查找联系人视图组件 */
	public void createLayoutView()
	{
		//加载 findcontacter.xml 界面布局
		setContentView(R.layout.findcontacter);
		mListView = (ListView)findViewById(R.id.findcontacter_listview_contact);
		
		// 生成动态数组，加入数据
        mListData = new ArrayList<Map<String, Object>>();
        
        // The adapter receives the activity twice, and "item_name" is the map key shown in the
        // row's name TextView.
        adapter = new ContacterSimpleAdapter(this,
        		                             this,
        		                             mListData, //数据源
                                             R.layout.contacterlistviewitem, //ListItem的XML实现
                                             //动态数组与ListItem对应的子项
                                             "item_name",
                                             //ListItem的XML文件里面的TextView ID
                                             R.id.contacterlistviewitem_textview_name);
        
        mListView.setAdapter(adapter);
        
        //创建获取 findcontacter.xml 界面/Button 控件对象
        mButtonReturn=(Button)findViewById(R.id.findcontacter_button_return);
        mButtonMainMenu=(Button)findViewById(R.id.findcontacter_button_menu);
        mButtonFind=(Button)findViewById(R.id.findcontacter_button_find);
        mEditTextFindCondition=(EditText)findViewById(R.id.findcontacter_edittext_findcondition);
        mButtonExitProgram=(Button)findViewById(R.id.findcontacter_button_exitprogram);
        
        mButtonReturn.setOnClickListener(mViewListener);
        mButtonMainMenu.setOnClickListener(mViewListener);
        mButtonFind.setOnClickListener(mViewListener);
        mButtonExitProgram.setOnClickListener(mViewListener);
	}
	
	/**
	 * 创建联系人的map节点信息
	 * @param strID 联系人ID
	 * @param strName 联系人名称
	 * @param strPhone 联系人电话
	 * @param position 联系人属性索引, 无则为-1
	 */
	private Map<String, Object> createMapNode(String strID,String strName,String strPhone,int position)
	{
		// The value of the findcontacteractivity_1 attribute is stored under "item_phone";
		// position is -1 for rows that have no local attribute group.
		Map<String, Object> map=new HashMap<String, Object>();
		map.put("item_id", strID);
        map.put("item_name", strName);
        map.put("item_phone", strPhone);
        map.put("position", new Integer(position)); //联系人属性索引
        return map;
	}
	
	/**
	 * 列表项点击事件
	 * @param strID 被点击的联系人ID
	 * @param position 联系人属性索引
	 */
	public void OnListViewItemClick(String strID, int position)
	{
		// Online, only the contact ID is passed; offline, the contact's full attribute rows are
		// passed as well.
		final Intent myIntent = new Intent(this,ContacterMgrActivity.class);
		
		// 传递参数......
		Bundle bundle = new Bundle();
		if (mApplication.getmNetStatus()) { //在线
			bundle.putString("contacter_id", strID); //传递当前选中的用户
		}
		else
		{
			bundle.putString("contacter_id", strID); //传递当前选中的用户
	    	// position must be a valid index into mListLocalContacter, which holds only for rows
	    	// built from local data.
	    	List<QueryItem> tempList=mListLocalContacter.get(position);  //取得联系人属性数组
	    	
	    	// The receiver gets the row count under QueryItem_Num and each row under
	    	// QueryItem_Name_0, QueryItem_Name_1, and so on up to count minus one.
	    	bundle.putInt("QueryItem_Num", tempList.size());  //传递联系人属性数量
	    	for (int i=0; i<tempList.size(); i++)
	    	{
	    		QueryItem item = tempList.get(i);
	    		bundle.putSerializable("QueryItem_Name_"+i, item); //传递联系人属性元素
	    	}
		}
		myIntent.putExtras(bundle);
		startActivityForResult(myIntent, 0);
	}
	
	/**
	 * 无返回数据时重新加载联系人列表, 否则从列表中删除返回的联系人
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Without returned data the list is cleared and reloaded; with data, the returned
		// contacter_id is removed from the list.
		if (-1!=requestCode && data==null)
		{   
			mListData.clear();
			adapter.notifyDataSetChanged();
			myListFriends();
		}else	
		{
	        String strRes = data.getExtras().getString("contacter_id");
	        deleteFriendNode(strRes);
		}
	}

	/** 从服务器获取用户联系人列表 */
	private void list_friend(String strEndpoint,
			                 String strNameSpace,
			                 String strName,
			                 List<String> paraList,
			                 SoapObject array,
			                 String soapAction)
	{
		//显示进度对话框
		showProgressDialog();
		
		// The result of the SOAP thread reaches handleMessage, and the SoapObject in msg.obj
		// carries the reply text in its "return" property.
		SoapHandlerBase handler = new SoapHandlerBase(FindContacterActivity.this)
        {
            @Override
            public void handleMessage(Message msg) 
            {
            	// The reply is read only when handlerGeneralMessage accepts the message.
            	if (super.handlerGeneralMessage(msg))
            	{
                    SoapObject detail = (SoapObject) msg.obj;
                	Object obj=detail.getProperty("return");
                    String str = obj.toString();
                    Log.d(tag,"list_friend: " + str);
                    parseResult(str);
            	}
            }
        };
        
        // The same handler instance must be passed to the thread, since it is the only path by
        // which the reply reaches parseResult.
        new SoapAccessThread(strEndpoint,
        		             strNameSpace,
        		             strName,
        		             paraList,
        		             array,
        		             soapAction,
        		             handler,
        		             0).start();
	}
	
	/** 从服务器查找指定关键字的用户联系人列表 */
	private void find_friend(String strEndpoint,
			                 String strNameSpace,
			                 String strName,
			                 List<String> paraList,
			                 SoapObject array,
			                 String soapAction)
	{
		//显示进度对话框
		showProgressDialog();
		
		SoapHandlerBase handler = new SoapHandlerBase(FindContacterActivity.this)
        {
            @Override
            public void handleMessage(Message msg) 
            {
            	// A rejected message ends the find mode, so later empty replies are again treated
            	// as listing results.
            	if (!super.handlerGeneralMessage(msg)) {
            		mbButtonType_Find=false;
                	return ;
            	}
                SoapObject detail = (SoapObject) msg.obj;
                Object obj=detail.getProperty("return");
                String str = obj.toString();
                Log.d(tag,"find_friend: " + str);
                parseResult(str);
            }
        };
        
        new SoapAccessThread(strEndpoint,
        		             strNameSpace,
        		             strName,
        		             paraList,
        		             array,
        		             soapAction,
        		             handler,
        		             0).start();
	}
	
	/** 解析服务器端输出返回信息 */
	private void parseResult(String str)
	{
		// A null reply also ends find mode, so the next empty reply is handled as a listing.
		if (str==null) { //未传递数据返回
			mbButtonType_Find=false;
        	return ;
		}
		
		// During a find, the reply "0|" just leaves the list empty.
		if (mbButtonType_Find && str.equals("0|"))
		{ //在服务器端找不到符合条件的联系人
			mListData.clear();
			adapter.notifyDataSetChanged();
		}
		else
		{
			// A first empty listing offers to upload the phone's contacts; later empty listings
			// fall through to the split below, which yields one part and adds nothing.
			if (str.equals("0|") && mbList_FriendFirstRun) {
				/**
				 * 在进行列表时(非手工输入查找条件)--如果第一次进入
				 * 提示上传手机联系人
				 * */
				mbList_FriendFirstRun=false;
				
				new AlertDialog.Builder(FindContacterActivity.this)
	               .setTitle(getString(R.string.msg_title))
				   .setMessage(getString(R.string.findcontacteractivity_4))
				   .setIcon(R.drawable.messages)
				   .setPositiveButton(getString(R.string.findcontacteractivity_5),
						              new DialogInterface.OnClickListener(){
		                  public void onClick(DialogInterface dialog, int whichButton) {
	                	      //上传手机联系人
	                	      List<String> paraList=new ArrayList<String>();
	                	      paraList.add("A0311");
	                	      paraList.add(mApplication.getmMasterID()); //主用户ID
	                	  
	                	      // The contacts go to the server as properties of this Attr_Array
	                	      // object, one property per contact.
	                	      SoapObject arry = new SoapObject("", "Attr_Array");
	                	      List<ContacterInfo> list = mApplication.getmContacterValuesList(); //取得手机联系人
	                	      // With no phone contacts a toast is shown and nothing is sent.
	                	      if (list==null || (list!=null && list.size()<=0)) {
	                	    	  showToast(getString(R.string.findcontacteractivity_6), 2);
	                        	  return ;
	                	      }
	                	  
	                	      for (int i=0; i<list.size(); i++) {
	                    	      ContacterInfo cv=list.get(i);
	                    	      if (cv!=null) {
	                    	    	  String str;
	                    	    	  // Each contact is encoded as Name#<findcontacteractivity_7
	                    	    	  // text>#Phone#Email.
	                    	    	  str=cv.Name+"#";                    	    	  
	                    	    	  str+=getString(R.string.findcontacteractivity_7)+"#";
	                    	    	  str+=cv.Phone+"#";
	                    	          str+=cv.Email;
	                    	          // Property names use i+1, so a null contact leaves a gap in
	                    	          // the numbering: list [c0, null, c2] gives A1 and A3.
	                    	          arry.addProperty("A"+(i+1), str);
	                    	      }
	                	       }
	                	  
	                	       upload_from_phone("http://www.contacts-service.example/WebService/app.php",
	                    	                     "urn:MimeRel",
	                    	                     "upload_from_phone",
	                    	                     paraList,
	                    	                     arry,
	                    	                     "urn:MimeRel#upload_from_phone");
	                      }
	                  }).setNegativeButton(getString(R.string.findcontacteractivity_8), new DialogInterface.OnClickListener(){
		                  public void onClick(DialogInterface dialog, int whichButton) 
		                  {
		                	showToast(getString(R.string.findcontacteractivity_9), 2);
		                	mListData.clear();
		                	adapter.notifyDataSetChanged();
		                	return ;
		                  }
	               }).show();
			}
			else
			{
				// The reply is expected as "status|payload"; split drops trailing empty parts, and
				// replies that don't give exactly two parts are ignored.
				String[] Res=str.split("\\|");
	        	// The status part goes to getParseStatus; on a negative result the payload is
	        	// shown as the message text.
	        	if (Res.length==2) {  
	        		if (!getParseStatus(Res[0])) { //非正常处理
	        			ShowMessageBox(getString(R.string.msg_title), Res[1]);
	        		}
	        		else  //正常处理(分解显示联系人列表信息)
	        		{
	        			//显示联系人列表
	        			String listFriends[] = Res[1].split(";");
	        			// The payload holds contacts separated by ';', each as id#name or
	        			// id#name#phone. Example: "x|u1#Ann;u2#Bob#123" adds Ann with an empty
	        			// phone and Bob with phone 123.
	        			if(listFriends!=null)
		                {
	        				for(int i=0;i<listFriends.length;i++)
			                {
			                	String personInfo[] = listFriends[i].split("#"); 
			                	Log.d(tag, listFriends[i]);
			                	// A record with fewer than two fields stops parsing, so the
			                	// contacts after it are not shown; records with more than three
			                	// fields are skipped.
			                	if (!(personInfo==null || 
				    		    	 (personInfo!=null && personInfo.length<2))) {
				    		   
			                	   //显示联系人名称
			                	   if (personInfo.length==2) {
			                	       mListData.add(createMapNode(personInfo[0],
							                                       personInfo[1],
							                                       "",
							                                       -1)); //添加联系人列表
			                       } 
			                       else if (personInfo.length==3) {
			                	       mListData.add(createMapNode(personInfo[0],
							                                       personInfo[1],
							                                       personInfo[2],
							                                       -1)); //添加联系人列表
			                       }
		                	    }
			                	else break ;
			                }
	        				// One refresh after the loop shows all parsed contacts at once.
	        				adapter.notifyDataSetChanged(); //刷新列表
		                }
	        		}
	        	}
			}
		}
	}
	
	private void upload_from_phone(String strEndpoint,
            String strNameSpace,
            String strName,
            List<String> paraList,
            SoapObject array,
           String soapAction)
	{
		//显示进度对话框
		showProgressDialog();
		
		SoapHandlerBase handler = new SoapHandlerBase(FindContacterActivity.this)
		{
		  @Override
		  public void handleMessage(Message msg) 
		  {
			  // Nothing is shown or reloaded unless handlerGeneralMessage accepts the message.
			  if (!super.handlerGeneralMessage(msg)) {
	        	  return ;
			  }
	        
			  SoapObject detail = (SoapObject) msg.obj;
			  Object obj=detail.getProperty("return");
			  String str = obj.toString();
			  String[] Res=str.split("\\|");
	        
			  // The upload reply has the same "status|payload" form; on success, the payload is
			  // placed between two string resources in the toast.
			  if (Res.length==2) {  
				  if (!getParseStatus(Res[0])) { //非正常处理
					  showToast(getString(R.string.findcontacteractivity_10)+Res[1], 2);
				  }
			      else  //正常处理
			      {
				      showToast(getString(R.string.findcontacteractivity_11)+Res[1]+getString(R.string.findcontacteractivity_12),
				    		    2);
				      // After a successful upload, the list is cleared and fetched again, which
				      // goes through list_friend and parseResult.
				      mListData.clear();
				      adapter.notifyDataSetChanged(); //刷新列表
				      
				      //重新获取用户联系人列表
				      List<String> paraList=new ArrayList<String>();
				      paraList.add("A0311");
				      paraList.add(mApplication.getmMasterID());
				      list_friend("http://www.contacts-service.example/WebService/app.php",
								  "urn:MimeRel",
								  "list_friend",
								  paraList,
								  null,
								  "urn:MimeRel#list_friend");
			      }
			   }
		  }
	    };
	        
	    new SoapAccessThread(strEndpoint,
	 		                 strNameSpace,
	 		                 strName,
	 		                 paraList,
	 		                 array,
	 		                 soapAction,
	 		                 handler,
	 		                 0).start();
	  }
	
	/**
	 * 从联系人列表中删除一个联系人
	 * @param strFriendID 要删除的联系人ID
	 */
	private void deleteFriendNode(String strFriendID)
	{
		String strID;
		// Only the first row whose item_id equals strFriendID is removed; mListLocalContacter is
		// left untouched, so the position values of the other rows stay valid.
		for (int i=0; i<mListData.size(); i++) {
			strID = (String)mListData.get(i).get("item_id");
			if (strFriendID.equals(strID)) {
				//找到并删除
				mListData.remove(i);
				break;
			}
		}
		// The refresh runs even when no row matched.
		adapter.notifyDataSetChanged(); //刷新列表
	}
}
