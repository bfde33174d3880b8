/*
 * Stand-in for ksoap2's SoapSerializationEnvelope (ksoap2 is not served): the members this app
 * calls.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/** Children of the body element are written in the service's namespace, as .NET expects. */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/**
	 * The first child of the response element: a SoapObject where it has child elements, a
	 * SoapPrimitive where it holds only text.
	 */
	public Object getResponse() {
		// A response with no children throws here, whereas ksoap2 gives null.
		return ((SoapObject) bodyIn).getProperty(0);
	}
}
