package com.ec.frmw.bs.xls.common;

/**
 * Generic exception class for errors in the Aspose library.
 */

public class AsposeException extends Exception
{
	public AsposeException()
	{
		super();
	}

	public AsposeException(String message)
	{
		super(message);
	}

	public AsposeException(Throwable cause)
	{
		super(cause);
	}

	public AsposeException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
