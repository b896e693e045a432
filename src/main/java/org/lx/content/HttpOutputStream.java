package org.lx.content;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffers a response body; doFlush writes it as a whole HTTP response.
 */
public class HttpOutputStream extends ByteArrayOutputStream
{
	OutputStream m_out;

	public HttpOutputStream(OutputStream out)
	{
		m_out = out;
	}

	public void doFlush() throws IOException
	{
		m_out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + count + "\r\n\r\n")
			.getBytes());
		writeTo(m_out);
		m_out.flush();
	}
}
