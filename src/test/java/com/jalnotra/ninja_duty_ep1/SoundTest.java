/*
 * Checks which sounds the game plays, and at what rate, from the Play harness's sound log and the
 * shadowed SoundPool's playbacks. heard() turns the log into a set of names, rates() gathers
 * playback rates through reflection, and options() writes the options file before a game is built
 * so its settings take effect. The first test walks, runs and presses pause-menu buttons; the
 * second waits for a spike trap and then fights an enemy until a pain voice and a vibration have
 * both been recorded.
 */
package com.jalnotra.ninja_duty_ep1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

/** Sounds on the game's events (footsteps, traps, hits) and vibration when the options ask for it. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {

    /**
     * Hearing any one of these names during the fight counts as a pain voice.
     */
    static final Set<String> VOICES = new HashSet<>(Arrays.asList("ahh", "oh", "mmh", "uh", "presa"));

    /** The sounds played since the last call, by name. */
    static Set<String> heard(Play game) throws Exception {
        Set<String> s = new HashSet<>();
        for (String w : game.sounds().split(" ")) {
            // Strips a trailing x and digits, so step and stepx3 both count as step.
            s.add(w.replaceAll("x[0-9]+$", ""));
        }
        // An empty log splits into one empty string, which is removed so silence gives an empty
        // set.
        s.remove("");
        return s;
    }

    /** The playback rates of the sounds played since the last heard(). */
    static Set<Float> rates(Play game) throws Exception {
        // soundPool is private, so it is read by reflection and wrapped in its Robolectric shadow.
        Field f = SoundPlayer.class.getDeclaredField("soundPool");
        f.setAccessible(true);
        ShadowSoundPool pool = shadowOf((SoundPool) f.get(game.view.soundPlayer));
        Set<Float> r = new HashSet<>();
        // Every public field of R.raw is a raw resource id, so playbacks of all of them are
        // gathered whatever their name.
        for (Field raw : R.raw.class.getFields()) {
            for (ShadowSoundPool.Playback b : pool.getResourcePlaybacks(raw.getInt(null))) {
                r.add(b.rate);
            }
        }
        return r;
    }

    static void options(String text) throws Exception {
        // Mode 0 is Context.MODE_PRIVATE, which replaces any existing file.
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("D3GNinjaOption", 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void footstepsFollowTheWalkAndAlternateWhenRunning() throws Exception {
        Play game = new Play(null);
        game.placePlayer(12f);
        game.frames(30);
        // Called only to empty the log, so the walk's sounds are compared on their own.
        heard(game);
        // Holding the touch at one point walks; dragging it 200 px to the right then runs, and the
        // run steps alternate left and right.
        game.touch("down", 200, 500, 0);
        game.frames(100);
        assertEquals("one step a walk cycle", Collections.singleton("step"), heard(game));
        game.touch("move", 400, 500, 0);
        game.frames(220);
        game.touch("up", 400, 500, 0);
        assertEquals("at the normal rate", Collections.singleton(1f), rates(game));
        assertEquals("left and right run steps", new HashSet<>(Arrays.asList("step_run", "step_run_r")), heard(game));
        // the pause menu's buttons click
        game.touch("down", 640, 50, 0);
        game.touch("up", 640, 50, 0);
        game.touch("down", 494, 634, 0);
        assertEquals(Collections.singleton(1f), rates(game));
        assertEquals(Collections.singleton("click_b"), heard(game));
    }

    @Test
    public void trapsAndHitsSoundAndHitsVibrateWhenTheOptionsAsk() throws Exception {
        // Written before new Play so the game reads Vibration=true when it starts.
        options("TouchSensibility=60\nVibration=true\n");
        Play game = new Play(null);
        // a spike trap next to the player sounds as it strikes
        game.placePlayer(188f);
        Set<String> s = new HashSet<>();
        // Polls in steps of 10 frames, up to 300, stopping as soon as trap_spike is heard.
        for (int i = 0; i < 300 && !s.contains("trap_spike"); i += 10) {
            game.frames(10);
            s.addAll(heard(game));
        }
        assertTrue(s.contains("trap_spike"));
        // Empties the vibration log so only vibrations from the fight are counted.
        game.vibrations();

        // fighting the red ninja: pain voices and a vibration on each hit
        game.placePlayer(69.2f);
        game.frames(40);
        s.clear();
        String vibrations = "";
        // Up to ten swipes, each followed by 40 frames, stopping once a pain voice and some
        // vibration have both been recorded.
        for (int i = 0; i < 10 && (Collections.disjoint(s, VOICES) || vibrations.isEmpty()); i++) {
            game.swipe(900, 400, 1000, 400);
            game.frames(40);
            s.addAll(heard(game));
            vibrations += game.vibrations();
        }
        assertFalse("a pain voice", Collections.disjoint(s, VOICES));
        assertFalse(vibrations.isEmpty());
    }
}
