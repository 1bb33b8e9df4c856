/*
 * Checks levelling up through the Play harness. The first test sets the score to 190 and kills the
 * locked enemy, then checks for level 2, ten more maximum stamina and mana, full stamina and a
 * damageScale of 1. The second test calls checkLevelUp directly to show that each call raises at
 * most one level.
 */
package com.jalnotra.ninja_duty_ep1;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Level up: points past a threshold after a kill raise the level and the player's stats. */
@RunWith(RobolectricTestRunner.class)
public class LevelUpTest {

    @Test
    public void aKillPastTheThresholdRaisesTheLevelAndItsStats() throws Exception {
        Play p = new Play(null);
        NinjaGLView v = p.view;
        PlayerCharacter player = v.player;
        Character ninja = v.enemies.items[0];
        p.placePlayer(69.2f);
        // These frames let the enemy in front lock on, so the swipes in strikeUntil reach it.
        p.frames(30);
        player.score = 190; // 10 short of level 2
        float stamina = player.maxHealth;
        float mana = player.maxEnergy;
        // At 1 health, the first strike that lands kills it, and the kill's points take the score
        // past 200.
        ninja.health = 1f;
        p.strikeUntil(0, () -> ninja.health <= 0);

        assertEquals("200 points reach level 2", 2, (int) player.level);
        assertEquals(stamina + 10, player.maxHealth, 0f);
        assertEquals(mana + 10, player.maxEnergy, 0f);
        assertEquals("stamina is refilled", player.maxHealth, player.health, 0f);
        assertEquals(1.0f, player.damageScale, 1e-6f);
    }

    @Test
    public void belowTheThresholdNothingChangesAndEachCheckRaisesOneLevel() throws Exception {
        Play p = new Play(null);
        NinjaGLView v = p.view;
        PlayerCharacter player = v.player;
        float stamina = player.maxHealth;
        // At 199, one point under the level 2 threshold, the check must leave both the level and
        // the stamina unchanged.
        player.score = 199;
        v.checkLevelUp();
        assertEquals(1, (int) player.level);
        assertEquals(stamina, player.maxHealth, 0f);

        player.score = 450;
        // 450 is enough for level 3, but this call only reaches level 2, so a check never jumps
        // two levels at once.
        v.checkLevelUp();
        assertEquals(2, (int) player.level);
        v.checkLevelUp();
        assertEquals(3, (int) player.level);
        v.checkLevelUp();
        assertEquals("800 points are needed for level 4", 3, (int) player.level);
        // Two level-ups at 10 each give 20 more maximum stamina.
        assertEquals(stamina + 20, player.maxHealth, 0f);
    }
}
