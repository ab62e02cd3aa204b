/*
 * Tests friend search, friend requests, message lists and friends management, checking both what
 * the screens show and what the service stores. Service answers read through call() begin with a
 * status prefix such as "0|", followed by records split by ";" whose fields are split by "#". The
 * helpers here pick ids out of those records. Tests that need both sides of a friendship switch
 * the acting account with setmMasterID.
 */
package com.mimerel.chn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Tests of searching friends, friend requests, messages and friends management. */
public class FriendsTest extends AppTestBase {

	/** The id of the account's first unread message of that type. */
	private String messageId(String accountId, String type) {
		// substring(2) drops the two-character status prefix such as "0|". A record like "3#57"
		// with type "3" returns "57", and null comes back when no record has that type.
		for (String record : call("list_my_message", "A0311", accountId).substring(2).split(";")) {
			if (record.startsWith(type + "#")) {
				return record.split("#")[1];
			}
		}
		return null;
	}

	/** from asks to, and to agrees, through the service. */
	private void befriend(String from, String to) {
		// The request must exist before add_friendship, which takes the id of the receiving
		// account's type "3" message that send_request created.
		call("send_request", "A0311", from, to, "hi");
		call("add_friendship", "A0311", to, messageId(to, "3"));
	}

	/** The id of the contact in the account's book that links to the other account. */
	private String friendContact(String accountId, String otherId) {
		// Records start with the other account's id, and the second field is the id of the linked
		// contact in this account's book. Other fields follow, such as the trailing "Block"
		// checked later.
		for (String record : call("list_friend_state", "A0311", accountId).substring(2).split(";")) {
			if (record.startsWith(otherId + "#")) {
				return record.split("#")[1];
			}
		}
		return null;
	}

	private void setProfile(String accountId, String attrId, String value) {
		// The attribute id gets an "A" prefix to form the key, so attrId "6" becomes "A6". Value
		// "ACME" for attribute 6 later shows as "公司#ACME" in display_friend.
		call("update_my_profile", array("A" + attrId, value), "A0311", accountId);
	}

	private static String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void searchFriendsListsAndFindsAccounts() throws Exception {
		register("Bob", "bob@example.com");
		register("Carl", "carl@example.com");
		signIn("Ann", "ann@example.com");
		SearchFriendsActivity search = open(SearchFriendsActivity.class, new Intent());
		// Before any search the list shows the two other registered accounts under the
		// searchfriends_4 tip.
		assertEquals(2, rows(search, R.id.searchfriends_listview_friends));
		assertEquals(string(R.string.searchfriends_4), text(search, R.id.searchfriends_textview_typetip));

		click(search, R.id.searchfriends_button_search);
		// Searching with an empty condition gives the searchfriendsactivity_2 dialog. A condition
		// matching no account gives the service's "no users found" dialog.
		expectDialog(string(R.string.searchfriendsactivity_2));
		type(search, R.id.searchfriends_edittext_searchcondition, "nobody");
		click(search, R.id.searchfriends_button_search);
		expectDialog("没有找到符合条件的用户");
		// "CARL" finds the account named "Carl", so the search ignores case. The tip then switches
		// to searchfriendsactivity_1.
		type(search, R.id.searchfriends_edittext_searchcondition, "CARL");
		click(search, R.id.searchfriends_button_search);
		waitIdle(search);
		assertEquals(1, rows(search, R.id.searchfriends_listview_friends));
		assertEquals(string(R.string.searchfriendsactivity_1), text(search, R.id.searchfriends_textview_typetip));

		// The add icon on a result row opens AddFriendsActivity for that account.
		row(search, R.id.searchfriends_listview_friends, 0).findViewById(R.id.searchfriendslistitem_imageview_add).performClick();
		AddFriendsActivity add = next(search);
		assertEquals("Carl", text(add, R.id.addfriends_textview_name));
	}

	@Test
	public void friendRequestReachesTheOtherAccount() throws Exception {
		String bob = register("Bob", "bob@example.com");
		signIn("Ann", "ann@example.com");
		// The screen takes the target account from the "contacter_id" and "contacter_name" extras.
		AddFriendsActivity add = open(AddFriendsActivity.class,
				new Intent().putExtra("contacter_id", bob).putExtra("contacter_name", "Bob"));
		type(add, R.id.addfriends_edittext_message, "我是Ann");
		click(add, R.id.addfriends_button_add);
		expectDialog("好友请求已发送");
		assertTrue(add.isFinishing());
		String request = messageId(bob, "3");
		// The stored message reads as status|id#sender#time#title#body#type#number, with the typed
		// text as the body and type 3.
		assertTrue(call("display_friend_message_new", "A0311", request).matches("0\\|\\d+#Ann#[-\\d: ]+#好友请求#我是Ann#3#\\d+"));
	}

	@Test
	public void myMessagesListsUnreadAndReadMessages() throws Exception {
		String bob = register("Bob", "bob@example.com");
		String carl = register("Carl", "carl@example.com");
		String ann = signIn("Ann", "ann@example.com");
		call("send_request", "A0311", bob, ann, "hi");
		call("send_request", "A0311", carl, ann, "hello");
		// Displaying the first of the two requests marks it read. That leaves one unread friend
		// message and one read message.
		call("display_friend_message_new", "A0311", messageId(ann, "3"));

		MyMessageActivity messages = open(MyMessageActivity.class, new Intent());
		// The lists fill after the screen opens, so the test waits until the read-count text has
		// been set.
		waitFor("both lists", () -> text(messages, R.id.mymessage_textview_mymessagereadnumber).length() > 0);
		assertEquals(1, rows(messages, R.id.mymessage_listview_systemmessage));
		assertEquals(1, rows(messages, R.id.mymessage_listview_friendsmessage));
		// The single unread system message is the one every new account has, as the next test
		// shows.
		assertEquals(" ( 1 )", text(messages, R.id.mymessage_textview_systemmessagenumber));
		View friendRow = row(messages, R.id.mymessage_listview_friendsmessage, 0);
		assertEquals("好友请求", rowText(friendRow, R.id.mymessagelistitem_textview_messagebodypart));
		assertEquals("Carl", rowText(friendRow, R.id.mymessagelistitem_textview_messagesender));
		assertEquals(string(R.string.mymessageactivity_2) + " 1" + string(R.string.mymessageactivity_3),
				text(messages, R.id.mymessage_textview_mymessagereadnumber));

		// Clicking the read count opens the read-message screen, whose count text reads
		// readmessage_2 + " 1" + readmessage_3.
		click(messages, R.id.mymessage_textview_mymessagereadnumber);
		ReadMessageActivity read = next(messages);
		assertEquals(string(R.string.readmessage_2) + " 1" + string(R.string.readmessage_3),
				text(read, R.id.readmessage_textview_readmessagenumber));
		View readRow = row(read, R.id.readmessage_listview_readmessage, 0);
		assertEquals("Bob", rowText(readRow, R.id.mymessagelistitem_textview_messagesender));
	}

	@Test
	public void systemMessageIsReadThenAcknowledgedOrDeleted() throws Exception {
		String ann = signIn("Ann", "ann@example.com");
		MyMessageActivity messages = open(MyMessageActivity.class, new Intent());
		// A new account starts with exactly one system message, and the list fills after opening.
		waitFor("the list", () -> rows(messages, R.id.mymessage_listview_systemmessage) == 1);
		row(messages, R.id.mymessage_listview_systemmessage, 0).performClick();
		DisplaySystemMessageActivity message = next(messages);
		waitIdle(message);
		assertEquals("系统", text(message, R.id.displaysystemmessage_textview_fromarea));
		assertTrue(text(message, R.id.displaysystemmessage_textview_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertEquals("欢迎", text(message, R.id.displaysystemmessage_textview_title));
		assertEquals("欢迎使用通讯录", text(message, R.id.displaysystemmessage_textview_content));

		click(message, R.id.displaysystemmessage_button_iknow);
		assertTrue(message.isFinishing());
		shadowOf(messages).receiveResult(new Intent(messages, DisplaySystemMessageActivity.class), Activity.RESULT_OK,
				shadowOf(message).getResultIntent());
		String readOne = string(R.string.mymessageactivity_2) + " 1" + string(R.string.mymessageactivity_3);
		// After the refresh the message counts as read: the read count shows 1 and the unread
		// system count drops to 0.
		waitFor("the refreshed lists", () -> text(messages, R.id.mymessage_textview_mymessagereadnumber).equals(readOne)
				&& text(messages, R.id.mymessage_textview_systemmessagenumber).equals(" ( 0 )"));
		assertEquals(0, rows(messages, R.id.mymessage_listview_systemmessage));
		assertEquals(" ( 0 )", text(messages, R.id.mymessage_textview_friendsmessagenumber));

		// The read message's id is the second "#" field of the history answer. Deleting it through
		// the message screen leaves the history as an empty "0|".
		String id = call("list_history_message", "A0311", ann).split("#")[1];
		DisplaySystemMessageActivity again = open(DisplaySystemMessageActivity.class, new Intent().putExtra("Message_ID", id));
		click(again, R.id.displaysystemmessage_button_delete);
		waitFor("the screen to close", again::isFinishing);
		assertEquals("0|", call("list_history_message", "A0311", ann));
	}

	@Test
	public void acceptedFriendRequestLinksBothAccounts() throws Exception {
		String bob = register("Bob", "bob@example.com");
		String ann = signIn("Ann", "ann@example.com");
		call("send_request", "A0311", bob, ann, "hi");
		DisplayFriendsMessageActivity request = open(DisplayFriendsMessageActivity.class,
				new Intent().putExtra("Message_ID", messageId(ann, "3")));
		View button = request.findViewById(R.id.displayfriendsmessage_button_addfriends);
		// For a pending request the action button shows btn_agree, and accepting it links both
		// accounts in each one's friend list.
		assertEquals(R.drawable.btn_agree, shadowOf(button.getBackground()).getCreatedFromResId());
		assertEquals("Bob", text(request, R.id.displayfriendsmessage_textview_fromarea));
		click(request, R.id.displayfriendsmessage_button_addfriends);
		waitFor("the screen to close", request::isFinishing);
		assertTrue(call("list_friend", "A0311", ann).matches("0\\|\\d+#Bob"));
		assertTrue(call("list_friend", "A0311", bob).matches("0\\|\\d+#Ann"));

		// The company is set only after the friendship exists, to show that the later sync copies
		// the current profile.
		setProfile(ann, "6", "ACME");
		// The acting account switches to the requester, who received a type "8" message when the
		// request was accepted.
		app().setmMasterID(bob);
		DisplayFriendsMessageActivity accepted = open(DisplayFriendsMessageActivity.class,
				new Intent().putExtra("Message_ID", messageId(bob, "8")));
		// On that message the same button shows btn_sync. Pressing it shows the
		// displayfriendsmessage_9 toast and copies the friend's name, group and company into the
		// requester's contact.
		assertEquals(R.drawable.btn_sync, shadowOf(accepted.findViewById(R.id.displayfriendsmessage_button_addfriends).getBackground()).getCreatedFromResId());
		click(accepted, R.id.displayfriendsmessage_button_addfriends);
		assertEquals(string(R.string.displayfriendsmessage_9), ShadowToast.getTextOfLatestToast());
		waitIdle(accepted);
		assertEquals("0|姓名#Ann;分组#其他;公司#ACME", call("display_friend", "A0311", bob, friendContact(bob, ann)));
	}

	@Test
	public void friendsManagementSyncsAndBlocksFriends() throws Exception {
		String ann = register("Ann", "ann@example.com");
		String carl = register("Carl", "carl@example.com");
		String bob = signIn("Bob", "bob@example.com");
		// The signed-in account gets two friends, each made through a request and its acceptance
		// on the service.
		befriend(ann, bob);
		befriend(carl, bob);
		setProfile(ann, "1", "13800000001");
		setProfile(ann, "6", "ACME");
		call("basic_attr_block", array("A6", "Y"), "A0311", ann, "1"); // hides 手机 from the default group

		FriendsManageActivity manage = open(FriendsManageActivity.class, new Intent());
		assertEquals(2, rows(manage, R.id.friendsmanage_listview_contacter));
		View annRow = row(manage, R.id.friendsmanage_listview_contacter, 0);
		assertEquals("Ann", rowText(annRow, R.id.friendsmanagelistitem_textview_name));
		assertTrue(rowText(annRow, R.id.friendsmanagelistitem_textview_lastsysnctime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		// An unblocked friend's row shows the a12_02 icon.
		assertEquals(R.drawable.a12_02, shadowOf(annRow.findViewById(R.id.friendsmanagelistitem_imageview_block_and_unblock).getBackground()).getCreatedFromResId());
		annRow.findViewById(R.id.friendsmanagelistitem_imageview_sysnc).performClick();
		waitIdle(manage);
		waitFor("the refreshed list", () -> rows(manage, R.id.friendsmanage_listview_contacter) == 2);
		// The friend's mobile was set but blocked from the default group, so after the sync the
		// contact holds only name, group and company.
		assertEquals("0|姓名#Ann;分组#其他;公司#ACME", call("display_friend", "A0311", bob, friendContact(bob, ann)));

		// From the other account's side, clicking the block icon switches it to a12_03 and marks
		// the friendship "Block" on the service.
		app().setmMasterID(ann);
		FriendsManageActivity annManage = open(FriendsManageActivity.class, new Intent());
		View bobRow = row(annManage, R.id.friendsmanage_listview_contacter, 0);
		View block = bobRow.findViewById(R.id.friendsmanagelistitem_imageview_block_and_unblock);
		block.performClick();
		waitFor("the block", () -> shadowOf(block.getBackground()).getCreatedFromResId() == R.drawable.a12_03);
		assertTrue(call("list_friend_state", "A0311", ann).endsWith("#Block"));

		app().setmMasterID(bob);
		// Back on the first account's screen opened earlier, syncing the friend who blocked it
		// shows the service's "blocked, cannot sync" dialog.
		row(manage, R.id.friendsmanage_listview_contacter, 0).findViewById(R.id.friendsmanagelistitem_imageview_sysnc).performClick();
		expectDialog("对方已屏蔽您，无法同步");

		// This second block_friend call on the same contact lifts the block, as the later sync of
		// the new company shows.
		call("block_friend", "A0311", ann, friendContact(ann, bob));
		setProfile(ann, "6", "Initech");
		setProfile(carl, "1", "13900000003");
		// Sync-all runs one sync per friend and keeps the list and the screen in place while
		// waiting. Both changed values end up in the book.
		manage.findViewById(R.id.friendsmanage_button_syncall).performClick();
		assertEquals(2, rows(manage, R.id.friendsmanage_listview_contacter)); // kept until the syncs answer
		waitFor("both syncs", () -> call("display_friend", "A0311", bob, friendContact(bob, carl)).contains("13900000003")
				&& call("display_friend", "A0311", bob, friendContact(bob, ann)).contains("Initech"));
		assertFalse(manage.isFinishing());
	}
}
