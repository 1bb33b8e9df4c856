package com.jalnotra.ninja_duty_ep1;

/**
 * One thrown projectile of a weapon model (an entry of Mesh.particles), flown by NinjaPlayer.
 */
public final class Camera {
    public int flags = 0;
    public final Matrix4 transform = new Matrix4();
    public final Matrix4 deltaRotation = new Matrix4();
    public int kind = 0;
    public int timer = 0;
    public int counter = 0;
    public float speed = 0.0F;
    public float elapsed = 0.0F;
    public float power = 1.0F;
    public final Vec3 facing = new Vec3();
    public final Vec3 target = new Vec3();
    public final Sensor probe = new Sensor();
    public int probeKind = 0;
    public CameraListener hitListener = null;

    /**
     * Launches the projectile from origin with the weapon's rest orientation: direction
     * (0, dirY, dirZ), kept as given since the callers' speed goes with its length, the kind taken
     * from the weapon model, and a probe that hits enemies and targets when thrown by the player,
     * or the player otherwise.
     */
    public final void orient(Mesh weapon, Vec3 origin, float speed, float dirY, float dirZ, float power, boolean byPlayer) {
        // Only bit 2 is added. Other flag bits survive relaunching.
        flags |= 2;
        timer = 0;
        counter = 0;
        elapsed = 0.0F;
        kind = weapon.kind;
        this.speed = speed;
        this.power = power;
        facing.set(0.0F, dirY, dirZ);
        // The translation is set after the copy, so origin replaces the weapon's own offset while
        // its rotation is kept.
        transform.copyFrom(weapon.localMatrix);
        transform.setTranslationVector(origin);
        target.set(origin);
        probeKind = byPlayer ? 6 : 7;
    }

    /**
     * Clears the hit mark, so the projectile moves again instead of sticking.
     */
    public final void clearHit() {
        // Only bit 1 of counter is cleared; the other bits keep their values.
        counter &= ~1;
    }

    /**
     * Sends the projectile back the way it came, starting its next trace where it stands.
     */
    public final void bounceBack() {
        // Negating each axis keeps the direction's length, so the flight speed does not change.
        facing.set(-facing.x, -facing.y, -facing.z);
        elapsed = 0.0F;
        transform.getTranslation(target);
    }
}
