/*
 * Runs the host in a daemon thread on port 8080 and drives it with raw HTTP/1.0 sockets. Content
 * servers built on the JDK HttpServer serve small XML pages. The tests check XSL output, the
 * access log, timer crawls keeping snapshots, and the user and access jobs; await polls because
 * the host and its jobs answer asynchronously.
 */
package org.lx.content;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The jobs over HTTP, on the host that main starts with conf/lx.xml.
 */
public class WebServerTest
{
	/**
	 * Volatile because the content server's handler thread increments it while the test thread
	 * reads it.
	 */
	static volatile int m_hits;

	@BeforeClass
	public static void startHost() throws Exception
	{
		try (FileWriter w = new FileWriter("target/test.xsl"))
		{
			// The stylesheet prints the greet parameter and the root's title, e.g. <p>Hi:
			// Page</p>.
			w.write("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:param name='greet'/><xsl:template match='/'><p><xsl:value-of select='$greet'/>: "
				+ "<xsl:value-of select='*/title'/></p></xsl:template></xsl:stylesheet>");
		}
		Thread host = new Thread(() ->
		{
			try
			{
				WebServer.main(new String[] {"conf/lx.xml"});
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		});
		// Daemon, so the endless accept loop does not keep the JVM alive after the tests.
		host.setDaemon(true);
		host.start();
		// An empty command is unknown, so a 500 shows the host is up; refused connections are
		// IOExceptions that await retries.
		await(() -> get("").startsWith("HTTP/1.0 500"));
	}

	/**
	 * Tries up to 100 times, 200 ms apart (about 20 s), counting an IOException as not ready; when
	 * time runs out it returns silently and the caller's assertion fails instead.
	 */
	static void await(Callable<Boolean> c) throws Exception
	{
		for (int i = 0; i < 100; i++)
		{
			try
			{
				if (c.call())
					return;
			}
			catch (IOException e)
			{
				// not yet
			}
			Thread.sleep(200);
		}
	}

	static String get(String command) throws IOException
	{
		// With HTTP/1.0 the host closes the socket, so readAllBytes ends with the response.
		try (Socket s = new Socket("localhost", 8080))
		{
			s.getOutputStream().write(("GET /" + command
				+ " HTTP/1.0\r\nUser-Agent: lx-test\r\n\r\n").getBytes());
			return new String(s.getInputStream().readAllBytes(), "UTF-8");
		}
	}

	static HttpServer serve(int port, String path, String title) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext(path, ex ->
		{
			byte[] b = ("<page><title>" + title + "</title></page>").getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
			// Counted after the exchange is closed, so a hit means a page was sent.
			m_hits++;
		});
		server.start();
		return server;
	}

	@Test
	public void testXslbHtmlIsTransformedAndLogged() throws Exception
	{
		HttpServer content = serve(8091, "/page.xml", "Page");
		// A unique keyword so log rows from earlier runs cannot match.
		String keyword = "k" + System.nanoTime();
		// The log check below expects the author value as the access keyword.
		assertTrue(get("xslb_html?xsl=target/test.xsl&uri=http://localhost:8091/page.xml"
			+ "&charset=UTF-8&greet=Hi&author=" + keyword).endsWith("<p>Hi: Page</p>"));
		content.stop(0);
		String query = "url_query?charset=UTF-8&uri=http://localhost:8091/page.xml";
		// The access is logged asynchronously, so the query is polled until it shows.
		await(() -> get(query).contains(keyword));
		// The client headers are logged as "name: value" lines.
		assertTrue(get(query).contains("<keyword>" + keyword
			+ "</keyword>\n    <clientHeaders>User-Agent: lx-test\n"));
	}

	@Test
	public void testXslbHtmlFailures() throws Exception
	{
		// Fails on a missing stylesheet; port 8099 serves nothing in these tests.
		assertTrue(get("xslb_html?xsl=target/none.xsl&charset=UTF-8&uri=http://localhost:8099/")
			.startsWith("HTTP/1.0 500"));
		// Fails on an unknown charset name.
		assertTrue(get("xslb_html?xsl=target/test.xsl&charset=NONE&uri=http://localhost:8099/")
			.startsWith("HTTP/1.0 500"));
		// No snapshot, and nothing to fetch it from.
		assertTrue(get("xslb_html?xsl=target/test.xsl&charset=UTF-8&uri=http://localhost:8099/")
			.startsWith("HTTP/1.0 500"));
	}

	@Test
	public void testTimerCrawlKeepsSnapshot() throws Exception
	{
		m_hits = 0;
		HttpServer content = serve(8090, "/news.xml", "News");
		// Waits for the configured timer to crawl news.xml; the test sends no request for it.
		await(() -> m_hits > 0);
		// Leaves time for the fetch to store its snapshot after the page is sent.
		Thread.sleep(500);
		// With the server stopped, the answer can only come from the kept snapshot.
		content.stop(0);
		assertTrue(get("xslb_html?xsl=target/test.xsl&uri=http://localhost:8090/news.xml"
			+ "&charset=UTF-8&greet=Kept").endsWith("<p>Kept: News</p>"));
	}

	@Test
	public void testUserJobs() throws Exception
	{
		// A unique login so the test does not clash with users from earlier runs.
		String login = "u" + System.nanoTime();
		get("user_reg?displayName=Ann&timeZone=8&loginName=" + login);
		String user = get("user_get?charset=UTF-8&loginName=" + login);
		assertTrue(user.contains("<name>Ann</name>") && user.contains("<timeZone>8</timeZone>"));
		get("user_unreg?loginName=" + login);
		// After user_unreg the lookup no longer finds the login.
		assertFalse(get("user_get?charset=UTF-8&loginName=" + login).contains(login));
	}

	@Test
	public void testAccessJobs() throws Exception
	{
		String keyword = "k" + System.nanoTime();
		get("url_access?uri=http://localhost/a.xml&remoteIP=127.0.0.1&result=1&keyword=" + keyword);
		assertTrue(get("url_query?charset=UTF-8&uri=http://localhost/a.xml").contains(keyword));
		// keyword_query lists each keyword in a <string> element.
		assertTrue(get("keyword_query?charset=UTF-8").contains("<string>" + keyword + "</string>"));
		// No charset: an answer, not a hang.
		assertTrue(get("keyword_query").startsWith("HTTP/1.0 500"));
	}
}
