/*
 * Runs the version check against a Python API server, started as a child process on a free
 * loopback port and fed a releases JSON file. Each forced check is expected to post event 11058
 * with the newest VersionInfo, or event 11059 once the server is gone. Listeners collect those
 * messages, and await runs the main looper until one arrives. The last good answer is also stored
 * in the VERSION_CHECKING file in the user cache directory, and an unforced check returns it
 * directly.
 */
package com.evteza.libs.remoteapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.evteza.libs.AppConst;
import com.evteza.libs.Global;
import com.evteza.libs.XApp;
import com.evteza.libs.remoteapi.engine.VersionCheckEngine;
import com.evteza.libs.remoteapi.entity.VersionInfo;
import com.evteza.libs.utils.FileUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The version check against the API server stand-in (stubs/api_server.py) on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {
    private Process server;

    /**
     * The format arguments are the version code, the version name and the suffix of the download
     * URL, so each entry can be told apart by all three.
     */
    private static final String RELEASE = "{\"app\":\"SmartPixels\",\"plat\":\"ANDROID\",\"chnl\":\"0000\","
            + "\"version\":%d,\"name\":\"%s\",\"url\":\"http://127.0.0.1/app-%s.apk\",\"updatetype\":1}";

    private File releases(String... entries) throws Exception {
        File f = new File(XApp.self().getCacheDir(), "releases.json");
        // The file is overwritten at the same path. The second check relies on the running server
        // reading it again per request, since the server is not restarted.
        Files.write(f.toPath(), ("[" + String.join(",", entries) + "]").getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private int startServer(File releases) throws Exception {
        int port;
        // Binding port 0 and closing the socket finds a free port to hand to the child process.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = new ProcessBuilder("python3", "stubs/api_server.py", "--port", "" + port,
                "--releases", releases.getAbsolutePath()).redirectErrorStream(true).start();
        // This blocks until the child prints its first line. Because stderr is merged into stdout,
        // a Python error becomes that line and is shown by the failed assertion. A line starting
        // with listening means requests will not be refused.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(line, line.startsWith("listening"));
        return port;
    }

    @After
    public void stop() {
        if (server != null) {
            server.destroy();
        }
    }

    private static Message await(List<Message> got) throws InterruptedException {
        // The loop runs up to 200 rounds of 50 ms, about 10 s. Afterwards exactly one message must
        // be present, so a duplicate event also fails the test.
        for (int i = 0; i < 200 && got.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, got.size());
        return got.remove(0);
    }

    @Test
    public void forcedCheckFollowsTheReleasesFileAndFailsWithoutServer() throws Exception {
        List<Message> got = new ArrayList<>();
        XApp.self().getEventController().addUIEventListener(11058, msg -> got.add(Message.obtain(msg)));
        XApp.self().getEventController().addUIEventListener(11059, msg -> got.add(Message.obtain(msg)));
        Global.setAppName("SmartPixels");
        // The versions are listed out of order, 3, 5 and 4, so taking the first or last entry
        // would give the wrong answer. Version 5 has to be chosen.
        File file = releases(String.format(RELEASE, 3, "1.3", "3"), String.format(RELEASE, 5, "1.5", "5"),
                String.format(RELEASE, 4, "1.4", "4"));
        // The first HTTPS server entry is pointed at the child process, which speaks plain HTTP.
        AppConst.SERVER_LIST_HTTPS[0] = "http://127.0.0.1:" + startServer(file) + "/";

        VersionCheckEngine.getInstance().getVersion(true);
        Message m = await(got);
        assertEquals(11058, m.what);
        VersionInfo v = (VersionInfo) m.obj;
        assertEquals(5, v.versionCode);
        assertEquals("1.5", v.versionName);
        assertEquals("http://127.0.0.1/app-5.apk", v.downloadUrl);
        String cached = FileUtil.read(FileUtil.getUserCacheDir() + File.separator + "VERSION_CHECKING");
        assertNotNull(cached);
        assertTrue(cached, cached.contains("\"version\":5") && cached.contains("app-5.apk"));
        // An unforced call returns the stored result synchronously, without waiting for an event.
        assertEquals(5, VersionCheckEngine.getInstance().getVersion(false).versionCode);

        releases(String.format(RELEASE, 6, "1.6", "6"));
        VersionCheckEngine.getInstance().getVersion(true);
        m = await(got);
        assertEquals(11058, m.what);
        assertEquals("1.6", ((VersionInfo) m.obj).versionName);

        server.destroy();
        // waitFor makes sure the process has exited and its port is closed, so the next check
        // fails instead of racing the shutdown.
        server.waitFor();
        VersionCheckEngine.getInstance().getVersion(true);
        assertEquals(11059, await(got).what);
        // The failed check leaves the stored answer, version 6, in place.
        assertEquals(6, VersionCheckEngine.getInstance().getVersion(false).versionCode);
    }
}
