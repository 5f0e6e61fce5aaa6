package com.sun.me.web.path;

import java.io.IOException;

/**
 * IOException that can wrap an underlying exception.
 * <p>
 * The <code>Throwable.getCause</code> 
 * method can be used to access the underlying exception. 
 */
public class ResultException extends IOException
{
    protected Throwable cause = null;
    public ResultException()
    {
        super();
    }
    public ResultException(String message)
    {
        super(message);
    }
    public ResultException(Throwable c)
    {
        // The message is taken from the cause, so a null c throws NullPointerException.
        super(c.getMessage());
        cause = c;
    }
    @Override
    public Throwable getCause() {
        return cause;
    }
}
