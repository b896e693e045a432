/*
 * Fetches a URL with HttpURLConnection, keeps the body and charsets in a SnapShot and hands it to
 * the snapshot manager before returning it. fetch runs on the caller's thread; input runs it on
 * the pool and only logs failures.
 */
package org.lx.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.lx.arch.ThreadPool;

/**
 * Fetches content pages and hands their snapshots to the manager.
 */
public class HttpClient
{
	static Log m_log = LogFactory.getLog(HttpClient.class);

	ISnapShotManager m_ssm;

	ThreadPool m_pool;

	public HttpClient(ISnapShotManager ssm, ThreadPool pool)
	{
		m_ssm = ssm;
		m_pool = pool;
	}

	public void setSnapShotManager(ISnapShotManager ssm)
	{
		m_ssm = ssm;
	}

	public ISnapShotManager getSnapShotManager()
	{
		return m_ssm;
	}

	/**
	 * Fetches the URL now, sending the request's method, headers, cookies
	 * and body when hp is given.
	 */
	public ISnapShot fetch(URL url, HttpParameters hp) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		SnapShot ss = new SnapShot();
		if (hp != null)
		{
			conn.setRequestMethod(hp.m_method);
			for (String[] h: hp.m_headers)
				conn.addRequestProperty(h[0], h[1]);
			// For cookies {a,1},{b,2} this gives "a=1; b=2; " with a trailing separator; no
			// cookies send no Cookie header.
			String cookie = "";
			for (String[] c: hp.m_cookies)
				cookie += c[0] + "=" + c[1] + "; ";
			if (cookie.length() > 0)
				conn.setRequestProperty("Cookie", cookie);
			// setDoOutput must come before getOutputStream; an empty body is not sent at all.
			if (hp.m_body != null && hp.m_body.length() > 0)
			{
				conn.setDoOutput(true);
				conn.getOutputStream().write(hp.m_body.getBytes(hp.m_charset));
			}
			// Stored as "section/name" so getProperty("RequestMetaDatas", "charset") finds it.
			ss.m_props.put("RequestMetaDatas/charset", hp.m_charset);
		}
		// An error status makes getInputStream throw, so no snapshot is stored for that URL.
		try (InputStream in = conn.getInputStream())
		{
			ss.m_content = in.readAllBytes();
		}
		String type = conn.getContentType();
		if (type != null && type.contains("charset="))
			ss.m_props.put("ResponseMetaDatas/charset",
				type.replaceAll(".*charset=\"?([^;\"]+).*", "$1"));
		m_ssm.setSnapShot(url, ss);
		return ss;
	}

	/**
	 * Fetches the URL on the pool.
	 */
	public void input(URL url, HttpParameters hp)
	{
		m_pool.execute(() ->
		{
			try
			{
				fetch(url, hp);
			}
			catch (IOException e)
			{
				// A failed background fetch is only logged; the earlier snapshot, if any, stays.
				m_log.warn("Cannot fetch " + url + ": " + e);
			}
		});
	}

	public void stop()
	{
		m_pool.stop();
	}

	static class SnapShot implements ISnapShot
	{
		Map m_props = new HashMap();

		byte[] m_content;

		public String getProperty(String section, String name)
		{
			return (String)m_props.get(section + "/" + name);
		}

		public byte[] getContent()
		{
			return m_content;
		}
	}
}
