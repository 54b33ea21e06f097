package com.welnemex.therma.events;

/**
 * Marks the events posted on the EventBus by the device callbacks
 */
public interface BusEvent {
}
