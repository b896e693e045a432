package org.lx.http;

/**
 * The parts of a client's request that are sent on to the content server.
 */
public class HttpParameters
{
	String m_remoteAddr, m_method, m_body, m_charset;

	/**
	 * Name/value pairs.
	 */
	String[][] m_headers, m_cookies;

	public void fromString(String remoteAddr, String method, String[][] headers,
		String[][] cookies, String body, String charset)
	{
		m_remoteAddr = remoteAddr;
		m_method = method;
		m_headers = headers;
		m_cookies = cookies;
		m_body = body;
		m_charset = charset;
	}

	public String[][] getHeaders()
	{
		return m_headers;
	}

	public void setHeaders(String[][] headers)
	{
		m_headers = headers;
	}

	public String getRemoteIp()
	{
		return m_remoteAddr;
	}
}
