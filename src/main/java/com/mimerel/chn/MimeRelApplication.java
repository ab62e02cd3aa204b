/*
 * Holds process-wide state shared by the activities: the open database adapter, the network status
 * sampled once at start, the logged-in master ID and a list of device contacts. onCreate opens the
 * database and records whether the network is available. It then starts a background thread that
 * fills the contact list from the phone contacts provider and from the SIM card. Activities
 * register through addActivity so that finishAllActivity can close them all before exiting the
 * process. The contact-list getter returns the list itself, not a copy.
 */
package com.mimerel.chn;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;

import com.mimerel.logic.ContacterInfo;
import com.mimerel.logic.MACRO;
import com.mimerel.logic.MimeRelDbAdapter;
import com.mimerel.logic.NetworkManager;

import java.util.ArrayList;
import java.util.List;

public class MimeRelApplication extends Application {
	
	private static final String tag = "MimeRelApplication";
	
	/**
	 * Holds the activities registered by addActivity until finishAllActivity clears the list.
	 */
	private List<Activity> mActivityList = new ArrayList<Activity>();
	
	private MimeRelDbAdapter mLeeABDBAdapter = null;
	
	/**
	 * Sampled once in onCreate and never updated in this class, so it reflects the network at
	 * process start.
	 */
	private boolean mNetStatus = false;
	
	/**
	 * Filled by ReadContacterInfoViaThread on a worker thread, so a caller may see it partly
	 * filled while that thread is still running.
	 */
	private List<ContacterInfo>	mContacterValuesList = new ArrayList<ContacterInfo>();
	
	/**
	 * Set by LoginActivity after a successful password check; null until then.
	 */
	private String mMasterID;
	
	public List<ContacterInfo> getmContacterValuesList() {
		return mContacterValuesList;
	}
	
	public String getmMasterID() {
		return mMasterID;
	}

	public void setmMasterID(String mMasterID) {
		this.mMasterID = mMasterID;
	}
	
	public void addActivity(Activity act) {
		mActivityList.add(act);
		Log.d(tag, "addActivity() : " + act.getPackageName());
	}
	
	/**
	 * Finishes each registered activity that is not null or already finishing, then ends the
	 * process with System.exit.
	 */
	public void finishAllActivity(){		
		// 关闭各个activity实例
		for (int i=0; i<mActivityList.size(); i++) {
			Activity act = mActivityList.get(i);
			if (act != null && !act.isFinishing()) {
				act.finish();
				Log.d(tag, "==========================" + "finishAllActivity()" + "==========================");
			}
		}
		mActivityList.clear();
		System.exit(0);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		Log.d(tag, "==========================" + "onConfigurationChanged()" + "==========================");
	}
	
	public void onCreate()
	{
		Log.d(tag, "==========================" + "onCreate()" + "==========================");
		
		super.onCreate();
		
		// The adapter is opened once here and closed only in onTerminate, so every activity shares
		// this one open instance.
		mLeeABDBAdapter = new MimeRelDbAdapter(this);
		mLeeABDBAdapter.open();
		
		mNetStatus = NetworkManager.isNetworkAvailable(this);
		
		ReadContacterInfoViaThread();
	}
	
	public void onLowMemory()
	{
		super.onLowMemory();
		
		Log.d(tag, "==========================" + "onLowMemory()" + "==========================");
	}
	
	public void onTerminate()
	{
		super.onTerminate();
		
		Log.d(tag, "==========================" + "onTerminate()" + "==========================");
		mLeeABDBAdapter.close();
	}
	
	public MimeRelDbAdapter getmLeeABDBAdapter() {
		return mLeeABDBAdapter;
	}
	
	public boolean getmNetStatus() {
		return mNetStatus;
	}
	
	
	 /**
	  * Reads device contacts on a new thread. For each contact it queries that contact's phone
	  * rows and email rows, then appends SIM contacts through getSimContacts. The handler receives
	  * a success or failure message but takes no action on it.
	  */
	 public void ReadContacterInfoViaThread() {         

	        Handler handler = new Handler() {       

	            public void handleMessage(Message msg) {
	            }       
	        };       
	  
	        new Thread() {       

	            @Override       
	            public void run() {       
	                try {                                       
	                	int nIndexID = 0, nIndexName = 0;
	                	
	                    Cursor people = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,       
	                            null, null, null, null);       
	                    // Column indexes are looked up only when rows exist; with zero rows the
	                    // loop below never runs, so the default 0 is never used.
	                    if(people.getCount()>0){
	                    	nIndexID = people.getColumnIndex(ContactsContract.Contacts._ID);
	                    	nIndexName = people.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
	    				}
	                    while (people.moveToNext()) {                                       
	                    	
	                    	ContacterInfo contacter = new ContacterInfo();
	                    	
	                    	String contactID = people.getString(nIndexID);
	                    	
	                    	String name = people.getString(nIndexName);
	                    
	                    	Log.i(tag, contactID);
	                    	Log.i(tag, name + "");
	                    	
	                    	contacter.Name = name;
	                    	
	                    	//读取联系人电话
	                    	int nIndexPhone = 0;
	                    	// The contact ID is concatenated into the selection, which filters
	                    	// data rows by their contact_id column; the email query below does the
	                    	// same.
	                    	Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "contact_id="+contactID, null, null);
	                    	if(phones.getCount() > 0){
	    					    nIndexPhone = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
	    					}
	                    	// When a contact has several numbers, each one overwrites the last, so
	                    	// only the number from the final row is kept; emails below work the
	                    	// same way.
	                    	while (phones.moveToNext()) {
	    						String phoneNumber = phones.getString(nIndexPhone);
	    						
	    						Log.i(tag, phoneNumber + "");
	    						
	    						contacter.Phone = phoneNumber;
	    					}
	                    	phones.close();
	                    	
	                    	//读取联系人邮件
	                    	int nIndexEmail = 0;
	                    	Cursor emails = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, "contact_id="+contactID, null, null);
	                    	if(emails.getCount() > 0){
	    					    nIndexEmail = emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
	    					}
	                    	while (emails.moveToNext()) {
	    						String email = emails.getString(nIndexEmail);
	    						
	    						Log.i(tag, email + "");
	    						
	    						contacter.Email = email;
	    					}
	                    	emails.close();
	                    	
	                    	// One entry is added per contact, whether or not a phone or email row
	                    	// was found.
	                    	mContacterValuesList.add(contacter);
	                    }    
	                    people.close();
	                    
	                    getSimContacts();
	                    
	                    android.os.Message m = handler.obtainMessage(MACRO.EXECUTE_SUCCESS,                                                                                                                                      
	                            null);       
	                    handler.sendMessage(m);       
	                } catch (Exception e) {       
	                    e.printStackTrace();       
	                    handler.sendMessage(handler.obtainMessage(MACRO.EXECUTE_FAIL,                                                                                                                                      
	                            null));       
	                }       
	            }       

	        }.start();       
	    } 
	 
	 /**
	  * Adds one entry per phone-number row rather than per contact, so a contact with two numbers
	  * appears twice; email and address are set to empty strings.
	  */
	 public void getPhoneContacts() 
	    {
	        ContentResolver resolver = getContentResolver();
	     
	        // 获取手机联系人
	        Cursor phoneCursor =
	        resolver.query(Phone.CONTENT_URI,null,null,null,null);
	     
	        if(phoneCursor != null)
	        {
	            while(phoneCursor.moveToNext())
	            {
	                // 得到手机号码
	                String phoneNumber =
	                phoneCursor.getString(phoneCursor.
	                getColumnIndex(Phone.NUMBER));
	                // 得到联系人名称
	                String contactName =
	                phoneCursor.getString(phoneCursor.getColumnIndex
	                (Phone.DISPLAY_NAME));

	                ContacterInfo contacter = new ContacterInfo();
	                contacter.Name = contactName;
	                contacter.Phone = phoneNumber;
	                contacter.Email = "";
	                contacter.Address = "";
	     
	                mContacterValuesList.add(contacter);
	            }
	     
	            phoneCursor.close();
	        }
	    }
	
	    /**
	     * Reads SIM contacts from two provider URIs in turn, icc/adn then sim/adn, taking the
	     * "name" and "number" columns of each row. A URI whose query returns null is skipped.
	     * Email and address are set to empty strings.
	     */
	    public void getSimContacts() 
	    {
	        ContentResolver resolver = getContentResolver();

	        Uri uri_iccadn = Uri.parse("content://icc/adn");
	        Uri uri_simadn = Uri.parse("content://sim/adn");
	     
	        // 获取sims卡联系人
	        Cursor phoneCursor1 =
	        resolver.query(uri_iccadn,null,null,null,null);
	     
	        if(phoneCursor1 != null)
	        {
	            while(phoneCursor1.moveToNext())
	            {
	                String contactName =
	                phoneCursor1.getString(phoneCursor1.getColumnIndex("name"));
	     
	                // 得到手机号码
	                String phoneNumber =
	                phoneCursor1.getString(phoneCursor1.getColumnIndex("number"));
	     
	                ContacterInfo contacter = new ContacterInfo();
	                contacter.Name = contactName;
	                contacter.Phone = phoneNumber;
	                contacter.Email = "";
	                contacter.Address = "";
	                
	                mContacterValuesList.add(contacter);
	            }
	     
	            phoneCursor1.close();
	        }
	        
	        // 获取sims卡联系人
	        Cursor phoneCursor2 =
	        resolver.query(uri_simadn,null,null,null,null);
	     
	        if(phoneCursor2 != null)
	        {
	            while(phoneCursor2.moveToNext())
	            {
	                String contactName =
	                phoneCursor2.getString(phoneCursor2.getColumnIndex("name"));
	     
	                // 得到手机号码
	                String phoneNumber =
	                phoneCursor2.getString(phoneCursor2.getColumnIndex("number"));
	     
	                ContacterInfo contacter = new ContacterInfo();
	                contacter.Name = contactName;
	                contacter.Phone = phoneNumber;
	                contacter.Email = "";
	                contacter.Address = "";
	                
	                mContacterValuesList.add(contacter);
	            }
	     
	            phoneCursor2.close();
	        }
	    }
}
