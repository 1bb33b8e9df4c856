/*
 * Drives a full Play session frame by frame and checks the cutscene runner. While
 * stageRunner.active is true the renderer's listener is the cutscene updater, and a dialogue line
 * stays up until a tap. When the sequence ends, the listener goes back to playUpdater. The helpers
 * read world z, count dark pixels to tell whether text was drawn, and tap the screen centre. Each
 * test steps one running session, so every assertion depends on the frames already stepped before
 * it.
 */
package com.jalnotra.ninja_duty_ep1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Cutscenes: a line stays on the dialogue panel until a touch, the camera and the actors move,
 * and the ending ends the episode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CutsceneTest {

    /**
     * World z of an object: element 14 of its selected bone's world matrix, the translation z.
     * Every distance check in this class uses it, including the comparisons with the camera's
     * targetZ.
     */
    static float z(GameObject o) {
        return o.stage.selectedBone.worldMatrix.values[14];
    }

    /** Coloured pixels of text in the given rows of a canvas. */
    static int ink(Bitmap b, int top, int bottom) {
        // Samples every second column from x=20 to width-31 over rows top to bottom-1. A pixel
        // counts when it is nearly opaque (alpha above 200) and dark (r+g+b below 600). For
        // example, white (255,255,255) sums to 765 and is skipped, while black text (0,0,0) counts
        // 1, so a blank or transparent panel gives 0.
        int n = 0;
        for (int x = 20; x < b.getWidth() - 30; x += 2) {
            for (int y = top; y < bottom; y++) {
                int c = b.getPixel(x, y);
                n += Color.alpha(c) > 200 && Color.red(c) + Color.green(c) + Color.blue(c) < 600 ? 1 : 0;
            }
        }
        return n;
    }

    static void tap(Play game) throws Exception {
        // Pointer 5 does the tap, and one frame is stepped between down and up so the press and
        // the release fall in different frames.
        game.touch("down", 640, 300, 5);
        game.frames(1);
        game.touch("up", 640, 300, 5);
    }

    /** Plays the running sequence to its end, tapping once each line is up; gives the lines seen. */
    static int playThrough(Play game, NinjaGLView v) throws Exception {
        // The 3000-frame bound makes a sequence that never ends fail the final assertion instead
        // of hanging. Each frame either finds hudModel flag 2 set, in which case it checks ink in
        // rows 100-159, counts the line and taps, or finds player state 4 and taps only.
        int lines = 0;
        for (int i = 0; i < 3000 && v.stageRunner.active; i++) {
            game.frames(1);
            if (v.hudModel.hasFlag(2)) {
                assertTrue("line " + lines + " drawn", ink(v.hudModel.buffer, 100, 160) > 300);
                lines++;
                tap(game);
                // The flag is read right after the up event with no frame stepped after it, so the
                // line must go away on the touch itself.
                assertFalse("a touch takes the line away", v.hudModel.hasFlag(2));
            } else if (v.player.hasState(4)) {
                tap(game);
            }
        }
        assertFalse("the sequence ends", v.stageRunner.active);
        assertSame("the play loop is back", v.playUpdater, v.renderer.listener);
        return lines;
    }

    @Test
    public void checkpointLineStaysUntilATouch() throws Exception {
        Play game = new Play(null);
        NinjaGLView v = game.view;
        game.placePlayer(10f); // on the checkpoint of Index=1
        // Steps at most 60 frames waiting for a line; the asserts below fail if none comes up.
        for (int i = 0; i < 60 && !v.hudModel.hasFlag(2); i++) {
            game.frames(1);
        }
        assertTrue(v.stageRunner.active);
        assertSame("the cutscene loop runs", v.cutsceneUpdater, v.renderer.listener);
        assertFalse("knobs hidden", v.leftKnob.hasFlag(2));
        assertTrue("the line is drawn", ink(v.hudModel.buffer, 100, 160) > 300);
        // 120 frames with no touch show that the line has no timeout.
        game.frames(120);
        assertTrue("it stays until a touch", v.hudModel.hasFlag(2));
        tap(game);
        // Two frames after the tap let the runner stop and restore the knobs and the play loop.
        game.frames(2);
        assertFalse(v.stageRunner.active);
        assertFalse(v.hudModel.hasFlag(2));
        assertTrue(v.leftKnob.hasFlag(2));
        assertSame(v.playUpdater, v.renderer.listener);
    }

    @Test
    public void theDoorsLeverShowsTheDoorThenGivesTheCameraBack() throws Exception {
        Play game = new Play(null);
        NinjaGLView v = game.view;
        GameObject lever = null;
        for (int i = 0; i < v.trapList.count; i++) {
            GameObject o = v.trapList.items[i];
            if (o.stage.name.equals("models/leva.M3D") && o.parent.label.contains("Vd")) {
                lever = o;
            }
        }
        // Stands 0.3 before the last lever in the trap list whose model is leva.M3D and whose
        // parent label contains Vd. The loop does not break, so a later match replaces an earlier
        // one.
        game.placePlayer(z(lever) - 0.3f);
        game.frames(40);
        // pulled with a swipe on the right half, the lever plays the door camera
        game.swipe(900, 400, 1100, 400);
        game.frames(3);
        assertTrue(v.stageRunner.active);
        // far keeps the largest lead of the camera target over the player during the sequence. A
        // peak of 40 ± 5 shows the camera travelled out to the door.
        float far = 0;
        for (int i = 0; i < 300 && v.stageRunner.active; i++) {
            game.frames(1);
            far = Math.max(far, v.renderer.targetZ - z(v.player));
        }
        assertEquals("the camera went to the door, 40 on", 40f, far, 5f);
        assertSame(v.playUpdater, v.renderer.listener);
        // After 60 more frames the target must be back within 3 of the player.
        game.frames(60);
        assertEquals("and follows the player again", z(v.player), v.renderer.targetZ, 3f);
    }

    @Test
    public void bossTalkThenTheEndingEndsTheEpisode() throws Exception {
        Play game = new Play(null);
        NinjaGLView v = game.view;
        // Going by the assertions below, sprites 1, 2 and 3 are taken as the girl, the boss, and
        // the object holding the Gabbia bone.
        Character girl = (Character) v.stageRunner.findSprite(1);
        Character boss = (Character) v.stageRunner.findSprite(2);
        Mesh cage = v.stageRunner.findSprite(3).stage.findBone("Gabbia");
        game.placePlayer(1538f);
        game.frames(40);
        // running over the barrier's plate starts the talk before the boss (seq=2)
        game.touch("down", 200, 500, 0);
        game.frames(10);
        game.touch("move", 400, 500, 0);
        for (int i = 0; i < 300 && !v.stageRunner.active; i++) {
            game.frames(1);
        }
        game.touch("up", 400, 500, 0);
        assertTrue(v.stageRunner.active);
        assertEquals("dialog24..31", 8, playThrough(game, v));
        assertTrue("the player walked up to the boss", z(v.player) > 1550 && z(v.player) < z(boss));

        // the boss falls (seq=1): the ending
        v.attackListener.onAttack(v.player, boss, boss.health);
        assertTrue(v.stageRunner.active);
        game.frames(2);
        assertTrue("the camera looks from the boss's far side", v.renderer.cameraX > 0);
        // Cage y (element 13) is sampled before the sequence, so the opening shows as a rise of
        // more than 2.
        float cageY = cage.worldMatrix.values[13];
        assertEquals("dialog16..23", 8, playThrough(game, v));
        assertTrue("the cage opened", cage.worldMatrix.values[13] > cageY + 2);
        assertEquals("the girl came to the player", z(v.player), z(girl), 0.8f);
        assertTrue("episode end", v.player.hasState(4));
        assertTrue(v.dialogueBox.hasFlag(2));
        assertTrue("End of Episode 1", ink(v.dialogueBox.buffer, 30, 80) > 200);
        // the player stays where the episode ended
        float end = z(v.player);
        // The same drag that moved the player earlier must now leave z unchanged within 0.01.
        game.touch("down", 200, 500, 0);
        game.frames(10);
        game.touch("move", 400, 500, 0);
        game.frames(60);
        assertEquals(end, z(v.player), 0.01f);
    }
}
