package com.ec.frmw.bs.calc.common.exception;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Base exception for calculation.
 */
public class CalculationException extends Exception
{	
	/**
	 * Set only by the two-argument constructor. It stays null for the one-argument constructor, so
	 * printStackTrace falls back to the default output.
	 */
	Throwable cause = null;

	/**
	 * 
	 * Constructor for CalculationException.
	 * @param msg the exception message.
	 */
	protected CalculationException(String msg)
	{
		super(msg);
	}//CalculationException
	
	/**
	 * 
	 * Constructor for CalculationException.
	 * @param msg the exception message.
	 * @param cause the root cause.
	 */
	protected CalculationException(String msg, Throwable cause)
	{
		super(msg,cause);
		this.cause = cause;
	}//CalculationException
	
	/** 
	 * Prints this <code>Throwable</code> and its backtrace to the 
	 * specified print writer. 
	 *
	 * @param    s   <code>PrintWriter</code> to use for output
	 */
	@Override
	public void printStackTrace(PrintWriter s) 
	{
		if(cause == null){
			super.printStackTrace(s);
		}else{
			// With a cause, this exception's own frames are not printed. Only its toString() is
			// printed, then "Caused by: " and the cause's full trace, all buffered and written
			// with a single println.
			StringWriter swr = new StringWriter();
			PrintWriter wr = new PrintWriter(swr);
			wr.println(this.toString());
			wr.print("Caused by: ");
			cause.printStackTrace(wr);
			wr.flush();
			wr.close();
			try {
				swr.close();
			} catch(IOException e) {}
			s.println(swr.toString());
		}
	}//printStackTrace
}
