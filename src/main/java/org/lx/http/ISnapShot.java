package org.lx.http;

/**
 * A fetched content page: its bytes and properties by section
 * (Content, ResponseMetaDatas, RequestMetaDatas).
 */
public interface ISnapShot
{
	String getProperty(String section, String name);

	byte[] getContent();
}
