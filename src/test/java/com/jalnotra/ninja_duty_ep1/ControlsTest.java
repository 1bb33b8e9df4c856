package com.jalnotra.ninja_duty_ep1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The touch controls: the left half steers the ninja, the right half dodges. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * y and z are elements 13 and 14 of the root bone's world matrix.
     */
    private static float y(PlayerCharacter p) {
        return p.stage.selectedBone.worldMatrix.values[13];
    }

    private static float z(PlayerCharacter p) {
        return p.stage.selectedBone.worldMatrix.values[14];
    }

    @Test
    public void leftHalfWalksRunsBothWaysJumpsAndCrouches() throws Exception {
        Play game = new Play(null);
        PlayerCharacter p = game.view.player;
        // Sixty frames let the ninja settle on the floor before anything is measured.
        game.frames(60);
        // the root (the pelvis) stands its landing offset, 1, above the floor
        assertEquals(1f, y(p), 0.01f);

        // A finger held on the left half walks (startDodge: state 2), lifting it stops (4).
        float z0 = z(p);
        // x 200 is in the left half. The dodge test uses x 850 and above for the right half.
        game.touch("down", 200, 500, 0);
        assertEquals(2, p.actionState);
        game.frames(30);
        assertEquals(2, p.actionState);
        assertTrue("walked: " + z0 + " -> " + z(p), z(p) > z0 + 0.2f);
        game.touch("up", 200, 500, 0);
        game.frames(2);
        assertEquals(4, p.actionState);

        // Dragging right runs to the right: +z, which is screen right (the camera looks along +x).
        z0 = z(p);
        game.touch("down", 200, 500, 0);
        game.frames(5);
        // A 200 px drag to the right switches from walking to running, state 1.
        game.touch("move", 400, 500, 0);
        assertEquals(1, p.actionState);
        game.frames(40);
        float z1 = z(p);
        assertTrue("ran right: " + z0 + " -> " + z1, z1 > z0 + 1);
        game.touch("up", 400, 500, 0);
        game.frames(2);
        assertEquals(4, p.actionState);
        // After lifting, z stays within 0.05, so the ninja stops instead of sliding on.
        assertEquals(z1, z(p), 0.05f);

        // Dragging left first turns the ninja round (state 38 sets flag 2, facing left), then a
        // further drag runs to the left: steerPlayer's second branch.
        game.touch("down", 400, 500, 0);
        game.frames(5);
        game.touch("move", 200, 500, 0);
        assertEquals(38, p.actionState);
        game.frames(30);
        assertTrue(p.hasFlag(2));
        game.touch("move", 150, 500, 0);
        assertEquals(1, p.actionState);
        game.frames(40);
        float z2 = z(p);
        assertTrue("ran left: " + z1 + " -> " + z2, z2 < z1 - 1);
        game.touch("up", 150, 500, 0);
        game.frames(2);

        // Facing left, an up-left swipe jumps (to the left) and lands again.
        game.touch("down", 400, 500, 0);
        game.frames(5);
        // -100 in x and -100 in y is an up-left swipe, since screen y grows downward.
        game.touch("move", 300, 400, 0);
        assertEquals(3, p.actionState);
        game.frames(20);
        // 1.3 is 0.3 above the landing height of 1.
        assertTrue("in the air: " + y(p), y(p) > 1.3f);
        assertTrue("jumped left", z(p) < z2);
        game.frames(40);
        assertEquals(1f, y(p), 0.01f);
        game.touch("up", 300, 400, 0);
        game.frames(2);

        // A down swipe crouches while the finger stays, and the ninja stands up when it lifts.
        game.touch("down", 200, 400, 0);
        game.frames(5);
        // +60 in y is a downward swipe.
        game.touch("move", 200, 460, 0);
        assertEquals(6, p.actionState);
        game.frames(20);
        assertEquals(6, p.actionState);
        game.touch("up", 200, 460, 0);
        game.frames(2);
        assertEquals(4, p.actionState);
        assertTrue(p.hasFlag(2));
    }

    @Test
    public void rightHalfDragAwayFromFacingDodges() throws Exception {
        Play game = new Play(null);
        PlayerCharacter p = game.view.player;
        game.frames(60);
        // Facing right, a drag to the left dodges, also while the left finger is running.
        game.touch("down", 200, 500, 0);
        game.frames(5);
        game.touch("move", 400, 500, 0);
        game.frames(10);
        assertEquals(1, p.actionState);
        // Pointer 1 is a second finger, while pointer 0 keeps running.
        game.touch("down", 900, 400, 1);
        assertTrue(game.view.aiming);
        // A -50 px drag points away from the right-facing ninja.
        game.touch("move", 850, 400, 1);
        assertEquals(8, p.actionState);
        game.touch("up", 850, 400, 1);
        assertFalse(game.view.aiming);
        game.touch("up", 400, 500, 0);
        // Sixty frames let the dodge finish and the ninja return to state 4.
        game.frames(60);
        assertEquals(4, p.actionState);
        // A drag to the right, toward the facing side, does not.
        game.touch("down", 900, 400, 0);
        // A +100 px drag is toward the facing side, so the state stays at 4.
        game.touch("move", 1000, 400, 0);
        game.frames(2);
        assertEquals(4, p.actionState);
    }
}
