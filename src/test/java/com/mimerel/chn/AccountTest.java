/*
 * Robolectric tests that drive the login, register and retrieve-password screens through their
 * views against the service AppTestBase starts for each test. Each validation test clears one
 * failure at a time, typing or clicking and then answering the message box that step should raise,
 * which pins down the order of the checks. Stored accounts are confirmed by calling the service
 * directly. Remembered login settings are seeded beforehand through the "perference" shared
 * preferences that LoginActivity reads at start.
 */
package com.mimerel.chn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Tests of the login, register and retrieve-password screens. */
public class AccountTest extends AppTestBase {

	/**
	 * setup() runs the full create, start and resume cycle, so LoginActivity's start-up work, such
	 * as auto login, has already begun when this returns.
	 */
	private LoginActivity login() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	@Test
	public void rememberedCredentialsFillTheLoginScreen() {
		// Remember is on but auto login is left unset, so the fields should fill and the
		// auto-login box stay unchecked.
		app().getSharedPreferences("perference", Context.MODE_PRIVATE).edit().putBoolean("BREMBER", true)
				.putString("EMAIL", "ann@example.com").putString("PASSWORD", "secret").commit();
		LoginActivity activity = login();
		assertEquals("ann@example.com", text(activity, R.id.login_edittext_emailaddress));
		assertEquals("secret", text(activity, R.id.login_edittext_loginpassword));
		assertTrue(((CheckBox) activity.findViewById(R.id.login_checkbox_rememberpassword)).isChecked());
		assertFalse(((CheckBox) activity.findViewById(R.id.login_checkbox_autologin)).isChecked());
	}

	@Test
	public void registerChecksInputAndCreatesTheAccountOnce() throws Exception {
		LoginActivity activity = login();
		click(activity, R.id.login_button_register);
		RegisterActivity register = next(activity);

		// With the form still empty, the name check is the first to fail.
		click(register, R.id.register_button_register);
		expectDialog(string(R.string.registeractivity_1));
		type(register, R.id.register_edittext_name, "Ann");
		type(register, R.id.register_edittext_email, "ann.example.com");
		click(register, R.id.register_button_register);
		expectDialog(string(R.string.registeractivity_3));
		type(register, R.id.register_edittext_email, "ann@example.com");
		type(register, R.id.register_edittext_password, "secret");
		type(register, R.id.register_edittext_repeatpassword, "secrex");
		click(register, R.id.register_button_register);
		expectDialog(string(R.string.msg_passwordnotmatch));

		type(register, R.id.register_edittext_repeatpassword, "secret");
		click(register, R.id.register_button_register);
		// This text comes from the service reply, not from a resource. Confirming it runs the
		// dialog's listener, which finishes the screen.
		expectDialog("注册成功，请登录");
		// Logging in with the new credentials returns a reply starting "0|", which shows the
		// account was stored.
		assertTrue(call("check_password", "A0311", "ann@example.com", "secret").startsWith("0|"));
		assertTrue(register.isFinishing());

		// Built directly rather than from the login screen. The same email must be refused by the
		// service, and the form must stay open.
		RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(again, R.id.register_edittext_name, "Ann B");
		type(again, R.id.register_edittext_email, "ann@example.com");
		type(again, R.id.register_edittext_password, "other");
		type(again, R.id.register_edittext_repeatpassword, "other");
		click(again, R.id.register_button_register);
		expectDialog("该电子邮件已经注册");
		assertFalse(again.isFinishing());
	}

	@Test
	public void loginChecksInputThenOpensTheContactList() throws Exception {
		// The account and two contacts are created through the service before the screen opens, so
		// the contact list later shows exactly two rows.
		String id = signIn("Ann", "ann@example.com");
		addContact(id, "Bob", "13800000001");
		addContact(id, "Carl", "13800000002");
		LoginActivity activity = login();

		// The login checks run in order: empty email, bad format, then missing password.
		click(activity, R.id.login_button_login);
		expectDialog(string(R.string.loginactivity_6));
		type(activity, R.id.login_edittext_emailaddress, "ann.example.com");
		click(activity, R.id.login_button_login);
		expectDialog(string(R.string.loginactivity_5));
		type(activity, R.id.login_edittext_emailaddress, "ann@example.com");
		click(activity, R.id.login_button_login);
		expectDialog(string(R.string.loginactivity_4));

		type(activity, R.id.login_edittext_loginpassword, "wrong");
		click(activity, R.id.login_button_login);
		expectDialog("电子邮件或密码错误");
		// A wrong password also clears the password field.
		assertEquals("", text(activity, R.id.login_edittext_loginpassword));

		// Clears the id that signIn stored, so the later assertion proves the login itself set it.
		app().setmMasterID(null);
		type(activity, R.id.login_edittext_loginpassword, "secret");
		click(activity, R.id.login_button_login);
		// The reply arrives from another thread, so the main looper is pumped until the next
		// activity has been started.
		waitFor("the contact list", () -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(id, app().getmMasterID());
		FindContacterActivity list = next(activity);
		waitFor("the contacts", () -> rows(list, R.id.findcontacter_listview_contact) == 2);
	}

	@Test
	public void autoLoginLogsInOnStart() {
		// With both flags stored, just creating the screen logs in without any click.
		signIn("Ann", "ann@example.com");
		app().getSharedPreferences("perference", Context.MODE_PRIVATE).edit().putBoolean("BREMBER", true)
				.putBoolean("BAUTOLOGIN", true).putString("EMAIL", "ann@example.com").putString("PASSWORD", "secret").commit();
		LoginActivity activity = login();
		waitFor("the contact list", () -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(FindContacterActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unreachableServiceOrEmptyReplyGivesTheNetworkFailureMessage() throws Exception {
		// With the service stopped, nothing answers on the proxy port. answerEveryCall(null) then
		// returns a Response element with no return child. Both cases must end in the same message
		// box.
		service.stop();
		LoginActivity activity = login();
		type(activity, R.id.login_edittext_emailaddress, "ann@example.com");
		type(activity, R.id.login_edittext_loginpassword, "secret");
		click(activity, R.id.login_button_login);
		expectDialog(string(R.string.soaphandlerbase_1));

		answerEveryCall(null);
		click(activity, R.id.login_button_login);
		expectDialog(string(R.string.soaphandlerbase_1));
		// The progress dialog must also be hidden after the failure.
		assertFalse(activity.progressDialog.isShowing());
	}

	@Test
	public void retrievePasswordChecksTheEmailAndAsksTheService() throws Exception {
		signIn("Ann", "ann@example.com");
		LoginActivity activity = login();
		click(activity, R.id.login_button_forgetpassword);
		RetrievePasswordActivity retrieve = next(activity);

		// Covers a blank email, a bad format, an unknown address and then a registered one, each
		// answered by its own message.
		click(retrieve, R.id.retrievepassword_button_finish);
		expectDialog(string(R.string.retrievepasswordactivity_1));
		type(retrieve, R.id.retrievepassword_edittext_emailaddress, "ann");
		click(retrieve, R.id.retrievepassword_button_finish);
		expectDialog(string(R.string.retrievepasswordactivity_2));
		type(retrieve, R.id.retrievepassword_edittext_emailaddress, "nobody@example.com");
		click(retrieve, R.id.retrievepassword_button_finish);
		expectDialog("该电子邮件尚未注册");
		type(retrieve, R.id.retrievepassword_edittext_emailaddress, "ann@example.com");
		click(retrieve, R.id.retrievepassword_button_finish);
		expectDialog("密码已发送到您的电子邮箱");
	}
}
