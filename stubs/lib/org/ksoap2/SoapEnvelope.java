/*
 * Stand-in for ksoap2's SoapEnvelope (ksoap2 is not served): the members this app calls.
 */
package org.ksoap2;

import org.kxml2.kdom.Element;

public class SoapEnvelope {
	public static final int VER11 = 110;

	public int version;
	/** Header elements sent with the request. */
	public Element[] headerOut;
	/** The request's body object. */
	public Object bodyOut;
	/** The response's body object, set by the transport. */
	public Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}
}
