package com.jalnotra.ninja_duty_ep1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Melee: a right-half swipe toward a locked enemy strikes it; a kill scores and drops its tags. */
@RunWith(RobolectricTestRunner.class)
public class MeleeTest {

    /** The dropped key with this number, lying in the level or already picked up. */
    static GameObject key(NinjaGLView v, int number) {
        for (GameObjectList list : new GameObjectList[] {v.trapList, v.player.inventory}) {
            for (int i = 0; i < list.count; i++) {
                // Keys are items of type 7, and their first value is the key number.
                if (list.items[i].itemType == 7 && list.items[i].values.values[0] == number) {
                    return list.items[i];
                }
            }
        }
        return null;
    }

    @Test
    public void swipeNearAnEnemyHitsItAndAKillScoresAndDropsItsKey() throws Exception {
        Play p = new Play(null);
        NinjaGLView v = p.view;
        Character ninja = v.enemies.items[0];
        // This ky tag in the label is what makes the kill drop key 1.
        assertTrue(ninja.parent.label.contains("ky=1"));
        // Stands the player close enough in front of this enemy to lock on and reach it.
        p.placePlayer(69.2f);
        p.frames(30);
        assertSame("the enemy in front locks on", ninja, v.enemy);
        assertTrue(v.player.isBoosted());

        float health = ninja.health;
        int score = v.player.score;
        p.strikeUntil(0, () -> ninja.health < health);
        assertTrue("a strike drains the enemy's health", ninja.health < health && ninja.health > 0);
        assertTrue("a landed strike scores", v.player.score > score);
        p.sounds();

        ninja.health = 1f; // a worn-out enemy
        score = v.player.score;
        p.strikeUntil(0, () -> ninja.health <= 0);
        assertTrue("the strike kills", ninja.health <= 0);
        // The kill adds the enemy's points plus one.
        assertEquals("the kill adds the enemy's points", score + ninja.score + 1, v.player.score);
        assertTrue(p.sounds().contains("money"));
        assertEquals("the lock is released", null, v.enemy);
        assertTrue("its ky tag drops key 1", key(v, 1) != null);
        p.frames(60);
        assertTrue("the body stays down", ninja.health <= 0 && !v.player.isBoosted());

        // Run on: the key is taken on the way, on the floor and not climbed over.
        float top = p.runRight(60);
        assertTrue("key 1 is taken", PickupTest.inventory(v.player).endsWith(" 7:1"));
        // The root never rises above 1, so the key was not climbed over.
        assertEquals(1f, top, 0.05f);
    }

    @Test
    public void swipesAwayOrOutOfReachDoNotStrikeAndASeqTagStartsItsScene() throws Exception {
        Play p = new Play(null);
        NinjaGLView v = p.view;
        Character ninja = v.enemies.items[0];
        p.placePlayer(69.2f);
        p.frames(30);
        float health = ninja.health;

        p.swipe(1000, 400, 900, 400); // away from the enemy
        p.frames(40);
        assertEquals(health, ninja.health, 0f);
        // State 4 is where the player stays when a swipe starts nothing.
        assertEquals("no attack starts", 4, v.player.actionState);

        p.placePlayer(68f); // locked, but 2 away: the same swipe throws instead
        p.frames(30);
        p.swipe(900, 400, 1000, 400);
        // State 16 is the throw that a swipe starts when the locked enemy is out of reach.
        assertEquals(16, v.player.actionState);
        p.frames(10);
        assertEquals("the throw plays from its start", 16, v.player.actionState);

        // the boss carries seq=1: killing it starts that sequence
        Character boss = v.enemies.items[6];
        assertTrue(boss.parent.label.contains("seq=1"));
        assertFalse(v.stageRunner.active);
        // Stands 0.8 before the boss and waits up to 200 frames for the lock.
        p.placePlayer(EnemyAiTest.z(boss) - 0.8f);
        p.waitFor(() -> v.enemy == boss, 200);
        assertSame(boss, v.enemy);
        boss.health = 1f;
        // dy 100 makes these strikes go low.
        p.strikeUntil(100, () -> boss.health <= 0);
        assertTrue(boss.health <= 0);
        assertTrue("the boss's scene runs", v.stageRunner.active);
    }
}
