package com.cyvonix.common.utils;

import java.io.InputStream;

/**
 *
 * Wrapper class for GZIPInputStream, in order to provide access to it
 *
 */
public abstract class WrappedGZIPInputStream
{
    private static final String TAG = "WrappedGZIPInputStream";

    /**
     * One implementation is shared process-wide; only subclasses can set it.
     */
    protected             static WrappedGZIPInputStream instance = null;

    /**
     * Set which implementation to use.
     */
    protected static synchronized void setImplementation(WrappedGZIPInputStream newInstance)
    {
        instance = newInstance;
    }

    /**
     * Get a GZIPInputStream to wrap the given InputStream
     * @param innerStream
     * @return an InputStream that decodes GZIPped data from the innerStream
     */
    public static InputStream getGZIPInputStream(InputStream innerStream)
    {
        InputStream stream = null;

        // With no implementation set, this logs and returns null instead of throwing, so callers
        // must check for null.
        if (instance == null)
        {
            Log.error(TAG, "Forgot to supply an implemenation for WrappedGZIPInputStream!");
        }
        else
        {
            stream = instance.getImplementationGZIPInputStream(innerStream);
        }

        return stream;
    }

    /**
     * Get a GZIPInputStream to wrap the given InputStream
     * @param innerStream
     * @return an InputStream that decodes GZIPped data from the innerStream
     */
    protected abstract InputStream getImplementationGZIPInputStream(InputStream innerStream);
}
