/*
 * Base Handler for SOAP results posted by SoapAccessThread. handlerGeneralMessage hides the
 * activity's progress dialog and, on failure, also shows an error box.
 */
package com.mimerel.logic;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.mimerel.chn.ActivityBase;
import com.mimerel.chn.R;

public class SoapHandlerBase extends Handler {
	/**
	 * A message whose arg1 was never set (0) matches neither code.
	 */
	public static final int EXECUTE_SUCCESS = 1000;
	public static final int EXECUTE_FAIL = 1001;
	
	private static final String tag = "SoapHandlerBase"; 
	
	private ActivityBase activity = null;
	
	private boolean showProgress = false;
	
	public void setShowProgressFlag(boolean bShow)
	{
		showProgress = bShow;
	}
	
	public SoapHandlerBase(ActivityBase activity){
		this.activity = activity;
	}
	
	/**
	 * Returns true only for EXECUTE_SUCCESS. Any other arg1 returns false, and for unknown codes
	 * the dialog is left as it is.
	 */
	public boolean handlerGeneralMessage(Message msg){
		if(msg.arg1 == EXECUTE_SUCCESS){
			if(!showProgress)
				activity.hideProgressDialog();
			Log.d(tag, "网络通讯成功 !");
			return true;
		}
		else if(msg.arg1 == EXECUTE_FAIL){
			if(!showProgress)
				activity.hideProgressDialog();
			Log.d(tag, "网络通讯失败 !");
			activity.ShowMessageBox(activity.getString(R.string.msg_confirm), activity.getString(R.string.soaphandlerbase_1));
			return false;
		}
		
		return false;
	}
}
