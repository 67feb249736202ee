/*
 * Runs NetworkUtils against a JDK HttpServer on the loopback address. The handler records each
 * request as method, raw query and body, and answers 200 with "ok". NetworkUtils hands each reply
 * to the callback given at construction, which stores it in replies. The test shows a parameter
 * added before a post goes only in that post's form body, not in the later fetch.
 */
package org.ralrabex.shield.utils;

import static org.junit.Assert.assertEquals;
import static org.ralrabex.shield.TestHelper.await;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {
    private final List<HttpResult> replies = new ArrayList<>();
    private final List<String> received = new ArrayList<>();
    private HttpServer server;

    @After
    public void stop() {
        server.stop(0);
    }

    private String start() throws Exception {
        // Port 0 lets the system pick a free port and backlog 0 means the system default; start
        // then reads back the chosen port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // getRawQuery gives null when the URL has no query, hence the "null" in the expected
            // entries.
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " " + body);
            // Length 2 matches the two bytes of "ok".
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void paramsGoWithOneRequestAndRepliesCarryTheirUrl() throws Exception {
        String base = start();
        NetworkUtils network = new NetworkUtils(RuntimeEnvironment.getApplication(), replies::add);
        network.addParam("did", "a b");
        network.post(base + "/device/deviceList.php", true);
        await(() -> replies.size() == 1);
        network.fetch(base + "/update/table.php", true);
        await(() -> replies.size() == 2);

        // The space is form-encoded as "+" in the POST body, and the query stays empty.
        assertEquals("POST null did=a+b", received.get(0));
        // The fetch carries no query and no body, so the parameter was sent only with the post.
        assertEquals("GET null ", received.get(1));
        assertEquals(base + "/device/deviceList.php", replies.get(0).getUrl());
        assertEquals(base + "/update/table.php", replies.get(1).getUrl());
        assertEquals(200, replies.get(1).getStatusCode());
    }
}
