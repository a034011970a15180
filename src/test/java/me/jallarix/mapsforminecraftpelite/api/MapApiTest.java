/*
 * Checks how MapApi's observable calls turn service answers into errors. error subscribes, records
 * the error and waits for it. One test uses the running local service; the other stops it and
 * serves fixed bodies from its own HTTPS server on the same address and port, using the same key
 * store.
 */
package me.jallarix.mapsforminecraftpelite.api;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import me.jallarix.mapsforminecraftpelite.MapServiceProcess;
import me.jallarix.mapsforminecraftpelite.Screens;
import me.jallarix.mapsforminecraftpelite.exceptions.NoMapsFoundException;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import rx.Observable;

@RunWith(RobolectricTestRunner.class)
public class MapApiTest {

    @Before
    public void setUp() throws Exception {
        // Reuses a running default service rather than restarting it for every test.
        MapServiceProcess.ensureStarted();
    }

    /**
     * Emitted values are discarded; only the error passed to onError is returned.
     */
    private static Throwable error(Observable<?> call) throws Exception {
        AtomicReference<Throwable> error = new AtomicReference<>();
        call.subscribe(value -> { }, error::set);
        Screens.waitUntil(() -> error.get() != null);
        return error.get();
    }

    @Test
    public void notFoundWithTheErrorFlagMeansNoMaps() throws Exception {
        assertTrue(error(MapApi.getMapList("M")) instanceof NoMapsFoundException); // Minigame: none
        assertTrue(error(MapApi.getMyMaps("unknown-device")) instanceof NoMapsFoundException);
    }

    /** The stand-in never sends an empty list or non-JSON, so a minimal server takes its place. */
    @Test
    public void anEmptyListMeansNoMapsAndANonJsonReplyIsAJsonError() throws Exception {
        // Frees port 443 for the server below; the next setUp's ensureStarted starts the service
        // again.
        MapServiceProcess.stop();
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance(new File("target/mapservice/server.p12"), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // No trust managers and the default random source, so the server asks for no client
        // certificate.
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            // Judging by the expected errors, only the map-list request's path ends in list.php
            // and gets an empty maps array; the search and my-maps requests get HTML.
            byte[] body = (exchange.getRequestURI().getPath().endsWith("list.php") ? "{\"maps\":[]}"
                    : "<html>down</html>").getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // An empty maps array gives the same NoMapsFoundException as the not-found answer in
            // the other test.
            assertTrue(error(MapApi.getMapList("A")) instanceof NoMapsFoundException);
            Throwable search = error(MapApi.searchMaps("lantern"));
            assertTrue(search instanceof JSONException);
            assertEquals("fetch for search threw JSON exception. Response: <html>down</html>", search.getMessage());
            assertTrue(error(MapApi.getMyMaps("device-1")) instanceof JSONException);
        } finally {
            // In finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }
}
