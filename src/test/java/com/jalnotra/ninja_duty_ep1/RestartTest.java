/*
 * Plays a game through the Play harness, pauses its activity and re-creates it, then checks the
 * state the new game starts from. The first test moves the player by a touch and drag, pauses so a
 * save is written, and compares position and health after recreate(). The second builds an
 * activity, tears it down without playing, and starts a new Play from the Bundle it saved.
 */
package com.jalnotra.ninja_duty_ep1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** MainActivity keeps the game in "PauseSave" when paused and restores it when re-created. */
@RunWith(RobolectricTestRunner.class)
public class RestartTest {

    @Test
    public void recreatedActivityRestoresThePausedGame() throws Exception {
        Play game = new Play(null);
        PlayerCharacter p = game.view.player;
        // Sixty frames let the level settle; the drag from x 200 to 400, held for 40 frames, must
        // carry the player's root past z 1.
        game.frames(60);
        game.touch("down", 200, 500, 0);
        game.frames(5);
        game.touch("move", 400, 500, 0);
        game.frames(40);
        game.touch("up", 400, 500, 0);
        game.frames(5);
        float z = p.stage.selectedBone.worldMatrix.values[14];
        assertTrue(z > 1);
        // A fresh game starts at 200, so 120 shows whether the restore or a reset took place.
        p.health = 120;

        // onPause queues the save on the GL thread, which runs it before the next frame.
        game.controller.pause();
        assertTrue(game.view.paused);
        game.frames(1);
        assertTrue(SaveGame.fileExists("PauseSave", game.view.getContext()));

        Play again = game.recreate();
        PlayerCharacter q = again.view.player;
        // Position must come back within 0.01 of the saved z, and health exactly at 120.
        assertEquals(z, q.stage.selectedBone.worldMatrix.values[14], 0.01f);
        assertEquals(120, q.health, 0f);
        assertFalse(again.view.paused);
        // The restored game plays on, once the ninja (put 0.4 higher) has landed.
        again.frames(30);
        // A 20-frame drag must move the restored player more than 0.3 beyond the saved z.
        again.touch("down", 200, 500, 0);
        again.frames(5);
        again.touch("move", 400, 500, 0);
        again.frames(20);
        assertTrue(q.stage.selectedBone.worldMatrix.values[14] > z + 0.3f);
    }

    @Test
    public void pausedWhileLoadingThenRecreatedStartsAtTheSpawn() throws Exception {
        ActivityController<MainActivity> loading = Robolectric.buildActivity(MainActivity.class).setup();
        NinjaGLView view = loading.get().view;
        Bundle state = new Bundle();
        // Tearing down before any play sets no paused flag and writes no PauseSave file.
        loading.saveInstanceState(state).pause().stop().destroy();
        assertFalse(view.paused);
        assertFalse(SaveGame.fileExists("PauseSave", view.getContext()));

        // With no save file the new game starts at z 0 with health 200.
        Play game = new Play(state);
        assertEquals(0, game.view.player.stage.selectedBone.worldMatrix.values[14], 0.01f);
        assertEquals(200, game.view.player.health, 0f);
        assertFalse(game.view.paused);
    }
}
