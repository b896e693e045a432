/*
 * Builds a manager from a copy of conf/lx.xml with one more crawl job and checks the routing:
 * crawl and user_unreg reach only their own plug-ins, xslb_html gets past its header filter and
 * fails at the XSL, and an unknown command throws.
 */
package org.lx.arch.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;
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
		// Two jobs on one schedule, and no passthrough headers.
		Files.writeString(Path.of("target/lx.xml"), Files.readString(Path.of("conf/lx.xml"))
			.replace("httpPassthroughHeaders", "none").replace("</Jobs>",
				"<Job name='more' group='lx' trigger='every5s' command='crawl'/></Jobs>"));
		// The manager reads the edited copy under target, so conf/lx.xml stays as it is.
		PluginManager pm = new PluginManager(new ConfigurationView(
			new Dom4jConfiguration("target/lx.xml"), "/lx"));
		List completed = new ArrayList();
		Map params = new HashMap();
		params.put(BuiltinPlugin.PARAM_TIMERSERVICE_PARAMS, new ArrayList());
		// DataServicesPlugin would complete it: it completes all it is given.
		pm.dispatchCommand("crawl", null, null, completed::add, params, null);
		pm.dispatchCommand("user_unreg", null, null, completed::add, params, null);
		// Only user_unreg's completion is recorded: the crawl dispatch did not call func.
		assertEquals(List.of("user_unreg"), completed);
		Map header = new HashMap();
		header.put("xsl", "pom.xml");
		header.put("uri", "http://localhost:8099/");
		header.put("charset", "UTF-8");
		header.put("headers", new String[][] {{"User-Agent", "lx"}});
		try
		{
			// No func is given, since the call is expected to throw before anything completes.
			pm.dispatchCommand("xslb_html", null, null, null, header, null);
			fail();
		}
		catch (GeneralException e)
		{
			// Past the header filter, to the XSL: pom.xml is none.
			assertTrue(e.getMessage().contains("Transformer"));
		}
		try
		{
			// A name with no mapping throws from dispatchCommand itself.
			pm.dispatchCommand("none", null, null, completed::add, params, null);
			fail();
		}
		catch (GeneralException e)
		{
			// no plug-in takes it
		}
		// Destroys every plug-in the manager created.
		pm.destory();
	}
}
