/*
 * Hands a downloaded firmware image to its subscribers, together with the url it was fetched from.
 */
package com.welnemex.therma.events.web;

/**
 * Holds a firmware image downloaded from its url
 */
public class FirmwareDownloadCompleteEvent {

    private final String url;
    private final byte[] bytes;

    public FirmwareDownloadCompleteEvent(String url, byte[] bytes) {
        this.url = url;
        this.bytes = bytes;
    }

    public String getUrl() {
        return url;
    }

    public byte[] getBytes() {
        // Returns the stored array itself, not a copy.
        return bytes;
    }
}
