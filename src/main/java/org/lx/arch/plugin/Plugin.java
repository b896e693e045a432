package org.lx.arch.plugin;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.lx.arch.ThreadPool;
import org.lx.util.GeneralException;

/**
 * A plug-in of the host: inited once, given the commands it is configured
 * for, destroyed on shutdown.
 */
public interface Plugin
{
	void init(Object parameters) throws GeneralException;

	void destory() throws GeneralException;

	Object onCommand(String command, InputStream is, OutputStream os,
		ThreadPool.CommandFunction func, Map parameters, Map connInfo)
		throws GeneralException;
}
