/*
 * Loads each plug-in class named under plugins/plugin, maps its command elements to it, then inits
 * every plug-in with one shared parameter map. Commands are then routed by exact name, and destory
 * tears all plug-ins down, going on past failures.
 */
package org.lx.arch.plugin;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.lx.arch.ConfigurationView;
import org.lx.arch.ThreadPool;
import org.lx.util.GeneralException;

/**
 * Creates the plug-ins that the configuration names and sends each command
 * to the one plug-in configured for it.
 */
public class PluginManager
{
	List m_plugins = new ArrayList();

	/**
	 * Command name to its plug-in.
	 */
	Map m_commands = new HashMap();

	public PluginManager(ConfigurationView confView) throws GeneralException
	{
		try
		{
			for (Object o: confView.queryAll("plugins/plugin"))
			{
				Element e = (Element)o;
				// The class needs a public no-argument constructor; any lookup or construction
				// failure aborts the whole manager as a GeneralException.
				Plugin p = (Plugin)Class.forName(e.attributeValue("class"))
					.getDeclaredConstructor().newInstance();
				m_plugins.add(p);
				// A command listed by two plug-ins goes to the later one, because put replaces the
				// earlier mapping.
				for (Object c: e.elements("command"))
					m_commands.put(((Element)c).getText(), p);
			}
		}
		catch (Exception e)
		{
			throw new GeneralException(e);
		}

		Map m = new HashMap();
		m.put("confView", confView);
		m.put("runtimeView", null);
		m.put("plugManager", this);
		// Init runs only after every plug-in exists and every command is mapped, so during init a
		// plug-in can dispatch through plugManager.
		for (Object p: m_plugins)
			((Plugin)p).init(m);
	}

	public Object dispatchCommand(String command, InputStream is, OutputStream os,
		ThreadPool.CommandFunction func, Map parameters, Map connInfo)
		throws GeneralException
	{
		Plugin p = (Plugin)m_commands.get(command);
		if (p == null)
			throw new GeneralException(
				new IllegalArgumentException("unknown command: " + command));
		return p.onCommand(command, is, os, func, parameters, connInfo);
	}

	public void destory()
	{
		for (Object p: m_plugins)
		{
			// Each plug-in is destroyed in its own try, so one failure does not stop the rest.
			try
			{
				((Plugin)p).destory();
			}
			catch (GeneralException e)
			{
				e.printStackTrace();
			}
		}
	}
}
