/*
 * Drives FirmwareUtil's release-list and image downloads against a StubServer and collects the
 * EventBus events it posts. The test class subscribes itself to release, image and failure events.
 * Each test registers before its calls and unregisters in finally, and await polls until the
 * expected number of events has arrived.
 */
package com.welnemex.therma.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.therma.events.web.FirmwareDownloadCompleteEvent;
import com.welnemex.therma.events.web.FirmwareReleasesDownloadEvent;
import com.welnemex.therma.events.web.WebFailureEvent;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Firmware releases of the ColorMuse and Therma lines, the current one marked published, and a release's image. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUtilTest {
    /**
     * A copy-on-write list, because EventBus by default calls subscribers on the posting thread,
     * which can be a download thread while the test thread reads.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onReleases(FirmwareReleasesDownloadEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onImage(FirmwareDownloadCompleteEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onFailure(WebFailureEvent event) {
        events.add(event);
    }

    /**
     * Polls every 10 ms for up to 500 tries, then asserts the exact count, so an extra event fails
     * the test as well as a missing one.
     */
    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 500 && events.size() < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, events.size());
    }

    /**
     * Summarises a release list as "type: uid uid", with * after each uid whose published flag is
     * true, e.g. "0: rad-0204 rad-0301*".
     */
    private static String published(FirmwareReleasesDownloadEvent event) {
        StringBuilder releases = new StringBuilder();
        for (JsonElement release : event.getReleases().getAsJsonArray("node_firmware_releases")) {
            JsonObject r = release.getAsJsonObject();
            releases.append(r.get("uid").getAsString()).append(r.get("published").getAsBoolean() ? "* " : " ");
        }
        return event.getDeviceType() + ": " + releases.toString().trim();
    }

    @Test
    public void releasesOfEachLineThenTheImageOfTheCurrentOne() throws Exception {
        StubServer server = StubServer.start();
        EventBus.getDefault().register(this);
        try {
            FirmwareUtil firmware = new FirmwareUtil();
            firmware.downloadFirmwareReleases(0);
            firmware.downloadFirmwareReleases(1);
            await(2);
            assertEquals("0: rad-0204 rad-0301*", published((FirmwareReleasesDownloadEvent) events.get(0)));
            assertEquals("1: t2-0107* t2-0110", published((FirmwareReleasesDownloadEvent) events.get(1)));

            String url = ((FirmwareReleasesDownloadEvent) events.get(0)).getReleases()
                    .getAsJsonArray("node_firmware_releases").get(1).getAsJsonObject().get("url").getAsString();
            firmware.downloadFirmwareBytes(url);
            await(3);
            FirmwareDownloadCompleteEvent image = (FirmwareDownloadCompleteEvent) events.get(2);
            assertEquals(url, image.getUrl());
            assertTrue(new String(image.getBytes(), StandardCharsets.UTF_8).startsWith("stand-in firmware image rad-0301"));
        } finally {
            EventBus.getDefault().unregister(this);
            server.stop();
        }
    }

    @Test
    public void anImageTheServerFailsToSendIsAFailure() throws Exception {
        StubServer server = StubServer.start();
        EventBus.getDefault().register(this);
        try {
            // Has the stub fail requests to the image's host, so the download ends in a
            // WebFailureEvent instead of bytes.
            server.fail("firmware.example");
            new FirmwareUtil().downloadFirmwareBytes("https://firmware.example/firmware/rad-0301.bin");
            await(1);
            assertTrue(events.get(0) instanceof WebFailureEvent);
        } finally {
            EventBus.getDefault().unregister(this);
            server.stop();
        }
    }
}
