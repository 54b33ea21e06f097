package com.welnemex.therma.events.web;

/**
 * Tells of a failed firmware web request
 */
public class WebFailureEvent {

    private final String message;

    public WebFailureEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
