/*
 * Hosts the contact-management forms for one contact, reading the "contacter_id" extra before
 * calling super.onCreate. When the application reports no network, it rebuilds mContacterInfoList
 * from the serialized extras "QueryItem_Name_0" through "QueryItem_Name_(n-1)", where n comes from
 * "QueryItem_Num" and defaults to 0. It then pushes a ContacterMgr_Info form as the first view.
 */
package com.mimerel.chn;

import android.content.Intent;
import android.os.Bundle;

import com.mimerel.logic.QueryItem;

import java.util.ArrayList;
import java.util.List;

public class ContacterMgrActivity extends ActivityMutiViewBase {
	public String mFriendsID="";
	public List<QueryItem> mContacterInfoList=new ArrayList<QueryItem>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 取得传过来的联系人ID
	    Intent intent = getIntent();
	    mFriendsID=intent.getStringExtra("contacter_id");		
		// 调用父类方法
		super.onCreate(savedInstanceState);
		
		if(mApplication.getmNetStatus()==false)
		{
			int iSize= getIntent().getIntExtra("QueryItem_Num",0);
			for(int i=0;i<iSize;i++)
			{
				QueryItem item=(QueryItem) getIntent().getSerializableExtra("QueryItem_Name_"+i);
				mContacterInfoList.add(item);
			}
		}
		
		// 添加联系人信息界面
		AddView(new ContacterMgr_Info(this));	
	}

	public String getmFriendsID()
	{
		return mFriendsID;
	}
}
