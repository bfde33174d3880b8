/*
 * Stand-in for ksoap2's HttpTransportSE (ksoap2 is not served): SOAP 1.1 over HTTP POST with the
 * SOAPAction header, the envelope's header elements and its body's properties. A SOAP fault is
 * thrown as an IOException.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class HttpTransportSE {
	static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	private final String url;
	public boolean debug;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	/**
	 * The headers list is ignored here. ksoap2 instead sets each entry as an HTTP request header.
	 * The debug flag is never read either, so no request or response dumps are kept.
	 */
	public void call(String soapAction, SoapEnvelope envelope, List headers) throws IOException, XmlPullParserException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("SOAPAction", soapAction);
		connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");

		OutputStream out = connection.getOutputStream();
		XmlSerializer writer = new KXmlSerializer();
		writer.setOutput(out, "UTF-8");
		writer.startDocument("UTF-8", null);
		writer.setPrefix("soap", ENV);
		// This always writes a SOAP 1.1 envelope, whatever envelope.version holds, whereas ksoap2
		// writes the version the envelope names.
		writer.startTag(ENV, "Envelope");
		writer.startTag(ENV, "Header");
		for (int i = 0; envelope.headerOut != null && i < envelope.headerOut.length; i++) {
			envelope.headerOut[i].write(writer);
		}
		writer.endTag(ENV, "Header");
		writer.startTag(ENV, "Body");
		((SoapObject) envelope.bodyOut).write(writer);
		writer.endTag(ENV, "Body");
		writer.endTag(ENV, "Envelope");
		writer.endDocument();
		out.close();

		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		KXmlParser parser = new KXmlParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(in, null);
		Document document = new Document();
		document.parse(parser);
		in.close();

		Element response = firstElement(document.getRootElement().getElement(ENV, "Body"));
		if (response.getName().equals("Fault")) {
			throw new IOException("SOAP fault: " + text(response.getElement(null, "faultstring")));
		}
		envelope.bodyIn = toSoapObject(response);
	}

	private static Element firstElement(Element element) {
		for (int i = 0; i < element.getChildCount(); i++) {
			if (element.getType(i) == Node.ELEMENT) {
				return element.getElement(i);
			}
		}
		return null;
	}

	private static String text(Element element) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < element.getChildCount(); i++) {
			if (element.getType(i) == Node.TEXT) {
				text.append(element.getText(i));
			}
		}
		return text.toString();
	}

	private static SoapObject toSoapObject(Element element) {
		SoapObject soapObject = new SoapObject(element.getNamespace(), element.getName());
		for (int i = 0; i < element.getChildCount(); i++) {
			if (element.getType(i) == Node.ELEMENT) {
				Element child = element.getElement(i);
				soapObject.addProperty(child.getName(),
						firstElement(child) != null ? toSoapObject(child) : new SoapPrimitive(text(child)));
			}
		}
		return soapObject;
	}
}
