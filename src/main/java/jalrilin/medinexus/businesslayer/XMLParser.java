package jalrilin.medinexus.businesslayer;

import android.util.Log;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the web service's XML replies. Text that does not parse gives an empty Document, so the
 * callers simply find no elements.
 */
public class XMLParser {

	public Document getDomElement(String xml) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			Log.e("XMLParser", "Reply does not parse: " + e.getMessage());
			try {
				// An empty Document has no root element, so getElementsByTagName on it finds
				// nothing.
				return dbf.newDocumentBuilder().newDocument();
			} catch (ParserConfigurationException e1) {
				throw new RuntimeException(e1);
			}
		}
	}

	/** Text of the first element named str inside item; "" when there is none. */
	public String getValue(Element item, String str) {
		// This searches every descendant, not just direct children, and takes the first match in
		// document order.
		NodeList n = item.getElementsByTagName(str);
		// item(0) is null when nothing matches, and getElementValue turns that into "".
		return this.getElementValue(n.item(0));
	}

	/** The node's own text, from its text children; "" for null. */
	public final String getElementValue(Node elem) {
		StringBuilder text = new StringBuilder();
		if (elem != null) {
			for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
				// Only direct text and CDATA children count, so <a>x<b>y</b>z</a> gives "xz".
				if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
					text.append(child.getNodeValue());
				}
			}
		}
		return text.toString();
	}
}
