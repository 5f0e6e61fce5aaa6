/*
 * Stand-in for the web-request library's reply body (com.sun.me.web.path.Result), which cannot be
 * had; ResultTokenizer and ResultException beside it come with the app. Written from the app's
 * calls: the raw bytes of a reply, read as JSON on demand (whatever the content type) and walked
 * with paths such as "a.b[0].c".
 */
package com.sun.me.web.path;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import rdio.org.json.me.JSONArray;
import rdio.org.json.me.JSONObject;

public class Result
{
    private final byte[] body;
    private Object root;

    public Result(byte[] body)
    {
        this.body = body;
    }

    /** The exact bytes of the reply. */
    public byte[] getBytes()
    {
        return body;
    }

    /** The root object, or null when the body is not a JSON object. */
    public JSONObject getJSONObject()
    {
        try
        {
            Object o = getRoot();
            return (o instanceof JSONObject) ? (JSONObject) o : null;
        }
        catch (ResultException e)
        {
            return null;
        }
    }

    /** "" is the root array; otherwise the array at the path from the root. */
    public JSONArray getAsArray(String path) throws ResultException
    {
        Object o = walk(path);
        if (!(o instanceof JSONArray))
        {
            throw new ResultException("not an array: " + path);
        }
        return (JSONArray) o;
    }

    /** Any value at the path, as text. */
    public String getAsString(String path) throws ResultException
    {
        Object o = walk(path);
        return (o == null) ? null : o.toString();
    }

    public boolean getAsBoolean(String path) throws ResultException
    {
        Object o = walk(path);
        if (o instanceof Boolean)
        {
            return ((Boolean) o).booleanValue();
        }
        if ("true".equals(o) || "false".equals(o))
        {
            return "true".equals(o);
        }
        throw new ResultException("not a boolean: " + path);
    }

    /** The body as text (UTF-8). */
    public String toString()
    {
        try
        {
            return new String(body, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return new String(body);
        }
    }

    private synchronized Object getRoot() throws ResultException
    {
        if (root == null)
        {
            String s = toString().trim();
            try
            {
                root = s.startsWith("[") ? (Object) new JSONArray(s) : new JSONObject(s);
            }
            catch (Exception e)
            {
                throw new ResultException(e);
            }
        }
        return root;
    }

    private Object walk(String path) throws ResultException
    {
        Object current = getRoot();
        Vector tokens = new ResultTokenizer(path).tokenize();
        try
        {
            for (int i = 0; i < tokens.size(); i++)
            {
                String tok = (String) tokens.elementAt(i);
                if (".".equals(tok))
                {
                    continue;
                }
                if ("[".equals(tok))
                {
                    if (i + 2 >= tokens.size() || !"]".equals(tokens.elementAt(i + 2)))
                    {
                        throw new ResultException("bad index in " + path);
                    }
                    current = ((JSONArray) current).get(Integer.parseInt((String) tokens.elementAt(i + 1)));
                    i += 2;
                }
                else
                {
                    current = ((JSONObject) current).get(tok);
                }
            }
        }
        catch (ResultException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ResultException(e);
        }
        return current;
    }
}
