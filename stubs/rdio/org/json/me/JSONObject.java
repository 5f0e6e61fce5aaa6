/*
 * Stand-in for the J2ME JSON library (package rdio.org.json.me) the app was built with, which
 * cannot be had. Written from the app's calls; it hands on to the platform's org.json by
 * composition. A wrapper shares the storage of the org.json object it holds, so nested objects
 * and arrays handed out are live views, and keys() gives an Enumeration as in J2ME.
 */
package rdio.org.json.me;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

public class JSONObject
{
    final org.json.JSONObject inner;

    public JSONObject()
    {
        inner = new org.json.JSONObject();
    }

    public JSONObject(String source) throws JSONException
    {
        try { inner = new org.json.JSONObject(source); } catch (org.json.JSONException e) { throw new JSONException(e); }
    }

    JSONObject(org.json.JSONObject inner)
    {
        this.inner = inner;
    }

    /** Wraps org.json containers so they share storage with the values handed out. */
    static Object wrap(Object value)
    {
        if (value instanceof org.json.JSONObject) return new JSONObject((org.json.JSONObject) value);
        if (value instanceof org.json.JSONArray) return new JSONArray((org.json.JSONArray) value);
        return value;
    }

    static Object unwrap(Object value)
    {
        if (value instanceof JSONObject) return ((JSONObject) value).inner;
        if (value instanceof JSONArray) return ((JSONArray) value).inner;
        return value;
    }

    public boolean has(String key)
    {
        return inner.has(key);
    }

    public Object get(String key) throws JSONException
    {
        try { return wrap(inner.get(key)); } catch (org.json.JSONException e) { throw new JSONException(e); }
    }

    /** Numbers and booleans are given as their text. */
    public String getString(String key) throws JSONException
    {
        try { return inner.getString(key); } catch (org.json.JSONException e) { throw new JSONException(e); }
    }

    public String optString(String key)
    {
        return inner.optString(key);
    }

    public int getInt(String key) throws JSONException
    {
        try { return inner.getInt(key); } catch (org.json.JSONException e) { throw new JSONException(e); }
    }

    public long getLong(String key) throws JSONException
    {
        try { return inner.getLong(key); } catch (org.json.JSONException e) { throw new JSONException(e); }
    }

    public boolean getBoolean(String key) throws JSONException
    {
        try { return inner.getBoolean(key); } catch (org.json.JSONException e) { throw new JSONException(e); }
    }

    public JSONObject getJSONObject(String key) throws JSONException
    {
        try { return new JSONObject(inner.getJSONObject(key)); } catch (org.json.JSONException e) { throw new JSONException(e); }
    }

    public JSONArray getJSONArray(String key) throws JSONException
    {
        try { return new JSONArray(inner.getJSONArray(key)); } catch (org.json.JSONException e) { throw new JSONException(e); }
    }

    /** A snapshot of the keys, so the object may be changed while they are walked. */
    public Enumeration keys()
    {
        Vector keys = new Vector();
        for (Iterator it = inner.keys(); it.hasNext();)
        {
            keys.addElement(it.next());
        }
        return keys.elements();
    }

    /** A null value removes the key. */
    public JSONObject put(String key, Object value) throws JSONException
    {
        try { inner.put(key, unwrap(value)); } catch (org.json.JSONException e) { throw new JSONException(e); }
        return this;
    }

    public JSONObject put(String key, int value) throws JSONException
    {
        return put(key, Integer.valueOf(value));
    }

    public JSONObject put(String key, long value) throws JSONException
    {
        return put(key, Long.valueOf(value));
    }

    public JSONObject put(String key, boolean value) throws JSONException
    {
        return put(key, Boolean.valueOf(value));
    }

    public Object remove(String key)
    {
        return wrap(inner.remove(key));
    }

    /** Compact JSON text that the String constructor reads back. */
    public String toString()
    {
        return inner.toString();
    }
}
