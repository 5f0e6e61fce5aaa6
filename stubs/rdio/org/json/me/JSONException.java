/*
 * Stand-in for the J2ME JSON library (package rdio.org.json.me) the app was built with, which
 * cannot be had. Written from the app's calls; it hands on to the platform's org.json.
 * The J2ME library's exception is checked.
 */
package rdio.org.json.me;

public class JSONException extends Exception
{
    public JSONException(Throwable cause)
    {
        super(cause.getMessage(), cause);
    }
}
