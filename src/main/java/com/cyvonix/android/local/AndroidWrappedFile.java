/*
 * Adapts a java.io.File to the WrappedFile interface, with each method delegating to the held
 * File. Streams are opened fresh on every call and belong to the caller, which is why close has
 * nothing to release.
 */
package com.cyvonix.android.local;

import com.cyvonix.common.local.WrappedFile;
import com.cyvonix.common.utils.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AndroidWrappedFile implements WrappedFile
{
    private static final String TAG = "AndroidWrappedFile";

    private File file;

    public AndroidWrappedFile(String url)
    {
        file = new File(url);
    }

    public void close() throws IOException
    {
    }

    public void create() throws IOException
    {
        // createNewFile leaves an existing file untouched.
        file.createNewFile();
    }

    public void delete() throws IOException
    {
        file.delete();
    }

    public void rename(String newName) throws IOException
    {
        // newName is resolved against the current parent directory, so a bare name renames the
        // file in place.
        File newFile = new File(file.getParent(), newName);
        file.renameTo(newFile);
    }

    public boolean exists()
    {
        return file.exists();
    }

    public long fileSize() throws IOException
    {
        return file.length();
    }

    public DataInputStream getDataInputStream() throws IOException
    {
        return new DataInputStream(new FileInputStream(file));
    }

    public DataOutputStream getDataOutputStream() throws IOException
    {
        return new DataOutputStream(new FileOutputStream(file));
    }

    public InputStream getInputStream() throws IOException
    {
        return new FileInputStream(file);
    }

    public String getName()
    {
        return file.getName();
    }

    public OutputStream getOutputStream() throws IOException
    {
        return new FileOutputStream(file);
    }

    public String getPath()
    {
        return file.getPath();
    }

    public String getURL()
    {
        // If conversion fails, the empty string is returned instead of an exception.
        String url = "";
        try 
        {
            url = file.toURL().toString();
        }
        catch (Exception e)
        {
            Log.warning(TAG, "could not convert URL!");
        }
        return url;
    }

    public Object getWrappedFile()
    {
        return file;
    }

    public boolean isDirectory()
    {
        return file.isDirectory();
    }

    public void mkdir() throws IOException
    {
        // mkdirs also creates missing parents, but it returns false when the directory already
        // exists, so calling this on an existing directory throws.
        if (!file.mkdirs())
            throw new IOException("Couldnt create directory " + file.getPath());
    }

    public void truncate() throws IOException
    {
        // Leaves an empty file at the same path: the old file is removed and a new empty one is
        // created.
        delete();
        create();
    }
}
