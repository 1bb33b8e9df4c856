/*
 * Throws by swiping on the Play harness and watches the weapon slot, the HUD count, the player's
 * energy and the enemies. flying() counts a weapon's particles that have flag 2 set. The tests
 * cover paying with ammo, then with mana, then throwing nothing; a flat throw into an enemy's back
 * that hurts and then kills him; and a kunai the enemy dodges against a bomb whose blast still
 * hurts him.
 */
package com.jalnotra.ninja_duty_ep1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Throwing: shuriken, kunai and bomb spend ammo or mana, fly and hit; the bomb blasts. */
@RunWith(RobolectricTestRunner.class)
public class ThrowingTest {

    /**
     * A refused throw leaves this count unchanged, which is how the first test checks that nothing
     * flew.
     */
    static int flying(InventoryEntry weapon) {
        int n = 0;
        for (Camera c : weapon.item.particles) {
            n += (c.flags & 2) != 0 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void throwsSpendAmmoThenManaAndStopWhenNeitherPays() throws Exception {
        Play p = new Play(null);
        NinjaGLView v = p.view;
        PlayerCharacter player = v.player;
        InventoryEntry shuriken = player.slots.slots[0];
        p.frames(20);
        shuriken.count = 1; // one shuriken, as a supply pickup books it
        // The HUD count is set to match the one shuriken before the throw.
        v.shurikenItem.values.setFirst(1);

        // With one shuriken the throw spends it, and energy stays at the full 200.
        p.swipe(700, 400, 900, 400);
        assertEquals(0, shuriken.count);
        assertEquals("the HUD count follows the ammo", 0, v.shurikenItem.values.values[0]);
        assertEquals(200f, player.energy, 0f);
        Camera star = shuriken.item.particles[0];
        assertTrue((star.flags & 2) != 0);
        // The star's z is read now and again after 3 frames.
        float z = star.transform.values[14];
        p.frames(3);
        assertTrue("it flies the way of the swipe", star.transform.values[14] > z + 0.1f);

        p.frames(40);
        p.swipe(700, 400, 900, 400);
        // With no ammo left, the throw costs manaCost from the 200.
        assertEquals("without ammo it costs mana", 200f - shuriken.manaCost, player.energy, 0f);
        assertEquals("the HUD count never goes below 0", 0, v.shurikenItem.values.values[0]);

        p.frames(40);
        // Energy 1 is less than the shuriken's cost, so the swipe must throw nothing and charge
        // nothing.
        player.energy = 1f;
        int before = flying(shuriken);
        p.swipe(700, 400, 900, 400);
        assertEquals("nothing is thrown that cannot be paid", 1f, player.energy, 0f);
        assertEquals(before, flying(shuriken));
        assertEquals(0, v.shurikenItem.values.values[0]);
    }

    @Test
    public void aFlatThrowFliesThreeUnitsIntoAnEnemysBackAndCanKillHim() throws Exception {
        Play p = new Play(null);
        NinjaGLView v = p.view;
        Character ninja = v.enemies.items[0];
        // Stands 3.7 short of the ninja's z, with his back to the player.
        PickupTest.standAt(p, EnemyAiTest.z(ninja) - 3.7f);
        assertFalse("he stands with his back to the player", ninja.isFacingRight());
        p.sounds();
        // a flat 100 px swipe: speed 5 along (0, 0, 100), so it does not drop short of him
        p.swipe(900, 400, 1000, 400);
        p.frames(10);
        // Health drops from 110 by 5, within 0.1.
        assertEquals(110f - 5f, ninja.health, 0.1f);
        assertTrue("a pain voice", p.sounds().contains("ahh"));
        assertTrue("hit from behind, he turns round", ninja.isFacingRight());

        p.frames(40);
        ninja.health = 1f; // a worn-out enemy, turned away again
        // Clearing flag 2 turns him away again, as he was before the first hit.
        ninja.clearFlags(2);
        p.swipe(900, 400, 1000, 400);
        p.frames(10);
        assertTrue("the throw kills", ninja.health <= 0);
        assertTrue("his ky tag drops key 1", MeleeTest.key(v, 1) != null);
    }

    @Test
    public void aDodgingEnemyShrugsOffTheKunaiButNotTheBombBlast() throws Exception {
        Play p = new Play(null);
        NinjaGLView v = p.view;
        PlayerCharacter player = v.player;
        Character ninja = v.enemies.items[0];
        p.placePlayer(67.5f);
        // Waits up to 100 frames until the view's current enemy is this ninja.
        p.waitFor(() -> v.enemy == ninja, 100);
        p.sounds();
        float health = ninja.health;
        // activeItem 1 selects slot 1, the kunai; 2 below selects the bomb.
        player.activeItem = 1;
        p.swipe(700, 400, 900, 400);
        assertEquals("the kunai costs mana", 200f - player.slots.slots[1].manaCost, player.energy, 0f);
        p.frames(20);
        // actionState 8 is the dodge; his health stays the same and zing is heard.
        assertEquals("the enemy facing the throw dodges", 8, ninja.actionState);
        assertTrue("the kunai glances off", p.sounds().contains("zing"));
        assertEquals(health, ninja.health, 0f);

        p.frames(40);
        player.activeItem = 2;
        p.swipe(700, 400, 900, 400);
        // throwIndex is one past the particle just thrown, so throwIndex - 1 is the bomb in
        // flight.
        assertEquals("the bomb flies as camera kind 5", 5, player.slots.slots[2].item.particles[player.throwIndex - 1].kind);
        // Gives the blast up to 60 frames to lower his health.
        p.waitFor(() -> ninja.health < health, 60);
        assertTrue("its blast hurts the enemy all the same", ninja.health < health);
        assertTrue(p.sounds().contains("boom"));
    }
}
