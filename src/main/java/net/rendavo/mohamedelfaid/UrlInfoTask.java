/*
 * Turns a stream URL into the address of its server's status page, fetches that page with short
 * timeouts and parses its comma list into a StreamInfo. Every failure path in doInBackground sets
 * a code, reports it through ResultCallback when the listener implements it, and returns the
 * shared empty result. read and parseStatus are static and can be used without a task.
 */
package net.rendavo.mohamedelfaid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the status of a live stream from its Shoutcast server's status line, /7.html on the
 * stream's host and port: "listeners,online,peak,max,unique,bitrate,song title". It always ends
 * with onTrackInfo, StreamInfo.empty() when nothing was found, so the waiting dialog closes; a
 * listener that is a ResultCallback learns the reason first, so a screen can skip URLs without a
 * status on the next try.
 */
public class UrlInfoTask extends TrackInfoTask<String>
{
    /** The server answered, but not with a status page: no status at this URL. */
    public static final int ERROR_NO_STATUS_PAGE = -1;
    /** The server could not be reached; a later try may work. */
    public static final int ERROR_NETWORK = -2;
    /** The URL or the page is not a Shoutcast status: no status at this URL. */
    public static final int ERROR_NOT_A_STATUS = -3;

    /** The status line is short; a server that streams audio here instead is read no further. */
    private static final int MAX_STATUS_BYTES = 8192;
    /**
     * Used for both connecting and reading, in milliseconds.
     */
    private static final int TIMEOUT_MS = 10000;

    public interface ResultCallback extends TrackInfoListener
    {
        /** Called on the task's thread, before onTrackInfo, with one of the ERROR_ codes. */
        void onFailed(String url, int code);
    }

    public UrlInfoTask(TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... urls)
    {
        String url = urls[0];
        int code;
        try
        {
            URL stream = new URL(url);
            // Keeps the protocol, host and port but replaces the path and query; a URL without a
            // port gives -1, which makes the new URL use the protocol's default port.
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast sends the status page to browsers and the audio stream to everyone else.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try
            {
                // getResponseCode performs the request; any answer other than 200 counts as no
                // status page, not as a network error.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    code = ERROR_NO_STATUS_PAGE;
                }
                else
                {
                    StreamInfo info = parseStatus(read(connection.getInputStream()));
                    if (info != null)
                    {
                        return info;
                    }
                    code = ERROR_NOT_A_STATUS;
                }
            }
            finally
            {
                // Runs on success and failure alike, including the early return of a parsed
                // status.
                connection.disconnect();
            }
        }
        catch (MalformedURLException e)
        {
            // A URL that cannot be parsed cannot have a status page, so it is grouped with pages
            // that are not a status.
            code = ERROR_NOT_A_STATUS;
        }
        catch (IOException e)
        {
            // Timeouts and refused connections end here.
            code = ERROR_NETWORK;
        }
        // onFailed runs on the background thread, before onPostExecute delivers the empty result
        // on the main thread.
        if (listener instanceof ResultCallback)
        {
            ((ResultCallback) listener).onFailed(url, code);
        }
        return StreamInfo.empty();
    }

    private static String read(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // The size is checked before each read, so the text can go over the cap by at most one
            // buffer less a byte (1023 bytes); an endless audio stream still ends after roughly 8
            // KB.
            while ((out.size() < MAX_STATUS_BYTES) && ((n = in.read(buffer)) != -1))
            {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
        finally
        {
            in.close();
        }
    }

    /** The status line inside the page's markup, or null when the page holds none. */
    static StreamInfo parseStatus(String page)
    {
        // Tags are stripped first, then the limit of 7 keeps commas inside the title:
        // "<body>3,1,10,100,5,128,Song, Live</body>" gives bitrate 128 and title "Song, Live".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields means some other page; null makes the caller report
        // ERROR_NOT_A_STATUS.
        if (fields.length < 7)
        {
            return null;
        }
        StreamInfo info = new StreamInfo();
        try
        {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.onlineStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e)
        {
            // A single non-numeric field among the first six rejects the whole page.
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }
}
