/*
 * Checks scanFile on the scanFileChannel: it answers 1 when external storage is not mounted.
 * Otherwise it walks the storage tree and sends each match, then an end event, on the
 * scanFileEventChannel stream. Type 0 finds .xlsx spreadsheets and type 1 finds PDFs, in nested
 * folders too.
 */
package com.melrerel.label_hd.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.melrerel.label_hd.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Finding spreadsheets and PDFs in external storage. */
@RunWith(RobolectricTestRunner.class)
public class ScanFileTest {
    private static final String SCAN = "jancssin.label/scanFileChannel";

    /** The paths found, below root, up to the end event, which must come last. */
    private static Set<String> found(Host host, Host.Events events, File root, int type) {
        // Clearing first keeps the previous scan's events out of this result.
        events.events.clear();
        assertEquals(0, host.call(SCAN, "scanFile", Collections.singletonMap("type", type)).code());
        // A code 1 event marks the end; the wait fails after 5000 ms without one.
        assertTrue(host.await(() -> events.maps().stream().anyMatch(e -> e.get("code").equals(1)), 5000));
        Set<String> paths = new HashSet<>();
        for (Map<String, Object> event : events.maps()) {
            if (event.get("code").equals(0)) {
                assertEquals(new File((String) event.get("path")).getName(), event.get("name"));
                // Paths are made relative to root so the expected sets do not depend on where the
                // host placed storage.
                paths.add(root.toPath().relativize(new File((String) event.get("path")).toPath()).toString());
            }
        }
        // The end event must be the last one and carries the literal strings path and name.
        assertEquals(Map.of("code", 1, "path", "path", "name", "name"), events.maps().get(events.maps().size() - 1));
        return paths;
    }

    @Test
    public void findsFilesByTypeInMountedStorage() throws Exception {
        Host host = Host.start(null, null);
        Host.Events events = host.listen("jancssin.label/scanFileEventChannel");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With the medium removed, the call answers 1 at once.
        assertEquals(1, host.call(SCAN, "scanFile", Collections.singletonMap("type", 0)).code());

        byte[] data = new byte[]{1};
        // Writes these one-byte files below a fresh storage root, after which scans succeed.
        File root = host.externalStorage(Map.of("prices.xlsx", data, "Download/stock.xlsx", data,
                "Download/invoice.pdf", data, "Documents/deep/manual.pdf", data, "Documents/readme.txt", data));
        // readme.txt matches neither type, and manual.pdf two folders down is still found.
        assertEquals(Set.of("prices.xlsx", "Download/stock.xlsx"), found(host, events, root, 0));
        assertEquals(Set.of("Download/invoice.pdf", "Documents/deep/manual.pdf"), found(host, events, root, 1));
    }
}
