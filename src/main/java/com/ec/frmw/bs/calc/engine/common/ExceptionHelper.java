package com.ec.frmw.bs.calc.engine.common;

import com.ec.frmw.bs.calc.common.exception.CalculationException;

import java.io.PrintWriter;
import java.io.StringWriter;

@SuppressWarnings("unchecked")
public class ExceptionHelper {
	/**
	 * Find the first (most top level) occourance of a given type in the exception stack
	 * @param t
	 * @param cls
	 * @return
	 */
	public static Throwable getCause(Throwable t, Class cls) {
		// null is never an instance, so a null t falls through to the next test and yields null.
		// Types are matched from the top of the cause chain down.
		if (cls.isInstance(t))
			return t;
		if (t == null)
			return null;
		return getCause(t.getCause(), cls);
	}

	/**
	 * Get the root cause (goes all the way down the exception stack)
	 * @param t
	 * @return
	 */
	public static Throwable getRootCause(Throwable t) {
		// t must not be null.
		if (t.getCause() == null)
			return t;
		return getRootCause(t.getCause());
	}

	/**
	 * Checks whether the throwable or any of its causes is an OutOfMemoryError.
	 * @param t
	 * @return
	 */
	public static boolean isOutOfMemoryException(Throwable t) {
		// instanceof is false for null, so the end of the chain returns false.
		if (t instanceof java.lang.OutOfMemoryError)
			return true;
		if (t == null)
			return false;
		return isOutOfMemoryException(t.getCause());
	}
	
	/**
	 * Get the full stack trace of the throwable, including its causes, as a string.
	 * @param e the exception/error you need the stacktrace for
	 * @return a readable StackTrace, or null if e is null. 
	 */
	public static String getReadException(Throwable e) {
		String msg = null;
		try {
			if (e != null) {
		        StringWriter sw = new StringWriter();
		        PrintWriter pw = new PrintWriter(sw);
		        // printStackTrace also writes the "Caused by" sections, and trim() drops the
		        // trailing line break.
		        e.printStackTrace(pw);
		        pw.close();
		        sw.close();
		        msg = sw.toString().trim();
			}
			return msg;
		} catch (Exception e1) {
			return "Fatal error; unable to print error stack trace.";
		}
	}

	/**
	 * gather messages/causes for all relevant exceptions and make pretty stack trace pretty and on just a few lines.
	 * @param t the exception to parse
	 * @return String a pretty stack trace message
	 */
	public static String getPrettyExceptionTrace(Throwable t) 
	{		
		StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // t must not be null. The top message is printed whatever its type.
        pw.printf("%s%n", t.getMessage());
        // Only the unbroken run of CalculationException causes below the top is printed. The first
        // other type, or null, stops the loop.
        while((t = t.getCause()) instanceof CalculationException)
		{
        	pw.printf("%s%n", t.getMessage());
		}
        pw.flush();
        
		return sw.toString();
	}
	
}
