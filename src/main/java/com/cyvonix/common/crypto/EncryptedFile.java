/*
 * Presents a WrappedFile whose contents pass through a cipher: getInputStream and getOutputStream
 * open the wrapped file's raw stream and wrap it with CryptoHelper's decrypt or encrypt stream for
 * the stored key and padding, and the data-stream getters wrap those in turn. Each cipher stream
 * is recorded so close can shut them all before the wrapped file. The other file operations
 * forward unchanged, so sizes, truncation and renames act on the stored encrypted bytes.
 */
package com.cyvonix.common.crypto;

import com.cyvonix.common.local.WrappedFile;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A WrappedFile whose streams are decrypted and encrypted with a key. close() closes every stream
 * opened here, so the last cipher block reaches the file, and then the wrapped file.
 */
public class EncryptedFile implements WrappedFile
{
    private Key key;
    private boolean padding;
    private WrappedFile file;
    private Vector openStreams = new Vector(2);

    public EncryptedFile(Key key, boolean padding, WrappedFile file)
    {
        this.key = key;
        this.padding = padding;
        this.file = file;
    }

    public Key getKey()
    {
        return key;
    }

    private Closeable opened(Closeable stream) throws IOException
    {
        // A null stream from the helper becomes an IOException, so callers never get null and the
        // getter's catch closes the raw stream.
        if (stream == null)
            throw new IOException("No cipher for " + file.getName());
        synchronized (openStreams)
        {
            openStreams.addElement(stream);
        }
        return stream;
    }

    public InputStream getInputStream() throws IOException
    {
        InputStream in = file.getInputStream();
        try
        {
            return (InputStream) opened(CryptoHelper.getInstance().decryptStream(key, in, padding));
        }
        catch (Exception e)
        {
            // Closing the raw stream here releases the wrapped file's handle when no cipher stream
            // took it over.
            in.close();
            // Other exceptions are rewrapped because the method declares only IOException; their
            // type and message survive only as text.
            throw e instanceof IOException ? (IOException) e : new IOException(e.toString());
        }
    }

    public OutputStream getOutputStream() throws IOException
    {
        OutputStream out = file.getOutputStream();
        try
        {
            return (OutputStream) opened(CryptoHelper.getInstance().encryptStream(key, out, padding));
        }
        catch (Exception e)
        {
            out.close();
            throw e instanceof IOException ? (IOException) e : new IOException(e.toString());
        }
    }

    public DataInputStream getDataInputStream() throws IOException
    {
        return new DataInputStream(getInputStream());
    }

    public DataOutputStream getDataOutputStream() throws IOException
    {
        return new DataOutputStream(getOutputStream());
    }

    public void close() throws IOException
    {
        Vector streams;
        synchronized (openStreams)
        {
            // Copying and clearing happen as one step under the lock, so a stream opened meanwhile
            // lands in the emptied list and is kept for the next close.
            streams = (Vector) openStreams.clone();
            openStreams.removeAllElements();
        }
        IOException failure = null;
        for (int i = 0; i < streams.size(); i++)
        {
            try
            {
                ((Closeable) streams.elementAt(i)).close();
            }
            catch (IOException e)
            {
                // The loop still closes every remaining stream after a failure; only the last
                // failure is thrown, and only after the wrapped file is closed.
                failure = e;
            }
        }
        file.close();
        if (failure != null)
            throw failure;
    }

    public String getURL()
    {
        return file.getURL();
    }

    public boolean exists()
    {
        return file.exists();
    }

    public void create() throws IOException
    {
        file.create();
    }

    public void mkdir() throws IOException
    {
        file.mkdir();
    }

    public void delete() throws IOException
    {
        file.delete();
    }

    public void rename(String name) throws IOException
    {
        file.rename(name);
    }

    public Object getWrappedFile()
    {
        return file.getWrappedFile();
    }

    public long fileSize() throws IOException
    {
        return file.fileSize();
    }

    public boolean isDirectory()
    {
        return file.isDirectory();
    }

    public void truncate() throws IOException
    {
        file.truncate();
    }

    public String getName()
    {
        return file.getName();
    }

    public String getPath()
    {
        return file.getPath();
    }
}
