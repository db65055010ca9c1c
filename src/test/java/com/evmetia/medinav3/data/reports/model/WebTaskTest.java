/*
 * Exercises WebTask's GET and POST helpers against a JDK HttpServer started on a free local port
 * for each test. The server records every request's method, URI and body. It answers with a fixed
 * JSON body and the status held in the status field. run() hooks the task's callback, starts the
 * task and pumps the Robolectric main looper until onPostExecute delivers the result. Each test
 * then compares that result and the recorded request.
 */
package com.evmetia.medinav3.data.reports.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evmetia.medinav3.data.reports.dao.ReportsDao;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The config uses a plain Application, so no app-specific startup runs in these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebTaskTest {
    private HttpServer server;
    private String root;
    /**
     * Sent with every reply; a test changes it before calling run.
     */
    private int status = 200;
    /**
     * Written on the server's handler thread and read on the test thread.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    /**
     * Minimal WebTask. getUri supplies the address, and doInBackground returns the answer of the
     * GET or POST helper, which the tests expect to reach onPostExecute.
     */
    private static class Request extends WebTask<Void, Void, String> {
        private final String uri;
        private final boolean post;

        Request(String uri, boolean post) {
            this.uri = uri;
            this.post = post;
        }

        @Override
        protected String getUri() {
            return uri;
        }

        @Override
        protected String doInBackground(Void... voids) {
            return post ? getResponseHttpPost() : getResponseHttpGet();
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build root.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[4096];
                // The body is read fully before replying, so a POST's multipart content is
                // recorded.
                for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
            }
            // Stored as the request line, a newline, then the body; tests split on the first
            // newline to check the request line.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n" + body.toString("UTF-8"));
            byte[] out = "{\"data\":\"token\",\"message\":\"session\"}".getBytes(StandardCharsets.UTF_8);
            // The length matches the bytes written next, and the exchange is closed after writing.
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        root = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Object run(Request task) throws InterruptedException {
        // One-element arrays act as mutable holders that the anonymous callback can write to.
        final Object[] result = {null};
        final boolean[] done = {false};
        task.setOnWebTaskInterface(new ReportsDao.WebTaskInterface() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute(Object obj) {
                result[0] = obj;
                done[0] = true;
            }
        });
        task.execute();
        // onPostExecute is posted to the main looper, which under Robolectric runs only when
        // idled. The loop therefore pumps it every 10 ms for up to 10 s.
        for (long end = System.currentTimeMillis() + 10000; !done[0] && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("no answer on the main thread", done[0]);
        return result[0];
    }

    @Test
    public void getSendsQueryDataAndHandsBackTheBody() throws Exception {
        Request request = new Request(root + "/gen-token", false);
        HashMap<String, String> query = new HashMap<>();
        query.put("hospital_id", "7");
        request.setQueryData(query);

        assertEquals("{\"data\":\"token\",\"message\":\"session\"}", run(request));
        // There is one query entry, so the HashMap's iteration order does not matter.
        assertEquals("GET /gen-token?hospital_id=7", requests.get(0).split("\n")[0]);
    }

    @Test
    public void postSendsFormFieldsAndFileAsMultipart() throws Exception {
        File picture = File.createTempFile("shot", ".jpg");
        Files.write(picture.toPath(), "PICTURE-BYTES".getBytes(StandardCharsets.UTF_8));
        Request request = new Request(root + "/tickets", true);
        HashMap<String, String> form = new HashMap<>();
        form.put("subject", "Wrong route");
        request.setFormData(form);
        HashMap<String, String> files = new HashMap<>();
        files.put("attachment", picture.getAbsolutePath());
        request.setFormFiles(files);

        assertNotNull(run(request));
        String sent = requests.get(0);
        assertTrue(sent.startsWith("POST /tickets"));
        // In multipart, a part's headers end with a blank line, so the value follows CRLF CRLF and
        // ends with CRLF.
        assertTrue(sent.contains("name=\"subject\"\r\n\r\nWrong route\r\n"));
        assertTrue(sent.contains("name=\"attachment\"; filename=\"" + picture.getName() + "\""));
        assertTrue(sent.contains("PICTURE-BYTES"));
    }

    @Test
    public void failedRequestsGiveNull() throws Exception {
        // A 500 from the server must also give null, even though a body is sent.
        status = 500;
        assertNull(run(new Request(root + "/gen-token", false)));

        int closedPort;
        // Opening and closing a socket yields a port with no listener, so the POST fails to
        // connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertNull(run(new Request("http://127.0.0.1:" + closedPort + "/tickets", true)));
    }
}
