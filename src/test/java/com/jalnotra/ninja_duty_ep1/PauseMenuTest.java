package com.jalnotra.ninja_duty_ep1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The pause menu: a release at the top centre pauses; the buttons (screen x 219, 494, 769 and
 * 1044 at y 634 on the 1280x720 screen) load the checkpoint, save, load and continue. Saves and
 * loads run on the GL thread, before the next frame.
 */
@RunWith(RobolectricTestRunner.class)
public class PauseMenuTest {

    private static void tap(Play game, float x, float y, int id) {
        game.touch("down", x, y, id);
        game.touch("up", x, y, id);
    }

    private static float z(PlayerCharacter p) {
        // Index 14 of the bone's world matrix is its z position.
        return p.stage.selectedBone.worldMatrix.values[14];
    }

    @Test
    public void pauseSaveLoadAndContinue() throws Exception {
        Play game = new Play(null);
        NinjaGLView view = game.view;
        PlayerCharacter p = view.player;
        game.frames(60);

        // Running; a second finger lifted below the top centre does not pause, at it it does.
        game.touch("down", 200, 500, 0);
        game.frames(5);
        game.touch("move", 400, 500, 0);
        game.frames(20);
        // Lifting at y 150 is below the pause area. At y 50 it pauses.
        tap(game, 650, 150, 1);
        assertFalse(view.paused);
        tap(game, 650, 50, 1);
        assertTrue(view.paused);
        assertTrue("menu shown", view.pauseMenu.view.hasFlag(2));
        assertFalse("knob hidden", view.leftKnob.hasFlag(2));
        float z0 = z(p);
        game.frames(30);
        assertEquals("frozen", z0, z(p), 0f);

        // The menu takes single touches only. Continue resumes the game loop.
        game.touch("up", 400, 500, 0);
        tap(game, 1044, 634, 0);
        assertFalse(view.paused);
        assertFalse(view.pauseMenu.view.hasFlag(2));
        assertTrue(view.leftKnob.hasFlag(2));
        // The game loop listener is back on the renderer.
        assertTrue(view.renderer.listener == view.playUpdater);
        tap(game, 200, 500, 0);
        game.frames(2);
        // A tap on the left half does not start a run.
        assertEquals(4, p.actionState);

        // Save: "SaveGame" holds the game.
        tap(game, 650, 50, 0);
        tap(game, 494, 634, 0);
        assertFalse(view.paused);
        // The save runs on the GL thread, so the file only exists after a frame.
        game.frames(1);
        assertTrue(SaveGame.fileExists("SaveGame", view.getContext()));
        float saved = z(p);

        // Run on and get hurt, then Load: back at the saved place with the saved stamina.
        game.touch("down", 200, 500, 0);
        game.frames(5);
        game.touch("move", 400, 500, 0);
        game.frames(40);
        game.touch("up", 400, 500, 0);
        assertTrue(z(p) > saved + 1);
        p.health = 50;
        tap(game, 650, 50, 0);
        tap(game, 769, 634, 0);
        game.frames(1);
        // 200 is the stamina held in the save, not the 50 set after it.
        assertEquals(200, p.health, 0f);
        assertEquals(saved, z(p), 0.01f);

        // Load checkpoint restores the checkpoint's state, not the save's.
        game.frames(30);
        p.stage.selectedBone.worldMatrix.values[14] = 5;
        p.lastPosition.z = 5;
        p.energy = 120;
        // The checkpoint is written with z 5 and energy 120. Values of 9 and 200 are then set, so
        // the load can be told apart from the current state.
        SaveGame.saveGame("Checkpoint", view);
        p.stage.selectedBone.worldMatrix.values[14] = 9;
        p.lastPosition.z = 9;
        p.energy = 200;
        game.frames(2);
        tap(game, 650, 50, 0);
        tap(game, 219, 634, 0);
        game.frames(1);
        assertEquals(120, p.energy, 0f);
        assertEquals(5, z(p), 0.01f);
    }
}
