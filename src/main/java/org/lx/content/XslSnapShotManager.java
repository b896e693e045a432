/*
 * Stores snapshots in the library's shared map, keyed by the URL's string form, so XslbServer
 * finds what HttpClient fetched.
 */
package org.lx.content;

import java.net.URL;

import org.lx.http.ISnapShot;
import org.lx.http.ISnapShotManager;

/**
 * Keeps the snapshots in the XSL library.
 */
public class XslSnapShotManager implements ISnapShotManager
{
	XslLibrary m_lib;

	public XslSnapShotManager(XslLibrary lib)
	{
		m_lib = lib;
	}

	public void setSnapShot(URL url, ISnapShot ss)
	{
		m_lib.m_snapShots.put(url.toString(), ss);
	}

	public ISnapShot getSnapShot(URL url)
	{
		return (ISnapShot)m_lib.m_snapShots.get(url.toString());
	}
}
