package com.jalnotra.ninja_duty_ep1;

/**
 * An actor event: actor enters state kind, optionally until it comes within reachDistance on z of
 * the target (or of targetZ); type 3 marks this node kind for code that checks Event.type.
 */
public final class Player extends Event {
    public int kind = 0;
    public float targetX = 0.0f;
    public float targetY = 0.0f;
    public float targetZ = 0.0f;
    public boolean grounded = false;
    public boolean untilReached = false;
    public float reachDistance = 0.0f;
    public NinjaPlayer target = null;
    public NinjaPlayer actor = null;
    public boolean turnToTarget = false;
    public boolean timed = false;
    public float timeLimit = 0.0f;
    public float timer = 0.0f;

    Player() {
        this.type = 3;
    }
}
