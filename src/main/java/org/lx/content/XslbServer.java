package org.lx.content;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.lx.arch.ThreadPool;
import org.lx.http.ISnapShot;

/**
 * Transforms snapshots with XSL on its pool.
 */
public class XslbServer
{
	XslLibrary m_lib;

	ThreadPool m_pool;

	public XslbServer(XslLibrary lib, ThreadPool pool)
	{
		m_lib = lib;
		m_pool = pool;
	}

	public void start()
	{
		// The pool runs from its creation.
	}

	public void stop()
	{
		m_pool.stop();
	}

	/**
	 * args: XSL file, URL, XSL parameters, the snapshot's charset, request
	 * input, response output. Writes the transformed snapshot as an HTTP
	 * response, then calls func with the URL, or with the failure.
	 */
	public Object input(List args, int priority, ThreadPool.CommandFunction func)
	{
		return m_pool.execute(() ->
		{
			Object result = args.get(1);
			try
			{
				Transformer t = m_lib.getTemplates((File)args.get(0)).newTransformer();
				Map params = (Map)args.get(2);
				if (params != null)
					params.forEach((k, v) -> t.setParameter((String)k, v));
				String charset = (String)args.get(3);
				InputStream in = new ByteArrayInputStream(((ISnapShot)
					m_lib.m_snapShots.get(result.toString())).getContent());
				HttpOutputStream hos = new HttpOutputStream((OutputStream)args.get(5));
				t.transform(charset == null ? new StreamSource(in) :
					new StreamSource(new InputStreamReader(in, charset)),
					new StreamResult(hos));
				hos.doFlush();
			}
			catch (Exception e)
			{
				result = e;
			}
			func.complete(result);
		});
	}
}
