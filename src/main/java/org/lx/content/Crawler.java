package org.lx.content;

import java.io.IOException;
import java.net.URL;

import org.lx.http.HttpClient;
import org.lx.http.HttpParameters;
import org.lx.http.ISnapShot;

/**
 * Fetches content pages and keeps their snapshots.
 */
public class Crawler
{
	HttpClient m_client;

	public Crawler(HttpClient client)
	{
		m_client = client;
	}

	public void start()
	{
		// Fetches run on the HTTP client's pool, started with it.
	}

	public void stop()
	{
		m_client.stop();
	}

	/**
	 * Fetches the URL in the background and keeps the snapshot.
	 */
	public void input(URL url, HttpParameters hp)
	{
		m_client.input(url, hp);
	}

	/**
	 * The kept snapshot, unless refresh; else fetches it now.
	 */
	public ISnapShot getSnapShot(URL url, HttpParameters hp, boolean refresh)
		throws IOException
	{
		ISnapShot ss = refresh ? null : m_client.getSnapShotManager().getSnapShot(url);
		return ss != null ? ss : m_client.fetch(url, hp);
	}
}
