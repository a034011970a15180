package me.jallarix.network;

import c.ab;
import c.ac;
import c.w;
import c.z;

import d.d_2;
import d.l;

import java.io.File;
import java.io.IOException;

public class FileDownloader {
    private String url;
    public static w client = new w();

    public FileDownloader(String url) {
        this.url = url;
    }

    /**
     * Returns true only when every step finishes without an IOException. On failure the exception
     * is printed and reported, and false is returned.
     */
    public boolean download(File file) {
        boolean result = false;
        try {
            z request = new z.a_2().a(url).b();
            ab response = client.a(request).a();
            d_2 sink = l.a(l.b(file));
            ac body = response.g();
            sink.a(body.c());
            body.close();
            sink.close();
            result = true;
        } catch (IOException ex) {
            ex.printStackTrace();
            com.b.a.a_2.e();
            com.b.a.a_2.a(ex);
        }
        return result;
    }

}
