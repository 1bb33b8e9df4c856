/*
 * Builds a two-group sequence by hand on the game's StageRunner and plays it: a text line shown at
 * once and a camera move delayed 1.5 s. It checks that starting the sequence hands the renderer to
 * the cutscene updater, that the line holds the sequence until a touch, that the camera group
 * waits for its delay before moving the camera, and that the play updater returns when the
 * sequence ends.
 */
package com.jalnotra.ninja_duty_ep1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Dialogues, door cameras and the story scenes are sequences that StageRunner plays. */
@RunWith(RobolectricTestRunner.class)
public class StageRunnerTest {

    @Test
    public void groupsRunInOrderAfterTheirDelayATextWaitsForATouchAndPlayResumesAtTheEnd() throws Exception {
        Play game = new Play(null);
        NinjaGLView v = game.view;
        StageRunner runner = v.stageRunner;
        int id = runner.addStage().id;
        PaintedEntity line = new PaintedEntity();
        line.name = "Hello";
        // The first group has no delay, so its line shows within the first frames.
        runner.addGroup().events.add(line);
        Snapshot later = runner.addGroup();
        later.delay = 1.5f;   // seconds from the start of the sequence
        MoveEvent camera = new MoveEvent();
        // The move runs z from 5000 to 5010 over 0.5 s with the camera 10 to the side; targetZ
        // under 4000 shows it has not begun.
        camera.startZ = 5000;
        camera.endZ = 5010;
        camera.offsetX = 10;
        camera.duration = 0.5f;
        later.events.add(camera);

        runner.startStage(id);
        assertSame(v.cutsceneUpdater, v.renderer.listener);
        game.frames(30);
        assertTrue("the line is shown", v.hudModel.hasFlag(2));
        assertTrue("and stays until a touch", runner.active && v.renderer.targetZ < 4000);

        game.touch("down", 900, 300, 0);
        game.touch("up", 900, 300, 0);
        game.frames(2);
        assertFalse("the touch closes the line", v.hudModel.hasFlag(2));
        assertTrue("the camera group waits for its delay", v.renderer.targetZ < 4000);
        game.frames(70);   // past 1.5 s from the start
        // Expected within 5 of 5005, a point on the 5000 to 5010 move.
        assertEquals(5005, v.renderer.targetZ, 5);
        assertEquals(10, v.renderer.cameraX - v.renderer.targetX, 1e-4f);

        game.frames(40);   // the 0.5 s move ends and so does the sequence
        assertFalse(runner.active);
        assertSame("the play loop comes back", v.playUpdater, v.renderer.listener);
    }
}
