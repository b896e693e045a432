package org.lx.arch.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.lx.arch.ConfigurationView;
import org.lx.arch.Dom4jConfiguration;
import org.lx.content.plugins.BuiltinPlugin;
import org.lx.util.GeneralException;

public class PluginManagerTest
{
	@Test
	public void testCommandReachesOnlyItsPlugin() throws Exception
	{
		PluginManager pm = new PluginManager(new ConfigurationView(
			new Dom4jConfiguration("conf/lx.xml"), "/lx"));
		List completed = new ArrayList();
		Map params = new HashMap();
		params.put(BuiltinPlugin.PARAM_TIMERSERVICE_PARAMS, new ArrayList());
		// DataServicesPlugin would complete it: it completes all it is given.
		pm.dispatchCommand("crawl", null, null, completed::add, params, null);
		pm.dispatchCommand("user_unreg", null, null, completed::add, params, null);
		assertEquals(List.of("user_unreg"), completed);
		try
		{
			pm.dispatchCommand("none", null, null, completed::add, params, null);
			fail();
		}
		catch (GeneralException e)
		{
			// no plug-in takes it
		}
		pm.destory();
	}
}
