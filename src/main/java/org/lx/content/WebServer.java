/*
 * Starts the host: reads the configuration rooted at /lx, creates the plug-ins, then accepts
 * sockets forever and serves each one on a pool thread. serve parses one HTTP request by hand into
 * a parameter map and dispatches it by path. The Connection it passes is both the output stream
 * and the completion callback, so a plug-in may answer now or later; the first complete closes the
 * socket.
 */
package org.lx.content;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lx.arch.ConfigurationView;
import org.lx.arch.Dom4jConfiguration;
import org.lx.arch.ThreadPool;
import org.lx.arch.plugin.PluginManager;

/**
 * The host: has the plug-ins created from the configuration file (the
 * argument) and serves their commands over HTTP: the path /command, the
 * query and form parameters.
 */
public class WebServer
{
	public static void main(String[] args) throws Exception
	{
		ConfigurationView conf = new ConfigurationView(
			new Dom4jConfiguration(args[0]), "/lx");
		PluginManager pm = new PluginManager(conf);
		// The hook is what runs destory, since the accept loop never returns.
		Runtime.getRuntime().addShutdownHook(new Thread(pm::destory));
		ThreadPool tp = ThreadPool.createInstance(null,
			conf.getSubView("server/threadPool"), null);
		String port = (String)conf.queryAll("server/@port",
			ConfigurationView.STRING_TRANSFORM).get(0);
		ServerSocket server = new ServerSocket(Integer.parseInt(port));
		System.out.println("Listening on port " + port);
		while (true)
		{
			Socket s = server.accept();
			tp.execute(() -> serve(pm, new Connection(s)));
		}
	}

	static void serve(PluginManager pm, Connection conn)
	{
		try
		{
			InputStream in = new BufferedInputStream(conn.m_socket.getInputStream());
			String[] request = readLine(in).split(" ");
			// For "GET /crawl?a=1 HTTP/1.0", request[1] is "/crawl?a=1" and target is {"/crawl",
			// "a=1"}; a request line without a space throws here and ends in a 500.
			String[] target = request[1].split("\\?", 2);
			Map params = new HashMap();
			String[][] filters = pairs(target.length > 1 ? target[1] : "", "&", params);
			List l = new ArrayList();
			// Headers end at the first empty line; readLine also returns "" at end of stream, so a
			// cut-off request stops here too.
			for (String line = readLine(in); line.length() > 0; line = readLine(in))
				l.add(line.split(":\\s*", 2));
			String[][] headers = (String[][])l.toArray(new String[0][]);
			String length = header(headers, "Content-Length");
			// With no Content-Length the body is empty; readNBytes returns fewer bytes if the
			// stream ends first.
			String body = new String(in.readNBytes(
				length.isEmpty() ? 0 : Integer.parseInt(length)), UTF_8);
			if (header(headers, "Content-Type").contains("form-urlencoded"))
				pairs(body, "&", params);
			params.put("remote_addr", conn.m_socket.getInetAddress().getHostAddress());
			params.put("method", request[0]);
			params.put("headers", headers);
			// Cookies are split on ";" but kept raw: no map is given, so they are not decoded.
			params.put("cookies", pairs(header(headers, "Cookie"), ";", null));
			params.put("bodies", body);
			params.put("filters", filters);
			// A result is a job that completes the connection itself.
			if (pm.dispatchCommand(target[0].substring(1), in, conn, conn,
					params, null) == null)
				conn.complete(null);
		}
		catch (Exception e)
		{
			// Any failure, an unknown command included, answers 500 unless the plug-in already
			// wrote output.
			conn.complete(e);
		}
	}

	/**
	 * Reads bytes up to LF, dropping every CR and turning each byte into one char, so only ASCII
	 * lines come through unchanged; end of stream also ends the line.
	 */
	static String readLine(InputStream in) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		for (int c = in.read(); c != '\n' && c != -1; c = in.read())
			if (c != '\r')
				sb.append((char)c);
		return sb.toString();
	}

	/**
	 * Case-insensitive, first match wins, and a missing header gives "", so callers need no null
	 * checks.
	 */
	static String header(String[][] headers, String name)
	{
		for (String[] h: headers)
			if (h[0].equalsIgnoreCase(name))
				return h[1];
		return "";
	}

	/**
	 * Name/value pairs of "a=1&b=2"; URL-decoded and put in the map when
	 * one is given.
	 */
	static String[][] pairs(String s, String separator, Map map)
	{
		// For "a=1& b" split on "&" the result is {"a","1"} and {"b",""}: each piece is trimmed
		// and split at its first "=", and pieces with an empty name are skipped.
		List l = new ArrayList();
		for (String p: s.split(separator))
		{
			String[] nv = p.trim().split("=", 2);
			if (nv[0].length() == 0)
				continue;
			String[] pair = {nv[0], nv.length > 1 ? nv[1] : ""};
			if (map != null)
			{
				// Decoding happens only with a map, so the returned query pairs are decoded while
				// cookie pairs stay encoded.
				pair[0] = URLDecoder.decode(pair[0], UTF_8);
				pair[1] = URLDecoder.decode(pair[1], UTF_8);
				map.put(pair[0], pair[1]);
			}
			l.add(pair);
		}
		return (String[][])l.toArray(new String[0][]);
	}

	/**
	 * A client's connection: the output that the plug-ins write to, closed
	 * on the first complete. Nothing written gives an empty 200, a failure
	 * a 500 with its message.
	 */
	static class Connection extends OutputStream implements ThreadPool.CommandFunction
	{
		Socket m_socket;

		/**
		 * m_written tells complete whether a plug-in already sent its own response; m_done makes
		 * complete act only once.
		 */
		boolean m_written, m_done;

		Connection(Socket s)
		{
			m_socket = s;
		}

		public void write(int b) throws IOException
		{
			write(new byte[] {(byte)b}, 0, 1);
		}

		public void write(byte[] b, int off, int len) throws IOException
		{
			m_written = true;
			m_socket.getOutputStream().write(b, off, len);
		}

		/**
		 * Synchronized so a pool job and the serving thread cannot both answer; any later call
		 * returns at once.
		 */
		public synchronized void complete(Object result)
		{
			if (m_done)
				return;
			m_done = true;
			try
			{
				if (!m_written)
				{
					boolean failed = result instanceof Throwable;
					// A failure with no message sends the body "null", from String.valueOf.
					byte[] body = (failed ? String.valueOf(((Throwable)result)
						.getMessage()) : "").getBytes(UTF_8);
					write(((failed ? "HTTP/1.0 500 Internal Server Error" : "HTTP/1.0 200 OK")
						+ "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(UTF_8));
					write(body);
				}
				// The socket is closed whether or not a default response was written.
				m_socket.close();
			}
			catch (IOException e)
			{
				// The client is gone.
			}
		}
	}
}
