/*
 * Robolectric tests of the contact screens. Each test seeds an account and contacts through the
 * service, then drives the contact list, the contact card, the add form, the group chooser and the
 * group browser. ContacterMgrActivity switches between several layouts within one activity, so the
 * card, edit form, base-info form and group chooser ids are all looked up on the same instance
 * after each click. Results passed between activities are delivered by hand with receiveResult,
 * and the service's own list calls confirm what was saved.
 */
package com.mimerel.chn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Tests of editing, regrouping, deleting and adding contacts, and browsing by group. */
public class ContactEditTest extends AppTestBase {
	/**
	 * Set when the account is seeded, and read by the service calls in the assertions that follow.
	 */
	private String accountId;
	private String bobId;

	/**
	 * Kept so deleteRemovesTheContactAfterConfirming can hand the card's result back to the list.
	 */
	private FindContacterActivity list;

	/** Opens Bob's card from the contact list, then its edit form. */
	private ContacterMgrActivity bobsEditForm() throws Exception {
		accountId = signIn("Ann", "ann@example.com");
		addContact(accountId, "Bob", "13800000001");
		// list_friend answers "0|id#name#…;…". Dropping the two-character status prefix and taking
		// the first #-field gives Bob's id.
		bobId = call("list_friend", "A0311", accountId).substring(2).split("#")[0];
		list = open(FindContacterActivity.class, new Intent());
		row(list, R.id.findcontacter_listview_contact, 0).performClick();
		ContacterMgrActivity card = next(list);
		waitIdle(card);
		// The menu button switches the card to its edit form, which loads through a second call,
		// hence the second wait.
		click(card, R.id.contactermgrinfo_button_menu);
		waitIdle(card);
		return card;
	}

	@Test
	public void editFormSavesTheValuesAndTheCardShowsThem() throws Exception {
		ContacterMgrActivity card = bobsEditForm();
		assertEquals("Bob", text(card, R.id.contactermgredit_textview_name));
		assertEquals("其他", text(card, R.id.contactermgredit_textview_group));
		LinearLayout rows = (LinearLayout) card.findViewById(R.id.contactermgredit_linearlayout_info);
		// The edit form shows 20 rows, each holding a label and then an EditText. Row 0 holds the
		// phone, and row 5 carries the 公司 label.
		assertEquals(20, rows.getChildCount());
		assertEquals("13800000001", ((EditText) child(card, R.id.contactermgredit_linearlayout_info, 0).getChildAt(1)).getText().toString());
		LinearLayout company = child(card, R.id.contactermgredit_linearlayout_info, 5);
		assertEquals("公司", ((TextView) company.getChildAt(0)).getText().toString());
		((EditText) company.getChildAt(1)).setText("ACME");

		click(card, R.id.contactermgredit_button_finish);
		// Waits until the card layout is back with three rows. The third row must show the saved
		// company.
		waitFor("the card", () -> card.findViewById(R.id.contactermgrinfo_linearlayout_info) != null
				&& ((LinearLayout) card.findViewById(R.id.contactermgrinfo_linearlayout_info)).getChildCount() == 3);
		LinearLayout shown = child(card, R.id.contactermgrinfo_linearlayout_info, 2);
		assertEquals("公司", ((TextView) shown.getChildAt(0)).getText().toString());
		assertEquals("ACME", ((TextView) shown.getChildAt(1)).getText().toString());
	}

	@Test
	public void baseInfoFormRenamesAndRegroupsTheContact() throws Exception {
		ContacterMgrActivity card = bobsEditForm();
		click(card, R.id.contactermgredit_textview_forwardname);
		waitIdle(card);
		assertEquals("Bob", text(card, R.id.contactermgreditbaseinfo_edittext_name));
		assertEquals("其他", text(card, R.id.contactermgreditbaseinfo_textview_group));

		// The chooser is a layout within the same activity, with six rows, one per group. The
		// contact's current group, the last row, starts checked. Checking another box unchecks it,
		// so only one group can be chosen.
		click(card, R.id.contactermgreditbaseinfo_textview_forwardgroup);
		LinearLayout boxes = (LinearLayout) card.findViewById(R.id.contactermgrchoosegroup_linearlayout);
		assertEquals(6, boxes.getChildCount());
		assertTrue(((CheckBox) child(card, R.id.contactermgrchoosegroup_linearlayout, 5).getChildAt(0)).isChecked());
		child(card, R.id.contactermgrchoosegroup_linearlayout, 1).getChildAt(0).performClick();
		assertFalse(((CheckBox) child(card, R.id.contactermgrchoosegroup_linearlayout, 5).getChildAt(0)).isChecked());
		click(card, R.id.contactermgrchoosegroup_button_finish);
		assertEquals("朋友", text(card, R.id.contactermgreditbaseinfo_textview_group));

		// A single space counts as blank and gives the name-required message.
		type(card, R.id.contactermgreditbaseinfo_edittext_name, " ");
		click(card, R.id.contactermgreditbaseinfo_button_finish);
		expectDialog(string(R.string.contactermgr_editbaseinfo_1));
		type(card, R.id.contactermgreditbaseinfo_edittext_name, "Robert");
		click(card, R.id.contactermgreditbaseinfo_button_finish);
		expectDialog("联系人已修改");
		assertEquals("Robert", text(card, R.id.contactermgredit_textview_name));
		assertEquals("朋友", text(card, R.id.contactermgredit_textview_group));
		// Items read flag#index#name. Index 0 holds the contact's name, and then come the six
		// groups, with flag 1 marking the chosen one, here group 2.
		assertEquals("0|0#0#Robert;0#1#家人;1#2#朋友;0#3#同事;0#4#同学;0#5#客户;0#6#其他",
				call("list_friend_basic", "A0311", accountId, bobId));
	}

	@Test
	public void deleteRemovesTheContactAfterConfirming() throws Exception {
		ContacterMgrActivity card = bobsEditForm();
		// Delete asks for confirmation first. Only after the positive answer is the call made and
		// the card closed.
		click(card, R.id.contactermgredit_button_delete);
		answerDialog(string(R.string.contactermgr_edit_3), AlertDialog.BUTTON_POSITIVE);
		waitFor("the card to close", card::isFinishing);
		assertEquals("0|", call("list_friend", "A0311", accountId));
		// The card's result intent is handed to the list by hand, after which the list must show
		// no rows.
		shadowOf(list).receiveResult(new Intent(list, ContacterMgrActivity.class), Activity.RESULT_OK, shadowOf(card).getResultIntent());
		assertEquals(0, rows(list, R.id.findcontacter_listview_contact));
	}

	@Test
	public void addContacterChecksTheFormAndSavesContacts() throws Exception {
		accountId = signIn("Ann", "ann@example.com");
		AddContacterActivity add;
		// While the monitor is held, the group field is clicked during loading, and no chooser may
		// open yet.
		synchronized (service) { // holds the groups' answer back
			add = Robolectric.buildActivity(AddContacterActivity.class).setup().get();
			add.findViewById(R.id.addcontacter_textview_group).performClick();
			assertNull(shadowOf(add).getNextStartedActivity());
		}
		waitIdle(add);
		// Once loaded, the add form has the same 20 rows as the edit form, with the phone first.
		assertEquals(20, ((LinearLayout) add.findViewById(R.id.addcontacter_linearlayout_info)).getChildCount());
		assertEquals("手机", ((TextView) child(add, R.id.addcontacter_linearlayout_info, 0).getChildAt(0)).getText().toString());

		// The checks run in order: name, then group, then the field values.
		click(add, R.id.addcontacter_button_add);
		expectDialog(string(R.string.addcontacteractivity_1));
		type(add, R.id.addcontacter_edittext_name, "Bob");
		click(add, R.id.addcontacter_button_add);
		expectDialog(string(R.string.addcontacteractivity_2));

		click(add, R.id.addcontacter_textview_forwardgroup);
		ChooseGroupActivity choose = next(add);
		LinearLayout boxes = (LinearLayout) choose.findViewById(R.id.choosegroup_linearlayout);
		assertEquals(6, boxes.getChildCount());
		// Box index 2 is group 3, the group where list_group with "3" later finds Bob. Box 0
		// likewise gives Carl group 1.
		child(choose, R.id.choosegroup_linearlayout, 2).getChildAt(0).performClick();
		click(choose, R.id.choosegroup_button_finish);
		shadowOf(add).receiveResult(new Intent(add, ChooseGroupActivity.class), Activity.RESULT_OK, shadowOf(choose).getResultIntent());
		assertEquals("同事", text(add, R.id.addcontacter_textview_group));

		click(add, R.id.addcontacter_button_add);
		expectDialog(string(R.string.addcontacteractivity_3));
		((EditText) child(add, R.id.addcontacter_linearlayout_info, 0).getChildAt(1)).setText("13800000001");
		// A fixed failure reply makes the add fail, and the form must keep every value entered.
		answerEveryCall("1|联系人已存在");
		click(add, R.id.addcontacter_button_add);
		expectDialog("联系人已存在");
		assertEquals("Bob", text(add, R.id.addcontacter_edittext_name));
		assertEquals("同事", text(add, R.id.addcontacter_textview_group));
		assertEquals("13800000001", ((EditText) child(add, R.id.addcontacter_linearlayout_info, 0).getChildAt(1)).getText().toString());
		// Points the proxy back at the service so the next add is saved.
		System.setProperty("http.proxyPort", String.valueOf(service.getPort()));
		click(add, R.id.addcontacter_button_add);
		waitIdle(add);
		// Add clears the name and group but keeps the screen open for another contact. Finish,
		// used for Carl, saves and then closes the screen.
		assertEquals("", text(add, R.id.addcontacter_edittext_name));
		assertEquals("", text(add, R.id.addcontacter_textview_group));
		assertFalse(add.isFinishing());

		type(add, R.id.addcontacter_edittext_name, "Carl");
		add.findViewById(R.id.addcontacter_textview_group).performClick();
		choose = next(add);
		child(choose, R.id.choosegroup_linearlayout, 0).getChildAt(0).performClick();
		click(choose, R.id.choosegroup_button_finish);
		shadowOf(add).receiveResult(new Intent(add, ChooseGroupActivity.class), Activity.RESULT_OK, shadowOf(choose).getResultIntent());
		((EditText) child(add, R.id.addcontacter_linearlayout_info, 1).getChildAt(1)).setText("carl@example.com");
		click(add, R.id.addcontacter_button_finish);
		waitIdle(add);
		assertTrue(add.isFinishing());

		// Bob's entry ends with his phone, while Carl, who has no phone, shows only his id and
		// name.
		assertTrue(call("list_friend", "A0311", accountId).matches("0\\|\\d+#Bob#13800000001;\\d+#Carl"));
		assertTrue(call("list_group", "A0311", accountId, "3").matches("0\\|\\d+#Bob#13800000001"));
		// display_friend lists only filled fields, as label#value pairs.
		String carlId = call("list_group", "A0311", accountId, "1").substring(2).split("#")[0];
		assertEquals("0|姓名#Carl;分组#家人;电子邮件#carl@example.com", call("display_friend", "A0311", accountId, carlId));
	}

	@Test
	public void groupsListTheirMembersWhichOpenTheCard() throws Exception {
		accountId = signIn("Ann", "ann@example.com");
		addContact(accountId, "Bob", "13800000001");
		// Dan's phone is empty, so his member row should show a different phone icon from Bob's.
		addContact(accountId, "Dan", "");
		GroupListActivity groups = open(GroupListActivity.class, new Intent());
		// There are six groups, and the last one holds both seeded contacts.
		assertEquals(6, rows(groups, R.id.grouplist_listview_group));
		View other = row(groups, R.id.grouplist_listview_group, 5);
		assertEquals("其他", ((TextView) other.findViewById(R.id.grouplistlistviewitem_textview_name)).getText().toString());
		other.performClick();
		GroupBrowseActivity browse = next(groups);
		waitIdle(browse);
		assertEquals("其他", text(browse, R.id.groupbrowse_textview_groupname));
		assertEquals(2, rows(browse, R.id.groupbrowse_listview_memberlist));

		View bob = row(browse, R.id.groupbrowse_listview_memberlist, 0);
		// getCreatedFromResId gives the drawable the icon was built from: a2_05 for Bob's number
		// and d7_07 for Dan's empty one.
		assertEquals(R.drawable.a2_05, shadowOf(bob.findViewById(R.id.groupbrowselistviewitem_imageview_telphone).getBackground()).getCreatedFromResId());
		// Clicking the imageview_email icon in Bob's row must start an intent whose data is smsto:
		// followed by his number.
		bob.findViewById(R.id.groupbrowselistviewitem_imageview_email).performClick();
		assertEquals("smsto:13800000001", shadowOf(browse).getNextStartedActivity().getDataString());
		View dan = row(browse, R.id.groupbrowse_listview_memberlist, 1);
		assertEquals(R.drawable.d7_07, shadowOf(dan.findViewById(R.id.groupbrowselistviewitem_imageview_telphone).getBackground()).getCreatedFromResId());

		// Clicking the row itself opens the card, which loads Bob's details through a call, hence
		// the wait.
		bob.performClick();
		ContacterMgrActivity card = next(browse);
		waitIdle(card);
		assertEquals("Bob", text(card, R.id.contactermgrinfo_textview_name));
	}
}
