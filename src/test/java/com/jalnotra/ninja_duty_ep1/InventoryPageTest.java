package com.jalnotra.ninja_duty_ep1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The inventory page of the pause menu: 4x3 slots of 108x112 from (533, 60) in the 1024x512 menu,
 * drawn 1.25 x 1.40625 larger on the 1280x720 screen; page arrows at (507, 219) and (990, 219).
 */
@RunWith(RobolectricTestRunner.class)
public class InventoryPageTest {

    /**
     * Menu coordinates are scaled to the screen: 1280 / 1024 = 1.25 and 720 / 512 = 1.40625.
     */
    private static void tap(Play game, float menuX, float menuY) {
        game.touch("down", menuX * 1.25f, menuY * 1.40625f, 0);
        game.touch("up", menuX * 1.25f, menuY * 1.40625f, 0);
    }

    private static void tapSlot(Play game, int slot) {
        // Taps 48 px into the slot: slot 5 is column 1, row 1, which is (689, 220) in the menu.
        tap(game, 533 + slot % 4 * 108 + 48, 60 + slot / 4 * 112 + 48);
    }

    /** Adds a potion (type 1 stamina, 2 mana, worth 100) to the inventory, as a load does. */
    private static GameObject potion(NinjaGLView view, int type) {
        // The spawned pickup is the last entry of trapList, which is why it is taken from there.
        view.spawnPickup("", type, 0, 0, 1500, false);
        GameObject item = view.trapList.items[view.trapList.count - 1];
        view.player.inventory.add(item);
        return item;
    }

    @Test
    public void drinkChooseWeaponTurnPages() throws Exception {
        Play game = new Play(null);
        NinjaGLView view = game.view;
        PlayerCharacter p = view.player;
        game.frames(60);
        GameObject stamina = potion(view, 1);
        for (int i = 0; i < 9; i++) {
            potion(view, 2);
        }
        // 3 items held at start plus 10 potions; the stamina potion, added first, sits in slot 3.
        assertEquals(13, p.inventory.count);
        // Opens the pause menu with the pause button.
        game.touch("down", 650, 50, 0);
        game.touch("up", 650, 50, 0);
        game.frames(1);

        // A stamina potion fills what is missing and keeps the rest ...
        p.health = 150;
        tapSlot(game, 3);
        // Stamina tops out at 200: 150 + 50 used, which leaves 50 in the potion.
        assertEquals(200, p.health, 0f);
        assertSame(stamina, p.inventory.items[3]);
        assertEquals(50, stamina.values.values[0]);
        // ... and is used up when all of it fits. The mana potion moving up is kept at full mana.
        p.health = 120;
        tapSlot(game, 3);
        // 120 + 50 = 170, so the whole potion is used and the count drops to 12.
        assertEquals(170, p.health, 0f);
        assertEquals(12, p.inventory.count);
        // At full mana (200), tapping the mana potion leaves the count unchanged.
        p.energy = 200;
        tapSlot(game, 3);
        assertEquals(12, p.inventory.count);

        // Turning to page 2 of 2 (13 items): its first slot is item 12, a mana potion.
        potion(view, 2);
        p.energy = 50;
        // With 13 items there are 2 pages; the second tap on the right arrow stays on page 2.
        tap(game, 990, 219);
        tap(game, 990, 219);
        tapSlot(game, 0);
        // 50 + 100 = 150 from one mana potion.
        assertEquals(150, p.energy, 0f);
        assertEquals(12, p.inventory.count);
        // Back on page 1, the kunai (slot 1) becomes the throwing weapon.
        tap(game, 507, 219);
        tapSlot(game, 1);
        assertEquals(1, p.activeItem);
        assertEquals(0, p.throwIndex);

        // After Continue a swipe toward the facing side throws a kunai: with no kunai left it
        // costs 1 mana, where a shuriken costs 2.
        tap(game, 835, 451);
        game.frames(2);
        game.touch("down", 900, 400, 0);
        game.touch("move", 1000, 400, 0);
        game.touch("up", 1000, 400, 0);
        // 150 - 1 = 149, the mana cost of a kunai with none left.
        assertEquals(149, p.energy, 0f);
    }
}
