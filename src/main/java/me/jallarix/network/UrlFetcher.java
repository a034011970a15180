package me.jallarix.network;

import android.os.Bundle;

import c.ab;
import c.ac;
import c.w;
import c.z;

import java.io.File;
import java.io.IOException;

import me.jallarix.mapsforminecraftpelite.reporting.ErrorReporter;

public class UrlFetcher {

    public static w client;
    private String url;

    public UrlFetcher(File cacheDirectory, String url) {
        this.url = url;
        // The client is static and built only once, so later instances ignore their cache
        // directory.
        if (client == null) initClient(cacheDirectory);
    }

    /**
     * On IOException the result carries an empty body and status code -1.
     */
    public FetchResult fetch() {
        int statusCode = -1;
        String body = "";
        z request = new z.a_2().a(url).b();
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
        // The second argument is 20 * 1024 * 1024 = 20,971,520.
        c.c_2 cache = new c.c_2(cacheDirectory, 20 * 1024 * 1024);
        client = new w.a_2().a(cache).a();
    }

    private Bundle requestBundle(z request) throws IOException {
        Bundle bundle = new Bundle();
        ab response = client.a(request).a();
        ac body = response.g();
        bundle.putString("BODY", body.d());
        bundle.putInt("STATUS_CODE", response.c());
        body.close();
        return bundle;
    }

}
