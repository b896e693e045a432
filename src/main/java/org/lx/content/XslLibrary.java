package org.lx.content;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.lx.util.GeneralException;

/**
 * The compiled XSL templates by file, and the snapshots by URL.
 */
public class XslLibrary
{
	TransformerFactory m_factory = TransformerFactory.newInstance();

	/**
	 * File to {last modified, templates}.
	 */
	Map m_templates = new HashMap();

	Map m_snapShots = new ConcurrentHashMap();

	/**
	 * Compiles the XSL file, unless it is unchanged since last time.
	 */
	public synchronized void reloadXslLibrary(File xsl) throws GeneralException
	{
		Object[] entry = (Object[])m_templates.get(xsl);
		if (entry != null && (Long)entry[0] == xsl.lastModified())
			return;
		try
		{
			m_templates.put(xsl, new Object[] {xsl.lastModified(),
				m_factory.newTemplates(new StreamSource(xsl))});
		}
		catch (Exception e)
		{
			throw new GeneralException(e);
		}
	}

	synchronized Templates getTemplates(File xsl)
	{
		return (Templates)((Object[])m_templates.get(xsl))[1];
	}
}
