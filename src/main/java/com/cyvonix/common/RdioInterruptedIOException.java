package com.cyvonix.common;

import java.io.InterruptedIOException;

/**
 * A request that was cancelled or got no answer in time.
 */
public class RdioInterruptedIOException extends InterruptedIOException
{
    public RdioInterruptedIOException()
    {
        super();
    }

    public RdioInterruptedIOException(String message)
    {
        super(message);
    }
}
