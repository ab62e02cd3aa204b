/*
 * Runs the same SOAP request as SoapAccess on its own thread and reports the result to a Handler
 * instead of returning it. run() builds the request, calls the service, fills one Message with a
 * SoapHandlerBase result code and the response body, and posts it. The handler then reads the
 * Message on its own thread, for example through SoapHandlerBase.handlerGeneralMessage. Start it
 * with start(), not run(), or the network call blocks the caller.
 */
package com.mimerel.logic;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SoapAccessThread extends Thread {
	private String strEndpoint;
	private String strNameSpace;
	private String strName;
	private String soapAction;

	private List<String> paraList = null;
	private SoapObject arry = null;
	private Handler handler = null;

	private long iSleep = 0;

	private static String tag = "SoapAccessThread";

	public SoapAccessThread(String strEndpoint, String strNameSpace,
			String strName, List<String> paraList, SoapObject arry,
			String soapAction, Handler handler, int iSleep) {
		this.strEndpoint = strEndpoint;
		this.strNameSpace = strNameSpace;
		this.strName = strName;
		this.paraList = paraList;
		this.arry = arry;
		this.soapAction = soapAction;
		this.handler = handler;

		this.iSleep = iSleep;
	}

	@Override
	public void run() {
		// The message is taken before the try, so it is posted on every path, success or failure.
		Message msg = handler.obtainMessage();

		try {
			SoapObject rpc = new SoapObject(this.strNameSpace, this.strName);

			// Uses the same positional naming as SoapAccess: the i-th list item becomes name_i.
			for (int i = 0; i < paraList.size(); i++) {
				String strParam = paraList.get(i);
				rpc.addProperty("name_" + i, strParam);
			}

			if (arry != null)
				rpc.addProperty("Attr_Array", arry);
			// Only the method name is logged; the parameters may hold credentials
			Log.d(tag, this.strName);

			HttpTransportSE ht = new HttpTransportSE(this.strEndpoint);
			ht.debug = true;

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER10);
			envelope.bodyOut = rpc;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(rpc);

			ht.call(this.soapAction, envelope);

			// On success arg1 is EXECUTE_SUCCESS and obj holds the whole response body. On failure
			// obj stays null, so handlers must check arg1 first.
			if (envelope.getResponse() != null) {
				msg.arg1 = SoapHandlerBase.EXECUTE_SUCCESS;
				msg.obj = envelope.bodyIn;
			} else {
				msg.arg1 = SoapHandlerBase.EXECUTE_FAIL;
			}
		} catch (Exception e) {
			msg.arg1 = SoapHandlerBase.EXECUTE_FAIL;
			Log.d(tag, e.getMessage() + "");
		}

		// sendMessage runs before the sleep, so iSleep does not delay delivery; it only keeps this
		// thread alive that many milliseconds afterwards.
		handler.sendMessage(msg);

		try {
			Thread.sleep(iSleep);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

}
