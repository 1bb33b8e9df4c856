/*
 * Checks the end of a game through a real Play session. The player is left at 1 stamina in front
 * of an enemy until it reaches state 2. The record stored under GameScore, in preferences named
 * after the package, is then compared with the score. The stored value is written before play
 * starts, so each test decides whether the score beats it.
 */
package com.jalnotra.ninja_duty_ep1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Death: stamina at 0 ends the game; a higher score than the stored one becomes the record. */
@RunWith(RobolectricTestRunner.class)
public class DeathTest {

    /** Lets the enemy in front beat a player with 1 stamina left. */
    static Play dieWithScore(int score, int stored) throws Exception {
        Play p = new Play(null);
        NinjaGLView v = p.view;
        // commit writes synchronously, so the seeded record is in place before the game can read
        // it.
        records(p).edit().putInt("GameScore", stored).commit();
        p.placePlayer(69.2f);
        p.frames(30);
        v.player.health = 1f;
        v.player.score = score;
        p.waitFor(() -> v.player.hasState(2), 800);
        return p;
    }

    static SharedPreferences records(Play p) {
        // The preferences file is named after the package and opened with mode 0, the private
        // mode.
        return p.view.getContext().getSharedPreferences(p.view.getContext().getPackageName(), 0);
    }

    @Test
    public void staminaAtZeroEndsTheGameAndAHigherScoreIsStored() throws Exception {
        Play p = dieWithScore(500, 20);
        NinjaGLView v = p.view;
        assertTrue("the game is over", v.player.hasState(2));
        assertTrue(v.player.health <= 0);
        assertEquals("the score is the new record", v.player.score, records(p).getInt("GameScore", 0));
        assertTrue(v.player.score > 20);

        // Z is read before the swipe and the drag; an exact match afterwards (delta 0) shows that
        // neither input moved the dead player.
        float z = v.player.stage.selectedBone.worldMatrix.values[14];
        p.swipe(900, 400, 1000, 400);
        p.touch("down", 200, 500, 0);
        p.frames(10);
        p.touch("move", 400, 500, 0);
        p.frames(30);
        p.touch("up", 400, 500, 0);
        assertEquals("a dead player no longer moves", z, v.player.stage.selectedBone.worldMatrix.values[14], 0f);
    }

    @Test
    public void aLowerScoreKeepsTheStoredRecord() throws Exception {
        Play p = dieWithScore(30, 100000);
        assertTrue(p.view.player.hasState(2));
        assertEquals(100000, records(p).getInt("GameScore", 0));
    }
}
