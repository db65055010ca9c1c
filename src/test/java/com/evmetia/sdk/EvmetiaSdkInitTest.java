/*
 * Checks the status codes that EvmetiaSdk.initAsync reports to onFail for two licence server
 * outcomes, collecting whichever callback fires in a future. With nothing listening on the licence
 * port, start-up falls back and fails with no licence available. A server that answers with
 * response_code 404 in its JSON body fails at once with an invalid API key.
 */
package com.evmetia.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EvmetiaSdkInitTest {

    /** The status initAsync hands to onFail (-1000 for onSuccess, -2000 for onException). */
    private int initStatus(String licenseUrl) throws Exception {
        // Whichever callback fires first completes the future; any later complete call has no
        // effect.
        CompletableFuture<Integer> status = new CompletableFuture<>();
        EvmetiaSdk sdk = new EvmetiaSdk();
        sdk.setLicenseUrl(licenseUrl);
        sdk.initAsync(RuntimeEnvironment.getApplication(), "unlicensedkey", new EvmetiaSdk.SdkInitCallback() {
            @Override
            public void onSuccess() {
                status.complete(-1000);
            }

            @Override
            public void onFail(int code) {
                status.complete(code);
            }

            @Override
            public void onException(Throwable e) {
                status.complete(-2000);
            }
        });
        // Throws TimeoutException if no callback fires within 30 s.
        return status.get(30, TimeUnit.SECONDS);
    }

    @Test
    public void withoutLicenceServerOrFileStartUpFailsWithNoLicenceFile() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once yields a free port with nothing listening,
        // so the licence request is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }

        // Server unreachable, then neither the stored copy nor an asset holds a licence.
        assertEquals(EvmetiaSdk.INIT_ERR_LICENCE_ASSET_UNAVAILABLE, initStatus("http://127.0.0.1:" + port + "/license"));
    }

    @Test
    public void unknownKeyAtLicenceServerFailsAtOnceWithInvalidKey() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The HTTP status is 200; the 404 is the response_code field inside the JSON body.
            byte[] body = "{\"response_code\": 404}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // A fatal status skips the stored and asset fallbacks.
            assertEquals(EvmetiaSdk.INIT_ERR_INVALID_API_KEY,
                    initStatus("http://127.0.0.1:" + server.getAddress().getPort() + "/license"));
        } finally {
            // Stopped in finally so a failed assert does not leave the server running.
            server.stop(0);
        }
    }
}
