/*
 * Hosts a stack of IFormBase forms inside one activity, with the top form as the content view.
 * Forms are pushed with AddView and removed with PopView, PopViewEx or ShowFirstForm. Each change
 * calls showForm, which re-initialises the form and swaps the content view. Orientation changes,
 * options menu building, menu selection and key presses all go to the top form, so at least one
 * form must be pushed before any of these events arrive.
 */
package com.mimerel.chn;

import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Vector;

public class ActivityMutiViewBase extends ActivityBase {
	/**
	 * Form stack. The last element is the visible form, and the pop methods never remove the first
	 * one.
	 */
	private Vector<IFormBase> mVectorFormBase = new Vector<IFormBase>();
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Orientations other than landscape and portrait are not passed to the form.
		if( this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )   
        {
			GetLastForm().onOrientedChanged(IFormBase.ORIENT_LAND);
        }
        else if( this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)    
        {
        	GetLastForm().onOrientedChanged(IFormBase.ORIENT_PORT);
        }  
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	public void AddView(IFormBase form)
	{
		mVectorFormBase.add( form );
		showForm( form );
	}
	
	public void showFormLayer(IFormBase form)
	{
		AddView( form );
	}
	
	public IFormBase PopView()
	{
		// Keeps the bottom form. With one form or none, nothing is removed and null is returned,
		// which onKeyDown relies on to let the back key fall through to the activity.
		if( mVectorFormBase.size() <= 1 )
		{
			return null;
		}
		IFormBase form = mVectorFormBase.remove( mVectorFormBase.size() - 1 );
		showForm( mVectorFormBase.lastElement() );
		
		return form;
	}
	
	public IFormBase PopViewEx()
	{
		if( mVectorFormBase.size() <= 1 )
		{
			return null;
		}
		IFormBase form = mVectorFormBase.remove( mVectorFormBase.size() - 1 );
		IFormBase curform = mVectorFormBase.lastElement();
		// Unlike PopView, this asks the revealed form to refresh before it is re-initialised and
		// shown.
		curform.freshForm();
		showForm( curform );
		
		return form;
	}
	
	public void ShowCurForm()
	{
		showForm( GetLastForm() );
	}
	
	public void ShowFirstForm()
	{
		int nsize = mVectorFormBase.size();
		if( nsize <= 1 )
		{
			return;
		}
		
		// Removes forms from the top until only the bottom one remains. For example, with 4 forms
		// it removes elements 3, 2 and 1.
		while( nsize > 1 )
		{
			mVectorFormBase.removeElementAt( nsize - 1 );
			
			nsize = mVectorFormBase.size();
		}
		
		ShowCurForm();
	}
	
	public IFormBase GetLastForm()
	{
		// Vector.lastElement throws NoSuchElementException when the stack is empty.
		return mVectorFormBase.lastElement();
	}
	
	public void showForm(IFormBase form)
	{
		// InitForm runs every time a form becomes visible, including when a pop reveals it again.
		form.InitForm();
		this.setContentView( form.getLayoutView() );
		
		form.getLayoutView().requestFocus();
	}
	
	@Override  
    public boolean onPrepareOptionsMenu( Menu menu )
    {  
        // Cleared every time, so the menu reflects only the current top form.
        menu.clear();  

    	GetLastForm().createLayoutMenu( menu );
        
        return true;
    }
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		GetLastForm().onMenuItemSelected(featureId, item);

		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The top form always sees the key first. For back, a form is also popped. The key counts
		// as handled if something was popped or the form reported handling it; otherwise the
		// activity's default back handling runs.
		boolean bResult = GetLastForm().onKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			IFormBase form = PopView();
			if( form != null || bResult ) {
				return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		
		return super.onKeyUp(keyCode, event);
	}
	
	
}
