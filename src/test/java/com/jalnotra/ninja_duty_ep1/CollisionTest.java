package com.jalnotra.ninja_duty_ep1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Floors, walls and thrown weapons rest on CollisionSweeper's ray-against-box sweep. */
@RunWith(RobolectricTestRunner.class)
public class CollisionTest {

    /** A collidable 2x2x2 box centred at z, with its planes as TagParser builds them. */
    static Mesh box(float z) {
        // Row i is the unit axis with offset -1, and row 3+i is the negated axis with offset -1.
        // This puts the faces at +1 and -1 on each local axis.
        Mesh mesh = new Mesh();
        mesh.sceneRoot = new Skeleton();
        for (int i = 0; i < 3; i++) {
            mesh.collisionBox.planes[i][i] = 1f;
            mesh.collisionBox.planes[i][3] = -1f;
            mesh.collisionBox.planes[3 + i][i] = -1f;
            mesh.collisionBox.planes[3 + i][3] = -1f;
        }
        mesh.collisionBox.mode = 2;
        mesh.worldMatrix.setTranslation(0, 0, z);
        return mesh;
    }

    static Sensor ray(int kind, float x, float fromZ, float toZ) {
        Sensor s = new Sensor();
        s.kind = kind;
        s.start.set(x, 0, fromZ);
        s.target.set(x, 0, toZ);
        return s;
    }

    @Test
    public void aRayHitsTheNearestBoxFaceAndMissesBesideOrShortOfIt() {
        MeshList world = new MeshList(4, 4);
        Mesh far = box(20);
        Mesh near = box(10);
        world.add(far);
        world.add(near);
        world.add(box(30));
        CollisionSweeper sweeper = new CollisionSweeper(world);
        // The ray runs from z 0 to 40 through boxes at 10, 20 and 30. It meets the near box's face
        // at z 9, a squared distance of 81.
        Sensor through = ray(6, 0, 0, 40);
        // At x 3 the ray passes beside the boxes, which span x -1 to 1.
        Sensor beside = ray(6, 3, 0, 40);
        // This ray ends at z 5, short of the nearest face at 9.
        Sensor shortRay = ray(1, 0, 0, 5);
        sweeper.trace.add(through);
        sweeper.trace.add(beside);
        sweeper.trace.add(shortRay);
        sweeper.sweepWorld();

        assertEquals(1, through.hit);
        assertSame("the nearest box wins wherever it is in the list", near, through.hitMesh);
        assertEquals("hit on the near face, in world space", 9f, through.position.z, 1e-4f);
        assertEquals("squared distance from the ray start", 81f, through.maxDistance, 1e-3f);

        assertEquals(0, beside.hit);
        assertNull(beside.hitMesh);
        assertEquals(0, shortRay.hit);

        // a box of category 3 (disabled) is not hit
        Sensor again = ray(4, 0, 0, 40);
        near.category = 3;
        sweeper.trace.count = 0;
        sweeper.trace.add(again);
        sweeper.sweepWorld();
        assertSame(far, again.hitMesh);
        // With the near box disabled, the far box's face at 20 - 1 is hit.
        assertEquals(19f, again.position.z, 1e-4f);
    }

    /** The player's side sensor (kind 11) for a body box centred at (x, y, 0) with half sizes h. */
    static Sensor body(float x, float y, float hx, float hy, float hz) {
        // The limits are the body box's half sizes around the selected bone's translation.
        NinjaPlayer owner = new NinjaPlayer();
        owner.body = new Mesh();
        owner.body.collisionBox.limits[0] = hx;
        owner.body.collisionBox.limits[1] = hy;
        owner.body.collisionBox.limits[2] = hz;
        owner.stage = new Skeleton();
        owner.stage.selectedBone = new Mesh();
        owner.stage.selectedBone.worldMatrix.setTranslation(x, y, 0);
        Sensor s = new Sensor();
        s.kind = 11;
        s.radius = 5f;
        s.userData = owner;
        return s;
    }

    @Test
    public void aBodyBoxTouchesAPickupThatOnlyItsEdgesCross() {
        MeshList world = new MeshList(4, 4);
        Mesh pickup = box(0);
        pickup.category = 10;
        world.add(pickup);
        CollisionSweeper sweeper = new CollisionSweeper(world);
        // a tall thin body through the pickup: no corner inside, the upright edges cross its top
        Sensor column = body(0, 0, 0.2f, 3f, 0.2f);
        // a long body whose one low inner edge (corners 2 to 6) runs through the pickup
        Sensor corner = body(1.3f, 1.3f, 0.5f, 0.5f, 3f);
        // Moved up by 1, this body spans y 1.8 to 2.8, above the pickup's top at 1.
        Sensor beside = body(1.3f, 2.3f, 0.5f, 0.5f, 3f);
        sweeper.trace.add(column);
        sweeper.trace.add(corner);
        sweeper.trace.add(beside);
        sweeper.sweepWorld();
        assertTrue("an edge crossing a later face touches", column.hit == 1 && column.hitMesh == pickup);
        assertTrue("the low inner edge touches", corner.hit == 1 && corner.hitMesh == pickup);
        assertEquals(0, beside.hit);
    }
}
