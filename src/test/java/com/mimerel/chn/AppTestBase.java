/*
 * Base class for the Robolectric tests. Before each test it starts a WebServiceStandIn and sets
 * the JVM proxy properties, so the app's SOAP requests to its fixed endpoint reach that local
 * port. Helpers call the service directly to seed accounts and contacts, and drive screens by
 * typing, clicking and idling the main looper. SOAP calls finish on their own threads, so waitFor
 * polls the looper for up to ten seconds, and the dialog helpers read the latest AlertDialog
 * through ShadowAlertDialog. answerEveryCall redirects the proxy port to a fixed-reply server
 * until a test points it back at service.getPort().
 */
package com.mimerel.chn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mimerel.logic.SoapAccess;
import com.mimerel.standin.WebServiceStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs each test against a fresh web-service stand-in, reached through the JVM's proxy setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected WebServiceStandIn service;
	private HttpServer fixedReply;

	@Before
	public void startService() throws Exception {
		service = WebServiceStandIn.start(0);
		// HttpURLConnection honours these properties, so requests to the app's endpoint host go to
		// the local service port instead.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(service.getPort()));
	}

	@After
	public void stopService() {
		service.stop();
		// Only set once answerEveryCall has run in this test.
		if (fixedReply != null) {
			fixedReply.stop(0);
		}
	}

	/** Points the app at a server that answers every call with that return text, or with an empty response if null. */
	protected void answerEveryCall(String reply) throws IOException {
		// Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
		fixedReply = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		fixedReply.createContext("/", exchange -> {
			// The request body is drained but ignored, and every call gets the same envelope.
			exchange.getRequestBody().readAllBytes();
			// A null reply leaves out the return element entirely, which the app reports as a
			// network failure.
			byte[] body = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ns:Response xmlns:ns=\"urn:MimeRel\">"
					+ (reply == null ? "" : "<return>" + reply + "</return>") + "</ns:Response></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		fixedReply.start();
		// Only the port changes. To go back to the service, tests reset http.proxyPort to
		// service.getPort() themselves, as ContactEditTest does.
		System.setProperty("http.proxyPort", String.valueOf(fixedReply.getAddress().getPort()));
	}

	protected MimeRelApplication app() {
		return (MimeRelApplication) RuntimeEnvironment.getApplication();
	}

	/** Calls the service the way the app does and returns the reply text. */
	protected String call(String method, String... params) {
		return call(method, null, params);
	}

	/**
	 * Runs SoapAccess on the calling thread with the same endpoint, namespace and
	 * "urn:MimeRel#"+method action format that the screens use.
	 */
	protected String call(String method, SoapObject array, String... params) {
		SoapObject reply = new SoapAccess("http://www.contactbook.example/WebService/app.php", "urn:MimeRel", method,
				Arrays.asList(params), array, "urn:MimeRel#" + method).execute();
		return reply.getProperty("return").toString();
	}

	/** An Attr_Array holding the given names and values, in turn. */
	protected static SoapObject array(String... namesAndValues) {
		SoapObject array = new SoapObject("", "Attr_Array");
		for (int i = 0; i < namesAndValues.length; i += 2) {
			array.addProperty(namesAndValues[i], namesAndValues[i + 1]);
		}
		return array;
	}

	/** Adds a contact to the account's book through the service, with values of 手机, 电子邮件, … in order. */
	protected void addContact(String accountId, String name, String... values) {
		SoapObject array = array();
		for (int i = 0; i < values.length; i++) {
			// Keys are A1, A2 and so on, in the order of the values. For example, a single phone
			// number becomes A1=13800000001.
			array.addProperty("A" + (i + 1), values[i]);
		}
		call("add_friend", array, "A0311", accountId, "6", name);
	}

	/** Registers the account through the service and answers its id. */
	protected String register(String name, String email) {
		call("register", "A0311", name, email, "secret");
		// check_password answers "status|id", so element 1 after splitting on the pipe is the new
		// account's id. The password is always "secret".
		return call("check_password", "A0311", email, "secret").split("\\|")[1];
	}

	/** Registers an account through the service and logs the app in as it; returns its id. */
	protected String signIn(String name, String email) {
		String id = register(name, email);
		app().setmMasterID(id);
		return id;
	}

	/** Runs the main looper until the condition holds, while the SOAP threads answer. */
	protected void waitFor(String what, BooleanSupplier condition) {
		// Each pass idles the main looper so posted handler messages run, checks the condition,
		// then sleeps 10 ms so worker threads can progress.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Waits until the screen's SOAP call has answered. */
	protected void waitIdle(ActivityBase activity) {
		// Returns at once if the progress dialog is not showing at the moment of the call.
		waitFor("the service's answer", () -> !activity.progressDialog.isShowing());
	}

	/** The number of rows the list shows. */
	protected int rows(Activity activity, int listId) {
		return ((ListView) activity.findViewById(listId)).getAdapter().getCount();
	}

	/** A list row's view, as the list's adapter makes it. */
	protected View row(Activity activity, int listId, int position) {
		ListView list = (ListView) activity.findViewById(listId);
		// Asks the adapter for a fresh view with no recycled one, so clicks on it go through that
		// row's own listeners.
		return list.getAdapter().getView(position, null, list);
	}

	/** Builds and shows the activity, and waits for its first SOAP call. */
	protected <T extends Activity> T open(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		waitIdle((ActivityBase) activity);
		return activity;
	}

	/** The child row of a LinearLayout the screen fills. */
	protected static LinearLayout child(Activity activity, int id, int index) {
		return (LinearLayout) ((LinearLayout) activity.findViewById(id)).getChildAt(index);
	}

	/** The message of the message box on screen, or null. */
	protected String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog is an AlertDialog subclass, so it is excluded here to report only message
		// boxes.
		if (dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing()) {
			return null;
		}
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Waits for a message box with that message and answers it with the given button. */
	protected void answerDialog(String expected, int button) {
		long end = System.currentTimeMillis() + 10000;
		// waitFor with an always-true condition idles the looper once and returns. This loop
		// therefore pumps the looper until the expected message shows or ten seconds pass, and
		// assertEquals then reports any mismatch.
		while (!expected.equals(dialogMessage()) && System.currentTimeMillis() < end) {
			waitFor("a message box", () -> true);
		}
		assertEquals(expected, dialogMessage());
		// Runs the button's listener and then idles the looper so the listener's effects, such as
		// a finish, take hold.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void expectDialog(String expected) {
		answerDialog(expected, AlertDialog.BUTTON_POSITIVE);
	}

	protected String string(int id) {
		return app().getString(id);
	}

	protected void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		// Idling runs the work the click posted, including dialogs. Results coming from SOAP
		// threads still need waitFor.
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Builds and shows the activity that the given one started last. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from) throws Exception {
		// getNextStartedActivity consumes the recorded intent. If nothing was started it returns
		// null, and getComponent then throws NullPointerException.
		Intent intent = shadowOf(from).getNextStartedActivity();
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
