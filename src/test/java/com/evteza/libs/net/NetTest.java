/*
 * Checks two network pieces. JsBridge answers a page by loading into its WebView, so the bridge
 * tests read the shadow's last loaded URL after network() switches the simulated active network.
 * SocketRequest is driven by connect, then postData, then getResponseCode or readData. It runs
 * against three kinds of loopback peer: a port that refuses because its socket was closed
 * beforehand, the JDK HttpServer, and a raw ServerSocket that writes scripted replies byte for
 * byte.
 */
package com.evteza.libs.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.SparseArray;
import android.webkit.WebView;

import com.evteza.libs.XApp;
import com.evteza.libs.js.JsBridge;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetTest {

    /**
     * Replaces the active network reported by the shadow ConnectivityManager with a connected one
     * of the given type, so any later query sees it.
     */
    private static void network(int type) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void netInfoDescribesTheNetworkAtTheTimeOfTheCall() {
        WebView page = new WebView(RuntimeEnvironment.getApplication());
        JsBridge bridge = new JsBridge(null, page);
        network(ConnectivityManager.TYPE_WIFI);
        bridge.getNetInfo(null, 1, "getNetInfo", "onNet");
        String first = shadowOf(page).getLastLoadedUrl();
        assertTrue(first, first.contains("WIFI"));

        // Switching to mobile between the two calls shows that the bridge reads connectivity on
        // each call and does not keep the first answer.
        network(ConnectivityManager.TYPE_MOBILE);
        bridge.getNetInfo(null, 2, "getNetInfo", "onNet");
        String second = shadowOf(page).getLastLoadedUrl();
        assertTrue(second, second.contains("MOBILE"));
    }

    @Test
    public void testAnswersThePagesCallbackAndRecycleStopsListening() {
        WebView page = new WebView(RuntimeEnvironment.getApplication());
        JsBridge bridge = new JsBridge(null, page);
        network(ConnectivityManager.TYPE_WIFI);
        bridge.test(null, 3, "test", "onTest");
        String call = shadowOf(page).getLastLoadedUrl();
        // The page callback named in the call, onTest, must appear in the loaded URL followed by a
        // JSON object.
        assertTrue(call, call.contains("onTest({"));

        bridge.recycle();
        // The listener table is private, so it is read by reflection. recycle must have removed
        // the bridge from both event ids it listened on.
        SparseArray<List<?>> listeners = ReflectionHelpers.getField(XApp.self().getEventController(), "mListeners");
        assertFalse(listeners.get(19900).contains(bridge));
        assertFalse(listeners.get(19901).contains(bridge));
    }

    @Test
    public void severalServersPostToTheFirstThatAnswers() throws Exception {
        int refused;
        // A socket is bound and closed at once, which leaves a port with no listener, so
        // connecting to it is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            refused = closed.getLocalPort();
        }
        List<String> got = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            got.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("ok".getBytes());
            ex.close();
        });
        server.start();
        try {
            // The first URL refuses, so the request has to fall through to the second. The Param
            // becomes the query string and the bytes become the body, which the handler logs as
            // POST /b?k=v hi.
            SocketRequest req = new SocketRequest(new String[]{"http://127.0.0.1:" + refused + "/a",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/b"}, true,
                    new SocketRequest.Param[]{new SocketRequest.Param("k", "v")}, "hi".getBytes(), null);
            // The short connect timeout keeps the attempt on the refused port brief. The read
            // timeout bounds the wait for the live server.
            req.setConnectionTimeOut(2000);
            req.setReadTimeOut(5000);
            req.connect();
            req.postData();

            assertEquals(200, req.getResponseCode());
            assertEquals("[POST /b?k=v hi]", got.toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aPostWithoutBodyFollowsARedirectToAChunkedAnswer() throws Exception {
        // A raw socket is used so the test controls the exact reply bytes: first a 302 with a
        // 5-byte body, then a 200 with chunked encoding.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            String base = "http://127.0.0.1:" + server.getLocalPort();
            List<String> got = new ArrayList<>();
            Thread peer = new Thread(() -> {
                // Each accepted connection gets one scripted answer in turn. The first redirects
                // to /b on the same server.
                for (String answer : new String[]{"302 Found\r\nLocation: " + base + "/b\r\nContent-Length: 5\r\n\r\nmoved",
                        "200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n0\r\n\r\n"}) {
                    try (Socket s = server.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        // Request lines are read only up to the blank line ending the headers, and
                        // each one is logged for the final check.
                        for (String l = in.readLine(); l != null && !l.isEmpty(); l = in.readLine()) {
                            got.add(l);
                        }
                        s.getOutputStream().write(("HTTP/1.1 " + answer).getBytes());
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            peer.start();
            // This request has no params and no body. The client must still send a POST after the
            // redirect, with Content-Length 0, and must decode the single 5-byte chunk to hello.
            SocketRequest req = new SocketRequest(base + "/a", true, null, null, null);
            req.setReadTimeOut(5000);
            req.connect();
            req.postData();
            assertEquals("hello", new String(req.readData(true)));
            // The join comes before reading got, because the peer thread fills that list.
            peer.join(5000);
            assertTrue(got.toString(), got.contains("POST /b HTTP/1.1") && got.contains("Content-Length: 0"));
        }
    }

    @Test
    public void serverListSkipsAMalformedUrlAndKeepsTheReadTimeout() throws Exception {
        int refused;
        try (ServerSocket closed = new ServerSocket(0)) {
            refused = closed.getLocalPort();
        }
        // The silent server takes the connection and never answers.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            // The three URLs fail in different ways. The first has no scheme and must be skipped,
            // the second refuses, and the third accepts but never answers. Only the 500 ms read
            // timeout can end postData.
            SocketRequest req = new SocketRequest(new String[]{"127.0.0.1/a", "http://127.0.0.1:" + refused + "/a",
                    "http://127.0.0.1:" + silent.getLocalPort() + "/a"}, false, null, null, null);
            req.setReadTimeOut(500);
            // The calls run on their own thread so that a hang shows up as a thread still alive
            // after 5 s, instead of blocking the test run.
            Thread t = new Thread(() -> {
                req.connect();
                req.postData();
            });
            t.start();
            t.join(5000);
            assertFalse(t.isAlive());
            // isConnect reports true because the silent server did accept the connection, even
            // though no answer came.
            assertTrue(req.isConnect());
        }
    }
}
