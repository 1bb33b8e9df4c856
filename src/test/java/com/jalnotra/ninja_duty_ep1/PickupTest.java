package com.jalnotra.ninja_duty_ep1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The player walks onto pickups of the level and enemy drops, which change stats or inventory. */
@RunWith(RobolectricTestRunner.class)
public class PickupTest {
    Play game;
    PlayerCharacter player;

    @Before
    public void setUp() throws Exception {
        game = new Play(null);
        player = game.view.player;
    }

    static GameObject find(Play game, String model) {
        for (int i = 0; i < game.view.trapList.count; i++) {
            // Level pickups are found by the file name of their model.
            if (game.view.trapList.items[i].stage.name.equals("models/" + model + ".M3D")) {
                return game.view.trapList.items[i];
            }
        }
        // Fails the test with the model name when no such pickup exists.
        throw new AssertionError(model);
    }

    /** Puts the player on the floor at depth z, as SaveGame's load places him, and plays on. */
    static void standAt(Play game, float z) throws Exception {
        Vec3 v = new Vec3();
        // The player is placed 0.3 before the pickup so that the following frames walk onto it.
        v.set(0, 0, z - 0.3f);
        game.view.player.stage.selectedBone.worldMatrix.setTranslationVector(v);
        game.view.player.lastPosition.set(v);
        game.frames(10);
    }

    static void takeLevelPickup(Play game, String model) throws Exception {
        GameObject pickup = find(game, model);
        standAt(game, pickup.stage.selectedBone.worldMatrix.values[14]);
        // State 2048 marks a pickup as taken.
        assertTrue(model + " taken", pickup.hasState(2048));
    }

    /** The inventory as the pause menu lists it: type:amount. */
    static String inventory(PlayerCharacter player) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < player.inventory.count; i++) {
            s.append(i == 0 ? "" : " ").append(player.inventory.items[i].itemType).append(':')
                    .append(player.inventory.items[i].values.values[0]);
        }
        return s.toString();
    }

    @Test
    public void potionsFillStatsAndStoreTheOverflow() throws Exception {
        // 150 of 200 stamina: a potion of 100 fills it, and 50 goes to the inventory.
        player.health = 150;
        takeLevelPickup(game, "stamina");
        assertEquals(player.maxHealth, player.health, 0);
        // Types 3, 4 and 5 are held from the start at 0. The 50 stamina left over is stored as
        // type 1.
        assertEquals("3:0 4:0 5:0 1:50", inventory(player));
        assertTrue(game.sounds().contains("bag"));

        // At full mana the whole potion is stored.
        takeLevelPickup(game, "mana");
        assertEquals("3:0 4:0 5:0 1:50 2:100", inventory(player));

        // An enemy's drop (its label says "sta") adds to the stored stamina, not to mana.
        game.view.spawnPickup("Lizard Level=1 Actor=-1 sta", -1, 0, 0, 300, true);
        standAt(game, 300);
        // 50 stored plus the drop's 100.
        assertEquals("3:0 4:0 5:0 1:150 2:100", inventory(player));
        player.energy = 190;
        // At 190 of 200 mana, 10 fills it and 90 is added to the stored 100.
        game.view.spawnPickup("Ranger Level=2 Actor=-1 man", -1, 0, 0, 320, true);
        standAt(game, 320);
        assertEquals(player.maxEnergy, player.energy, 0);
        assertEquals("3:0 4:0 5:0 1:150 2:190", inventory(player));
    }

    @Test
    public void suppliesKeysAndPowerUps() throws Exception {
        takeLevelPickup(game, "supply");
        assertEquals("3:50 4:10 5:5", inventory(player));
        // Slot 0 shows the 50 held of type 3.
        assertEquals(50, player.slots.slots[0].count);

        takeLevelPickup(game, "key");
        assertEquals("3:50 4:10 5:5 7:2", inventory(player));

        // A power-up raises the maximum by 5 percent, fills it and pays its points.
        int money = player.score;
        float max = player.maxHealth;
        player.health = 20;
        takeLevelPickup(game, "powerup_sta");
        assertEquals(max * 1.05f, player.maxHealth, 0.01f);
        assertEquals(player.maxHealth, player.health, 0);
        assertEquals(money + 100, player.score);

        // A taken pickup is gone: standing there again changes nothing.
        standAt(game, find(game, "supply").stage.selectedBone.worldMatrix.values[14]);
        assertEquals(50, player.slots.slots[0].count);
        // The taken pickup's bone no longer has flag 2, so it is no longer shown.
        assertFalse(find(game, "supply").stage.selectedBone.hasFlag(2));
    }
}
