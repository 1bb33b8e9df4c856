package com.jalnotra.ninja_duty_ep1;

/**
 * Pairs a start delay with a list of events.
 */
public final class Snapshot {
    public float delay = 0.0f;
    public EventList events = new EventList();
}
