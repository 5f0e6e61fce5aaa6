/*
 * Stand-in for the web-request library (com.sun.me.web.request) the app was built with, which
 * cannot be had. Written from the app's calls (Server and the reply handlers).
 * An HTTP request sent on a thread of its own through the app's ConnectionFactory. The listener is
 * told of each attempt's Response on that thread; Response.retryRequest() sends the request again.
 * Timeouts are in seconds.
 */
package com.sun.me.web.request;

import com.cyvonix.common.net.ConnectionFactory;
import com.cyvonix.common.net.WrappedHttpConnection;
import com.cyvonix.common.utils.Log;
import com.sun.me.web.path.Result;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.GZIPInputStream;

public class Request implements Runnable
{
    private static final String TAG = "Request";
    private static final int DEFAULT_RETRIES = 1;
    private static final int DEFAULT_TIMEOUT = 30;

    private static final ExecutorService threads = Executors.newCachedThreadPool(new ThreadFactory()
    {
        public Thread newThread(Runnable r)
        {
            Thread t = new Thread(r, "Request");
            t.setDaemon(true);
            return t;
        }
    });

    private final boolean post;
    private final String url;
    private final Arg[] args;
    private final Arg[] headers;
    private final RequestListener listener;
    private final PostData data;
    private final Object context;
    private final int retries;
    private final int timeout;

    private Request(boolean post, String url, Arg[] args, Arg[] headers, RequestListener listener, PostData data,
                    Object context, int retries, int timeout)
    {
        this.post = post;
        this.url = url;
        this.args = args;
        this.headers = headers;
        this.listener = listener;
        this.data = data;
        this.context = context;
        this.retries = retries;
        this.timeout = timeout;
    }

    public static Request get(String url, Arg[] args, Arg[] headers, RequestListener listener, Object context)
    {
        return get(url, args, headers, listener, context, DEFAULT_RETRIES, DEFAULT_TIMEOUT);
    }

    /** The args go in the query string. */
    public static Request get(String url, Arg[] args, Arg[] headers, RequestListener listener, Object context,
                              int retries, int timeout)
    {
        return new Request(false, url, args, headers, listener, null, context, retries, timeout).start();
    }

    public static Request post(String url, Arg[] args, Arg[] headers, RequestListener listener, PostData data,
                               Object context)
    {
        return post(url, args, headers, listener, data, context, DEFAULT_RETRIES, DEFAULT_TIMEOUT);
    }

    /**
     * Without data the args are the form body (application/x-www-form-urlencoded); with data the
     * body is its raw bytes and the args go in the query string.
     */
    public static Request post(String url, Arg[] args, Arg[] headers, RequestListener listener, PostData data,
                               Object context, int retries, int timeout)
    {
        return new Request(true, url, args, headers, listener, data, context, retries, timeout).start();
    }

    /** The URL as given, without the args. */
    public String getUrl()
    {
        return url;
    }

    private Request start()
    {
        threads.execute(this);
        return this;
    }

    void retry()
    {
        new Request(post, url, args, headers, listener, data, context, retries - 1, timeout).start();
    }

    public void run()
    {
        Response response;
        WrappedHttpConnection c = null;
        try
        {
            String query = encode(args);
            boolean form = post && data == null;
            String target = url;
            if (!form && query.length() > 0)
            {
                target += (url.indexOf('?') < 0 ? "?" : "&") + query;
            }
            c = ConnectionFactory.openHttp(target);
            HttpURLConnection http = (c.wrappedConnection() instanceof HttpURLConnection)
                    ? (HttpURLConnection) c.wrappedConnection() : null;
            if (http != null)
            {
                http.setConnectTimeout(timeout * 1000);
                http.setReadTimeout(timeout * 1000);
            }
            setHeaders(c, headers);
            if (post)
            {
                c.setRequestMethod(WrappedHttpConnection.POST);
                byte[] body;
                if (form)
                {
                    body = query.getBytes("UTF-8");
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                }
                else
                {
                    body = data.getBytes();
                    c.setRequestProperty("Content-Type", "application/octet-stream");
                    setHeaders(c, data.getHeaders());
                }
                if (http != null)
                {
                    http.setFixedLengthStreamingMode(body.length);
                }
                OutputStream out = c.getOutputStream();
                out.write(body);
                out.close();
            }

            int code = c.getResponseCode();
            Vector replyHeaders = new Vector();
            for (int i = 0; ; i++)
            {
                String value = c.getHeaderField(i);
                if (value == null)
                {
                    break;
                }
                String key = c.getHeaderFieldKey(i);
                if (key != null)
                {
                    replyHeaders.addElement(new Arg(key, value));
                }
            }
            Arg[] replyArgs = new Arg[replyHeaders.size()];
            replyHeaders.copyInto(replyArgs);

            InputStream in = (code < 400) ? c.getInputStream() : (http != null ? http.getErrorStream() : null);
            String encoding = c.getContentEncoding();
            if (in != null && encoding != null && encoding.toLowerCase().indexOf("gzip") >= 0)
            {
                in = new GZIPInputStream(in);
            }
            byte[] body = read(in);
            boolean serverError = code >= 500;
            if (!serverError)
            {
                ConnectionFactory.setSuccess();
            }
            response = new Response(this, code, new Result(body), replyArgs, null, serverError && failed());
        }
        catch (Exception e)
        {
            boolean retry = false;
            try
            {
                retry = failed();
            }
            catch (Exception ignored)
            {
            }
            response = new Response(this, -1, null, null, e, retry);
        }
        finally
        {
            try
            {
                if (c != null)
                {
                    c.close();
                }
            }
            catch (Exception ignored)
            {
            }
        }

        try
        {
            listener.done(context, response);
        }
        catch (Throwable t)
        {
            Log.warning(TAG, "Exception in listener for " + url, t);
        }
    }

    /** Tells the ConnectionFactory of the failure; true when it allows a retry and one is left. */
    private boolean failed()
    {
        return ConnectionFactory.setFailure(retries > 0, url) && retries > 0;
    }

    private static void setHeaders(WrappedHttpConnection c, Arg[] args)
    {
        for (int i = 0; args != null && i < args.length; i++)
        {
            if (args[i].getValue() != null)
            {
                c.setRequestProperty(args[i].getKey(), args[i].getValue());
            }
        }
    }

    /** A null value is sent as empty. */
    private static String encode(Arg[] args) throws Exception
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; args != null && i < args.length; i++)
        {
            String value = args[i].getValue() == null ? "" : args[i].getValue();
            sb.append(i > 0 ? "&" : "").append(URLEncoder.encode(args[i].getKey(), "UTF-8"))
              .append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        return sb.toString();
    }

    private static byte[] read(InputStream in) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null)
        {
            try
            {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0;)
                {
                    out.write(buf, 0, n);
                }
            }
            finally
            {
                in.close();
            }
        }
        return out.toByteArray();
    }
}
