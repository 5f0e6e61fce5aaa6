/*
 * Checks Result, which reads a raw reply body as JSON on demand and walks it with paths, and the
 * JSON object and array classes it builds on. Path getters that cannot reach a value of the wanted
 * type throw ResultException. The JSON tests check that nested containers are live views, so edits
 * made through them show up when the parent is serialised. Each test builds its own objects, so
 * the tests share no state.
 */
package com.sun.me.web.path;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyvonix.host.HostTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;

import rdio.org.json.me.JSONArray;
import rdio.org.json.me.JSONException;
import rdio.org.json.me.JSONObject;

/** The reply paths and the JSON rules the app's models and stores rest on. */
@RunWith(HostTestRunner.class)
public class ResultTest {

    /**
     * Encodes the text as UTF-8 bytes, the same charset Result decodes a body with.
     */
    private static Result result(String json) {
        return new Result(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void pathsWalkFromTheRoot() throws Exception {
        // An empty path walks no steps and gives the root itself, here an array of two values.
        assertEquals(2, result("[true,\"x\"]").getAsArray("").length());
        Result r = result("{\"success\":true,\"tracks\":[1],\"a\":{\"b\":[{\"c\":\"deep\"}]}}");
        assertEquals(1, r.getAsArray("tracks").length());
        // The path goes through key a, key b, index 0 and then key c.
        assertEquals("deep", r.getAsString("a.b[0].c"));
        assertEquals("true", r.getAsString("success"));
        assertTrue(r.getAsBoolean("success"));
        // The root here is an array, so there is no root object, and the result is null rather
        // than an exception.
        assertNull(result("[1]").getJSONObject());
    }

    @Test
    public void aMissingKeyOrWrongTypeIsAResultException() {
        Result r = result("{\"message\":\"hi\",\"list\":[]}");
        // The paths fail in different ways: an absent key, an index into a string, index 3 of an
        // empty list, and a key looked up inside a string.
        for (String path : new String[] {"missing", "message[0]", "list[3]", "message.x"}) {
            try {
                r.getAsString(path);
                fail("no ResultException for " + path);
            } catch (ResultException expected) {
            }
        }
        try {
            r.getAsArray("message");
            fail("a string read as an array");
        } catch (ResultException expected) {
        }
    }

    @Test
    public void binaryBodiesKeepTheirExactBytes() {
        // Bytes such as 0xff and the pair 0xc3 0x28 are not valid UTF-8, so this body cannot be
        // parsed as JSON.
        byte[] body = {(byte) 0xff, 0, (byte) 0x80, (byte) 0xc3, 0x28, '\n', (byte) 0xfe};
        Result r = new Result(body);
        assertNull(r.getJSONObject());
        // The body is returned byte for byte even though parsing it failed.
        assertArrayEquals(body, r.getBytes());
    }

    @Test
    public void nestedValuesAreLiveViews() throws Exception {
        JSONObject album = new JSONObject("{\"tracks\":[{\"id\":1},{\"id\":2},{\"id\":3}],\"user\":{}}");
        // These edits go through nested views, and the parent is reparsed from its text to show
        // that they took effect.
        album.getJSONArray("tracks").remove(0);
        album.getJSONObject("user").put("id", 7L);
        JSONObject back = new JSONObject(album.toString());
        assertEquals(2, back.getJSONArray("tracks").length());
        // Index 0 was removed, so the element with id 2 moved down to the first place.
        assertEquals(2, back.getJSONArray("tracks").getJSONObject(0).getLong("id"));
        assertEquals(7, back.getJSONObject("user").getLong("id"));
        JSONArray events = new JSONArray("[{},{}]");
        events.clear();
        assertEquals("[]", events.toString());
    }

    @Test
    public void jsonReadsAsTheAppExpects() throws Exception {
        JSONObject o = new JSONObject("{\"versionCode\":12,\"ids\":[5,\"9\",12],\"a\":1,\"b\":2}");
        // versionCode holds a number, and getString gives its text "12".
        assertEquals(12, Integer.parseInt(o.getString("versionCode")));
        // The string "9" is read as the number 9 alongside the real numbers.
        assertArrayEquals(new long[] {5, 9, 12}, o.getJSONArray("ids").getAsLongArray());
        Set<Object> keys = new HashSet<>();
        for (Enumeration e = o.keys(); e.hasMoreElements();) keys.add(e.nextElement());
        assertEquals(Set.of("versionCode", "ids", "a", "b"), keys);
        assertEquals("", o.optString("missing"));
        assertFalse(o.has("missing"));
        try {
            new JSONObject("{\"unclosed\":");
            fail("bad text parsed");
        } catch (JSONException expected) {
        }
        try {
            // Key a holds the number 1, so asking for an array throws JSONException.
            o.getJSONArray("a");
            fail("a number read as an array");
        } catch (JSONException expected) {
        }
    }
}
