/*
 * Stand-in for the web-request library (com.sun.me.web.request) the app was built with, which
 * cannot be had. Written from the app's calls (Server and the reply handlers).
 * A raw request body: the bytes of its parts, one after another. Its headers and those of its
 * parts (either may be null) go on the request; the content type is application/octet-stream
 * unless one of them sets it.
 */
package com.sun.me.web.request;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public class PostData
{
    private final Part[] parts;
    private final Arg[] headers;

    public PostData(Part[] parts, Arg[] headers)
    {
        this.parts = parts;
        this.headers = headers;
    }

    Arg[] getHeaders()
    {
        Vector all = new Vector();
        add(all, headers);
        for (int i = 0; parts != null && i < parts.length; i++)
        {
            add(all, parts[i].headers);
        }
        Arg[] array = new Arg[all.size()];
        all.copyInto(array);
        return array;
    }

    private static void add(Vector all, Arg[] args)
    {
        for (int i = 0; args != null && i < args.length; i++)
        {
            all.addElement(args[i]);
        }
    }

    byte[] getBytes()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; parts != null && i < parts.length; i++)
        {
            if (parts[i].data != null)
            {
                out.write(parts[i].data, 0, parts[i].data.length);
            }
        }
        return out.toByteArray();
    }
}
