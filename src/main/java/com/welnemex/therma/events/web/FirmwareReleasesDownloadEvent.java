package com.welnemex.therma.events.web;

import com.google.gson.JsonObject;

/**
 * Holds the firmware releases of a device type (0 Color Muse, 1 Therma)
 */
public class FirmwareReleasesDownloadEvent {

    private final JsonObject releases;
    private final int deviceType;

    public FirmwareReleasesDownloadEvent(JsonObject releases, int deviceType) {
        this.releases = releases;
        this.deviceType = deviceType;
    }

    public JsonObject getReleases() {
        return releases;
    }

    public int getDeviceType() {
        return deviceType;
    }
}
