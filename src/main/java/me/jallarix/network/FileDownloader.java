package me.jallarix.network;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import okio.BufferedSink;
import okio.Okio;

import java.io.File;
import java.io.IOException;

public class FileDownloader {
    private String url;
    public static OkHttpClient client = new OkHttpClient();

    public FileDownloader(String url) {
        this.url = url;
    }

    /**
     * Returns true only when the server answers with a success status and every step finishes
     * without an IOException. On failure the exception is printed and reported, and false is
     * returned; an error status writes no file.
     */
    public boolean download(File file) {
        boolean result = false;
        try {
            Request request = new Request.Builder().url(url).build();
            Response response = client.newCall(request).execute();
            ResponseBody body = response.body();
            try {
                if (!response.isSuccessful()) {
                    throw new IOException("download failed with status " + response.code());
                }
                BufferedSink sink = Okio.buffer(Okio.sink(file));
                try {
                    sink.writeAll(body.source());
                } finally {
                    sink.close();
                }
            } finally {
                body.close();
            }
            result = true;
        } catch (IOException ex) {
            ex.printStackTrace();
            com.b.a.a_2.e();
            com.b.a.a_2.a(ex);
        }
        return result;
    }

}
