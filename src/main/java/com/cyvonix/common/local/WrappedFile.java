/*
 * Declares a file-like connection on top of WrappedConnection, offering existence checks, create,
 * mkdir, delete, rename, size, truncate and raw or Data streams.
 */
package com.cyvonix.common.local;

import com.cyvonix.common.utils.WrappedConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface WrappedFile extends WrappedConnection
{
    String getURL();

    boolean exists();

    void create() throws IOException;

    void mkdir() throws IOException;

    void delete() throws IOException;

    void rename(String name) throws IOException;

    Object getWrappedFile();

    long fileSize() throws IOException;

    boolean isDirectory();

    @Override
    InputStream getInputStream() throws IOException;

    @Override
    OutputStream getOutputStream() throws IOException;

    DataOutputStream getDataOutputStream() throws IOException;

    DataInputStream getDataInputStream() throws IOException;

    /**
     * The event log calls this before rewriting an existing file so that longer earlier content
     * does not remain after the new data.
     */
    void truncate() throws IOException;

    String getName();

    String getPath();

    @Override
    public void close() throws IOException;
}
