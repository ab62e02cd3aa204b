/*
 * Stand-in for the ksoap2 client library's SoapSerializationEnvelope: writes the outgoing
 * SoapObject as a SOAP 1.1 rpc request and reads the reply's body back into SoapObjects.
 */
package org.ksoap2.serialization;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/**
	 * This flag is never read here, so requests are written the same either way; in ksoap2 it
	 * changes how child elements get their namespace.
	 */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/** The first property of the reply's body, or null when there is none. */
	public Object getResponse() {
		SoapObject body = (SoapObject) bodyIn;
		return body == null || body.getPropertyCount() == 0 ? null : body.getProperty(0);
	}

	public byte[] createRequestData() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element envelope = doc.createElementNS(ENV, "v:Envelope");
		doc.appendChild(envelope);
		Element body = doc.createElementNS(ENV, "v:Body");
		envelope.appendChild(body);
		SoapObject out = (SoapObject) bodyOut;
		Element method = doc.createElementNS(out.getNamespace(), "n0:" + out.getName());
		body.appendChild(method);
		writeProperties(doc, method, out);

		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		transformer.transform(new DOMSource(doc), new StreamResult(bytes));
		return bytes.toByteArray();
	}

	/**
	 * Child elements get no namespace and no xsi:type attribute, whereas ksoap2 adds type
	 * attributes unless implicitTypes is set.
	 */
	private void writeProperties(Document doc, Element parent, SoapObject object) {
		for (int i = 0; i < object.getPropertyCount(); i++) {
			Element child = doc.createElement(object.getPropertyName(i));
			Object value = object.getProperty(i);
			if (value instanceof SoapObject) {
				writeProperties(doc, child, (SoapObject) value);
			} else if (value != null) {
				child.setTextContent(value.toString());
			}
			parent.appendChild(child);
		}
	}

	/** Reads a reply; a SOAP Fault throws with its faultstring. */
	public void parseResponse(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(in);
		Element body = (Element) doc.getElementsByTagNameNS(ENV, "Body").item(0);
		Element content = firstElement(body);
		if (content == null) {
			throw new IOException("empty SOAP body");
		}
		if ("Fault".equals(content.getLocalName())) {
			// This stub throws at once on a Fault; ksoap2 stores a SoapFault in bodyIn and throws
			// it later, from the transport or getResponse.
			throw new IOException("SOAP fault: " + content.getTextContent().trim());
		}
		bodyIn = readObject(content);
	}

	private SoapObject readObject(Element element) {
		SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Element child = (Element) n;
				object.addProperty(child.getLocalName(),
						firstElement(child) != null ? readObject(child) : child.getTextContent());
			}
		}
		return object;
	}

	private static Element firstElement(Element parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}
}
