package com.jalnotra.ninja_duty_ep1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The level's chest (Index=2) opens with the key of the same Index and spawns its items. */
@RunWith(RobolectricTestRunner.class)
public class ChestTest {

    @Test
    public void opensWithItsKeyOnlyAndSpawnsItsItems() throws Exception {
        Play game = new Play(null);
        PlayerCharacter player = game.view.player;
        GameObject chest = PickupTest.find(game, "forziere");
        float chestZ = chest.stage.selectedBone.worldMatrix.values[14];
        int objects = game.view.trapList.count;

        // Without a key, and with the red ninja's key (ky=1), the chest stays shut.
        PickupTest.standAt(game, chestZ);
        // Places a key labelled ky=1 five units before the chest. Standing there picks it up.
        game.view.spawnPickup("Red_Ninja Level=1 Actor=-1 ky=1", -1, 0, 0, chestZ - 5, true);
        PickupTest.standAt(game, chestZ - 5);
        assertEquals("3:0 4:0 5:0 7:1", PickupTest.inventory(player));
        PickupTest.standAt(game, chestZ);
        assertFalse(chest.hasState(2048));
        // The inventory is the same before and after, so the wrong key is not used up.
        assertEquals("3:0 4:0 5:0 7:1", PickupTest.inventory(player));
        game.sounds();

        // The level's key Index=2 opens it: the key is used up, the lid opens and the items of
        // the chest's label (sta, man) come out and are taken at once.
        PickupTest.takeLevelPickup(game, "key");
        // Health is pinned at 100, so the 200 asserted below shows the chest's items adding
        // exactly 100.
        player.health = 100;
        PickupTest.standAt(game, chestZ);
        assertTrue(chest.hasState(2048));
        assertTrue(game.sounds().contains("forziere"));
        // Three objects are added. Only those at offsets 1 and 2 are checked by model name.
        assertEquals(objects + 3, game.view.trapList.count);
        assertEquals("models/stamina.M3D", game.view.trapList.items[objects + 1].stage.name);
        assertEquals("models/mana.M3D", game.view.trapList.items[objects + 2].stage.name);
        assertEquals(200, player.health, 0);
        assertEquals("3:0 4:0 5:0 7:1 2:100", PickupTest.inventory(player));
    }
}
