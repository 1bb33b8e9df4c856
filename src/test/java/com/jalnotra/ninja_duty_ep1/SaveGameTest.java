/*
 * Checks SaveGame's saveGame, loadGame and fileExists against a live NinjaGLView built by Play.
 * One test saves, scrambles player, enemy and pickup state, loads, and checks every value came
 * back, including a dropped key that only the save knows of. Another covers the refused saves and
 * a load of a missing file, which writes the file from the current state first. The last cuts a
 * save file in half and expects the load to fail.
 */
package com.jalnotra.ninja_duty_ep1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pause menu's Save and Load, the checkpoints and the start-up saves rest on SaveGame. */
@RunWith(RobolectricTestRunner.class)
public class SaveGameTest {

    /**
     * Reads the translation column of the selected bone's world matrix, where x, y and z sit at
     * indexes 12, 13 and 14.
     */
    static float[] at(GameObject o) {
        float[] m = o.stage.selectedBone.worldMatrix.values;
        return new float[] {m[12], m[13], m[14]};
    }

    @Test
    public void loadRestoresWhatSaveWroteAndRespawnsDroppedPickups() throws Exception {
        Play game = new Play(null);
        NinjaGLView v = game.view;
        PlayerCharacter p = v.player;
        Vec3 spot = new Vec3();
        spot.set(0.5f, 2f, 40f);
        // The bone and lastPosition both get the same spot, so the saved position does not depend
        // on which of them saveGame reads.
        p.stage.selectedBone.worldMatrix.setTranslationVector(spot);
        p.lastPosition.set(spot);
        p.health = 55;
        p.energy = 33;
        p.maxHealth = 120;
        p.level = 3;
        p.score = 777;
        p.inventory.items[1].values.values[0] = 4;
        Character enemy = v.enemies.items[1];
        enemy.health = 17;
        enemy.score = 250;
        v.spawnPickup("sta", 1, 0, 1, 30, false);
        GameObject potion = v.trapList.items[v.trapList.count - 1];
        // The spawned potion moves into the inventory, taking it to four entries, and the load
        // must put this same object back at index 3.
        p.inventory.add(potion);                       // a potion in the inventory
        v.spawnPickup("ky=2", 7, 0, 1, 50, false);   // a key dropped on the floor
        // The key's position is kept to compare with the one the load spawns.
        float[] keyAt = at(v.trapList.items[v.trapList.count - 1]);
        int pickups = v.trapList.count;
        assertTrue(SaveGame.saveGame("SaveGame", v));

        p.health = 1;
        p.energy = 0;
        p.maxHealth = 190;
        p.level = 1;
        p.score = 0;
        // Three entries, as in a fresh game, so the potion has to be restored by the load.
        p.inventory.count = 3;
        p.inventory.items[1].values.values[0] = 0;
        enemy.health = 100;
        enemy.score = 0;
        // Removing the last trapList entry drops the key, so the load has to spawn it again with
        // itemType 7, value 2 and the same position.
        v.trapList.count -= 1;   // as in a fresh game, where the dropped key does not exist
        assertTrue(SaveGame.loadGame("SaveGame", v));

        // Worked example: the saved spot 0.5, 2, 40 comes back as 0, 2.4, 40.
        assertArrayEquals("x is put on the 0 plane and y raised by 0.4", new float[] {0, 2.4f, 40},
                at(p), 1e-5f);
        assertEquals(55, p.health, 0);
        assertEquals(33, p.energy, 0);
        assertEquals(120, p.maxHealth, 0);
        assertEquals(3, p.level, 0);
        assertEquals(777, p.score);
        assertEquals(4, p.inventory.count);
        assertEquals(4, p.inventory.items[1].values.values[0]);
        assertSame(potion, p.inventory.items[3]);
        assertEquals(17, enemy.health, 0);
        assertEquals(250, enemy.score);
        assertEquals(pickups, v.trapList.count);
        GameObject key = v.trapList.items[pickups - 1];
        assertEquals(7, key.itemType);
        assertEquals(2, key.values.values[0]);
        assertArrayEquals(keyAt, at(key), 1e-5f);
    }

    @Test
    public void saveIsRefusedWhenTheGameIsOverOrEndedAndLoadWritesAMissingFileFirst() throws Exception {
        NinjaGLView v = new Play(null).view;
        PlayerCharacter p = v.player;
        // State 2 is game over and state 4 the end of the episode; each, like health 0, makes
        // saveGame return false without writing the file.
        p.addState(2);
        assertFalse("game over", SaveGame.saveGame("Refused", v));
        // While state 2 is set, loading a missing file also fails.
        assertFalse("nothing to load and nothing written", SaveGame.loadGame("Refused", v));
        p.clearState(2);
        p.addState(4);
        assertFalse("end of the episode", SaveGame.saveGame("Refused", v));
        p.clearState(4);
        p.health = 0;
        assertFalse("no stamina left", SaveGame.saveGame("Refused", v));
        assertFalse(SaveGame.fileExists("Refused", v.getContext()));

        p.health = 80;
        float z = at(p)[2];
        // With play allowed, loading the missing Fresh file writes it from the current state and
        // reads it back, so health 80 and z stay as they were.
        assertTrue(SaveGame.loadGame("Fresh", v));
        assertTrue(SaveGame.fileExists("Fresh", v.getContext()));
        assertEquals(80, p.health, 0);
        assertEquals(z, at(p)[2], 1e-5f);
    }

    @Test
    public void loadOfASaveThatEndsEarlyFails() throws Exception {
        NinjaGLView v = new Play(null).view;
        assertTrue(SaveGame.saveGame("SaveGame", v));
        File f = v.getContext().getFileStreamPath("SaveGame");
        byte[] all = Files.readAllBytes(f.toPath());
        // Keeps only the first half of the bytes, so the reader runs out before the data it
        // expects.
        Files.write(f.toPath(), Arrays.copyOf(all, all.length / 2));
        assertFalse(SaveGame.loadGame("SaveGame", v));
    }
}
