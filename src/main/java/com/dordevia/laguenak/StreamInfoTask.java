package com.dordevia.laguenak;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the status page (/7.html) of the server a live stream comes from. A failure is
 * reported through onError with the stream URL and a code: -1 when the server does not answer,
 * -3 when it answers with something other than a status page, -2 when it is too slow. The
 * listener then gets TrackInfo.empty(), so the info still opens.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
    public interface FetchListener {
        void onTaskComplete(TrackInfo info);

        void onError(String url, int code);
    }

    private final FetchListener listener;
    private String url;
    private int errorCode;

    public StreamInfoTask(FetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTcast answers browsers differently from players.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -3;
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0 && body.size() < 65536) {
                    body.write(buffer, 0, n);
                }
            }
            return parse(new String(body.toByteArray(), StandardCharsets.UTF_8));
        } catch (SocketTimeoutException e) {
            errorCode = -2;
        } catch (IOException | RuntimeException e) {
            errorCode = -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /** "current,status,peak,max,unique,bitrate,song title" inside the page's body. */
    private TrackInfo parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length == 7) {
            try {
                return new TrackInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                        Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                        Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
            } catch (NumberFormatException e) {
                // not a status page
            }
        }
        errorCode = -3;
        return null;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info == null) {
            listener.onError(url, errorCode);
            info = TrackInfo.empty();
        }
        listener.onTaskComplete(info);
    }
}
