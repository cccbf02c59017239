/*
 * Robolectric tests of shared library pieces: Settings kept in the database across a new
 * singleton, event dispatch by id through the main looper, Base64 and MD5, FileUtil's cache files,
 * and the path PicIntentHelper gives for a picked Downloads document. Each test drives the real
 * classes and checks only what comes back.
 */
package com.evteza.libs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.provider.DocumentsContract;

import com.evteza.libs.db.helper.BasicDbHelper;
import com.evteza.libs.event.UIEventListener;
import com.evteza.libs.utils.Base64;
import com.evteza.libs.utils.FileUtil;
import com.evteza.libs.utils.MD5;
import com.evteza.libs.utils.PicIntentHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Test
    public void settingsSurviveANewInstance() throws Exception {
        // A new table: the settings table outlives a test, and another may have set the language.
        ReflectionHelpers.setStaticField(BasicDbHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(Settings.class, "_instance", null);
        // LastBle is set twice here, and the assert below expects the second value, so a repeated
        // key overwrites rather than adds.
        Settings.get().set("LastBle", "DN0001AB");
        Settings.get().set("grp", "count", 7);
        Settings.get().set("LastBle", "DN0002CD");
        // 5000000000 is beyond the int range, so reading it back intact shows the id is stored as
        // a long.
        Settings.get().setId(5000000000L);

        // Clearing the singleton again without resetting BasicDbHelper makes Settings.get() build
        // a new instance over the same table, so the asserts read from storage rather than from
        // memory.
        Field instance = Settings.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);

        Settings fresh = Settings.get();
        assertEquals("DN0002CD", fresh.getString("LastBle", ""));
        assertEquals(7, fresh.getInt("grp", "count", 0));
        assertEquals(5000000000L, fresh.getId());
        // The fresh table has no language set, so getLang answers the empty string.
        assertEquals("", fresh.getLang());
        assertEquals("none", fresh.getString("missing", "none"));
    }

    @Test
    public void eventsReachOnlyTheListenersOfTheirId() {
        List<Message> got = new ArrayList<>();
        List<Message> other = new ArrayList<>();
        // Message.obtain keeps a copy, since the message handed to a listener can be recycled by
        // the looper after dispatch.
        UIEventListener l = msg -> got.add(Message.obtain(msg));
        UIEventListener o = msg -> other.add(Message.obtain(msg));
        XApp.self().getEventController().addUIEventListener(11058, l);
        // l joins 11058 twice, yet exactly one delivery is asserted below, so a duplicate
        // registration does not double the calls.
        XApp.self().getEventController().addUIEventListener(11058, l);
        XApp.self().getEventController().addUIEventListener(11059, o);
        // Removing a listener from an id it never joined must be harmless.
        XApp.self().getEventController().removeUIEventListener(11060, o);

        Object payload = new Object();
        XApp.sendEvent(11058, 3, 4, payload);
        // Events reach listeners through the main looper, so its queue must be run before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, got.size());
        assertSame(payload, got.get(0).obj);
        assertEquals(3, got.get(0).arg1);
        assertTrue(other.isEmpty());

        // Once removed, l misses the next 11058 and got stays at one message.
        XApp.self().getEventController().removeUIEventListener(11058, l);
        XApp.sendEvent(11058);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
    }

    @Test
    public void base64AndMd5() {
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        // 300 bytes give 400 characters, long enough that any line wrapping would show up as a
        // newline.
        String text = new String(Base64.encode(data));
        assertTrue(text.indexOf('\n') < 0);
        assertArrayEquals(data, Base64.decode(text));
        assertEquals("aGVsbG8=", new String(Base64.encode("hello".getBytes())));
        // Input with characters outside the alphabet decodes to an empty array rather than
        // throwing.
        assertEquals(0, Base64.decode("not base64 %%%").length);

        // The well-known digests of "hello" and of empty input, as lowercase hex.
        assertEquals("5d41402abc4b2a76b9719d911017c592", MD5.toMD5("hello"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5.toMD5(""));
    }

    @Test
    public void fileUtilWritesReadsAndDeletes() {
        String dir = FileUtil.getUserCacheDir();
        String path = dir + File.separator + "VERSION_CHECKING";
        // The text holds é, two bytes in UTF-8, so this 9-character string must measure 10 bytes
        // on disk.
        FileUtil.write(path, "{\"v\":\"é\"}");
        assertEquals("{\"v\":\"é\"}", FileUtil.read(path));
        assertEquals("{\"v\":\"é\"}".getBytes(StandardCharsets.UTF_8).length, FileUtil.getFileSize(path));
        assertTrue(FileUtil.getFileLastModified(path) > 0);

        // With the directory gone, read answers null and the last-modified time 0.
        FileUtil.deleteDir(new File(dir));
        assertNull(FileUtil.read(path));
        assertEquals(0, FileUtil.getFileLastModified(path));
        assertTrue(FileUtil.getInternalCachePath().endsWith(File.separator));
    }

    @Test
    public void imagePickedFromDownloadsGivesItsPath() {
        ResolveInfo downloads = new ResolveInfo();
        downloads.providerInfo = new ProviderInfo();
        downloads.providerInfo.authority = "com.android.providers.downloads.documents";
        // Registering a DocumentsContract provider with the Downloads authority lets the URI below
        // be recognised as a document URI.
        shadowOf(XApp.self().getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), downloads);
        // The document id carries the path after the raw: prefix, and that path is what the helper
        // must return.
        Uri picked = DocumentsContract.buildDocumentUri(downloads.providerInfo.authority, "raw:/storage/emulated/0/Download/a.jpg");
        assertEquals("/storage/emulated/0/Download/a.jpg", PicIntentHelper.handleImageOnKitKat(XApp.self(), picked));
    }
}
