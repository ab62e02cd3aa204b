/*
 * Tests the main menu, group and attribute setup, hiding a basic attribute from groups, the
 * profile view and edit screens, password change and contact us. Each test signs in, opens a
 * screen, drives it with clicks and typing, and checks the dialogs shown. It then confirms the
 * stored result through a service call, a preference, or a fresh copy of the screen. Many screens
 * build their rows as children of a LinearLayout, which children() counts.
 */
package com.mimerel.chn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Tests of the main menu, group and attribute setup, the profile screens and contact us. */
public class SettingsTest extends AppTestBase {

	/**
	 * Counts the rows a screen has added to one of its LinearLayouts.
	 */
	private static int children(Activity activity, int id) {
		return ((LinearLayout) activity.findViewById(id)).getChildCount();
	}

	@Test
	public void mainMenuCountsMessagesAndOpensEachScreen() throws Exception {
		String id = signIn("Ann", "ann@example.com");
		FindContacterActivity list = open(FindContacterActivity.class, new Intent());
		// The empty book's upload question is answered No so the menu button can be pressed. The
		// menu's message count of "1" is the new account's welcome system message.
		answerDialog(string(R.string.findcontacteractivity_4), AlertDialog.BUTTON_NEGATIVE);
		click(list, R.id.findcontacter_button_menu);
		MainMenuActivity menu = next(list);
		waitIdle(menu);
		assertEquals("1", text(menu, R.id.mainmenu_textview_messagenumber));

		Object[][] entries = {
				{ R.id.mainmenu_textview_browsebygroup, R.id.mainmenu_textview_forwardbrowsebygroup, GroupListActivity.class },
				{ R.id.mainmenu_textview_searchfriends, R.id.mainmenu_textview_forwardsearchfriends, SearchFriendsActivity.class },
				{ R.id.mainmenu_textview_addcontacter, R.id.mainmenu_textview_forwardaddcontacter, AddContacterActivity.class },
				{ R.id.mainmenu_textview_friendsmanage, R.id.mainmenu_textview_forwardfriendsmanage, FriendsManageActivity.class },
				{ R.id.mainmenu_textview_displayandupdatedata, R.id.mainmenu_textview_forwarddisplayandupdatedata, MyBaseInfoActivity.class },
				{ R.id.mainmenu_textview_messagenumber, R.id.mainmenu_textview_forwardmymessage, MyMessageActivity.class },
				{ R.id.mainmenu_textview_messagelefttip, R.id.mainmenu_textview_messagerighttip, MyMessageActivity.class },
				{ R.id.mainmenu_textview_groupconfig, R.id.mainmenu_textview_forwardgroupconfig, GroupSetupActivity.class },
				{ R.id.mainmenu_textview_attributeconfig, R.id.mainmenu_textview_forwardattributeconfig, AttributeSetupActivity.class },
				{ R.id.mainmenu_textview_syncwithcellphone, R.id.mainmenu_textview_forwardsyncwithcellphone, CellphoneSyncActivity.class },
				{ R.id.mainmenu_textview_contactus, R.id.mainmenu_textview_forwardcontactus, ContactusActivity.class } };
		// For each entry both the label and its arrow are clicked. Each click must start the
		// listed screen, and taking each intent off the queue keeps the checks separate.
		for (Object[] entry : entries) {
			for (int i = 0; i < 2; i++) {
				click(menu, (Integer) entry[i]);
				assertEquals(((Class<?>) entry[2]).getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
			}
		}

		// The contact is added while the menu is open. After the result reaches the list, the list
		// reloads and shows it.
		addContact(id, "Bob", "13800000001");
		click(menu, R.id.mainmenu_button_return);
		assertTrue(menu.isFinishing());
		shadowOf(list).receiveResult(new Intent(list, MainMenuActivity.class), Activity.RESULT_CANCELED, null);
		waitIdle(list);
		assertEquals(1, rows(list, R.id.findcontacter_listview_contact));
	}

	@Test
	public void mainMenuTogglesAndSavesTheSyncOnLoginOption() {
		signIn("Ann", "ann@example.com");
		MainMenuActivity menu = open(MainMenuActivity.class, new Intent());
		CheckBox box = (CheckBox) menu.findViewById(R.id.mainmenu_checkbox_loginsynctocellphone);
		assertFalse(box.isChecked());
		// Both the checkbox and its label toggle the option. Every change is written at once to
		// the "perference_mainmenu" preferences.
		click(menu, R.id.mainmenu_checkbox_loginsynctocellphone);
		assertTrue(saved());
		click(menu, R.id.mainmenu_textview_loginsynctocellphone);
		assertFalse(box.isChecked());
		assertFalse(saved());
		click(menu, R.id.mainmenu_textview_loginsynctocellphone);
		assertTrue(box.isChecked());
		assertTrue(saved());

		// A new menu reads the saved value, so its box starts checked, and unchecking it clears
		// the preference.
		MainMenuActivity again = open(MainMenuActivity.class, new Intent());
		assertTrue(((CheckBox) again.findViewById(R.id.mainmenu_checkbox_loginsynctocellphone)).isChecked());
		click(again, R.id.mainmenu_checkbox_loginsynctocellphone);
		assertFalse(saved());
	}

	private boolean saved() {
		return app().getSharedPreferences("perference_mainmenu", Context.MODE_PRIVATE).getBoolean("LOGIN_SYNC_TO_CELLPHONE", false);
	}

	@Test
	public void groupSetupAddsRenamesAndDeletesOwnGroups() {
		String id = signIn("Ann", "ann@example.com");
		call("add_group", "A0311", id, "球友");
		GroupSetupActivity setup = open(GroupSetupActivity.class, new Intent());
		// Six built-in groups are listed, with "其他" last. The group added through the service
		// appears in the separate user-defined list.
		assertEquals(6, children(setup, R.id.groupsetup_linearlayout));
		assertEquals("其他", ((TextView) child(setup, R.id.groupsetup_linearlayout, 5).findViewById(R.id.my_downitem_textview_name)).getText().toString());
		assertEquals(1, children(setup, R.id.groupsetup_linearlayout_user_defined_group));

		click(setup, R.id.groupsetup_textview_addnewgroup);
		// Adding with an empty name gives groupsetupactivity_3. A valid name adds a row and clears
		// the field.
		expectDialog(string(R.string.groupsetupactivity_3));
		type(setup, R.id.groupsetup_edittext_addnewgroup, "驴友");
		click(setup, R.id.groupsetup_textview_addnewgroup);
		waitIdle(setup);
		assertEquals(2, children(setup, R.id.groupsetup_linearlayout_user_defined_group));
		assertEquals("", text(setup, R.id.groupsetup_edittext_addnewgroup));

		LinearLayout added = child(setup, R.id.groupsetup_linearlayout_user_defined_group, 1);
		EditText name = (EditText) added.findViewById(R.id.groupsetupitem_edittext_name);
		// Renaming to an empty name gives groupsetupactivity_1.
		name.setText("");
		added.findViewById(R.id.groupsetupitem_textview_edit).performClick();
		expectDialog(string(R.string.groupsetupactivity_1));
		name.setText("旅友");
		added.findViewById(R.id.groupsetupitem_textview_edit).performClick();
		expectDialog("分组已修改");
		// Each user-defined row's tag holds its group id, so the service list ends with that id
		// and the new name.
		assertTrue(call("list_my_group", "A0311", id).endsWith("#球友;" + added.getTag() + "#旅友"));

		added.findViewById(R.id.groupsetupitem_textview_delete).performClick();
		// Deleting asks for confirmation first. Afterwards the service list ends with built-in
		// group 6 "其他" and then the remaining user group, so user groups follow the built-in ones.
		answerDialog(string(R.string.groupsetupactivity_2), AlertDialog.BUTTON_POSITIVE);
		expectDialog("分组已删除");
		assertEquals(1, children(setup, R.id.groupsetup_linearlayout_user_defined_group));
		assertTrue(call("list_my_group", "A0311", id).endsWith("6#其他;" + child(setup, R.id.groupsetup_linearlayout_user_defined_group, 0).getTag() + "#球友"));
	}

	@Test
	public void attributeSetupAddsRenamesAndDeletesOwnAttributes() {
		String id = signIn("Ann", "ann@example.com");
		AttributeSetupActivity setup = open(AttributeSetupActivity.class, new Intent());
		// Twenty built-in attributes are listed, the last being id 20 "备注". There are none of the
		// user's own yet.
		assertEquals(20, children(setup, R.id.attributesetup_linearlayout));
		assertEquals(0, children(setup, R.id.attributesetup_linearlayout_user_defined_attr));

		click(setup, R.id.attributesetup_textview_addnewattr);
		expectDialog(string(R.string.attributesetupactivity_1));
		type(setup, R.id.attributesetup_edittext_addnewattr, "微信");
		click(setup, R.id.attributesetup_textview_addnewattr);
		waitIdle(setup);
		LinearLayout added = child(setup, R.id.attributesetup_linearlayout_user_defined_attr, 0);
		// The new attribute's id is the row's tag and follows id 20 in the service list.
		assertTrue(call("list_my_attr", "A0311", id).endsWith(";20#备注;" + added.getTag() + "#微信"));

		EditText name = (EditText) added.findViewById(R.id.attrsetupitem_edittext_name);
		// A single space is rejected with the same message as an empty name, so blank names are
		// refused.
		name.setText(" ");
		added.findViewById(R.id.attrsetupitem_textview_edit).performClick();
		expectDialog(string(R.string.attributesetupactivity_1));
		name.setText("WeChat");
		added.findViewById(R.id.attrsetupitem_textview_edit).performClick();
		expectDialog("属性已修改");
		assertTrue(call("list_my_attr", "A0311", id).endsWith("#WeChat"));

		// Unlike deleting a group, deleting an attribute asks no confirmation.
		added.findViewById(R.id.attrsetupitem_textview_delete).performClick();
		expectDialog("属性已删除");
		assertEquals(0, children(setup, R.id.attributesetup_linearlayout_user_defined_attr));
		assertTrue(call("list_my_attr", "A0311", id).endsWith(";20#备注"));
	}

	@Test
	public void basicAttributeIsHiddenFromTheCheckedGroups() throws Exception {
		signIn("Ann", "ann@example.com");
		AttributeSetupActivity setup = open(AttributeSetupActivity.class, new Intent());
		// Clicking the first built-in attribute opens its hide screen, whose tip names "手机". The
		// screen has one checkbox for each of the six groups.
		child(setup, R.id.attributesetup_linearlayout, 0).performClick();
		BasicAttributeSetupActivity hide = next(setup);
		waitIdle(hide);
		assertTrue(text(hide, R.id.basicattributesetup_textview_masktipinfo).contains("手机"));
		assertEquals(6, children(hide, R.id.basicattributesetup_linearlayout));
		CheckBox friends = (CheckBox) child(hide, R.id.basicattributesetup_linearlayout, 1).getChildAt(0);
		assertEquals("朋友", friends.getText().toString());
		assertFalse(friends.isChecked());
		// Checking the second group and finishing stores the choice. On reopening only that box is
		// checked and the first group's box is still clear.
		friends.performClick();
		click(hide, R.id.basicattributesetup_button_finish);
		waitFor("the screen to close", hide::isFinishing);

		child(setup, R.id.attributesetup_linearlayout, 0).performClick();
		BasicAttributeSetupActivity again = next(setup);
		waitIdle(again);
		assertTrue(((CheckBox) child(again, R.id.basicattributesetup_linearlayout, 1).getChildAt(0)).isChecked());
		assertFalse(((CheckBox) child(again, R.id.basicattributesetup_linearlayout, 0).getChildAt(0)).isChecked());
	}

	@Test
	public void profileShowsAndSavesTheAttributeValues() {
		signIn("Ann", "ann@example.com");
		MyBaseInfoActivity profile = open(MyBaseInfoActivity.class, new Intent());
		assertEquals("Ann", text(profile, R.id.mybaseinfo_textview_name));
		assertEquals("ann@example.com", text(profile, R.id.mybaseinfo_textview_email));
		assertEquals("secret", text(profile, R.id.mybaseinfo_textview_password));
		// The profile has one row per built-in attribute. In each row child 0 is the label and
		// child 1 the editable value, and row 5 is "公司".
		assertEquals(20, children(profile, R.id.mybaseinfo_linearlayout_info));
		LinearLayout company = child(profile, R.id.mybaseinfo_linearlayout_info, 5);
		assertEquals("公司", ((TextView) company.getChildAt(0)).getText().toString());
		((EditText) company.getChildAt(1)).setText("ACME");
		click(profile, R.id.mybaseinfo_button_saveandmodify);
		expectDialog("资料已保存");

		// A freshly opened profile shows the saved value, proving it was stored and not just left
		// in the view.
		MyBaseInfoActivity again = open(MyBaseInfoActivity.class, new Intent());
		assertEquals("ACME", ((EditText) child(again, R.id.mybaseinfo_linearlayout_info, 5).getChildAt(1)).getText().toString());
	}

	@Test
	public void modifyNameAndEmailChecksAndSaves() throws Exception {
		// A second account is signed in first so its email is taken when the edit tries to use it.
		signIn("Bob", "bob@example.com");
		signIn("Ann", "ann@example.com");
		MyBaseInfoActivity profile = open(MyBaseInfoActivity.class, new Intent());
		click(profile, R.id.mybaseinfo_textview_forwardmodifybaseinfo);
		MyBaseInfoModifyActivity modify = next(profile);
		assertEquals("Ann", text(modify, R.id.mybaseinfo_baseinfomodify_edittext_name));

		// The checks run in order: an empty name gives mybaseinfomodifyactivity_2, a blank email
		// gives mybaseinfomodifyactivity_1, and an email already used gives the service's dialog.
		type(modify, R.id.mybaseinfo_baseinfomodify_edittext_name, "");
		click(modify, R.id.mybaseinfo_baseinfomodify_button_finish);
		expectDialog(string(R.string.mybaseinfomodifyactivity_2));
		type(modify, R.id.mybaseinfo_baseinfomodify_edittext_name, "Anna");
		type(modify, R.id.mybaseinfo_baseinfomodify_edittext_email, " ");
		click(modify, R.id.mybaseinfo_baseinfomodify_button_finish);
		expectDialog(string(R.string.mybaseinfomodifyactivity_1));
		type(modify, R.id.mybaseinfo_baseinfomodify_edittext_email, "bob@example.com");
		click(modify, R.id.mybaseinfo_baseinfomodify_button_finish);
		expectDialog("该电子邮件已被其他用户使用");
		type(modify, R.id.mybaseinfo_baseinfomodify_edittext_email, "anna@example.com");
		click(modify, R.id.mybaseinfo_baseinfomodify_button_finish);
		waitFor("the screen to close", modify::isFinishing);

		// The profile reloads after the edit screen returns even with RESULT_CANCELED. It still
		// has 20 rows, so the reload does not add the attribute rows a second time.
		shadowOf(profile).receiveResult(new Intent(profile, MyBaseInfoModifyActivity.class), Activity.RESULT_CANCELED, null);
		waitIdle(profile);
		assertEquals("Anna", text(profile, R.id.mybaseinfo_textview_name));
		assertEquals("anna@example.com", text(profile, R.id.mybaseinfo_textview_email));
		assertEquals(20, children(profile, R.id.mybaseinfo_linearlayout_info));
	}

	@Test
	public void changePasswordChecksAndChangesIt() throws Exception {
		signIn("Ann", "ann@example.com");
		// The edit screen takes the current password from the "password" extra.
		MyBaseInfoModifyActivity modify = Robolectric.buildActivity(MyBaseInfoModifyActivity.class,
				new Intent().putExtra("password", "secret")).setup().get();
		click(modify, R.id.mybaseinfo_baseinfomodify_textview_forwardpassword);
		MyBaseInfoModifyPasswordActivity change = next(modify);

		// Empty fields give mybaseinfomodifypasswordactivity_1. A missing repeat gives _2, and a
		// repeat that differs gives _3.
		click(change, R.id.mybaseinfo_passwordmodify_button_finish);
		expectDialog(string(R.string.mybaseinfomodifypasswordactivity_1));
		type(change, R.id.mybaseinfo_passwordmodify_textview_oldpassword, "wrong");
		type(change, R.id.mybaseinfo_passwordmodify_textview_newpassword, "better");
		click(change, R.id.mybaseinfo_passwordmodify_button_finish);
		expectDialog(string(R.string.mybaseinfomodifypasswordactivity_2));
		type(change, R.id.mybaseinfo_passwordmodify_edittext_repeatpassword, "bettor");
		click(change, R.id.mybaseinfo_passwordmodify_button_finish);
		expectDialog(string(R.string.mybaseinfomodifypasswordactivity_3));
		type(change, R.id.mybaseinfo_passwordmodify_edittext_repeatpassword, "better");
		click(change, R.id.mybaseinfo_passwordmodify_button_finish);
		// A wrong old password is caught by the service, not by the screen.
		expectDialog("原密码不正确");
		type(change, R.id.mybaseinfo_passwordmodify_textview_oldpassword, "secret");
		click(change, R.id.mybaseinfo_passwordmodify_button_finish);
		expectDialog("密码已修改");
		assertTrue(change.isFinishing());
		// The answer's first character is "1" for the old password and "0" for the new one,
		// showing the change was stored.
		assertEquals("1", call("check_password", "A0311", "ann@example.com", "secret").substring(0, 1));
		assertEquals("0", call("check_password", "A0311", "ann@example.com", "better").substring(0, 1));
	}

	@Test
	public void contactUsSendsTheMessage() {
		signIn("Ann", "ann@example.com");
		ContactusActivity contact = open(ContactusActivity.class, new Intent());
		// Sending an empty message gives activitybase_2. A message that is sent gives the thanks
		// dialog and closes the screen.
		click(contact, R.id.contactus_button_send);
		expectDialog(string(R.string.activitybase_2));
		type(contact, R.id.contactus_edittext_message, "好用");
		click(contact, R.id.contactus_button_send);
		expectDialog("感谢您的意见");
		assertTrue(contact.isFinishing());
	}
}
