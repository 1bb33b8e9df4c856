package com.jalnotra.ninja_duty_ep1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.util.Set;
import java.util.TreeSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Start: the level loads from the M3D files, the play loop runs and the HUD is drawn and shown. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void levelLoadsAndHudShowsThePlayersStats() throws Exception {
        Play game = new Play(null);
        NinjaGLView v = game.view;

        // the play loop runs and the player stands on the level's floor, his root 1 above it
        assertSame(v.playUpdater, v.renderer.listener);
        game.frames(40);
        // y 1 is the floor plus the root's height of 1, within 0.05.
        assertEquals(1f, v.player.stage.selectedBone.worldMatrix.values[13], 0.05f);
        // the characters of the level's spawn nodes
        Set<String> names = new TreeSet<>();
        for (int i = 0; i < v.enemies.count; i++) {
            names.add(v.enemies.items[i].name);
        }
        // There are eight spawns but only five names, so several spawns share a character.
        assertEquals(8, v.enemies.count);
        assertEquals("[Big Man, Lizard Ninja, Ragazza, Ranger Ninja, Red Ninja]", names.toString());
        assertEquals("three throwing weapons", 3, v.player.inventory.count);

        // the loading frame is gone; the status bar and the knobs are shown, the text panels not
        assertFalse(v.loadScreen.bones.items[0].hasFlag(2));
        assertTrue(v.statusHud.hasFlag(2));
        assertTrue(v.leftKnob.hasFlag(2) && v.rightKnob.hasFlag(2));
        assertTrue(v.leftKnobBack.hasFlag(2) && v.rightKnobBack.hasFlag(2));
        assertFalse(v.hudModel.hasFlag(2));
        assertFalse(v.dialogueBox.hasFlag(2));

        // the status bar's bitmap: full stamina (red to green) and mana (blue) bars, "MENU" title
        Bitmap hud = v.statusHud.buffer;
        // The stamina bar is read on row 20 and the mana bar on row 43, both at x 400.
        int stamina = hud.getPixel(400, 20);
        assertTrue("green end of the stamina bar", Color.green(stamina) > Color.red(stamina));
        int mana = hud.getPixel(400, 43);
        assertTrue("mana bar", Color.blue(mana) > 150 && Color.red(mana) < 50);
        int menu = 0;
        for (int x = 590; x < 690; x++) {
            for (int y = 5; y < 40; y++) {
                int c = hud.getPixel(x, y);
                // This counts yellow pixels, with red and green high and blue low, in the box x
                // 590 to 690 and y 5 to 40.
                menu += Color.red(c) > 150 && Color.green(c) > 150 && Color.blue(c) < 80 ? 1 : 0;
            }
        }
        assertTrue("MENU title", menu > 100);

        // half the stamina: the bar is redrawn half as long
        v.player.health = v.player.maxHealth / 2;
        // The bitmap is erased first, so any pixel seen afterwards comes from the redraw.
        hud.eraseColor(Color.TRANSPARENT);
        v.queueEvent(v.hudRedrawTask);
        // One frame runs the queued redraw on the GL thread.
        game.frames(1);
        // At half stamina, x 200 is still filled and x 300 is empty.
        assertTrue(Color.alpha(hud.getPixel(200, 20)) > 200);
        assertEquals(0, Color.alpha(hud.getPixel(300, 20)));
    }
}
