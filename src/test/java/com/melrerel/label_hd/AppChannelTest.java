/*
 * Drives the app method channel through a started Host and checks these calls: the share-at-launch
 * state, the main-page flag, the battery-optimisation query, the file-pick and web-launch intents,
 * and a string-to-bytes round trip. The second test feeds binary2String bytes that do not hold a
 * serialized String, and empty input. It also calls string2Binary with no data argument.
 */
package com.melrerel.label_hd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

import com.melrerel.label_hd.printer.channel.AppEventChannelHandler;
import com.melrerel.label_hd.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;

/** The app channel's utilities. */
@RunWith(RobolectricTestRunner.class)
public class AppChannelTest {
    /**
     * Channel name that every call and send in these tests is routed to.
     */
    private static final String APP = "jancssin.label/appChannel";

    @Test
    public void appChannelUtilities() {
        Host host = Host.start(null, null);

        // No launch intent was given, so code 1 means nothing was opened or shared at launch;
        // ImportTest gets 0 when the launch intent carries a file.
        assertEquals(1, host.call(APP, "isShareOpen", null).code());
        host.send(APP, "mainPageInit", null);
        assertTrue(AppEventChannelHandler.Companion.isMainPageInit());

        // The answer follows the PowerManager shadow: false until the package is marked as
        // ignoring battery optimisations, then true.
        assertEquals(false, host.call(APP, "IgnoringBatteryOptimizations", null).get("data"));
        PowerManager power = (PowerManager) host.activity.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations(host.activity.getPackageName(), true);
        assertEquals(true, host.call(APP, "IgnoringBatteryOptimizations", null).get("data"));

        // PickFile starts an openable GET_CONTENT chooser for a result, under request code 1.
        host.send(APP, "PickFile", null);
        ShadowActivity.IntentForResult pick = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(1, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertTrue(pick.intent.hasCategory(Intent.CATEGORY_OPENABLE));

        host.send(APP, "launchWeb", Collections.singletonMap("url", "https://example.com/help"));
        Intent web = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("https://example.com/help"), web.getData());

        // string2Binary serializes the string and binary2String reads it back, so text with
        // non-ASCII characters survives the round trip.
        byte[] bytes = host.call(APP, "string2Binary", Collections.singletonMap("data", "标签 label")).get("data");
        assertEquals("标签 label", host.call(APP, "binary2String", Collections.singletonMap("data", bytes)).get("data"));
    }

    @Test
    public void binary2StringRefusesOtherSerializedClasses() throws Exception {
        Host host = Host.start(null, null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(Integer.valueOf(7));
        }
        // A serialized Integer is not taken as a string, so the answer is the empty string; an
        // empty byte array gives the same.
        assertEquals("", host.call(APP, "binary2String", Collections.singletonMap("data", bytes.toByteArray())).get("data"));
        assertEquals("", host.call(APP, "binary2String", Collections.singletonMap("data", new byte[0])).get("data"));
        // A call without a data argument still answers with bytes rather than failing, and they
        // are compared byte for byte.
        assertArrayEquals(new byte[]{(byte) 0xac, (byte) 0xed, 0, 5, 0x74, 0, 0},
                host.call(APP, "string2Binary", Collections.emptyMap()).get("data"));
        // Even after these failed conversions, isShareOpen's code stays non-zero, as no file was
        // shared at launch.
        assertFalse(host.call(APP, "isShareOpen", null).code() == 0);
    }
}
