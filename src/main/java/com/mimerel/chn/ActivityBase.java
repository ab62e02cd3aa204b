/*
 * Shared base for the app's screens. On creation it registers the activity with the application
 * object, builds one reusable indeterminate progress dialog and hides the title bar. Subclasses
 * then use its progress dialog, message box, toast and status helpers instead of building their
 * own, and read the server status code through getParseStatus.
 */
package com.mimerel.chn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

public class ActivityBase extends Activity {
	/**
	 * Set in onCreate from getApplication(); subclasses read shared data such as the master ID
	 * through it.
	 */
	protected MimeRelApplication mApplication;
	/**
	 * Built once in onCreate and null before that, so the show and hide helpers work only after
	 * ActivityBase.onCreate has run.
	 */
	protected ProgressDialog progressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mApplication = (MimeRelApplication)getApplication();
		mApplication.addActivity(this);
		
		CreateProgressDialog();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}	
    
    protected void CreateProgressDialog()
    {
    	progressDialog = new ProgressDialog(this);
    	progressDialog.setMessage(getString(R.string.activitybase_1));
    	progressDialog.setIndeterminate(true);
    	progressDialog.setCancelable(true);  
    }
    
    public void showProgressDialog()
    {
    	progressDialog.show();
    }
    
    public void hideProgressDialog()
    {
    	progressDialog.dismiss();
    }
    
    public void showProgressDialogEx(String strContent)
    {
    	progressDialog.setMessage(strContent);
    	progressDialog.show();
    }
    
    public void hideProgressDialogEx()
    {
    	// Restores the default message, so a later plain showProgressDialog does not keep the
    	// custom text set by showProgressDialogEx.
    	progressDialog.setMessage(getString(R.string.activitybase_1));
    	progressDialog.dismiss();
    }
    
    
    
	public void ShowMessageBox(String strTitle, String strContent)
	{
		new AlertDialog.Builder(this)
		            .setTitle(strTitle)
		            .setMessage(strContent)
		            .setIcon(R.drawable.messages)
		            .setPositiveButton(getString(R.string.msg_confirm), new DialogInterface.OnClickListener() 
		            {
						// Empty handler: the button only closes the dialog.
						public void onClick(DialogInterface dialog, int whichButton) {}
		            }).show();
	}
	
	public void ShowMessageBox_InvalidInput()
	{
		ShowMessageBox(getString(R.string.msg_title), getString(R.string.activitybase_2));
	}
	
	/**
	 * Returns true only when the status field is exactly "0", the success code in the
	 * pipe-separated server replies that subclasses parse.
	 */
	public boolean getParseStatus(String status)
	{
		if (status.equals("0"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	protected void showToast(CharSequence msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
     
    protected void showToast(CharSequence msg, int duration) {
        Toast.makeText(this, msg, duration).show();
    }
}
