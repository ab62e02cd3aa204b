/*
 * Stand-in for the ksoap2 client library's SoapEnvelope, which Maven Central does not serve.
 * It holds only what the app calls: the version constant and the outgoing and incoming bodies.
 */
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER10 = 100;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public Object bodyOut;
	public Object bodyIn;

	/**
	 * The version is ignored here; ksoap2 uses it to choose the envelope's namespaces.
	 */
	public SoapEnvelope(int version) {
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}
}
