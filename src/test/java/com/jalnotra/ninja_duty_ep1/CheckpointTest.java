/*
 * Plays a real Play game under Robolectric and observes its effects through the files dir and the
 * stage runner. checkpointZ finds where a numbered checkpoint stands, and dialogue reads the text
 * the stage runner shows. The test checks one checkpoint, then taps until its line closes before
 * moving to the next.
 */
package com.jalnotra.ninja_duty_ep1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Stepping on a checkpoint saves the game as "Checkpoint" and shows the checkpoint's dialogue. */
@RunWith(RobolectricTestRunner.class)
public class CheckpointTest {

    /**
     * Scans the renderer's sprites for a checkpoint model whose GameObject values[0] equals index,
     * and returns its selected bone's world z. If none matches, it fails with an AssertionError
     * naming the index.
     */
    static float checkpointZ(Play game, int index) {
        SkeletonList models = game.view.renderer.spriteList;
        for (int i = 0; i < models.count; i++) {
            Skeleton s = models.skeletons[i];
            if (s.name.equals("models/checkpoint.M3D") && s.userData instanceof GameObject
                    && ((GameObject) s.userData).values.values[0] == index) {
                return s.selectedBone.worldMatrix.values[14];
            }
        }
        throw new AssertionError("checkpoint " + index);
    }

    static String dialogue(Play game) {
        // Casts the first event of group 0 to PaintedEntity, so another event type throws
        // ClassCastException.
        return ((PaintedEntity) StageRunner.firstEventOf(game.view.stageRunner.getGroup(0))).name;
    }

    @Test
    public void savesAndShowsItsLine() throws Exception {
        Play game = new Play(null);
        File saved = new File(game.view.getContext().getFilesDir(), "Checkpoint");
        // The file must be absent first, so its presence later proves the checkpoint saved it.
        assertFalse(saved.exists());

        PickupTest.standAt(game, checkpointZ(game, 2));
        assertTrue(saved.exists() && saved.length() > 0);
        assertTrue(game.view.stageRunner.active);
        assertEquals(game.view.getResources().getString(R.string.dialog02), dialogue(game));

        // Standing on it again neither saves again nor restarts the line.
        assertTrue(saved.delete());
        // Ten more frames still standing on the checkpoint must not recreate the deleted file.
        game.frames(10);
        assertFalse(saved.exists());

        // A tap closes the line; the next checkpoint saves again, with its own line.
        for (int i = 0; i < 10 && game.view.stageRunner.active; i++) {
            game.touch("down", 640, 360, 0);
            game.frames(2);
            game.touch("up", 640, 360, 0);
            game.frames(5);
        }
        assertFalse(game.view.stageRunner.active);
        PickupTest.standAt(game, checkpointZ(game, 3));
        assertTrue(saved.exists());
        assertEquals(game.view.getResources().getString(R.string.dialog03), dialogue(game));
    }
}
