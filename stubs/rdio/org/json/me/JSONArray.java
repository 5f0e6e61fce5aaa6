/*
 * Stand-in for the J2ME JSON library (package rdio.org.json.me) the app was built with, which
 * cannot be had. Written from the app's calls; it hands on to the platform's org.json by
 * composition, sharing the storage of the org.json array it holds, so objects handed out are
 * live views. Adds the app's remove(int), clear() and getAsLongArray().
 */
package rdio.org.json.me;

public class JSONArray
{
    final org.json.JSONArray inner;

    public JSONArray()
    {
        inner = new org.json.JSONArray();
    }

    public JSONArray(String source) throws JSONException
    {
        try { inner = new org.json.JSONArray(source); } catch (org.json.JSONException e) { throw new JSONException(e); }
    }

    JSONArray(org.json.JSONArray inner)
    {
        this.inner = inner;
    }

    public int length()
    {
        return inner.length();
    }

    public Object get(int index) throws JSONException
    {
        try { return JSONObject.wrap(inner.get(index)); } catch (org.json.JSONException e) { throw new JSONException(e); }
    }

    public String getString(int index) throws JSONException
    {
        try { return inner.getString(index); } catch (org.json.JSONException e) { throw new JSONException(e); }
    }

    public boolean getBoolean(int index) throws JSONException
    {
        try { return inner.getBoolean(index); } catch (org.json.JSONException e) { throw new JSONException(e); }
    }

    public JSONObject getJSONObject(int index) throws JSONException
    {
        try { return new JSONObject(inner.getJSONObject(index)); } catch (org.json.JSONException e) { throw new JSONException(e); }
    }

    /** Null when the index is out of range or holds no object. */
    public JSONObject optJSONObject(int index)
    {
        org.json.JSONObject o = inner.optJSONObject(index);
        return o == null ? null : new JSONObject(o);
    }

    /** The values as longs; numeric strings are read as numbers. */
    public long[] getAsLongArray() throws JSONException
    {
        long[] values = new long[inner.length()];
        try
        {
            for (int i = 0; i < values.length; i++)
            {
                values[i] = inner.getLong(i);
            }
        }
        catch (org.json.JSONException e)
        {
            throw new JSONException(e);
        }
        return values;
    }

    public JSONArray put(Object value)
    {
        inner.put(JSONObject.unwrap(value));
        return this;
    }

    /** Later values shift down by one. */
    public Object remove(int index)
    {
        return JSONObject.wrap(inner.remove(index));
    }

    public void clear()
    {
        for (int i = inner.length() - 1; i >= 0; i--)
        {
            inner.remove(i);
        }
    }

    public String toString()
    {
        return inner.toString();
    }
}
