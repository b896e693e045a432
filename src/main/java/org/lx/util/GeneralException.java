package org.lx.util;

/**
 * The one checked exception of the host: a wrapped cause or an error code.
 */
public class GeneralException extends Exception
{
	public GeneralException(Throwable t)
	{
		super(t);
	}

	/**
	 * 102: charset not supported.
	 */
	public GeneralException(int code)
	{
		super("error " + code);
	}
}
