/*
 * Counts every byte passed to the wrapped stream, so a byte offset into the output can be read at
 * any time. close is ignored, so the wrapped stream stays open until closeUnderlyingStream is
 * called.
 */
package com.ec.frmw.bs.calc.engine.calculation.logger;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PositionedOutputStream extends FilterOutputStream
{
	private long position = 0;
		
	public PositionedOutputStream(OutputStream s) throws IOException
	{
		super(s);
	}

	public void write(byte[] b)
		throws IOException
	{
		out.write(b);
		position += b.length;
	}
	
	/**
	 * Adds len rather than the array length, so only the slice actually written is counted.
	 */
	public void write(byte[] b, int off, int len)
		throws IOException
	{
		out.write(b, off, len);
		position += len;
	}
	
	public void write(byte b)
		throws IOException
	{
		out.write(b);
		position += 1;
	}
	
	public void write(int b)
		throws IOException
	{
		out.write(b);
		position += 1;
	}
	
	public long getPosition()
	{
		return position;
	}
	
	public void close()
	{
		// Do nothing (using super.close() would close the underlying stream)
	}
	
	public void closeUnderlyingStream()
		throws IOException
	{
		super.close();
	}
}
