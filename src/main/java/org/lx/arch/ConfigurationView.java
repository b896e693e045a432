package org.lx.arch;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * A view on a configuration below a root path: paths are XPath, relative
 * to that root.
 */
public class ConfigurationView
{
	public static final Function STRING_TRANSFORM = Dom4jConfiguration::stringValueOf;

	Dom4jConfiguration m_conf;

	String m_root;

	public ConfigurationView(Dom4jConfiguration conf, String rootPath)
	{
		m_conf = conf;
		m_root = rootPath;
	}

	public List queryAll(String path)
	{
		return m_conf.m_doc.selectNodes(m_root + "/" + path);
	}

	public List queryAll(String path, Function transform)
	{
		return (List)queryAll(path).stream().map(transform).collect(Collectors.toList());
	}

	public ConfigurationView getSubView(String path)
	{
		return new ConfigurationView(m_conf, m_root + "/" + path);
	}
}
