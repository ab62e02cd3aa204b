/*
 * Abstract base for first-level sub-forms. Each subclass supplies its layout, menu, key handling,
 * orientation response, initialisation and refresh through the abstract methods. The public fields
 * share the managing activity and the form's root view. The constants give numbered operation
 * codes, with -1 for none, and orientation flags.
 */
package com.mimerel.chn;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * 一级子窗体基类
 */
public abstract class IFormBase {

	public static final int MO_MEMBER_MGR = 0; // 成员管理
	public static final int MO_ORDER_GENERATE = 1; // 生成订单
	public static final int MO_ORDER_PAYMENT = 2; // 订单支付
	public static final int MO_ORDER_ONLINE_PAYMENT = 3; // 在线支付
	public static final int MO_UNDEFINE = -1;

	/**
	 * The two flags are separate bits, 16 and 256, so each can be tested with a mask independently
	 * of the other.
	 */
	public static final int ORIENT_PORT = (1 << 4); // 竖屏
	public static final int ORIENT_LAND = (1 << 8); // 横屏

	public String logtag = "IFormBase";
	public Activity mMgrActivity = null;
	public View mView = null; // 窗口的布局View

	public abstract void onOrientedChanged(int orientation);

	public abstract void createLayoutView();

	public abstract boolean onKeyDown(int keyCode, KeyEvent event);

	public abstract View getLayoutView();

	public abstract void createLayoutMenu(Menu menu);

	public abstract void onMenuItemSelected(int featureId, MenuItem item);

	public abstract void InitForm();

	public abstract void freshForm();

}
