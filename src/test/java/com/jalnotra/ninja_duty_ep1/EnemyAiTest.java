/*
 * Places the player near chosen enemies from v.enemies and watches, frame by frame, the lock-on
 * target v.enemy, stamina, energy and action states. Conditions are polled with waitFor. The
 * indices 0, 2 and 6 follow the order of the loaded enemy list, so a change in that order changes
 * which character each test drives.
 */
package com.jalnotra.ninja_duty_ep1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Enemy AI: an enemy locks on to the player, walks up and attacks; a ranged enemy throws. */
@RunWith(RobolectricTestRunner.class)
public class EnemyAiTest {

    static float z(GameObject o) {
        return o.stage.selectedBone.worldMatrix.values[14];
    }

    @Test
    public void anEnemyLocksOnApproachesAttacksAndLetsGoFarAway() throws Exception {
        Play p = new Play(null);
        NinjaGLView v = p.view;
        Character ninja = v.enemies.items[0];
        p.placePlayer(67f);
        // The lock-on is compared by identity, so v.enemy must be the very Character at items[0].
        p.waitFor(() -> v.enemy == ninja, 100);
        assertSame("the enemy facing the player within 4 locks on", ninja, v.enemy);
        assertTrue(v.player.isBoosted() && ninja.isBoosted());

        float start = z(ninja);
        // start is captured once. The enemy must close more than 1.5 toward the player while
        // staying at a higher z than him.
        p.waitFor(() -> z(ninja) < start - 1.5f, 100);
        assertTrue("it walks up to the player", z(ninja) < start - 1.5f && z(ninja) > z(v.player));

        float stamina = v.player.health;
        p.waitFor(() -> v.player.health < stamina, 400);
        assertTrue("it attacks", v.player.health < stamina);

        // Eight behind the enemy is past the release distance of 5.
        p.placePlayer(z(ninja) - 8f);
        p.frames(30);
        assertEquals("more than 5 away the lock is released", null, v.enemy);
        assertFalse(v.player.isBoosted());
    }

    @Test
    public void aRangedEnemyThrowsAtThePlayerFromAfar() throws Exception {
        Play p = new Play(null);
        NinjaGLView v = p.view;
        Character ranger = v.enemies.items[2];
        assertTrue(ranger.parent.label.startsWith("Ranger"));
        p.placePlayer(z(ranger) - 5f);
        p.sounds();
        // Energy dropping below its maximum is the first sign that a throw happened.
        p.waitFor(() -> ranger.energy < ranger.maxEnergy, 200);
        assertSame(ranger, v.enemy);
        // With no kunai ammo, the throw costs exactly slot 0's manaCost, so energy must equal max
        // minus that cost with zero tolerance.
        assertEquals("a kunai without ammo costs mana", ranger.maxEnergy - ranger.slots.slots[0].manaCost,
                ranger.energy, 0f);
        assertTrue(p.sounds().contains("shuriken"));
        Camera kunai = ranger.slots.slots[0].item.particles[0];
        // Bit 2 of the first particle's flags together with a negative facing z are taken as the
        // projectile in flight toward lower z, where the player stands.
        assertTrue("it flies toward the player", (kunai.flags & 2) != 0 && kunai.facing.z < 0);
        // aimed at the player's root, his pelvis, it hurts him from where the ranger stands
        float stamina = v.player.health;
        p.waitFor(() -> v.player.health < stamina, 60);
        // The expected loss is four times slot 0's power, within 0.5; for example, a power of 3
        // would take 12 stamina.
        assertEquals(stamina - 4f * ranger.slots.slots[0].power, v.player.health, 0.5f);
        assertTrue(z(ranger) - z(v.player) > 3f);
    }

    @Test
    public void theBigMansRemappedAttacksPlayWholeFromTheirStart() throws Exception {
        Play p = new Play(null);
        NinjaGLView v = p.view;
        Character boss = v.enemies.items[6];
        p.placePlayer(z(boss) + 1.5f); // he faces left, toward the player
        int state = boss.actionState;
        int run = 0;
        int seen = 0;
        // Stamina is refilled each frame so the player survives, and run counts frames since the
        // boss's last state change. The loop stops once both attacks were seen or after 1200
        // frames.
        for (int i = 0; i < 1200 && seen != 3; i++) {
            v.player.health = v.player.maxHealth; // the player stands through it
            p.frames(1);
            run++;
            if (boss.actionState != state) {
                // When state 55 or 56 ends, it must have lasted more than 40 frames. seen then
                // gets bit 1 for 55 (55-54) or bit 2 for 56 (56-54), so seen == 3 means both
                // played.
                if (state == 55 || state == 56) { // played as 93 and 94
                    assertTrue("attack " + state + " plays its 12 frames, " + run, run > 40);
                    seen |= state - 54;
                }
                state = boss.actionState;
                run = 0;
            }
        }
        assertEquals("both attacks came", 3, seen);
    }
}
