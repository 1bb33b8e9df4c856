/*
 * Stands in for the Android host so the game can run under Robolectric. The constructor builds
 * MainActivity, calls the renderer's surface callbacks and draws frames until the renderer reports
 * ready. frames() copies the GL thread's order: it lets queued events run, draws, then advances
 * the main looper. swipe, runRight and strikeUntil are all built from touch(), which keeps the
 * fingers that are down in pointers and turns them into multi-pointer MotionEvents. sounds() and
 * vibrations() report only what happened since their last call, and status() calls both, so
 * calling status also consumes them.
 */
package com.jalnotra.ninja_duty_ep1;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowVibrator;

/**
 * Plays the host's part for the game under Robolectric: builds MainActivity, calls the renderer as
 * the GL thread would, and sends touches to the view. Used by the play session and the tests.
 */
public class Play {
    ActivityController<MainActivity> controller;
    NinjaGLView view;
    /**
     * These are the fingers now down, as id to {x, y}. Insertion order gives each pointer's index
     * in the event, which follows the order the fingers were pressed.
     */
    final Map<Integer, float[]> pointers = new LinkedHashMap<>();
    /**
     * This is set when the first finger goes down and shared by every event of the gesture, as
     * MotionEvent expects.
     */
    long downTime;
    /**
     * These two fields hold the vibrator state last seen by vibrations(), so that an unchanged
     * state is not reported again.
     */
    long[] lastPattern;
    long lastMillis;

    /** Builds the activity and runs the surface callbacks and frames until the level is loaded. */
    Play(Bundle state) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class);
        // A saved Bundle, passed in by recreate(), is handed to setup so the activity restores
        // from it.
        controller = state == null ? controller.setup() : controller.setup(state);
        view = controller.get().view;
        view.renderer.onSurfaceCreated(null, null);
        view.renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
        // The constructor waits at most 120 seconds for ready, then goes on even if loading has
        // not finished.
        long end = System.currentTimeMillis() + 120000;
        while (!view.renderer.ready && System.currentTimeMillis() < end) {
            frames(1);
            Thread.sleep(5);
        }
        frames(2);
    }

    void frames(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            // the GL thread runs the events queued for it before it draws a frame
            java.util.concurrent.CountDownLatch queued = new java.util.concurrent.CountDownLatch(1);
            // The latch's task is queued behind any earlier events, so its countdown means those
            // events have run. await's result is ignored, so after 5 seconds the frame is drawn
            // anyway.
            view.queueEvent(queued::countDown);
            queued.await(5, java.util.concurrent.TimeUnit.SECONDS);
            view.renderer.onDrawFrame(null);
            // This advances 16 ms of main-thread time per frame, about 60 frames a second, so work
            // posted to the main looper runs.
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /** Puts the player on the level's line at depth z, as SaveGame's load does. */
    void placePlayer(float z) {
        Vec3 v = new Vec3();
        v.set(0f, 1.3f, z);
        view.player.stage.selectedBone.worldMatrix.setTranslationVector(v);
        view.player.lastPosition.set(v);
    }

    /** Runs right for n frames and returns the highest the player's root went. */
    float runRight(int n) throws InterruptedException {
        touch("down", 200, 500, 0);
        touch("move", 400, 500, 0);
        float top = 0;
        for (int i = 0; i < n; i++) {
            frames(1);
            // Index 13 is the y of the root's translation, beside the z at index 14 that the tests
            // read.
            top = Math.max(top, view.player.stage.selectedBone.worldMatrix.values[13]);
        }
        // The finger is lifted only after all n frames, so the run lasts the whole loop.
        touch("up", 400, 500, 0);
        return top;
    }

    /** A one-finger swipe from (x0, y0) to (x1, y1), two frames per step. */
    void swipe(float x0, float y0, float x1, float y1) throws InterruptedException {
        touch("down", x0, y0, 0);
        frames(2);
        touch("move", x1, y1, 0);
        frames(2);
        touch("up", x1, y1, 0);
    }

    /** Draws frames, five at a time, until f holds or maxFrames have passed. */
    void waitFor(java.util.function.BooleanSupplier f, int maxFrames) throws InterruptedException {
        // The condition is checked only between batches of five frames, so up to four frames may
        // pass after it holds. For example, maxFrames 200 gives at most 40 batches.
        for (int i = 0; i < maxFrames && !f.getAsBoolean(); i += 5) {
            frames(5);
        }
    }

    /** Strikes at an enemy on the player's right (dy > 0 strikes low) until f holds. */
    void strikeUntil(int dy, java.util.function.BooleanSupplier f) throws InterruptedException {
        // This makes at most 12 attempts of 44 frames each, then returns without failing; callers
        // assert the outcome themselves.
        for (int i = 0; i < 12 && !f.getAsBoolean(); i++) {
            swipe(900, 400, 1000, 400 + dy);
            frames(40);
        }
    }

    /**
     * For "down" and "up" with several fingers, the pointer's index is packed into the action. For
     * example, finger 1 going down while finger 0 is held gives index 1 and ACTION_POINTER_DOWN |
     * 1 << 8. An "up" for an id that is not down throws NullPointerException, and a "move" for a
     * new id adds it without any down event.
     */
    void touch(String kind, float x, float y, int id) {
        long now = SystemClock.uptimeMillis();
        int action;
        if (kind.equals("move")) {
            pointers.put(id, new float[] {x, y});
            action = MotionEvent.ACTION_MOVE;
        } else {
            if (kind.equals("down")) {
                if (pointers.isEmpty()) {
                    downTime = now;
                }
                pointers.put(id, new float[] {x, y});
            } else {
                // The lifting finger stays in the event at its final position and is removed only
                // after dispatch, because Android's up events still include that pointer.
                pointers.get(id)[0] = x;
                pointers.get(id)[1] = y;
            }
            int index = Arrays.asList(pointers.keySet().toArray()).indexOf(id);
            boolean only = pointers.size() == 1;
            action = (kind.equals("down") ? (only ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN)
                    : (only ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP))
                    | (only ? 0 : index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        }
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers.size()];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers.size()];
        int i = 0;
        for (Map.Entry<Integer, float[]> p : pointers.entrySet()) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = p.getKey();
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = p.getValue()[0];
            coords[i].y = p.getValue()[1];
            i++;
        }
        // The trailing arguments are the meta state, button state, x and y precision of 1, device
        // id, edge flags, source and flags.
        MotionEvent e = MotionEvent.obtain(downTime, now, action, pointers.size(), props, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(e);
        // obtain takes the event from a pool, so it is returned once it has been dispatched.
        e.recycle();
        if (kind.equals("up")) {
            pointers.remove(id);
        }
    }

    /** Writes the bitmaps of the HUD textures that are shown now. */
    void shot(File dir) throws Exception {
        dir.mkdirs();
        SkeletonList overlays = view.renderer.overlayList;
        for (int i = 0; i < overlays.count; i++) {
            for (int j = 0; j < overlays.skeletons[i].bones.count; j++) {
                // Every bone of every overlay skeleton is cast to CanvasTexture, so any other type
                // there throws ClassCastException.
                CanvasTexture t = (CanvasTexture) overlays.skeletons[i].bones.items[j];
                Bitmap b = t.buffer;
                if (t.hasFlag(2) && b != null) {
                    try (OutputStream out = new FileOutputStream(new File(dir, t.name + ".png"))) {
                        b.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                }
            }
        }
    }

    String status() throws Exception {
        PlayerCharacter p = view.player;
        // The view's player is null until the level has loaded.
        if (p == null) {
            return "loading";
        }
        Vec3 pos = new Vec3();
        p.stage.selectedBone.worldMatrix.getTranslation(pos);
        StringBuilder inv = new StringBuilder();
        for (int i = 0; i < p.inventory.count; i++) {
            inv.append(i == 0 ? "" : " ").append(p.inventory.items[i].itemType).append(':')
                    .append(p.inventory.items[i].values.values[0]);
        }
        int alive = 0;
        for (int i = 0; i < view.enemies.count; i++) {
            alive += view.enemies.items[i].health > 0 ? 1 : 0;
        }
        return String.format(java.util.Locale.ROOT,
                "pos=(%.2f %.2f %.2f) state=%d stamina=%.0f/%.0f mana=%.0f/%.0f level=%d score=%d"
                        + " inventory=[%s] enemies=%d/%d paused=%b cutscene=%b sounds=[%s] vibrations=[%s] files=%s",
                pos.x, pos.y, pos.z, p.actionState, p.health, p.maxHealth, p.energy, p.maxEnergy,
                (int) p.level, p.score, inv, alive, view.enemies.count, view.paused,
                view.stageRunner.active, sounds(), vibrations(),
                Arrays.toString(view.getContext().fileList()));
    }

    String sounds() throws Exception {
        // soundPool is a private field of SoundPlayer, so reflection reaches it in order to get
        // its Robolectric shadow.
        Field f = SoundPlayer.class.getDeclaredField("soundPool");
        f.setAccessible(true);
        ShadowSoundPool pool = shadowOf((SoundPool) f.get(view.soundPlayer));
        StringBuilder s = new StringBuilder();
        // Each field of R.raw is taken as a sound resource id. A sound played three times is
        // listed as its name followed by "x3".
        for (Field raw : R.raw.class.getFields()) {
            int n = pool.getResourcePlaybacks(raw.getInt(null)).size();
            if (n > 0) {
                s.append(s.length() == 0 ? "" : " ").append(raw.getName()).append(n > 1 ? "x" + n : "");
            }
        }
        // Clearing the recorded playbacks means the next call lists only newer sounds.
        pool.clearPlayed();
        return s.toString();
    }

    String vibrations() {
        if (view.vibrator == null) {
            return "";
        }
        ShadowVibrator v = shadowOf(view.vibrator);
        String s = "";
        // The pattern is compared by reference, so a new pattern array or a different duration
        // counts as a change. A state seen before returns "".
        if (v.getPattern() != lastPattern || v.getMilliseconds() != lastMillis) {
            s = v.getPattern() != null ? Arrays.toString(v.getPattern()) : v.getMilliseconds() + "ms";
        }
        lastPattern = v.getPattern();
        lastMillis = v.getMilliseconds();
        return s;
    }

    /** The activity re-created with its saved state, as Android does after a pause. */
    Play recreate() throws Exception {
        Bundle state = new Bundle();
        // The old activity is saved, paused, stopped and destroyed before a new Play is built from
        // its Bundle, so only the returned Play should be used afterwards.
        controller.saveInstanceState(state).pause().stop().destroy();
        return new Play(state);
    }
}
