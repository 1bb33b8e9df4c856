package com.jalnotra.ninja_duty_ep1;

/**
 * Movement and hit state of a body; type 3 marks this node kind for code that checks
 * Event.type.
 */
public final class Player extends Event {
    public int kind = 0;
    public float speedX = 0.0f;
    public float speedY = 0.0f;
    public float acceleration = 0.0f;
    public boolean grounded = false;
    public boolean facingRight = false;
    public float jumpSpeed = 0.0f;
    public NinjaPlayer head = null;
    public NinjaPlayer tail = null;
    public boolean dead = false;
    public boolean hurt = false;
    public float knockback = 0.0f;
    public float timer = 0.0f;

    Player() {
        this.type = 3;
    }
}
