/*
 * Fetches a URL body synchronously over one OkHttp client that all instances share. The first
 * instance builds that client with a 20 MiB disk cache in the directory it is given; later
 * directories are ignored while the client exists. fetch catches IOException, reports it, and
 * returns an empty body with status -1.
 */
package me.jallarix.network;

import android.os.Bundle;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.File;
import java.io.IOException;

import me.jallarix.mapsforminecraftpelite.reporting.ErrorReporter;

public class UrlFetcher {

    public static OkHttpClient client;
    private String url;

    public UrlFetcher(File cacheDirectory, String url) {
        this.url = url;
        if (client == null) initClient(cacheDirectory);
    }

    public FetchResult fetch() {
        int statusCode = -1;
        String body = "";
        Request request = new Request.Builder().url(url).build();
        try {
            Bundle responseBundle = requestBundle(request);
            body = responseBundle.getString("BODY");
            statusCode = responseBundle.getInt("STATUS_CODE");
        } catch (IOException ex) {
            ex.printStackTrace();
            ErrorReporter.reportError(ex);
        }
        return new FetchResult(body, statusCode);
    }

    public static void initClient(File cacheDirectory) {
        okhttp3.Cache cache = new okhttp3.Cache(cacheDirectory, 20 * 1024 * 1024);
        client = new OkHttpClient.Builder().cache(cache).build();
    }

    /**
     * Blocks until the whole body has been read into memory as a string; the body is closed only
     * after both values are stored.
     */
    private Bundle requestBundle(Request request) throws IOException {
        Bundle bundle = new Bundle();
        Response response = client.newCall(request).execute();
        ResponseBody body = response.body();
        bundle.putString("BODY", body.string());
        bundle.putInt("STATUS_CODE", response.code());
        body.close();
        return bundle;
    }

}
