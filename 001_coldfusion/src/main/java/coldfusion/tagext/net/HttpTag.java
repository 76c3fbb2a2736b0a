/*
 * Performs a GET on the URL given to setUrl and wraps the decoded response body in a Result.
 * setThrowonerror decides whether a status of 400 or above ends in an IOException or comes back as
 * content. Both setters should run before runCall, which reads the two fields once.
 */
package coldfusion.tagext.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * The HTTP tag: a GET request to its URL, whose response body becomes the result's file
 * content. With throwonerror set, an error status fails the call.
 */
public class HttpTag
{
    private String url;
    private boolean throwonerror;

    public void setUrl(String url)
    {
        this.url = url;
    }

    public void setThrowonerror(boolean throwonerror)
    {
        this.throwonerror = throwonerror;
    }

    public Result runCall() throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int status = connection.getResponseCode();
            if (throwonerror && status >= 400) {
                throw new IOException(url + ": HTTP status " + status);
            }
            // At 400 or above the body comes from the error stream, which can be null when the
            // server sent none; that case gives empty content.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String type = String.valueOf(connection.getContentType());
            // Takes all text after the first "charset=", so "text/html; charset=ISO-8859-1" gives
            // "ISO-8859-1". A missing content type becomes "null", which has no charset, so UTF-8
            // is used.
            String charset = type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8).trim() : "UTF-8";
            return new Result(in == null ? "" : IOUtils.toString(in, charset));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The response of a call.
     */
    public static class Result
    {
        private final String filecontent;

        Result(String filecontent)
        {
            this.filecontent = filecontent;
        }

        public String getFilecontent()
        {
            return filecontent;
        }
    }
}
