package com.jalnotra.ninja_duty_ep1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Levers, the gate's key and the other triggers open the level's doors. */
@RunWith(RobolectricTestRunner.class)
public class DoorTest {
    Play game;
    PlayerCharacter player;

    @Before
    public void setUp() throws Exception {
        game = new Play(null);
        player = game.view.player;
    }

    /**
     * Returns the first lever whose parent label contains the tag, and fails with the tag when
     * none matches.
     */
    GameObject lever(String tag) {
        for (int i = 0; i < game.view.trapList.count; i++) {
            GameObject o = game.view.trapList.items[i];
            if (o.stage.name.equals("models/leva.M3D") && o.parent.label.contains(tag)) {
                return o;
            }
        }
        throw new AssertionError(tag);
    }

    static float z(GameObject o) {
        return o.stage.selectedBone.worldMatrix.values[14];
    }

    /** Stands on the lever and swipes on the right half, as a player pulls it. */
    void pull(GameObject lever) throws Exception {
        // Waits up to 300 frames for action state 4 before stepping onto the lever; if it never
        // comes, the pull goes ahead anyway.
        for (int i = 0; i < 300 && player.actionState != 4; i++) {
            game.frames(1);
        }
        PickupTest.standAt(game, z(lever));
        // Swipe on the right half: down at x 900, move to 1100 three frames later, lift two frames
        // after that, then five frames to settle.
        game.touch("down", 900, 400, 0);
        game.frames(3);
        game.touch("move", 1100, 400, 0);
        game.frames(2);
        game.touch("up", 1100, 400, 0);
        game.frames(5);
    }

    @Test
    public void leversToggleTheirTargets() throws Exception {
        GameObject gate = PickupTest.find(game, "cancello");
        GameObject door = PickupTest.find(game, "trap_verticaldoor");
        GameObject trapdoor = PickupTest.find(game, "trap_botola");
        // None of the three targets starts with state 4096.
        assertFalse(gate.hasState(4096) || door.hasState(4096) || trapdoor.hasState(4096));

        // Run onto the lever: the player keeps to its plate and does not climb its stick.
        game.placePlayer(z(lever("Can")) - 3);
        game.frames(30);
        // The top height reached must be 1.05 within 0.01, the lever's plate height, so the player
        // never climbs its stick.
        float top = game.runRight(120);
        assertTrue("ran past the lever", player.stage.selectedBone.worldMatrix.values[14] > z(lever("Can")));
        assertEquals(1.05f, top, 0.01f);
        pull(lever("Can"));
        // The first pull puts the player in action state 115; the second pull on the same lever
        // gives 116.
        assertEquals(115, player.actionState);
        assertTrue(lever("Can").hasState(4096));
        assertTrue(gate.hasState(4096) && gate.active);
        assertFalse(door.hasState(4096) || trapdoor.hasState(4096));

        pull(lever("Bt"));
        assertTrue(trapdoor.hasState(4096));
        // Pulled again, a lever switches back (state 116) and closes its target.
        pull(lever("Bt"));
        assertEquals(116, player.actionState);
        assertFalse(trapdoor.hasState(4096));

        // The door's lever also shows the door in a camera move.
        pull(lever("Vd"));
        assertTrue(door.hasState(4096));
        assertTrue(game.view.stageRunner.active);
    }

    @Test
    public void theShutTrapdoorIsRunOver() throws Exception {
        GameObject trapdoor = PickupTest.find(game, "trap_botola");
        assertFalse(trapdoor.hasState(4096));
        // Starts 4 before the shut trapdoor and drags 400 px right for 150 frames; the player must
        // end at least 1 past it.
        PickupTest.standAt(game, z(trapdoor) - 4);
        game.touch("down", 200, 500, 0);
        game.touch("move", 600, 500, 0);
        game.frames(150);
        game.touch("up", 600, 500, 0);
        assertTrue("past it: " + z(player), z(player) > z(trapdoor) + 1);
    }

    @Test
    public void gateOpensWithItsKey() throws Exception {
        GameObject gate = PickupTest.find(game, "cancello");
        // The gate's switch lies just before the bars.
        PickupTest.standAt(game, z(gate) - 0.15f);
        assertFalse(gate.hasState(4096));

        // The red ninja's key (ky=1) fits the gate Cancello=1 and is used up.
        game.view.spawnPickup("Red_Ninja Level=1 Actor=-1 ky=1", -1, 0, 0, z(gate) - 5, true);
        PickupTest.standAt(game, z(gate) - 5);
        // The key adds the "7:1" entry; using it on the gate removes that entry again.
        assertEquals("3:0 4:0 5:0 7:1", PickupTest.inventory(player));
        PickupTest.standAt(game, z(gate) - 0.15f);
        assertTrue(gate.hasState(4096));
        assertEquals("3:0 4:0 5:0", PickupTest.inventory(player));
    }

    @Test
    public void thrownWeaponOnATargetMovesThePuzzleWall() throws Exception {
        PathSprite door = (PathSprite) PickupTest.find(game, "puzzle_door");
        PickupTest.standAt(game, z(door) - 6);
        // A throw aimed a little downward hits the first, lowest target; with Gate=1 it opens
        // wall 1.
        game.touch("down", 900, 400, 0);
        game.frames(3);
        // Releasing 40 px below the press aims the throw downward, at the lowest target.
        game.touch("move", 1100, 440, 0);
        game.frames(2);
        game.touch("up", 1100, 440, 0);
        game.frames(40);
        // pathCache holds boxed Integers; wall 1 must read 1 and wall 2 stay 0.
        assertEquals(1, (int) (Integer) door.pathCache.get("Parete_1"));
        assertEquals(0, (int) (Integer) door.pathCache.get("Parete_2"));
        assertTrue(game.sounds().contains("rockslide"));
    }

    @Test
    public void cageAndBarrierOpenWhenTheBigManFalls() throws Exception {
        GameObject cage = PickupTest.find(game, "gabbia");
        GameObject barrier = PickupTest.find(game, "barrier");
        Character bigMan = (Character) game.view.stageRunner.findSprite(2);
        PickupTest.standAt(game, z(bigMan) - 1.5f);
        // The killing blow starts his sequence (seq=1); its BoneEvents play the cage's and the
        // barrier's segment. A tap moves the dialogue on.
        game.view.attackListener.onAttack(player, bigMan, bigMan.health);
        // Runs at most 100 rounds of 10 frames and taps only while a sequence runs, to move its
        // dialogue on.
        for (int i = 0; i < 100 && !barrier.hasState(256); i++) {
            game.frames(10);
            if (game.view.stageRunner.active) {
                game.touch("down", 640, 360, 0);
                game.frames(2);
                game.touch("up", 640, 360, 0);
            }
        }
        // The cage bone ends at y 2.6 and the barrier bone at -2.1, each within 0.05.
        assertEquals(2.6f, cage.stage.findBone("Gabbia").worldMatrix.values[13], 0.05f);
        assertTrue(barrier.hasState(256));
        assertEquals(-2.1f, barrier.stage.findBone("Barriera").worldMatrix.values[13], 0.05f);
    }
}
