package com.pelvevik.yoga.util;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Lenient parsing of the XML assets: absent or malformed values give defaults instead of
 * exceptions, so one bad attribute does not abort the rest of a file.
 */
public final class Parse {

	private Parse() { // private constructor in utility class
	}

	// The root element of assets/<assetName>.
	public static Element parseXML(Context context, String assetName) throws Exception {
		InputStream in = context.getAssets().open(assetName);
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		} finally {
			in.close();
		}
	}

	// Direct child elements with the given tag, in document order; never null.
	public static List<Element> getChildElements(Node parent, String tag) {
		List<Element> result = new ArrayList<Element>();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(tag)) {
				result.add((Element) child);
			}
		}
		return result;
	}

	// The first direct child element with the given tag, or null.
	public static Node getChild(Node parent, String tag) {
		List<Element> children = getChildElements(parent, tag);
		return children.isEmpty() ? null : children.get(0);
	}

	// The trimmed text of the first direct child with the given tag, or null when there is none.
	public static String getChildTextContent(Node parent, String tag) {
		Node child = getChild(parent, tag);
		return child == null ? null : child.getTextContent().trim();
	}

	public static boolean parseBoolean(String s) {
		return s != null && s.trim().equalsIgnoreCase("true");
	}

	public static int parseInt(String s) {
		return parseInt(s, 0);
	}

	public static int parseInt(String s, int defaultValue) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	public static float parseFloat(String s) {
		try {
			return Float.parseFloat(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	// Enum.valueOf semantics, except that null gives null.
	public static <E extends Enum<E>> E valueOf(Class<E> type, String name) {
		return name == null ? null : Enum.valueOf(type, name);
	}

	// Null or an unknown name gives the default.
	public static <E extends Enum<E>> E valueOf(Class<E> type, String name, E defaultValue) {
		try {
			return Enum.valueOf(type, name);
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}
}
