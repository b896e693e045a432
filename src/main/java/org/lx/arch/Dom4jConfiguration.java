/*
 * Holds a dom4j document parsed from a file, which views query by XPath; the protected constructor
 * lets subclasses fill the document themselves.
 */
package org.lx.arch;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * An XML configuration document.
 */
public class Dom4jConfiguration
{
	Document m_doc;

	protected Dom4jConfiguration()
	{
	}

	public Dom4jConfiguration(String file) throws DocumentException
	{
		m_doc = new SAXReader().read(file);
	}

	public static String stringValueOf(Object node)
	{
		// Nodes give their text; any other result, such as an XPath string or number, goes through
		// String.valueOf.
		return node instanceof Node ? ((Node)node).getText() : String.valueOf(node);
	}
}
