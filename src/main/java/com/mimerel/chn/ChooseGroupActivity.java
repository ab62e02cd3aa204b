/*
 * Lets the user pick one group from a list described by the "group_and_attr_string" intent extra
 * and returns the group's name and ID through setResult. setParamInfo splits that string on ';'
 * into "level#id#name" entries. It adds a checkbox only for level "0" entries, tagging each with
 * the ID and labelling it with the name. The click listener keeps at most one box checked and
 * remembers the clicked group. Finish returns it with RESULT_OK, while Return closes without
 * setting a result.
 */
package com.mimerel.chn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class ChooseGroupActivity  extends ActivityBase{
	// 日志
    private static String tag="ChooseGroupActivity";
	// 返回按钮
	private Button mButtonReturn=null;
	// 完成按钮
	private Button mButtonFinish=null;
	// 存储checkbox的列表
	private List<CheckBox> mCheckBoxList=new ArrayList<CheckBox>();
	// 从父Activity中传来的基本组群信息
	private String mStrBasicInfo=null;
	// 用以加载显示分组选项的checkbox的linearlayout
	private LinearLayout mLinearLayout=null;
	/**
	 * Stays empty until a checkbox is clicked, so Finish without a click returns empty name and
	 * ID.
	 */
	private String mGroupName="";
	private String mGroupID="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createLayoutView();
	}
	
	/**
	 * 按钮被点击后执行的响应函数
	 */
	private View.OnClickListener mViewListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {			
			// Checkboxes are tested first; a click on one is handled and returns before the button
			// checks are reached.
			for (int index=0;index<mCheckBoxList.size();index++) {				
				CheckBox chkbox = mCheckBoxList.get(index);
				if (v != chkbox) continue;
				// 查找checkbox
				chkbox.setChecked(true);
				mGroupName=chkbox.getText().toString();
				// The tag holds the group ID that setParamInfo stored from the entry's second
				// field.
				mGroupID=(String) chkbox.getTag();
				Log.d(tag, chkbox.getText().toString());
				// 其他checkbox不被checked
				for (int innerindex=0;innerindex<mCheckBoxList.size();innerindex++) {
					if (index == innerindex) continue;
					CheckBox tmpchkbox = mCheckBoxList.get(innerindex);
					tmpchkbox.setChecked(false);					
				}
				// 找到了并进行了处理
				return;
			}
			
			if(v==mButtonReturn)
			{
				// 关闭当前activity
				ChooseGroupActivity.this.finish();
			}
			else if(v==mButtonFinish)
			{
		        Intent intent = new Intent();  
		        Bundle bundle = new Bundle();  
		        // 把字符串信息保存一下
		        bundle.putString("group_and_attr_string_ret", mGroupName);  
		        bundle.putString("group_id", mGroupID);
		        intent.putExtras(bundle);  
		        // 保存
		        ChooseGroupActivity.this.setResult(Activity.RESULT_OK, intent);
		    	// 关闭当前activity
				ChooseGroupActivity.this.finish();
			}
		}
	};
	
    /**
     * 布局界面
     */
	public void createLayoutView()
	{
		// 加载界面
		setContentView(R.layout.choosegroup);
		
    	// 获得下层Activity传过来的数据数组
	    mStrBasicInfo = getIntent().getStringExtra("group_and_attr_string");
	    
		// mLinearLayout
		mLinearLayout=(LinearLayout) findViewById(R.id.choosegroup_linearlayout);
		
		// 获得返回和完成按钮
		mButtonReturn=(Button) findViewById(R.id.choosegroup_button_return);
		mButtonFinish=(Button) findViewById(R.id.choosegroup_button_finish);
		mButtonReturn.setOnClickListener(mViewListener);
		mButtonFinish.setOnClickListener(mViewListener);		
		
		// 装载分组名称和属性名称的同时也按照传过来的字符串数据对界面进行布局
		setParamInfo();
	}
	
	/**
	 * 根据父Activity中传来的信息进行布局，格式为：层级标识#分组ID#分组名称,'0'表示上层分组信息，'1'表示包括本组在内的所有分组信息
	 */
	public void setParamInfo()
	{
		// Requires the "group_and_attr_string" extra to be present, since it is split directly.
		String[] topInfo = mStrBasicInfo.split(";");
	    for (int i=0;i<topInfo.length;i++) 
	    {
	    	String[] subInfo = topInfo[i].split("#");
	    	// Skips entries that lack exactly three fields or whose level is not "0".
	    	if(subInfo.length!=3)continue;
	    	if(subInfo[0].equals("0")==false)continue;
	    	LayoutInflater inflater = LayoutInflater.from(this);  
	    	CheckBox chkbox=null;
	    	View item=null;
	    	// The row style depends on position and on the next entry. The first entry is the top
	    	// style; an entry followed by a level "1" entry is the bottom style; any other is the
	    	// middle style. For example, "0#1#A;0#2#B;1#3#C" gives A top, B bottom, and no row for
	    	// C.
	    	String[] temp=topInfo[i+1].split("#");
	    	if(i==0)
	    	{
	    		item = inflater.inflate(R.layout.my_upgroupitem, null); 
	        	chkbox=(CheckBox) item.findViewById(R.id.my_upgroupitem_checkbox);	 
	    	}
	    	else if((i<topInfo.length)&&temp[0].equals("1"))
	    	{
	    		item = inflater.inflate(R.layout.my_downgroupitem, null);
	         	chkbox=(CheckBox) item.findViewById(R.id.my_downgroupitem_checkbox);
	    	}
	    	// 中层的组信息
	    	else
	    	{
	    		item = inflater.inflate(R.layout.my_middlegroupitem, null); 
	         	chkbox=(CheckBox) item.findViewById(R.id.my_middlegroupitem_checkbox);		         	
	    	}   	 
	    	chkbox.setTag(subInfo[1]);
	    	chkbox.setText(subInfo[2]);
	    	chkbox.setOnClickListener(mViewListener);
        	mCheckBoxList.add(chkbox);	
        	// 装载该View
        	mLinearLayout.addView(item);	
        	mLinearLayout.invalidate();
	    }
	}
}
