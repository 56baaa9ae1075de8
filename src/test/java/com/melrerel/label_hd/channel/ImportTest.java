/*
 * Checks that files opened, shared or picked are copied and then reported on the appEventChannel
 * stream as maps with a type and a list of copied paths. Host.offeredFile serves each name with
 * "content of <name>" as its bytes. imported turns an event into one line so that a single
 * comparison checks the kind, the names and the copied content. Nothing is sent before
 * mainPageInit.
 */
package com.melrerel.label_hd.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.melrerel.label_hd.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** Files other apps open or share with the app reach the Dart side. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    private static final String APP = "jancssin.label/appChannel";

    private static Uri file(String name) {
        return Host.offeredFile(name, ("content of " + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The event's type, and each copied file's name and content. */
    @SuppressWarnings("unchecked")
    private static String imported(Map<String, Object> event) throws Exception {
        // Builds "type name=content name=content" from the copied files on disk, so the copy
        // itself is checked, not just the path.
        StringBuilder sb = new StringBuilder().append(event.get("type"));
        for (String path : (List<String>) event.get("paths")) {
            sb.append(' ').append(new File(path).getName()).append('=')
                    .append(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    @Test
    public void openedAtLaunchIsHeldUntilTheMainPageIsReady() throws Exception {
        Host host = Host.start(new Intent(Intent.ACTION_VIEW, file("report.pdf")), null);
        Host.Events events = host.listen("jancssin.label/appEventChannel");
        // The launch intent carries a file, so isShareOpen answers 0.
        assertEquals(0, host.call(APP, "isShareOpen", null).code());
        // Waiting 50 ms shows the import is held rather than sent before the main page is ready.
        host.idle(50);
        assertTrue(events.events.isEmpty());

        host.send(APP, "mainPageInit", null);
        assertTrue(events.await(1, 2000));
        assertEquals("0 report.pdf=content of report.pdf", imported(events.maps().get(0)));
    }

    @Test
    public void openedSharedAndPickedWhileRunning() throws Exception {
        Host host = Host.start(null, null);
        Host.Events events = host.listen("jancssin.label/appEventChannel");
        host.send(APP, "mainPageInit", null);

        // By these cases, type 1 is an image and type 0 a PDF; the upper-case JPG extension still
        // counts as an image.
        host.open(file("photo.JPG"));
        // A batch takes the first importable item's kind.
        host.open(file("notes.txt"), file("a.pdf"), file("b.png"), file("c.pdf"));
        // The picked file comes back through the result of the PickFile request.
        host.send(APP, "PickFile", null);
        host.pick(file("picked.png"));
        assertTrue(events.await(3, 2000));
        assertEquals("1 photo.JPG=content of photo.JPG", imported(events.maps().get(0)));
        // notes.txt is skipped as not importable, and b.png is left out because the batch took
        // a.pdf's kind.
        assertEquals("0 a.pdf=content of a.pdf c.pdf=content of c.pdf", imported(events.maps().get(1)));
        assertEquals("1 picked.png=content of picked.png", imported(events.maps().get(2)));

        // A batch with nothing importable shows a toast and sends no event, so the count stays at
        // 3.
        host.open(file("sheet.xlsx"), file("page.html"));
        assertEquals("File not support", ShadowToast.getTextOfLatestToast());
        assertEquals(3, events.events.size());
    }
}
