/*
 * Implements TrackLoadTask's load for one stream URL. It builds the status page URL, requests it,
 * and reads the body as UTF-8. It then parses the body into TrackData. Any failure surfaces as an
 * exception from load.
 */
package com.welrivik.brasileirosnew;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page (7.html on the stream's host and port). Its body holds
 * "current listeners,stream status,peak,max,unique listeners,bitrate,song title". A server error
 * is reported as "... response code=NNN"; a page that can't be read is reported as that page.
 */
public class MetadataFetchTask extends TrackLoadTask<String>
{
    /** A status page lookup's outcome; the error gets the page and a result code. */
    public interface LoadListener
    {
        void onLoaded(TrackData trackData);

        void onError(String html, int resultCode);
    }

    public MetadataFetchTask(Callback callback)
    {
        super(callback);
    }

    @Override
    protected TrackData load(String streamUrl) throws Exception
    {
        URL stream = new URL(streamUrl);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try
        {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Stream servers give the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            // Any status other than 200, even another 2xx, is thrown.
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException(page + " response code=" + code);
            String html = read(connection.getInputStream());
            TrackData data = parse(html);
            // The whole body becomes the exception message.
            if (data == null)
                throw new IOException(html);
            return data;
        }
        finally
        {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            // Bytes are gathered first and decoded once, so a multi-byte UTF-8 character split
            // across two reads still decodes correctly.
            return out.toString("UTF-8");
        }
        finally
        {
            in.close();
        }
    }

    /** The page's text as track data, or null when it doesn't have the seven values. */
    static TrackData parse(String html)
    {
        // Tags are stripped first, then the limit of 7 keeps commas in the song title inside the
        // last value. "<body>12,1,40,100,30,128,Artist, Song</body>" gives six numbers and
        // "Artist, Song".
        String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // A page with fewer than six commas, such as an error page, yields null.
        if (values.length < 7)
            return null;
        try
        {
            // Each of the first six values must parse as an int after trimming. One empty or
            // non-numeric field turns the whole page into null.
            return new TrackData(
                    Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()),
                    Integer.parseInt(values[5].trim()),
                    values[6].trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
