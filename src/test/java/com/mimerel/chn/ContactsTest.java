/*
 * Tests the contact list, the contact card, syncing with the phone's contacts, and offline login
 * and browsing, using helpers inherited from AppTestBase. Each test first builds its state in one
 * of three ways: service calls such as signIn and addContact, a PhoneContactsProvider filled with
 * phone contacts that the app then reads, or rows written straight into the local query table.
 * Only after that does it open the screen under test. The test then drives the screen with clicks
 * and typed text and asserts on list rows, dialogs, toasts, started intents and the service's
 * stored data.
 */
package com.mimerel.chn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimerel.logic.QueryItem;
import com.mimerel.standin.PhoneContactsProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Tests of the contact list, the contact card, phone sync and offline use. */
public class ContactsTest extends AppTestBase {
	/**
	 * Every list assertion in this class reads rows of this ListView, through rows() for the count
	 * and row() for a single item.
	 */
	private static final int LIST = R.id.findcontacter_listview_contact;

	/** Puts contacts on the phone and has the app read them, as it does on start. */
	private void phoneContacts(int count) {
		// setupContentProvider registers the provider under the contacts authority, so the app's
		// queries of the ContactsContract URIs reach these rows.
		PhoneContactsProvider provider = Robolectric.setupContentProvider(PhoneContactsProvider.class, ContactsContract.AUTHORITY);
		// The loop counts from 1 and uses i as the CONTACT_ID of each phone row, tying that row to
		// the i-th inserted contact.
		for (int i = 1; i <= count; i++) {
			ContentValues contact = new ContentValues();
			contact.put(ContactsContract.Contacts.DISPLAY_NAME, "Phone " + i);
			provider.insert(ContactsContract.Contacts.CONTENT_URI, contact);
			ContentValues phone = new ContentValues();
			phone.put(ContactsContract.Data.CONTACT_ID, i);
			// With i = 1 the number is "13900001001" and with i = 150 it is "13900001150", so
			// every number is distinct and has the same length for up to 8999 contacts.
			phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "1390000" + (1000 + i));
			provider.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);
		}
		// Only contact 1 gets an email. That is why syncing 150 phone contacts leaves 151 query
		// rows (150 mobiles plus this one email).
		ContentValues email = new ContentValues();
		email.put(ContactsContract.Data.CONTACT_ID, 1);
		email.put(ContactsContract.CommonDataKinds.Email.ADDRESS, "p1@example.com");
		provider.insert(ContactsContract.CommonDataKinds.Email.CONTENT_URI, email);
		// The read is not awaited by this call. waitFor keeps checking the condition until the
		// app's list holds exactly count entries.
		app().ReadContacterInfoViaThread();
		waitFor("the phone's contacts", () -> app().getmContacterValuesList().size() == count);
	}

	/**
	 * The row count is checked as soon as open returns, so the list must already be filled by
	 * then.
	 */
	private FindContacterActivity contactList(int expectedRows) {
		FindContacterActivity list = open(FindContacterActivity.class, new Intent());
		assertEquals(expectedRows, rows(list, LIST));
		return list;
	}

	/**
	 * Counts the rows of the local query table. The cursor is closed before returning so no test
	 * leaks it.
	 */
	private int queryRows() {
		Cursor cursor = app().getmLeeABDBAdapter().getAllQueryRecord();
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Clearing the active network info and then running the application's onCreate again makes
	 * start-up happen with no network available.
	 */
	private void goOffline() {
		ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(null);
		app().onCreate();
	}

	/**
	 * Returns the drawable resource id the view's background was created from. Tests use this to
	 * tell which icon state a row or button shows.
	 */
	private static int background(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void contactListRowsCallAndTextTheMobile() {
		String id = signIn("Ann", "ann@example.com");
		addContact(id, "Bob", "13800000001");
		// An empty mobile number gives a row whose call and SMS icons use the d7 drawables and
		// start nothing when clicked.
		addContact(id, "Dan", "");
		FindContacterActivity list = contactList(2);

		View bob = row(list, LIST, 0);
		assertEquals("Bob", ((TextView) bob.findViewById(R.id.contacterlistviewitem_textview_name)).getText().toString());
		View call = bob.findViewById(R.id.contacterlistviewitem_imageview_telphone);
		View sms = bob.findViewById(R.id.contacterlistviewitem_imageview_email);
		assertEquals(R.drawable.a2_05, background(call));
		assertEquals(R.drawable.a2_06, background(sms));
		// getNextStartedActivity removes the intent it returns, so the SMS click below is checked
		// on its own and not mixed up with this call.
		call.performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, intent.getAction());
		assertEquals("tel:13800000001", intent.getDataString());
		sms.performClick();
		intent = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertEquals("smsto:13800000001", intent.getDataString());

		View dan = row(list, LIST, 1);
		assertEquals(R.drawable.d7_07, background(dan.findViewById(R.id.contacterlistviewitem_imageview_telphone)));
		assertEquals(R.drawable.d7_08, background(dan.findViewById(R.id.contacterlistviewitem_imageview_email)));
		dan.findViewById(R.id.contacterlistviewitem_imageview_telphone).performClick();
		dan.findViewById(R.id.contacterlistviewitem_imageview_email).performClick();
		// Both earlier intents were already taken off the queue. A null here therefore shows that
		// neither click on the row without a mobile started anything.
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void emptyBookUploadsThePhoneContactsOnYes() {
		signIn("Ann", "ann@example.com");
		phoneContacts(3);
		// With no contacts in the book, the list asks with the findcontacteractivity_4 dialog
		// whether to upload the phone's contacts.
		FindContacterActivity list = contactList(0);
		answerDialog(string(R.string.findcontacteractivity_4), android.app.AlertDialog.BUTTON_POSITIVE);
		// The upload finishes later, so the test waits for the three rows. The toast then reads
		// findcontacteractivity_11 + "3" + findcontacteractivity_12.
		waitFor("the uploaded contacts", () -> rows(list, LIST) == 3);
		assertEquals(string(R.string.findcontacteractivity_11) + "3" + string(R.string.findcontacteractivity_12),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyBookStaysEmptyOnNoOrWithoutPhoneContacts() {
		signIn("Ann", "ann@example.com");
		FindContacterActivity list = contactList(0);
		// Answering No shows the findcontacteractivity_9 toast and keeps the list empty.
		answerDialog(string(R.string.findcontacteractivity_4), android.app.AlertDialog.BUTTON_NEGATIVE);
		assertEquals(string(R.string.findcontacteractivity_9), ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows(list, LIST));

		// phoneContacts was never called here, so answering Yes finds no phone contacts and shows
		// the findcontacteractivity_6 toast.
		contactList(0);
		answerDialog(string(R.string.findcontacteractivity_4), android.app.AlertDialog.BUTTON_POSITIVE);
		assertEquals(string(R.string.findcontacteractivity_6), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void findListsTheMatchingContacts() {
		String id = signIn("Ann", "ann@example.com");
		addContact(id, "Bob", "13800000001");
		addContact(id, "Carl", "13900000002");
		FindContacterActivity list = contactList(2);
		// "1390" matches the start of the second contact's 13900000002 but not the first's
		// 13800000001, so exactly one row is left.
		type(list, R.id.findcontacter_edittext_findcondition, "1390");
		click(list, R.id.findcontacter_button_find);
		waitIdle(list);
		assertEquals(1, rows(list, LIST));
		assertEquals("Carl", ((TextView) row(list, LIST, 0).findViewById(R.id.contacterlistviewitem_textview_name)).getText().toString());

		type(list, R.id.findcontacter_edittext_findcondition, "nobody");
		click(list, R.id.findcontacter_button_find);
		waitIdle(list);
		assertEquals(0, rows(list, LIST));
		// A search that matches nothing empties the list without opening a dialog.
		assertNull(dialogMessage());
	}

	@Test
	public void contactCardShowsTheContactAndReachesIt() throws Exception {
		String id = signIn("Ann", "ann@example.com");
		addContact(id, "Bob", "13800000001", "bob@example.com");
		FindContacterActivity list = contactList(1);

		// Clicking a row opens the contact card for that contact, and next() returns the card the
		// list started.
		row(list, LIST, 0).performClick();
		ContacterMgrActivity card = next(list);
		waitIdle(card);
		assertEquals("Bob", text(card, R.id.contactermgrinfo_textview_name));
		LinearLayout info = (LinearLayout) card.findViewById(R.id.contactermgrinfo_linearlayout_info);
		// The card shows three info rows: the group first, where a contact added without a group
		// shows "其他", and the email in the third row.
		assertEquals(3, info.getChildCount());
		assertEquals("分组", ((TextView) info.getChildAt(0).findViewById(R.id.my_upitem_textview_name)).getText().toString());
		assertEquals("其他", ((TextView) info.getChildAt(0).findViewById(R.id.my_upitem_textview_value)).getText().toString());
		assertEquals("bob@example.com", ((TextView) info.getChildAt(2).findViewById(R.id.my_downitem_textview_value)).getText().toString());

		assertTrue(card.findViewById(R.id.contactermgrinfo_button_telphone).isEnabled());
		assertTrue(card.findViewById(R.id.contactermgrinfo_button_email).isEnabled());
		click(card, R.id.contactermgrinfo_button_telphone);
		assertEquals("tel:13800000001", shadowOf(card).getNextStartedActivity().getDataString());
		click(card, R.id.contactermgrinfo_button_message);
		assertEquals("smsto:13800000001", shadowOf(card).getNextStartedActivity().getDataString());
		click(card, R.id.contactermgrinfo_button_email);
		Intent chooser = shadowOf(card).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "bob@example.com", "bob@example.com" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// This contact is added on the service while the card is still open. The later row count
		// of 2 proves the list reloads after the card returns.
		addContact(id, "Carl", "13900000002");
		click(card, R.id.contactermgrinfo_button_return);
		assertTrue(card.isFinishing());
		// Robolectric does not deliver activity results by itself, so the test hands the list the
		// result. The list refreshes even on RESULT_CANCELED.
		shadowOf(list).receiveResult(new Intent(list, ContacterMgrActivity.class), Activity.RESULT_CANCELED, null);
		waitIdle(list);
		assertEquals(2, rows(list, LIST));
	}

	@Test
	public void phoneSyncUploadsInBatchesAndDownloadsTheBook() {
		String id = signIn("Ann", "ann@example.com");
		// 150 phone contacts are uploaded. The dialog reports the count between
		// cellphonesyncactivity_3 and cellphonesyncactivity_4, and the service's friend list then
		// holds 150 ";"-separated records.
		phoneContacts(150);
		CellphoneSyncActivity sync = Robolectric.buildActivity(CellphoneSyncActivity.class).setup().get();
		click(sync, R.id.cellphonesync_button_loadtoleeab);
		expectDialog(string(R.string.cellphonesyncactivity_3) + "150" + string(R.string.cellphonesyncactivity_4));
		assertEquals(150, call("list_friend", "A0311", id).split(";").length);

		// Downloading fills the local query table with one row per attribute value, giving 150
		// mobiles plus the single email from phoneContacts.
		click(sync, R.id.cellphonesync_button_loadtocellphone);
		expectDialog(string(R.string.cellphonesyncactivity_3));
		assertEquals(151, queryRows()); // 150 mobiles and one email
	}

	@Test
	public void phoneSyncWithoutPhoneContactsSaysSo() {
		signIn("Ann", "ann@example.com");
		CellphoneSyncActivity sync = Robolectric.buildActivity(CellphoneSyncActivity.class).setup().get();
		click(sync, R.id.cellphonesync_button_loadtoleeab);
		// With the provider left empty, uploading shows the cellphonesyncactivity_1 dialog.
		expectDialog(string(R.string.cellphonesyncactivity_1));
	}

	@Test
	public void loginWithSyncToPhoneDownloadsTheBookFirst() {
		String id = signIn("Ann", "ann@example.com");
		addContact(id, "Bob", "13800000001");
		// This preference asks for the book to be downloaded right after login. It is committed
		// before LoginActivity is built.
		app().getSharedPreferences("perference_mainmenu", Context.MODE_PRIVATE).edit()
				.putBoolean("LOGIN_SYNC_TO_CELLPHONE", true).commit();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_edittext_emailaddress, "ann@example.com");
		type(login, R.id.login_edittext_loginpassword, "secret");
		click(login, R.id.login_button_login);
		// peekNextStartedActivity leaves the intent in place, so waiting here does not consume the
		// intent asserted below. By then the download has already written the single mobile row.
		waitFor("the contact list", () -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(1, queryRows());
		assertEquals(FindContacterActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void offlineLoginNeedsTheRememberedCredentials() {
		// Offline login checks the typed email and password against values kept in the
		// "perference" preferences. Here none are stored yet, so the loginactivity_7 dialog
		// appears.
		goOffline();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_edittext_emailaddress, "ann@example.com");
		type(login, R.id.login_edittext_loginpassword, "secret");
		click(login, R.id.login_button_login);
		expectDialog(string(R.string.loginactivity_7));

		// With EMAIL and PASSWORD stored, a wrong password gives loginactivity_9. The right one
		// shows the msg_tip_6 toast and opens the contact list.
		app().getSharedPreferences("perference", Context.MODE_PRIVATE).edit()
				.putString("EMAIL", "ann@example.com").putString("PASSWORD", "secret").commit();
		type(login, R.id.login_edittext_loginpassword, "wrong");
		click(login, R.id.login_button_login);
		expectDialog(string(R.string.loginactivity_9));
		type(login, R.id.login_edittext_loginpassword, "secret");
		click(login, R.id.login_button_login);
		assertEquals(string(R.string.msg_tip_6), ShadowToast.getTextOfLatestToast());
		assertEquals(FindContacterActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Writes one attribute value of one friend into the local query table. A friend with several
	 * attributes takes several rows sharing Friend_ID, and every row here is in group "朋友".
	 */
	private void queryRow(String id, String name, String attr, String value) {
		QueryItem item = new QueryItem();
		item.Friend_ID = id;
		item.Friend_Name = name;
		item.Group = "朋友";
		item.Attr_Name = attr;
		item.Attr_Value = value;
		app().getmLeeABDBAdapter().AddRecordToQuery(item);
	}

	@Test
	public void offlineListFindsAndOpensContactsFromTheLocalTable() throws Exception {
		// The five rows belong to three friend ids (11, 12 and 13), so the offline list shows
		// three rows. The menu button is hidden while offline.
		queryRow("11", "Bob", "手机", "13800000001");
		queryRow("11", "Bob", "电子邮件", "bob@example.com");
		queryRow("11", "Bob", "公司", "ACME");
		queryRow("12", "Carl", "公司", "Initech");
		queryRow("13", "Dan", "手机", "13700000003");
		goOffline();
		FindContacterActivity list = Robolectric.buildActivity(FindContacterActivity.class).setup().get();
		assertEquals(3, rows(list, LIST));
		assertEquals(View.GONE, list.findViewById(R.id.findcontacter_button_menu).getVisibility());

		// "acme" finds the row stored as "ACME", so the offline search ignores case and matches
		// attribute values, not only names.
		type(list, R.id.findcontacter_edittext_findcondition, "acme");
		click(list, R.id.findcontacter_button_find);
		assertEquals(1, rows(list, LIST));
		row(list, LIST, 0).performClick();
		ContacterMgrActivity card = next(list);
		assertEquals("Bob", text(card, R.id.contactermgrinfo_textview_name));
		LinearLayout info = (LinearLayout) card.findViewById(R.id.contactermgrinfo_linearlayout_info);
		// The card shows the group row plus one row for each of the friend's three attributes, in
		// the order they were stored; the company is the fourth row.
		assertEquals(4, info.getChildCount());
		assertEquals("朋友", ((TextView) info.getChildAt(0).findViewById(R.id.my_upitem_textview_value)).getText().toString());
		assertEquals("ACME", ((TextView) info.getChildAt(3).findViewById(R.id.my_downitem_textview_value)).getText().toString());
		assertTrue(card.findViewById(R.id.contactermgrinfo_button_telphone).isEnabled());
		assertTrue(card.findViewById(R.id.contactermgrinfo_button_email).isEnabled());
		assertEquals(View.GONE, card.findViewById(R.id.contactermgrinfo_button_menu).getVisibility());

		// The first card is finished before the second search. The next click opens a separate
		// card for the friend whose only attribute is a company.
		card.finish();
		type(list, R.id.findcontacter_edittext_findcondition, "initech");
		click(list, R.id.findcontacter_button_find);
		row(list, LIST, 0).performClick();
		ContacterMgrActivity carl = next(list);
		assertEquals("Carl", text(carl, R.id.contactermgrinfo_textview_name));
		// That friend has no mobile row, so the call button is disabled.
		assertFalse(carl.findViewById(R.id.contactermgrinfo_button_telphone).isEnabled());
	}
}
