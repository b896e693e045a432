package org.lx.arch;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A configuration whose document is a copy of one element.
 */
public class Dom4jNodeConfiguration extends Dom4jConfiguration
{
	public Dom4jNodeConfiguration(Element e)
	{
		m_doc = DocumentHelper.createDocument(e.createCopy());
	}
}
