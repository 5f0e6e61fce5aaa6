package com.cyvonix.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * wrapped connection interface to be implemented by all
 * StreamConnection-like interfaces.
 */
public interface WrappedConnection {

    public InputStream getInputStream()
            throws IOException;

    public OutputStream getOutputStream()
            throws IOException;

    /**
     * Closing can fail, so callers must handle IOException here too.
     */
    public void close()
            throws IOException;
}
