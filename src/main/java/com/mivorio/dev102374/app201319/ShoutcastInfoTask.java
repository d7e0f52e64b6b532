package com.mivorio.dev102374.app201319;

import android.text.Html;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's statistics from its Shoutcast server's 7.html page, whose body is
 * "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 * HttpURLConnection follows the JVM's proxy settings.
 */
final class ShoutcastInfoTask extends InfoLoadTask<String, TrackInfo>
{
    // Such servers send the stream itself, not the page, to a client that is not a browser.
    private static final String USER_AGENT = "Mozilla/5.0 (compatible)";
    private static final int TIMEOUT_MILLIS = 15000;
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final TrackInfoRequest.Listener listener;
    // Written by doInBackground before it returns null; AsyncTask makes them visible to
    // onPostExecute.
    private String failedUri;
    private int failedCode;

    ShoutcastInfoTask(TrackInfoRequest.Listener listener, Runnable failureTask)
    {
        super(failureTask);
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris)
    {
        String uri = uris[0];
        HttpURLConnection connection = null;
        try
        {
            URL streamUrl = new URL(uri);
            // The page is at the root of the stream's server, whatever path the stream has.
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) pageUrl.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                return fail(uri, TrackInfoRequest.BAD_RESPONSE);
            }
            TrackInfo trackInfo = parse(Playlist.readText(connection.getInputStream()));
            return trackInfo != null ? trackInfo : fail(uri, TrackInfoRequest.PAGE_NOT_PARSED);
        }
        catch (IOException e)
        {
            return fail(null, TrackInfoRequest.IO_ERROR);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    // Keeps what onFailed hands the listener; returns null for doInBackground to return.
    private TrackInfo fail(String uri, int code)
    {
        failedUri = uri;
        failedCode = code;
        return null;
    }

    @Override
    void onLoaded(TrackInfo trackInfo)
    {
        listener.onTrackInfoLoaded(trackInfo);
    }

    @Override
    void onFailed()
    {
        listener.onLoadFailed(failedUri, failedCode);
    }

    // Null when the page is not a statistics page.
    @SuppressWarnings("deprecation") // fromHtml(String, int) needs API 24; the app runs from 21.
    static TrackInfo parse(String page)
    {
        Matcher body = BODY.matcher(page);
        if (!body.find())
        {
            return null;
        }
        // The song title comes last and may hold commas of its own, so it takes the rest.
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7)
        {
            return null;
        }
        try
        {
            return new TrackInfo(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    // The server writes the title HTML-escaped, "&amp;" for "&".
                    Html.fromHtml(fields[6]).toString().trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
