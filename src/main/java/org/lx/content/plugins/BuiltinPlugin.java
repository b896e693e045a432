/*
 * Wires the content services together and drives them as a plugin. `init` builds two thread pools
 * from the "httpClient" and "xslServer" configuration sub-views, and shares one `XslLibrary`
 * between the crawler's snapshot manager and the XSLB server. It loads the pass-through and log
 * header lists into static fields, starts both services, then starts a Quartz scheduler built from
 * the TimerService configuration. `onCommand` handles "xslb_html" by taking a crawler snapshot of
 * the URI, sending it to the XSLB server through `sendToXsltServer` and dispatching a "url_access"
 * log record to the plugin manager; it handles "crawl" by queueing URLs on the crawler. Scheduled
 * `JobWrapper` runs send their configured command back through the plugin manager, so `init` must
 * have run before any command arrives, and `destory` stops the scheduler first.
 */
package org.lx.content.plugins;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;
import org.lx.arch.ConfigurationView;
import org.lx.arch.Dom4jConfiguration;
import org.lx.arch.Dom4jNodeConfiguration;
import org.lx.arch.ThreadPool;
import org.lx.arch.plugin.PluginManager;
import org.lx.content.Crawler;
import org.lx.content.XslLibrary;
import org.lx.content.XslSnapShotManager;
import org.lx.content.XslbServer;
import org.lx.http.HttpClient;
import org.lx.http.HttpParameters;
import org.lx.http.ISnapShot;
import org.lx.http.ISnapShotManager;
import org.lx.util.GeneralException;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.impl.StdSchedulerFactory;

/**
 * 服务的基础插件类。提供对上层应用程序的功能性服务；同时负责具体服务和插件之间的
 * 协调。
 * 
 */
public class BuiltinPlugin extends AbstractPlugin
{
	/**
	 * 日志句柄。
	 */
	static Log m_log = LogFactory.getLog(BuiltinPlugin.class);
	
	/**
	 * 异步抓取工作者服务。
	 */
	Crawler m_crawler;
	
	/**
	 * XSLB后台服务实例。
	 */
	XslbServer m_xslbServer;
	
	/**
	 * 插件管理器实例。
	 */
	PluginManager m_pluginManager;
	
	/**
	 * Timer Service
	 */
	Scheduler m_sched;
	
	/**
	 * Xsl管理对象。
	 */
	XslLibrary m_xslLib;
	
	/**
	 * 配置文件视图。
	 */
	ConfigurationView m_confView;
	
	/**
	 * 运行时视图。
	 */
	ConfigurationView m_runtimeView;
	
	/**
	 * Key in each job's data map for the command string that `JobWrapper` dispatches; "crawl" also
	 * reads its URL list from the parameter map under `PARAM_TIMERSERVICE_PARAMS`.
	 */
	public static String PARAM_TIMERSERVICE_CMD = "a";
	
	public static String PARAM_TIMERSERVICE_PARAMS = "b";
	
	public static String PARAM_TIMERSERVICE_PLUGINMANAGER = "c";
	
	/**
	 * Attribute names read from both schedule and Job elements in the TimerService configuration.
	 */
	public static String ATTR_TIMERSERVICE_NAME = "name";
	
	public static String ATTR_TIMERSERVICE_GROUP = "group";
	
	public static String ATTR_TIMERSERVICE_VALUE = "value";
	
	public static String ATTR_TIMERSERVICE_CMD = "command";
	
	/**
	 * HTTP headers passed through to the XSLB request.
	 */
	static List PASS_HEADER;
	
	/**
	 * HTTP headers to be logged.
	 */
	static List LOG_HEADER;
	
	/**
	 * Builds the scheduler without starting it; `init` starts it. The scheduler is returned even
	 * when no schedules are configured, so `init` can always call `start` on it.
	 */
	protected Scheduler initTimerService(ConfigurationView confView, 
			ConfigurationView runtimeView)
	throws SchedulerException, ParseException
	{
		SchedulerFactory schedFact = new StdSchedulerFactory();
		Scheduler sched = schedFact.getScheduler();
		
		List<Element> schedules = (List<Element>)confView.queryAll(
			"TimerService/schedules/schedule");
		if (schedules == null || schedules.size() <= 0)
			return sched;
		
		String name = null, group = null, value = null;
		String cmd = null; 
		
		CronTrigger trigger = null;
		JobDetail jobDetail = null;
		
		Dom4jNodeConfiguration nodeConf = null;
		ConfigurationView subView = null;
		
		for (Element e: schedules)
		{
			name = e.attributeValue(ATTR_TIMERSERVICE_NAME);
			group = e.attributeValue(ATTR_TIMERSERVICE_GROUP);
			value = e.attributeValue(ATTR_TIMERSERVICE_VALUE);
			
			// Only the name and value (the cron expression) are needed: the name selects the jobs,
			// and the value becomes each job's trigger expression.
			if (name == null || value == null)
				continue; // ignore invalid schedule configuration.
			
			// Jobs are linked to a schedule by their trigger attribute, which must equal the
			// schedule's name.
			List<Element> jobs = 
				(List<Element>)confView.queryAll(
					"TimerService/Jobs/Job[@trigger='" + name + "']");
			if (jobs == null || 
				jobs.size() == 0) // ignore empty job.
				continue; 
			
			for (Element job: jobs)
			{
				// From here on, `name` and `group` hold the job's own values, overwriting the
				// schedule's; the next schedule reassigns them before they are used again.
				name = job.attribute(ATTR_TIMERSERVICE_NAME).getText();
				group = job.attribute(ATTR_TIMERSERVICE_GROUP).getText();
				// A trigger fires one job: each job gets its own, named as it is.
				trigger = new CronTrigger(name, group, value);
				cmd = job.attribute(ATTR_TIMERSERVICE_CMD).getText();
				
				// Roots a view at the job element so that `JobWrapper` can query
				// "contentSource/@url" relative to that job.
				nodeConf = new Dom4jNodeConfiguration(job);
				subView = new ConfigurationView(nodeConf, "/Job");
				
				jobDetail = new JobDetail(name, group, JobWrapper.class);
				Map jobDataMap = jobDetail.getJobDataMap();
				jobDataMap.put(PARAM_TIMERSERVICE_CMD, cmd);
				jobDataMap.put(PARAM_TIMERSERVICE_PARAMS, subView);
				// The plugin manager is stored in the job data so that the static `JobWrapper` can
				// dispatch without a reference to this plugin.
				jobDataMap.put(
					PARAM_TIMERSERVICE_PLUGINMANAGER, m_pluginManager);
				
				sched.scheduleJob(jobDetail, trigger);
			}
		}
		
		return sched;
	}
	
	/**
	 * Converts each node from a configuration query to its string value. Null or empty input gives
	 * a new empty list, so `PASS_HEADER` and `LOG_HEADER` are never null once `init` has run.
	 */
	protected List convertToString(List l)
	{
		if (l == null || l.size() <= 0)
			return new ArrayList();
		
		List result = new ArrayList(l.size());
		String p = null;
		for (Object o: l)
		{
			p = Dom4jConfiguration.stringValueOf(o);
			result.add(p);
		}
		return result;
	}
	
	/**
	 * Expects a Map holding "confView", "runtimeView" and "plugManager". Any failure during setup,
	 * including a scheduler error, is wrapped in a `GeneralException`.
	 */
	public void init(Object arg0) throws GeneralException 
	{
		try
		{
			Map m = null;
			if (arg0 instanceof Map)
				m = (Map)arg0;
			
			ConfigurationView confView = 
				(ConfigurationView)m.get("confView");
			ConfigurationView runtimeView = 
				(ConfigurationView)m.get("runtimeView");
			
			m_pluginManager = (PluginManager)m.get("plugManager");
			
			// Load configurations. (set to fields)
			m_confView = confView;
			m_runtimeView = runtimeView;
			
			// Get internal configuration views.
			ConfigurationView httpClientRunView = null,
				xslbServerRunView = null;
			// The runtime view is optional; without it both thread pools get a null runtime
			// sub-view.
			if (runtimeView != null)
			{
				httpClientRunView = runtimeView.getSubView("httpClient");
				xslbServerRunView = runtimeView.getSubView("xslServer");
			}
			
			// HTTP Client thread pool.
			ThreadPool httpClientTP = ThreadPool.createInstance(null, 
				confView.getSubView("httpClient/threadPool"), 
				httpClientRunView);
			
			// Load Xml, Xsl libraries.
			m_xslLib = new XslLibrary();
			// Crawler service.
			m_crawler = createCrawler(new XslSnapShotManager(m_xslLib), 
				httpClientTP);
			
			// XSLB thread pool.
			ThreadPool xslbServerTP = ThreadPool.createInstance(null, 
					confView.getSubView("xslServer/threadPool"), 
					xslbServerRunView);
			
			// Create main XSLB server.
			m_xslbServer = new XslbServer(m_xslLib, xslbServerTP);
			
			// Loads for HTTP passthrough headers and http log headers.
			List l = confView.queryAll("httpPassthroughHeaders/header/text()");
			// Header names are matched case-sensitively by `onCommand`, so they must be written
			// exactly as they arrive in the request.
			PASS_HEADER = convertToString(l);
			
			l = confView.queryAll("httpLogHeaders/header/text()");
			LOG_HEADER = convertToString(l);
			
			// Start all runtime service.
			m_crawler.start();
			// The services start before the scheduler, so the first scheduled "crawl" finds the
			// crawler already running.
			m_xslbServer.start();
			
			// Start all jobs, schedules.
			m_sched = initTimerService(confView, runtimeView);
			m_sched.start();
		}
		catch (Throwable t)
		{
			throw new GeneralException(t);
		}
	}
	
	/**
	 * The same snapshot manager is passed to the constructor and set again on the client.
	 */
	protected Crawler createCrawler(ISnapShotManager ssm, ThreadPool httpTP)
	{
		HttpClient httpClient = new HttpClient(ssm, httpTP);
		httpClient.setSnapShotManager(ssm);
		return new Crawler(httpClient);
	}

	public void destory() throws GeneralException 
	{
		try
		{
			// `true` makes the call block until running jobs finish, so no job dispatches into the
			// servers after they are stopped.
			m_sched.shutdown(true); // wait jobs complete.
			
			m_xslbServer.stop();
			m_crawler.stop();
		}
		catch (Throwable t)
		{
			throw new GeneralException(t);
		}
	}
	
	/**
	 * Splits a comma-separated list of name=value pairs into a map that also holds a URL-encoded
	 * copy of each value under "e_" plus the name. For example, "a=1,b=x y" with UTF-8 gives a=1,
	 * e_a=1, b="x y" and e_b="x+y". Entries without '=' are skipped. A null string returns null,
	 * while "" returns an empty map.
	 */
	protected static Map parserFilter(String filterString, String charset)
	{
		Map filter = null;
		
		String[] splitStr = filterString == null ? null : 
			filterString.split(",");
		
		if (splitStr == null || splitStr.length <= 0)
			return null;
		
		int i = 0, eqMarkPos = 0;
		String name = null, value = null;
				
		filter = new HashMap();
		for (; i < splitStr.length; i++)
		{
			eqMarkPos = splitStr[i].indexOf('=');
			if (eqMarkPos != -1) // found
			{
				name = splitStr[i].substring(0, eqMarkPos);
				value = splitStr[i].substring(eqMarkPos + 1, 
					splitStr[i].length());
				
				if (name == null)
					continue; // invalid format.
				
				filter.put(name, value);
				try 
				{
					// On an unsupported charset, the raw value is still stored and only the
					// encoded copy is missing.
					filter.put("e_" + name, URLEncoder.encode(value, charset));
				} 
				catch (UnsupportedEncodingException e) 
				{
					m_log.warn(e.getMessage(), e);
				}
			}
			else
			{
				// invalid format.
				continue;
			}
		}
		
		return filter;
	}
	
	/**
	 * Compares case-insensitively against `LOG_HEADER`, which must already be loaded by `init`.
	 */
	protected boolean isLogHeader(String name)
	{
		boolean result = false;
		for (int i = 0; i < LOG_HEADER.size(); i++)
		{
			if (name.equalsIgnoreCase(LOG_HEADER.get(i).toString()))
			{
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Joins the logged headers one per line; for example, a logged header User-Agent with value X
	 * gives "User-Agent: X\n".
	 */
	protected String buildLogClientString(HttpParameters hp)
	{
		String result = "";
		String[][] headers = hp.getHeaders();
		for (int i = 0; i < headers.length; i++)
			if (isLogHeader(headers[i][0]))
				result += headers[i][0] + ": " + headers[i][1] + "\n";
		return result;
	}
	
	public Object onCommand(String command, InputStream reqInput, 
			OutputStream respOutput, ThreadPool.CommandFunction cmdFunc, Map header,
			Map connInfo) 
		throws GeneralException 
	{
		Object result = null;
		
		Map requestMap = null;
		try
		{
			// Header map keys used by the "xslb_html" command: xsl (a file path), uri, charset,
			// remote_addr, method, plus filters, headers and cookies as name/value pairs and
			// bodies.
			if ("xslb_html".equals(command))
			{
				if (header == null || header.size() == 0)
					return result;

				String xslUri = (String)header.get("xsl");
				String uri = (String)header.get("uri");
				String charset = (String)header.get("charset");
				String remoteAddr = (String)header.get("remote_addr");
				String method = (String)header.get("method");
				String[][] params = (String[][])header.get("filters");
				String[][] cHeaders = (String[][])header.get("headers");
				String[][] cookies = (String[][])header.get("cookies");
				String body = (String)header.get("bodies");

				// Check if the XSL is exists!
				File xslFile = new File(xslUri);
				if (xslFile.exists() == false)
					throw new FileNotFoundException(xslUri);

				// Check if the charset is supported!
				if (Charset.isSupported(charset) == false)
					throw new GeneralException(102);

				HttpParameters hp = new HttpParameters();
				hp.fromString(remoteAddr, method, cHeaders, cookies, body, charset);

				// Try to filter headers.
				String[][] eHeaders = hp.getHeaders();
				// Only headers named in `PASS_HEADER` are kept for the outgoing request; the same
				// filtered set is later used to build the log string.
				Vector v = new Vector(eHeaders.length);
				for (int i = 0; i < eHeaders.length; i++)
				{
					if (PASS_HEADER.contains(eHeaders[i][0]))
						v.add(eHeaders[i]);
				}
				hp.setHeaders(
					(String[][])v.toArray(new String[][]{}));

				// Creates filter if params not null, or length >0.
				Map filter = null;
				// Filter pairs become the request map passed to the XSLB server, and they are also
				// the source of the "author" and "userid" values that are logged.
				if (params != null && params.length > 0)
				{
					filter = new HashMap();
					for (int i = 0; i < params.length; i++)
						filter.put(params[i][0], params[i][1]);
				}

				// This call can return null when no snapshot exists; logging still happens, with a
				// result code of -1.
				result = sendToXsltServer(
					m_xslbServer, xslFile, new URL(uri), 
					filter, reqInput, respOutput, hp, cmdFunc);
				// We should do some logging stuff for this access.	
				synchronized (result != null ? result : this)
				{
					requestMap = null;
					Object authorObj = filter == null ? null : filter.get("author");
					String keyword = authorObj == null ? 
							null : authorObj.toString();

					authorObj = filter == null ? null : filter.get("userid");
					String userId = authorObj == null ? null : authorObj.toString();
					int compResultCode = -1;

					// Try to get Result Enum, code.
					if (result != null)
					{
						compResultCode = ThreadPool.getResult(result).getCode();
					}

					requestMap = new HashMap();
					requestMap.put("uri", uri);
					requestMap.put("userId", userId);
					requestMap.put("keyword", keyword);
					
					String clientHeaders = buildLogClientString(hp);

					requestMap.put("clientHeaders", clientHeaders);
					requestMap.put("remoteIP", hp.getRemoteIp());
					requestMap.put("result", new Integer(compResultCode));

					// Hands the access record to whichever plugin handles "url_access", in this
					// set `DataServicesPlugin`, with no streams and no completion callback.
					m_pluginManager.dispatchCommand("url_access", 
							null, null, null, requestMap, null);
				}
			}
			else if ("crawl".equals(command))
			{
				// For "crawl", the header map comes from `JobWrapper` and holds the list of URL
				// strings; an empty list does nothing.
				Object o = header.get(PARAM_TIMERSERVICE_PARAMS);
				List l = null;
				if (List.class.isAssignableFrom(o.getClass()))
					l = (List)o;
				if (l == null || l.size() <= 0)
					return result;
				
				for (Object urlObj: l)
					m_crawler.input(new URL((String)urlObj), null);
			}
		}
		catch (Throwable t)
		{
			throw new GeneralException(t);
		}
		
		return result;
	}
	
	/**
	 * Reloads the XSL file, fetches the snapshot of the URL through the crawler and submits the
	 * work to the XSLB server, returning the server's result object. The result is null when no
	 * snapshot exists.
	 */
	public Object sendToXsltServer(
			XslbServer server, File xslFile, URL url, Map requestMap, 
			InputStream reqInput, OutputStream respOutput, 
			HttpParameters hp, ThreadPool.CommandFunction cmdFunc)
		throws GeneralException
	{
		Object oResult = null;
		try
		{
			m_xslLib.reloadXslLibrary(xslFile);
			ISnapShot ss = getSnapShot(url, hp);
			if (ss == null)
			{
				m_log.warn("There is no snapshot for "
						+ url.toString());
				return oResult;
			}
			
			// The snapshot's charset is looked up in the Content section first, then in
			// ResponseMetaDatas, then in RequestMetaDatas, and it may still be null.
			String charset = ss.getProperty("Content",
					"charset");
			if (charset == null)
				charset = ss.getProperty("ResponseMetaDatas",
						"charset");
			if (charset == null)
				charset = ss.getProperty("RequestMetaDatas",
						"charset");

			// The server reads these six arguments by position: XSL file, URL, request map,
			// charset, input stream, output stream.
			List argList = new ArrayList();
			argList.add(xslFile); // XSL File to XslSnapShot.

			argList.add(url); // Set to request uri of XSLB client request.

			argList.add(requestMap);

			argList.add(charset);

			argList.add(reqInput); // input stream

			argList.add(respOutput); // output stream

			// Please make sure this argument list will be
			// correctly translated!
			oResult = server
					.input(argList, 0, cmdFunc);
		}
		catch (IOException e)
		{
			throw new GeneralException(e);
		}
		
		return oResult;
	}
	
	protected ISnapShot getSnapShot(URL url, HttpParameters hp) 
		throws IOException, GeneralException
	{
		// `false` is passed through unchanged to the crawler's `getSnapShot`.
		return m_crawler.getSnapShot(url, hp, false);
	}
	
	/**
	 * A Quartz job that needs no plugin instance: it reads the command, the job's configuration
	 * view and the plugin manager from its data map, then dispatches the command with the job's
	 * contentSource URLs. A dispatch failure is rethrown as a `JobExecutionException`.
	 */
	public static class JobWrapper implements Job
	{
		public void execute(JobExecutionContext ctx) 
			throws JobExecutionException 
		{
			Map jdm = ctx.getJobDetail().getJobDataMap();
			String cmd = (String)jdm.get(PARAM_TIMERSERVICE_CMD);
			List l = ((ConfigurationView)
				jdm.get(PARAM_TIMERSERVICE_PARAMS)).queryAll(
					"contentSource/@url", 
					ConfigurationView.STRING_TRANSFORM);
			
			Map myMap = new HashMap(1);
			myMap.put(PARAM_TIMERSERVICE_PARAMS, l);
			
			PluginManager pm = (PluginManager)jdm.get(
				PARAM_TIMERSERVICE_PLUGINMANAGER);
			try
			{
				pm.dispatchCommand(cmd, null, null, null, myMap, null);
			}
			catch (Exception e)
			{
				throw new JobExecutionException(e);
			}
		}
	}
}
