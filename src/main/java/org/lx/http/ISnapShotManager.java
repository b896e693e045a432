package org.lx.http;

import java.net.URL;

/**
 * Keeps the snapshots by URL.
 */
public interface ISnapShotManager
{
	void setSnapShot(URL url, ISnapShot ss);

	ISnapShot getSnapShot(URL url);
}
