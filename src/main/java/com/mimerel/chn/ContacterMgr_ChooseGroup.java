/*
 * Runs a group-choice form inside ContacterMgrActivity rather than as its own activity. The
 * constructor inflates the layout, and setParamInfo must follow it to add one checkbox per group
 * entry and register a Callback. Clicks keep at most one box checked and track a selection index.
 * Finish passes that index to the Callback and pops the view, while Return only pops it.
 */
package com.mimerel.chn;

import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 该类包括了与选择人脉组群界面相关的所有内容
 */
public class ContacterMgr_ChooseGroup extends IFormBase implements
		View.OnClickListener {
	// 日志
	private static String tag = "ContacterMgr_ChooseGroup";
	// 返回按钮
	private Button mButtonReturn = null;
	// 完成按钮
	private Button mButtonFinish = null;
	// 存储checkbox的列表
	private List<CheckBox> mCheckBoxList = new ArrayList<CheckBox>();
	// 从父Activity中传来的基本组群信息
	private String[] mStrBasicInfo = null;
	// 用以加载显示分组选项的checkbox的linearlayout
	private LinearLayout mLinearLayout = null;
	// 被选定的checkbox的索引，其中：如果没有选择该项则无意义
	private int miSelIndex = -1;

	/**
	 * While null, Finish does nothing, so setParamInfo must supply a callback for the form to
	 * return a choice.
	 */
	private Callback mCallback = null;
	public interface Callback {
		public void paramInfo(int Num);
	}
    public ContacterMgr_ChooseGroup(ContacterMgrActivity mgrActivity) 
    {    	
    	mMgrActivity=mgrActivity;    	
    	// 创建布局并准备好相关参数    	
    	createLayoutView();
    }
    
	public void InitForm()
	{
	}
	
	@Override
	public void createLayoutMenu(Menu menu) {
	}
	
	@Override
	public void createLayoutView() {
        LayoutInflater inflater = LayoutInflater.from(mMgrActivity);
        mView=inflater.inflate(R.layout.contactermgrchoosegroup, null);
		mLinearLayout = (LinearLayout) mView.findViewById(R.id.contactermgrchoosegroup_linearlayout);

		// 获得返回和完成按钮
		mButtonReturn = (Button) mView.findViewById(R.id.contactermgrchoosegroup_button_return);
		mButtonFinish = (Button) mView.findViewById(R.id.contactermgrchoosegroup_button_finish);
		mButtonReturn.setOnClickListener(mViewListener);
		mButtonFinish.setOnClickListener(mViewListener);
	}
	
	@Override
	public View getLayoutView() 
	{
		return mView;
	}
	
	@Override
	public void freshForm() {
	}
	
	@Override
	public void onOrientedChanged(int norient) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

    @Override
	public void onMenuItemSelected(int featureId, MenuItem item) 
	{
	}
	
	/**
	 * 按钮被点击后执行的响应函数
	 */
	private View.OnClickListener mViewListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			for (int index = 0; index < mCheckBoxList.size(); index++) {
				CheckBox chkbox = mCheckBoxList.get(index);
				if (v != chkbox)
					continue;
				// 查找checkbox
				miSelIndex = index + 1;
				chkbox.setChecked(true);
				Log.d(tag, chkbox.getText().toString());
				// 其他checkbox不被checked
				for (int innerindex = 0; innerindex < mCheckBoxList.size(); innerindex++) {
					if (index == innerindex)
						continue;
					CheckBox tmpchkbox = mCheckBoxList.get(innerindex);
					tmpchkbox.setChecked(false);
				}
				// 找到了并进行了处理
				return;
			}

			if (v == mButtonReturn) {
				// 返回上一界面
				((ContacterMgrActivity)mMgrActivity).PopView();
			} else if (v == mButtonFinish && mCallback != null) {
				// Passes -1 when no entry was preselected and no box was clicked.
				mCallback.paramInfo(miSelIndex);
				// 返回上一界面
				((ContacterMgrActivity)mMgrActivity).PopView();
			}
		}
	};

	public void setParamInfo(String[] basicInfo, Callback callback) {
		mStrBasicInfo = basicInfo;
		mCallback = callback;
		if (mStrBasicInfo != null) {
			CheckBox chkbox = null;
			View item = null;
			// Element 0 never becomes a row. With length 4, rows come from 1 (top style), 2
			// (middle) and 3 (bottom). With length 2, only element 1 appears, in top style.
			for (int i = 1; i < mStrBasicInfo.length; i++) {
				LayoutInflater inflater = LayoutInflater.from(mMgrActivity);				
				if (i == 1) {
					item = inflater.inflate(R.layout.my_upgroupitem, null);
					chkbox = (CheckBox) item.findViewById(R.id.my_upgroupitem_checkbox);
				} else if (i == mStrBasicInfo.length - 1) {
					item = inflater.inflate(R.layout.my_downgroupitem, null);
					chkbox = (CheckBox) item.findViewById(R.id.my_downgroupitem_checkbox);
				} else {
					// 中层的组信息
					item = inflater.inflate(R.layout.my_middlegroupitem, null);
					chkbox = (CheckBox) item.findViewById(R.id.my_middlegroupitem_checkbox);
				}
				// 格式：组操作标识(1代表选择位置)#组ID#组名称
				String[] subInfo = mStrBasicInfo[i].split("#");
				// A malformed entry still gets a blank, clickable row, which keeps checkbox
				// positions aligned with array positions.
				if (subInfo.length == 3) {
					// 如果有标识则选定位置
					if (subInfo[0].equals("1")) {
						// If several entries carry "1", all are checked, and miSelIndex keeps the
						// last one.
						miSelIndex = i;
						chkbox.setChecked(true);
					}
					chkbox.setText(subInfo[2]);
				}
				chkbox.setOnClickListener(mViewListener);
				mCheckBoxList.add(chkbox);
				mLinearLayout.addView(item);
				mLinearLayout.invalidate();
			}
		}
	}

	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}

	@Override
	public void onClick(View arg0) {
	}
}
