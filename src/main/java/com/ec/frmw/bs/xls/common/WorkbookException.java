/*
 * Checked exception for workbook processing. When it has a cause, its PrintWriter trace shows its
 * own message followed by the cause's full trace.
 */
package com.ec.frmw.bs.xls.common;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class WorkbookException extends Exception {
    private static final long serialVersionUID = 1L;
    public WorkbookException(String message) {
        super(message);
    }
    public WorkbookException(String message, Throwable cause) {
        super(message, cause);
    }
    public void printStackTrace(PrintWriter s) {
        if(getCause() == null)  {
            super.printStackTrace(s);
        } else {
            // The text is built in a buffer and written with one println. This exception's own
            // stack frames are not printed on this path, and only the PrintWriter overload behaves
            // this way.
            StringWriter swr = new StringWriter();
            PrintWriter wr = new PrintWriter(swr);
            wr.println(this.toString());
            wr.print("Caused by: ");
            getCause().printStackTrace(wr);
            wr.flush();
            wr.close();
            try {
                swr.close();
            } catch (IOException e) {
                ;
            }
            s.println(swr.toString());
        }
    }
}
