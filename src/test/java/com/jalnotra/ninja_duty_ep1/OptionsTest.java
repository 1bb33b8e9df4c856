package com.jalnotra.ninja_duty_ep1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The options file "D3GNinjaOption" (java.util.Properties), read when the view is built. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsTest {

    private static Play start(String options) throws Exception {
        // The file must be written before Play builds the view, because it is only read then. Mode
        // 0 is MODE_PRIVATE.
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("D3GNinjaOption", 0)) {
            out.write(options.getBytes("UTF-8"));
        }
        Play game = new Play(null);
        game.frames(60);
        return game;
    }

    /** Whether a drag of dx pixels to the right on the left half starts the run. */
    private static boolean runs(Play game, float dx) throws Exception {
        game.touch("down", 200, 500, 0);
        game.frames(5);
        game.touch("move", 200 + dx, 500, 0);
        // The state is read right after the move, while the finger is still down. State 1 is
        // running.
        boolean run = game.view.player.actionState == 1;
        game.touch("up", 200 + dx, 500, 0);
        game.frames(30);
        return run;
    }

    /** Width of the level's 16x16 stone texture as loaded. */
    private static int stoneWidth(Play game) {
        TextureList textures = game.view.renderer.textureList;
        for (int i = 0; i < textures.size; i++) {
            if (textures.items[i].name.equals("stone.png")) {
                return textures.items[i].width;
            }
        }
        return -1;
    }

    @Test
    public void everySettingTakesEffect() throws Exception {
        Play game = start("TouchSensibility=200\nVibration=true\nTextureQuality=2\n"
                + "FrameRateLimit=30\nControlKnob=false\nVersion=3\n");
        // Less sensitive: a 60 px drag no longer runs, 150 px does.
        assertFalse(runs(game, 60));
        assertTrue(runs(game, 150));
        // A hit shakes the phone: the ninja is put on the spike trap at z 190.
        Vec3 spike = new Vec3();
        spike.set(0, 0, 190);
        game.view.player.stage.selectedBone.worldMatrix.setTranslationVector(spike);
        game.view.player.lastPosition.set(spike);
        game.frames(10);
        // The spike hurt the player, who starts with 200 stamina.
        assertTrue(game.view.player.health < 200);
        assertArrayEquals(game.view.vibrateShort, shadowOf(game.view.vibrator).getPattern());
        // TextureQuality 2 keeps the stone texture at 16 wide. The default loads it at 8.
        assertEquals(16, stoneWidth(game));
        // FrameRateLimit 30 gives 1/30 s per frame. The default is 1/60.
        assertEquals(1 / 30f, game.view.renderer.deltaSeconds, 0.002f);
        // No knobs, also not after the pause menu.
        assertFalse(game.view.leftKnob.hasFlag(2));
        // The knob must stay hidden after a pause and resume too.
        game.view.pause();
        game.view.resume();
        assertFalse(game.view.leftKnob.hasFlag(2));
        assertFalse(game.view.rightKnobBack.hasFlag(2));
    }

    @Test
    public void aBadValueKeepsTheDefaultsFromThere() throws Exception {
        // TouchSensibility and Vibration are read before the bad TextureQuality; vibration still
        // stays off, since the vibrator is only fetched after the last setting.
        Play game = start("TouchSensibility=100\nVibration=true\nTextureQuality=best\n"
                + "FrameRateLimit=30\nControlKnob=false\n");
        // With a sensitivity of 100, 40 px is too short and 60 px is enough.
        assertFalse(runs(game, 40));
        assertTrue(runs(game, 60));
        assertFalse(game.view.vibrationEnabled);
        assertNull(game.view.vibrator);
        assertEquals(8, stoneWidth(game));
        assertEquals(1 / 60f, game.view.renderer.deltaSeconds, 0.002f);
        assertTrue(game.view.leftKnob.hasFlag(2));
    }

    @Test
    public void withoutTouchSensibilityAllDefaults() throws Exception {
        // Without TouchSensibility, none of the other settings apply either.
        Play game = start("Vibration=true\nTextureQuality=2\nControlKnob=false\n");
        // At the default sensitivity, a 40 px drag already runs.
        assertTrue(runs(game, 40));
        assertNull(game.view.vibrator);
        assertEquals(8, stoneWidth(game));
        assertTrue(game.view.leftKnob.hasFlag(2));
    }
}
