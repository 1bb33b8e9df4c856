package com.jalnotra.ninja_duty_ep1;

/**
 * Pairs a bonus value with a list of events.
 */
public final class Snapshot {
    public float bonus = 0.0f;
    public EventList detail = new EventList();
}
