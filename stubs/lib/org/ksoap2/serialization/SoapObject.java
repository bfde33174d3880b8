/*
 * Stand-in for ksoap2's SoapObject (ksoap2 is not served): an element with named properties,
 * each a value or a nested SoapObject.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class SoapObject {
	private final String namespace;
	private final String name;
	private final List<String> names = new ArrayList<String>();
	private final List<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	public int getPropertyCount() {
		return values.size();
	}

	public Object getProperty(int index) {
		return values.get(index);
	}

	public Object getProperty(String name) {
		int index = names.indexOf(name);
		if (index < 0) {
			throw new RuntimeException("illegal property: " + name);
		}
		return values.get(index);
	}

	/** Writes this object as an element with one child element a property. */
	public void write(XmlSerializer writer) throws IOException {
		writer.startTag(namespace, name);
		for (int i = 0; i < values.size(); i++) {
			writer.startTag(namespace, names.get(i));
			// Nested SoapObjects are written as text, not as child elements as ksoap2 writes them.
			writer.text(String.valueOf(values.get(i)));
			writer.endTag(namespace, names.get(i));
		}
		writer.endTag(namespace, name);
	}
}
