package com.jalnotra.ninja_duty_ep1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The inventory shows 12 items a page: (count + 11) / 12 pages, at least one. */
@RunWith(RobolectricTestRunner.class)
public class InventoryPagingTest {
    Play game;

    void tap(float x, float y) throws Exception {
        game.touch("down", x, y, 0);
        game.frames(1);
        game.touch("up", x, y, 0);
        game.frames(1);
    }

    /**
     * Fills the inventory with the same potion object and resets the private page field to 0
     * through reflection, so every case starts on page 1.
     */
    int pageAfter(int items, String... arrows) throws Exception {
        PlayerCharacter p = game.view.player;
        GameObject potion = p.inventory.items[0];
        p.inventory.count = 0;
        for (int i = 0; i < items; i++) {
            p.inventory.add(potion);
        }
        Field page = InventoryHud.class.getDeclaredField("page");
        page.setAccessible(true);
        page.setInt(game.view.pauseMenu, 0);
        for (String arrow : arrows) {
            // 990 × 1.25 = 1237.5, 507 × 1.25 = 633.75 and 219 × 1.40625 ≈ 308, which is where
            // these screen taps come from.
            tap(arrow.equals("right") ? 1240 : 634, 307);   // the arrows at the menu's middle height
        }
        return page.getInt(game.view.pauseMenu);
    }

    @Test
    public void theRightArrowOpensOnlyPagesThatHoldItems() throws Exception {
        game = new Play(null);
        tap(640, 50);   // the pause button at the top centre opens the menu
        assertTrue(game.view.paused);
        assertEquals("no items: one page", 0, pageAfter(0, "right"));
        assertEquals("12 items fill exactly one page", 0, pageAfter(12, "right"));
        assertEquals("13 items: page 2 and no third", 1, pageAfter(13, "right", "right"));
        // Two left taps from page 2 stop at page 1.
        assertEquals(0, pageAfter(13, "right", "left", "left"));
        // the second finger moving on after the first one, the tracked one, lifted
        game.touch("down", 700, 300, 0);
        game.touch("down", 800, 300, 1);
        game.touch("up", 700, 300, 0);
        game.touch("move", 810, 300, 1);
        game.touch("up", 810, 300, 1);
        assertTrue(game.view.paused);
    }
}
