/*
 * Shared singleton for MD5 digests; a missing MD5 provider comes out as a GeneralException.
 */
package org.lx.util;

import java.security.MessageDigest;
import java.util.HexFormat;

public class DigestUtil
{
	static DigestUtil m_instance = new DigestUtil();

	public static DigestUtil getInstance()
	{
		return m_instance;
	}

	/**
	 * MD5 of the data, as lower-case hex.
	 */
	public String md5(byte[] data) throws GeneralException
	{
		try
		{
			// Gives 32 lower-case hex characters for the 16-byte digest.
			return HexFormat.of().formatHex(
				MessageDigest.getInstance("MD5").digest(data));
		}
		catch (Exception e)
		{
			throw new GeneralException(e);
		}
	}
}
