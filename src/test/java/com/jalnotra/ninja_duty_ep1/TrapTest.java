package com.jalnotra.ninja_duty_ep1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Traps of the level hurt the player who stands in them, inside their hit window only. */
@RunWith(RobolectricTestRunner.class)
public class TrapTest {
    Play game;
    PlayerCharacter player;

    @Before
    public void setUp() throws Exception {
        game = new Play(null);
        player = game.view.player;
    }

    GameObject trap(String model) {
        return PickupTest.find(game, model);
    }

    /** Puts the player on the floor inside the trap, as SaveGame's load places him. */
    void standIn(GameObject trap, float dz) {
        Vec3 v = new Vec3();
        // values[14] is the z translation of the trap's column-major matrix; dz -0.3 puts the
        // player inside the trap and -3 puts him clear of it.
        v.set(0, 0, trap.stage.selectedBone.worldMatrix.values[14] + dz);
        player.stage.selectedBone.worldMatrix.setTranslationVector(v);
        player.lastPosition.set(v);
    }

    /** Frames until the player's stamina drops; returns the trap's progress at the hit. */
    float framesUntilHurt(GameObject trap) throws Exception {
        float before = player.health;
        // Capped at 400 frames, so a trap that never hits fails the assert below instead of
        // looping forever.
        for (int i = 0; i < 400 && player.health == before; i++) {
            game.frames(1);
        }
        assertTrue("no hit", player.health < before);
        return trap.progress;
    }

    @Test
    public void hurtsOnlyInsideTheHitWindow() throws Exception {
        // The blade (frames 0-54) cuts in frames 0-10 only: a player who steps in at frame 20
        // stays unhurt until the next cycle begins.
        GameObject blade = trap("trap_blade");
        standIn(blade, -3);
        // The player waits clear of the blade until its progress passes frame 20, beyond the 0-10
        // cut.
        for (int i = 0; i < 400 && blade.progress < 20; i++) {
            game.frames(1);
        }
        standIn(blade, -0.3f);
        float full = player.health;
        // Frames 20-25 lie outside the hit window, so health must not change.
        game.frames(5);
        assertEquals(full, player.health, 0);
        float at = framesUntilHurt(blade);
        assertTrue("hit at frame " + at, at <= blade.hitEnd);
        assertEquals(full - 50, player.health, 0);

        // The nut (frames 0-50) falls at frame 40 and hurts in frames 40-50.
        GameObject nut = trap("trap_breaknut");
        standIn(nut, -0.3f);
        at = framesUntilHurt(nut);
        assertTrue("hit at frame " + at, at >= 40 && at <= 50);
        // Health is not reset between traps: 50 from the blade plus 100 from the nut gives full -
        // 150.
        assertEquals(full - 150, player.health, 0);
    }

    /** Steps out of the trap and waits until the player is back on his feet (state 4). */
    void recover(GameObject trap) throws Exception {
        standIn(trap, -3);
        // Recovery can take longer than a hit, hence the 600-frame cap.
        for (int i = 0; i < 600 && player.actionState != 4; i++) {
            game.frames(1);
        }
        assertEquals(4, player.actionState);
    }

    @Test
    public void hurtStateComesFromTheTrapTag() throws Exception {
        // Non-lethal hits: the horizontal blade knocks down (47/48), the breaknut stuns (20).
        standIn(trap("trap_hblade"), -0.3f);
        framesUntilHurt(trap("trap_hblade"));
        assertEquals(player.isFacingRight() ? 47 : 48, player.actionState);
        recover(trap("trap_hblade"));
        standIn(trap("trap_breaknut"), -0.3f);
        framesUntilHurt(trap("trap_breaknut"));
        assertEquals(20, player.actionState);
        recover(trap("trap_breaknut"));

        // A lethal hit on the spikes gives state 18, and the player is dead.
        player.health = 30;
        standIn(trap("trap_spike"), -0.3f);
        framesUntilHurt(trap("trap_spike"));
        assertEquals(18, player.actionState);
        assertTrue(!player.isAlive());
    }
}
