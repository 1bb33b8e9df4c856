/*
 * Tests actor traces against the collision boxes of world meshes and writes each hit into the
 * actor. For every eligible mesh, sweepWorld builds the mesh's world matrix once and inverts it
 * once. It then reuses that inverse for every actor in trace. Each actor's kind picks which mesh
 * categories it sees and which of three tests runs: a segment entering a box face from the
 * outside, a radius check against the mesh origin (kind 9), or an overlap between the owning
 * player's body box and the mesh box (kind 11). The segment tests use the two intersection helpers
 * and isInsideOtherPlanes; all temporaries are instance fields shared across calls, so calls to
 * sweepWorld must not overlap.
 */
package com.jalnotra.ninja_duty_ep1;

import android.opengl.Matrix;

/**
 * Tests the traces of actors against the bounding boxes of the world meshes.
 */
public final class CollisionSweeper {
    /** Meshes to check the actors against */
    private MeshList world = null;
    /** Actors to check against the meshes */
    public final  ActorList trace   = new ActorList();
    /**
     * World-space segment ends built from an actor before they go into mesh space; kind 9 reuses
     * start as the offset from the target to the mesh origin, and end as that origin.
     */
    private final Vec3       start  = new Vec3();
    private final Vec3       end    = new Vec3();
    /**
     * One box face copied from a row of collisionBox.planes: the first three entries go to the
     * normal, the fourth to offset.
     */
    private final Plane      plane  = new Plane();

    /**
     * Inverse of objMatrix, recomputed once per mesh; it maps world points into the mesh's local
     * space, where the box planes are given.
     */
    private final Matrix4          invMatrix            = new Matrix4();

    /**
     * Segment end in mesh-local space; only the face tests read it, and kinds 4, 5, 6 and 7 also
     * require it not to lie in front of the crossed face.
     */
    private final Vec3          localEnd      = new Vec3();

    /**
     * Segment start in mesh-local space; hit distances are measured from it, so maxDistance
     * comparisons use local units, which differ from world units when objMatrix scales.
     */
    private final Vec3          localStart    = new Vec3();
    /**
     * Local-space crossing point from intersectSegmentPlane; it reaches actor.position only after
     * going through objMatrix.
     */
    private final Vec3          hitPoint      = new Vec3();
    /**
     * Receives the crossing fraction; it is written even when the fraction falls outside 0 to 1,
     * and sweepWorld never reads it.
     */
    private final FloatBox        hitParam      = new FloatBox();
    /**
     * Fills objMatrix for meshes without flag 128, from the mesh and its hierarchy.
     */
    private final HierarchyTransform objTransform     = new HierarchyTransform();
    /** World matrix of the mesh being tested */
    Matrix4   objMatrix    = new Matrix4();

    /**
     * Difference of the segment ends, written by intersectSegmentPlane and used again for the hit
     * point.
     */
    private final Vec3          delta         = new Vec3();

    /**
     * Written by both intersection helpers as a side effect; it holds the change of the plane
     * value along the whole segment from the most recent call.
     */
    private       float           denom         = 0.0f;

    private final Vec3          scratchA      = new Vec3();
    private final Vec3          scratchB      = new Vec3();
    private final Vec3          scratchC      = new Vec3();
    private final Vec3          scratchD      = new Vec3();
    private final Vec3          scratchE      = new Vec3();
    private final Vec3          scratchF      = new Vec3();
    private final float[]         cornerTemp    = new float[24];
    /**
     * Eight corners of the player's body box in that box's own space, as x, y, z triples: corners
     * 0 to 3 lie at maxZ going (maxX,maxY), (maxX,minY), (minX,minY), (minX,maxY), and corners 4
     * to 7 repeat those x and y at minZ.
     */
    private final float[]         localCorners  = new float[24];
    /**
     * The same corners after matrixProduct, so they lie in this mesh's local space and can be
     * tested directly against geom.planes despite the field name.
     */
    private final float[]         worldCorners  = new float[24];

    /**
     * Center of the player's box in mesh-local space, as four components from multiplyMV; only the
     * first three are read.
     */
    private final float[]         localPoint    = new float[4];
    /**
     * Center of the player's box with w set to 1, so the translation part of matrixProduct is
     * applied.
     */
    private final float[]         otherCenter   = new float[4];
    /**
     * Current edge of the player's box as two corner triples, passed to intersectRayPlane.
     */
    private final float[]         edgeStart     = new float[3];
    private final float[]         edgeEnd       = new float[3];
    /** Per box corner, whether it lies on the inner side of each of the six planes */
    private final boolean[][]       sideFlags     = new boolean[8][6];
    /**
     * Product of invMatrix and the bone's world matrix; it maps points from the player's box space
     * straight into mesh-local space in one multiply.
     */
    private final float[]           matrixProduct = new float[16];
    private final float[]           scratchMatrix = new float[16];
    /**
     * Point where an edge of the player's box crosses a plane of the mesh box; only its inside
     * check matters, it is not stored in the actor.
     */
    private final Vec3          overlapPoint  = new Vec3();

    /**
     * The list is kept by reference, and sweepWorld reads world.count on each call, so meshes
     * added to it later are included in later sweeps.
     */
    CollisionSweeper(MeshList world) {
        this.world = world;
    }

    /**
     * Segment vs plane intersection.
     * @param from Start point
     * @param to End point
     * @param plane The plane to check for intersection
     * @param hit Resulting point of intersection
     * @param param Fraction along the segment from the start point where the plane was intersected
     * @return Whether the plane intersects the segment
     */
    private boolean intersectSegmentPlane(Vec3 from, Vec3 to, Plane plane, Vec3 hit, FloatBox param) {
        boolean result = false;
        delta.x = to.x - from.x;
        delta.y = to.y - from.y;
        delta.z = to.z - from.z;
        // denom is how fast the plane value changes over the full segment; when it is within 1e-6
        // of zero the segment runs parallel to the plane, and the method returns false with hit
        // and param untouched.
        denom = (plane.normalX * delta.x) + (plane.normalY * delta.y) + (plane.normalZ * delta.z);
        if (!(Math.abs(denom) < 1.0e-6f)) {
            // The fraction is the plane value at from divided by the negated rate, so it is where
            // the value along the segment reaches zero.
            param.value = -plane.distanceTo(from) / denom;
            // Both ends count as inside the range, so a segment that just touches the plane at
            // from (fraction 0) or at to (fraction 1) still hits; outside the range, hit is left
            // untouched.
            if (param.value >= 0.0f && param.value <= 1.0f) {
                hit.x = from.x + delta.x * param.value;
                hit.y = from.y + delta.y * param.value;
                hit.z = from.z + delta.z * param.value;
                result = true;
            }
        }
        return result;
    }

    /**
     * Segment vs plane (float-array arguments variant)
     * @param from Start point. x, y, z
     * @param to End point. x, y, z
     * @param planeEq Plane equation. a, b, c, d
     * @param hit Resulting point
     * @return Whether the plane intersects the segment
     */
    private boolean intersectRayPlane(float[] from, float[] to, float[] planeEq, Vec3 hit) {
        boolean result = false;
        float dx = to[0] - from[0];
        float dy = to[1] - from[1];
        float dz = to[2] - from[2];
        // Same test with the plane given as a, b, c, d; despite the name it only accepts crossings
        // between the two points, not along an unbounded ray.
        denom = planeEq[0] * dx + planeEq[1] * dy + planeEq[2] * dz;
        if (!(Math.abs(denom) < 1.0e-6f)) {
            // Example: plane (0,1,0,-1), from (0,3,0), to (0,-1,0): dy = -4, denom = -4, t = -(3 -
            // 1) / -4 = 0.5, so hit is (0,1,0) and the method returns true.
            float t = -(planeEq[0] * from[0] + planeEq[1] * from[1] + planeEq[2] * from[2] + planeEq[3]) / denom;
            if (t >= 0.0f && t <= 1.0f) {
                hit.x = from[0] + dx * t;
                hit.y = from[1] + t * dy;
                hit.z = from[2] + t * dz;
                result = true;
            }
        }
        return result;
    }

    /**
     * Whether the point lies on the inner side of all six planes except the skipped one.
     */
    private static boolean isInsideOtherPlanes(float[][] planes, int skipPlane, Vec3 point) {
        boolean result = false;
        // Reads exactly six rows of four values; a value of exactly zero counts as inside, so a
        // point on an edge shared with the skipped face still passes.
        for (int p = 0; p < 6; p++) {
            if (p != skipPlane) {
                // The first plane that puts the point on its outer side ends the check with false,
                // and the remaining planes are not examined.
                if (planes[p][0] * point.x + planes[p][1] * point.y + planes[p][2] * point.z + planes[p][3] > 0.0f) {
                    return result;
                }
            }
        }
        result = true;
        return result;
    }

   /**
    * Matches every actor in trace against every mesh in world. For a hit, it sets actor.hit to 1
    * and actor.hitMesh to the mesh, and for most kinds also actor.position in world space. Nothing
    * is cleared here, so hit, hitMesh, maxDistance, hitMeshCount and hitMeshes keep their values from
    * earlier sweeps until the caller resets them.
    */
   public final void sweepWorld() {
         // For each mesh in the world
       for (int index = 0; index < world.count; index++) {
            Mesh mesh = world.items[index];
           // Meshes with flag 256, a box mode other than 2, or category 3 are never tested
           // against any actor.
           if (!mesh.hasFlag(256) && mesh.collisionBox.mode == 2 && mesh.category != 3) {
               // Flag-128 meshes take their matrix from linkedMesh, which must then be non-null;
               // copyTranslation runs only after the identity reset, so no earlier rotation is
               // left over.
               if (mesh.hasFlag(128)) {
                   objMatrix.setIdentity();
                   objMatrix.copyTranslation(mesh.linkedMesh.worldMatrix);
               } else {
                   // objMatrix is a shared field overwritten here for each mesh; no actor result
                   // from an earlier mesh reads it again.
                   objTransform.applyHierarchy(objMatrix, mesh);
               }

               // The inverse is computed once per mesh and reused for every actor. Segments are
               // moved into the mesh's local space, where the six box planes are defined.
               Matrix.invertM(invMatrix.values, 0, objMatrix.values, 0);

               // Every actor is tested against the current mesh before the next mesh is built, so
               // an actor's maxDistance can be narrowed by earlier meshes in world order.
               for (int actorIndex = 0; actorIndex < trace.count; actorIndex++) {
                   Sensor actor = trace.items[actorIndex];
                   // Reference comparison: an actor never hits meshes whose sceneRoot is its own
                   // userData object.
                   if (actor.userData != mesh.sceneRoot) {
                       // Kinds without a case here, such as 2, 3 or 8, go to the default branch
                       // and are never marked as hits.
                       switch (actor.kind) {
                           case 1:
                               // Kind 1 tests only against meshes in category 5, 0 or 13.
                               if (mesh.category == 5 || mesh.category == 0 || mesh.category == 13) {
                                   // Example: start (0,0,0), offset (1,0,0), startRaise 2 give a
                                   // start of (1,2,0); with target (5,0,0) the end is (6,0,0).
                                   start.x = actor.start.x + actor.offset.x;
                                   // The start point is shifted by offset on all axes and also by
                                   // startRaise on y. The end point gets only the offset.
                                   start.y = actor.start.y + actor.startRaise + actor.offset.y;
                                   start.z = actor.start.z + actor.offset.z;
                                   end.x = actor.target.x + actor.offset.x;
                                   end.y = actor.target.y + actor.offset.y;
                                   end.z = actor.target.z + actor.offset.z;
                                   // Both ends must be in mesh-local space before the box planes
                                   // can be used.
                                   Matrix4.transformPoint(localEnd, invMatrix, end);
                                   Matrix4.transformPoint(localStart, invMatrix, start);

                                   // Faces are tried in row order; the first face that passes both
                                   // the crossing and the distance check ends this loop, so a mesh
                                   // gives at most one hit per actor per sweep.
                                   for (int sideIndex = 0; sideIndex < 6; sideIndex++) {
                                       plane.normalX = mesh.collisionBox.planes[sideIndex][0];
                                       plane.normalY = mesh.collisionBox.planes[sideIndex][1];
                                       plane.normalZ = mesh.collisionBox.planes[sideIndex][2];
                                       plane.offset  = mesh.collisionBox.planes[sideIndex][3];
                                       // The start must lie on the plane or on its outer side (the
                                       // side isInsideOtherPlanes rejects), so only faces the
                                       // segment enters from outside are used.
                                       if (!(plane.distanceTo(localStart) < 0.0f)
                                       && intersectSegmentPlane(localStart, localEnd, plane, hitPoint, hitParam)) {
                                           // Squared distance in local units; for example, a
                                           // maxDistance of 25 accepts hits up to 5 local units
                                           // from the start.
                                           float distSq = hitPoint.distanceSquared(localStart);
                                           // Because the test is <=, a later mesh at exactly the
                                           // same distance replaces the earlier hit; after a hit,
                                           // maxDistance shrinks, so farther meshes later in the
                                           // list are rejected.
                                           if (distSq <= actor.maxDistance && isInsideOtherPlanes(mesh.collisionBox.planes, sideIndex, hitPoint)) {
                                               actor.maxDistance = distSq;
                                               actor.hit = 1;
                                               actor.hitMesh = mesh;
                                               // The hit point goes back through objMatrix, so
                                               // position is in world space even though the
                                               // distance was measured locally.
                                               Matrix4.transformPoint(actor.position, objMatrix, hitPoint);
                                               break;
                                           }
                                       }
                                   }
                               }
                               break;
                           case 4:
                               // Kind 4 tests every category except 1, 6, 8, 4, 2 and 16.
                               if (!(mesh.category == 1 || mesh.category == 6 || mesh.category == 8 || mesh.category == 4 || mesh.category == 2 || mesh.category == 16)) {
                                   // Same offset and startRaise rule as kind 1.
                                   start.x = actor.start.x + actor.offset.x;
                                   start.y = actor.start.y + actor.startRaise + actor.offset.y;
                                   start.z = actor.start.z + actor.offset.z;
                                   end.x = actor.target.x + actor.offset.x;
                                   end.y = actor.target.y + actor.offset.y;
                                   end.z = actor.target.z + actor.offset.z;
                                   Matrix4.transformPoint(localEnd, invMatrix, end);
                                   Matrix4.transformPoint(localStart, invMatrix, start);

                                   for (int sideIndex = 0; sideIndex < 6; sideIndex++) {
                                       plane.normalX = mesh.collisionBox.planes[sideIndex][0];
                                       plane.normalY = mesh.collisionBox.planes[sideIndex][1];
                                       plane.normalZ = mesh.collisionBox.planes[sideIndex][2];
                                       plane.offset = mesh.collisionBox.planes[sideIndex][3];
                                       // Besides starting on the outer side, the end must lie on
                                       // the plane or on its inner side, so the segment has to
                                       // pass into the face, not merely cross its plane.
                                       if (!(plane.distanceTo(localStart) < 0.0f) && !(plane.distanceTo(localEnd) > 0.0f)
                                       && intersectSegmentPlane(localStart, localEnd, plane, hitPoint, hitParam)) {
                                           float distSq = hitPoint.distanceSquared(localStart);
                                           if (distSq <= actor.maxDistance && isInsideOtherPlanes(mesh.collisionBox.planes, sideIndex, hitPoint)) {
                                               actor.maxDistance = distSq;
                                               actor.hit = 1;
                                               actor.hitMesh = mesh;
                                               Matrix4.transformPoint(actor.position, objMatrix, hitPoint);
                                               break;
                                           }
                                       }
                                   }
                               }
                               break;
                           case 5:
                               // Kind 5 tests only meshes in category 1. Its segment rule is the
                               // same as kind 4.
                               if (mesh.category == 1) {
                                   start.x = actor.start.x + actor.offset.x;
                                   start.y = actor.start.y + actor.startRaise + actor.offset.y;
                                   start.z = actor.start.z + actor.offset.z;
                                   end.x = actor.target.x + actor.offset.x;
                                   end.y = actor.target.y + actor.offset.y;
                                   end.z = actor.target.z + actor.offset.z;
                                   // Both ends are mapped with the inverse of the current mesh, as
                                   // in kinds 1 and 4.
                                   Matrix4.transformPoint(localEnd, invMatrix, end);
                                   Matrix4.transformPoint(localStart, invMatrix, start);

                                   for (int sideIndex = 0; sideIndex < 6; sideIndex++) {
                                       plane.normalX = mesh.collisionBox.planes[sideIndex][0];
                                       plane.normalY = mesh.collisionBox.planes[sideIndex][1];
                                       plane.normalZ = mesh.collisionBox.planes[sideIndex][2];
                                       plane.offset = mesh.collisionBox.planes[sideIndex][3];
                                       if (!(plane.distanceTo(localStart) < 0.0f) && !(plane.distanceTo(localEnd) > 0.0f)
                                       && intersectSegmentPlane(localStart, localEnd, plane, hitPoint, hitParam)) {
                                           float distSq = hitPoint.distanceSquared(localStart);
                                           if (distSq <= actor.maxDistance && isInsideOtherPlanes(mesh.collisionBox.planes, sideIndex, hitPoint)) {
                                               actor.maxDistance = distSq;
                                               actor.hit = 1;
                                               actor.hitMesh = mesh;
                                               Matrix4.transformPoint(actor.position, objMatrix, hitPoint);
                                               break;
                                           }
                                       }
                                   }
                               }
                               break;
                           case 6:
                               // The leading check for 4 never changes the result, because 4 is
                               // not in the list that follows. In effect, kind 6 tests category
                               // 8, 5, 2, 0, 13 and 16.
                               if (!(mesh.category == 4) && (mesh.category == 8 || mesh.category == 5 || mesh.category == 2 || mesh.category == 0 || mesh.category == 13 || mesh.category == 16)) {
                                   // Kinds 6, 7, 10 and 12 use target and start as the segment
                                   // ends with no offset or startRaise.
                                   Matrix4.transformPoint(localEnd, invMatrix, actor.target);
                                   Matrix4.transformPoint(localStart, invMatrix, actor.start);
                                   for (int sideIndex = 0; sideIndex < 6; sideIndex++) {
                                       plane.normalX = mesh.collisionBox.planes[sideIndex][0];
                                       plane.normalY = mesh.collisionBox.planes[sideIndex][1];
                                       plane.normalZ = mesh.collisionBox.planes[sideIndex][2];
                                       plane.offset = mesh.collisionBox.planes[sideIndex][3];
                                       // Same face-entry and distance rule as kind 4, applied to
                                       // the raw start and target.
                                       if (!(plane.distanceTo(localStart) < 0.0f) && !(plane.distanceTo(localEnd) > 0.0f)
                                       && intersectSegmentPlane(localStart, localEnd, plane, hitPoint, hitParam)) {
                                           float distSq = hitPoint.distanceSquared(localStart);
                                           if (distSq <= actor.maxDistance && isInsideOtherPlanes(mesh.collisionBox.planes, sideIndex, hitPoint)) {
                                               actor.maxDistance = distSq;
                                               actor.hit = 1;
                                               actor.hitMesh = mesh;
                                               Matrix4.transformPoint(actor.position, objMatrix, hitPoint);
                                               break;
                                           }
                                       }
                                   }
                               }
                               break;
                           case 7:
                               // In effect, kind 7 tests category 4, 5, 2, 0, 13 and 16. The
                               // excluded 8 is not in that list anyway.
                               if (!(mesh.category == 8) && (mesh.category == 4 || mesh.category == 5 || mesh.category == 2 || mesh.category == 0 || mesh.category == 13 || mesh.category == 16)) {
                                   Matrix4.transformPoint(localEnd, invMatrix, actor.target);
                                   Matrix4.transformPoint(localStart, invMatrix, actor.start);
                                   for (int sideIndex = 0; sideIndex < 6; sideIndex++) {
                                       plane.normalX = mesh.collisionBox.planes[sideIndex][0];
                                       plane.normalY = mesh.collisionBox.planes[sideIndex][1];
                                       plane.normalZ = mesh.collisionBox.planes[sideIndex][2];
                                       plane.offset = mesh.collisionBox.planes[sideIndex][3];
                                       // Same face-entry and distance rule as kind 6.
                                       if (!(plane.distanceTo(localStart) < 0.0f) && !(plane.distanceTo(localEnd) > 0.0f)
                                       && intersectSegmentPlane(localStart, localEnd, plane, hitPoint, hitParam)) {
                                           float distSq = hitPoint.distanceSquared(localStart);
                                           if (distSq <= actor.maxDistance && isInsideOtherPlanes(mesh.collisionBox.planes, sideIndex, hitPoint)) {
                                               actor.maxDistance = distSq;
                                               actor.hit = 1;
                                               actor.hitMesh = mesh;
                                               Matrix4.transformPoint(actor.position, objMatrix, hitPoint);
                                               break;
                                           }
                                       }
                                   }
                               }
                               break;
                           case 9:
                               // Kind 9 uses neither the box planes nor invMatrix; it reads the
                               // mesh origin from entries 12, 13 and 14, the translation column in
                               // the column-major layout used by android.opengl.Matrix.
                               if (mesh.category == 8) {
                                   float[] meshMatrix = objMatrix.values;
                                   start.set(meshMatrix[12], meshMatrix[13], meshMatrix[14]);
                                   start.subtract(start, actor.target);
                                   float distSq = start.x * start.x + start.y * start.y + start.z * start.z;
                                   // The threshold is 2 * radius squared, so a hit needs a distance
                                   // below radius * sqrt(2). For example, with radius 1, a target
                                   // 1.2 away hits and one 1.5 away does not. maxDistance is
                                   // overwritten without comparing it to an earlier hit.
                                   if (distSq < (actor.radius * actor.radius) + (actor.radius * actor.radius)) {
                                       actor.maxDistance = distSq;
                                       actor.hit = 1;
                                       actor.hitMesh = mesh;
                                       // start now points from the target to the mesh origin.
                                       // After normalizing, the position is put radius units back
                                       // from the origin toward the target.
                                       start.normalize();
                                       meshMatrix = objMatrix.values;
                                       end.set(meshMatrix[12], meshMatrix[13], meshMatrix[14]);
                                       // Example: origin (0,0,0), target (1,0,0), radius 1: start
                                       // is (-1,0,0), distSq = 1 < 2, the normalized start stays
                                       // (-1,0,0), and position becomes (1,0,0).
                                       actor.position.x = end.x - start.x * actor.radius;
                                       actor.position.y = end.y - start.y * actor.radius;
                                       actor.position.z = end.z - start.z * actor.radius;
                                   }
                               }
                               break;
                           case 10:
                               // Kind 10 crosses the face like kind 1, with only the start side
                               // checked. It uses the raw target and start ends.
                               if (mesh.category == 8 || mesh.category == 4 || mesh.category == 2 || mesh.category == 13) {
                                   Matrix4.transformPoint(localEnd, invMatrix, actor.target);
                                   Matrix4.transformPoint(localStart, invMatrix, actor.start);
                                   for (int sideIndex = 0; sideIndex < 6; sideIndex++) {
                                       plane.normalX = mesh.collisionBox.planes[sideIndex][0];
                                       plane.normalY = mesh.collisionBox.planes[sideIndex][1];
                                       plane.normalZ = mesh.collisionBox.planes[sideIndex][2];
                                       plane.offset = mesh.collisionBox.planes[sideIndex][3];
                                       // Only the start side is checked; the crossing still has to
                                       // fall between start and target, and the distance must beat
                                       // maxDistance.
                                       if (!(plane.distanceTo(localStart) < 0.0f) && intersectSegmentPlane(localStart, localEnd, plane, hitPoint, hitParam)) {
                                           float distSq = hitPoint.distanceSquared(localStart);
                                           if (distSq <= actor.maxDistance && isInsideOtherPlanes(mesh.collisionBox.planes, sideIndex, hitPoint)) {
                                               actor.maxDistance = distSq;
                                               actor.hit = 1;
                                               actor.hitMesh = mesh;
                                               Matrix4.transformPoint(actor.position, objMatrix, hitPoint);
                                               break;
                                           }
                                       }
                                   }
                               }
                               break;
                           // Requires actor.userData to be a NinjaPlayer. Any other type throws
                           // ClassCastException here. This case sets only hit and hitMesh. It
                           // does not change maxDistance or position.
                           case 11: // Box of the owning player against the mesh box
                               // Only these six categories take part in the box overlap test.
                               if (mesh.category == 2 || mesh.category == 10 || mesh.category == 11
                                       || mesh.category == 9 || mesh.category == 12 || mesh.category == 19) {
                                   // geom is the mesh box in its local space: offset is the
                                   // center, limits the half extents, and planes its six faces;
                                   // other is the player's body box in the space of the selected
                                   // bone.
                                   MotionState geom  = mesh.collisionBox;
                                   MotionState other = ((NinjaPlayer) actor.userData).body.collisionBox;
                                   Matrix4  inverse = invMatrix;
                                   // The player's box moves with the selected bone, so this test
                                   // follows animation rather than the player's root.
                                   Matrix4  otherWorld = ((NinjaPlayer) actor.userData).stage.selectedBone.worldMatrix;
                                   float    radius = actor.radius;
                                   otherCenter[0] = other.offset[0];
                                   otherCenter[1] = other.offset[1];
                                   otherCenter[2] = other.offset[2];
                                   otherCenter[3] = 1.0f;

                                   // Transform from the other box's space into this mesh's local space
                                   Matrix.multiplyMM(matrixProduct, 0, inverse.values, 0, otherWorld.values, 0);
                                   // localPoint is the player's box center expressed in this
                                   // mesh's local space.
                                   Matrix.multiplyMV(localPoint, 0, matrixProduct, 0, otherCenter, 0);

                                   // Squared distance from the transformed center to this mesh's box
                                   float border = 0.0f;
                                   // Example: with offset 0 and limits 1 on every axis, a center
                                   // at (3,0,0) gives x beyond max_x by 2 and adds 4 to border; y
                                   // and z add nothing.
                                   float min_x = geom.offset[0] - geom.limits[0];
                                   float max_x = geom.offset[0] + geom.limits[0];
                                   if (localPoint[0] < min_x)
                                   {
                                       border += (localPoint[0] - min_x) * (localPoint[0] - min_x);
                                   }
                                   else
                                   {
                                       if (localPoint[0] > max_x)
                                       {
                                           border += (localPoint[0] - max_x) * (localPoint[0] - max_x);
                                       }
                                   }
                                   float min_y = geom.offset[1] - geom.limits[1];
                                   float max_y = geom.offset[1] + geom.limits[1];
                                   if (localPoint[1] < min_y)
                                   {
                                       border += (localPoint[1] - min_y) * (localPoint[1] - min_y);
                                   }
                                   else
                                   {
                                       if (localPoint[1] > max_y)
                                       {
                                           border += (localPoint[1] - max_y) * (localPoint[1] - max_y);
                                       }
                                   }
                                   float min_z = geom.offset[2] - geom.limits[2];
                                   float max_z = geom.offset[2] + geom.limits[2];
                                   if (localPoint[2] < min_z)
                                   {
                                       border += (localPoint[2] - min_z) * (localPoint[2] - min_z);
                                   }
                                   else
                                   {
                                       if (localPoint[2] > max_z)
                                       {
                                           border += (localPoint[2] - max_z) * (localPoint[2] - max_z);
                                       }
                                   }

                                   boolean intersect = false;
                                   boxTest:
                                   if (border <= radius * radius) {
                                       float otherMinX = other.offset[0] - other.limits[0];
                                       float otherMaxX = other.offset[0] + other.limits[0];
                                       float otherMinY = other.offset[1] - other.limits[1];
                                       float otherMaxY = other.offset[1] + other.limits[1];
                                       float otherMinZ = other.offset[2] - other.limits[2];
                                       float otherMaxZ = other.offset[2] + other.limits[2];
                                       // Corners are laid out so that corner i + 4 differs from
                                       // corner i only in z; the twelve edge tests below rely on
                                       // this numbering.
                                       localCorners[0] = otherMaxX;
                                       localCorners[1] = otherMaxY;
                                       localCorners[2] = otherMaxZ;
                                       localCorners[3] = otherMaxX;
                                       localCorners[4] = otherMinY;
                                       localCorners[5] = otherMaxZ;
                                       localCorners[6] = otherMinX;
                                       localCorners[7] = otherMinY;
                                       localCorners[8] = otherMaxZ;
                                       localCorners[9] = otherMinX;
                                       localCorners[10] = otherMaxY;
                                       localCorners[11] = otherMaxZ;
                                       localCorners[12] = otherMaxX;
                                       localCorners[13] = otherMaxY;
                                       localCorners[14] = otherMinZ;
                                       localCorners[15] = otherMaxX;
                                       localCorners[16] = otherMinY;
                                       localCorners[17] = otherMinZ;
                                       localCorners[18] = otherMinX;
                                       localCorners[19] = otherMinY;
                                       localCorners[20] = otherMinZ;
                                       localCorners[21] = otherMinX;
                                       localCorners[22] = otherMaxY;
                                       localCorners[23] = otherMinZ;

                                       // For each corner
                                       for (int i = 0; i < 8; i++) {
                                           // Each corner is a triple starting at index i * 3 in
                                           // both arrays.
                                           Matrix4.transformPointIntoArray(worldCorners, i * 3, matrixProduct, localCorners, i * 3);
                                       }

                                       // For each corner
                                       for (int i = 0; i < 8; i++) {
                                           // A corner with every plane value at or below zero lies
                                           // inside the mesh box, which ends the whole test with a
                                           // hit.
                                           boolean inside = true;
                                           // For each plane
                                           for (int j = 0; j < 6; j++) {
                                               float planeDist = geom.planes[j][0] * worldCorners[i * 3 + 0] + geom.planes[j][1] * worldCorners[i * 3 + 1] + geom.planes[j][2] * worldCorners[i * 3 + 2] + geom.planes[j][3];
                                               if (planeDist > 0.0f) {
                                                   inside = false;
                                                   break;
                                               }
                                           }
                                           if (inside) {
                                               intersect = true;
                                               break boxTest;
                                           }

                                           // When a corner is outside, its side against each plane
                                           // is recorded; the edge tests below run only once all
                                           // eight rows have been filled this way.
                                           edgeStart[0] = worldCorners[i * 3 + 0];
                                           edgeStart[1] = worldCorners[i * 3 + 1];
                                           edgeStart[2] = worldCorners[i * 3 + 2];
                                           // For each plane
                                           for (int j = 0; j < 6; j++) {
                                               float planeDist = geom.planes[j][0] * edgeStart[0] + geom.planes[j][1] * edgeStart[1] + geom.planes[j][2] * edgeStart[2];
                                               // true means the corner lies on the inner side of
                                               // plane j or on it.
                                               sideFlags[i][j] = !(geom.planes[j][3] + planeDist > 0.0f);
                                           }
                                       }

                                       // Each edge loop skips the planes that both end corners lie inside of
                                       edgeStart[0] = worldCorners[0];
                                       edgeStart[1] = worldCorners[1];
                                       edgeStart[2] = worldCorners[2];
                                       edgeEnd[0] = worldCorners[3];
                                       edgeEnd[1] = worldCorners[4];
                                       edgeEnd[2] = worldCorners[5];
                                       // Edge from corner 0 to corner 1: it hits when it crosses a
                                       // face plane between its ends and the crossing lies within
                                       // the other five planes.
                                       for (int i = 0; i < 6; i++) {
                                           if ((!sideFlags[0][i] || !sideFlags[1][i]) && intersectRayPlane(edgeStart, edgeEnd, geom.planes[i], overlapPoint) && isInsideOtherPlanes(geom.planes, i, overlapPoint)) {
                                               intersect = true;
                                               break boxTest;
                                           }
                                       }
                                       // Edge from corner 1 to corner 2 on the maxZ face.
                                       edgeStart[0] = worldCorners[3];
                                       edgeStart[1] = worldCorners[4];
                                       edgeStart[2] = worldCorners[5];
                                       edgeEnd[0] = worldCorners[6];
                                       edgeEnd[1] = worldCorners[7];
                                       edgeEnd[2] = worldCorners[8];
                                       for (int i = 0; i < 6; i++) {
                                           if ((!sideFlags[1][i] || !sideFlags[2][i]) && intersectRayPlane(edgeStart, edgeEnd, geom.planes[i], overlapPoint) && isInsideOtherPlanes(geom.planes, i, overlapPoint)) {
                                               intersect = true;
                                               break boxTest;
                                           }
                                       }
                                       // Edge from corner 2 to corner 3 on the maxZ face.
                                       edgeStart[0] = worldCorners[6];
                                       edgeStart[1] = worldCorners[7];
                                       edgeStart[2] = worldCorners[8];
                                       edgeEnd[0] = worldCorners[9];
                                       edgeEnd[1] = worldCorners[10];
                                       edgeEnd[2] = worldCorners[11];
                                       for (int i = 0; i < 6; i++) {
                                           if ((!sideFlags[2][i] || !sideFlags[3][i]) && intersectRayPlane(edgeStart, edgeEnd, geom.planes[i], overlapPoint) && isInsideOtherPlanes(geom.planes, i, overlapPoint)) {
                                               intersect = true;
                                               break boxTest;
                                           }
                                       }
                                       // Edge from corner 0 to corner 3, which closes the maxZ
                                       // face.
                                       edgeStart[0] = worldCorners[0];
                                       edgeStart[1] = worldCorners[1];
                                       edgeStart[2] = worldCorners[2];
                                       edgeEnd[0] = worldCorners[9];
                                       edgeEnd[1] = worldCorners[10];
                                       edgeEnd[2] = worldCorners[11];
                                       for (int i = 0; i < 6; i++) {
                                           if ((!sideFlags[0][i] || !sideFlags[3][i]) && intersectRayPlane(edgeStart, edgeEnd, geom.planes[i], overlapPoint) && isInsideOtherPlanes(geom.planes, i, overlapPoint)) {
                                               intersect = true;
                                               break boxTest;
                                           }
                                       }
                                       // Edge from corner 0 to corner 4, the first of four edges
                                       // joining the maxZ and minZ faces.
                                       edgeStart[0] = worldCorners[0];
                                       edgeStart[1] = worldCorners[1];
                                       edgeStart[2] = worldCorners[2];
                                       edgeEnd[0] = worldCorners[12];
                                       edgeEnd[1] = worldCorners[13];
                                       edgeEnd[2] = worldCorners[14];
                                       for (int i = 0; i < 6; i++) {
                                           if ((!sideFlags[0][i] || !sideFlags[4][i]) && intersectRayPlane(edgeStart, edgeEnd, geom.planes[i], overlapPoint) && isInsideOtherPlanes(geom.planes, i, overlapPoint)) {
                                               intersect = true;
                                               break boxTest;
                                           }
                                       }
                                       // Edge from corner 1 to corner 5.
                                       edgeStart[0] = worldCorners[3];
                                       edgeStart[1] = worldCorners[4];
                                       edgeStart[2] = worldCorners[5];
                                       edgeEnd[0] = worldCorners[15];
                                       edgeEnd[1] = worldCorners[16];
                                       edgeEnd[2] = worldCorners[17];
                                       for (int i = 0; i < 6; i++) {
                                           if ((!sideFlags[1][i] || !sideFlags[5][i]) && intersectRayPlane(edgeStart, edgeEnd, geom.planes[i], overlapPoint) && isInsideOtherPlanes(geom.planes, i, overlapPoint)) {
                                               intersect = true;
                                               break boxTest;
                                           }
                                       }
                                       // Edge from corner 3 to corner 7.
                                       edgeStart[0] = worldCorners[9];
                                       edgeStart[1] = worldCorners[10];
                                       edgeStart[2] = worldCorners[11];
                                       edgeEnd[0] = worldCorners[21];
                                       edgeEnd[1] = worldCorners[22];
                                       edgeEnd[2] = worldCorners[23];
                                       for (int i = 0; i < 6; i++) {
                                           if ((!sideFlags[3][i] || !sideFlags[7][i]) && intersectRayPlane(edgeStart, edgeEnd, geom.planes[i], overlapPoint) && isInsideOtherPlanes(geom.planes, i, overlapPoint)) {
                                               intersect = true;
                                               break boxTest;
                                           }
                                       }
                                       // Edge from corner 2 to corner 6.
                                       edgeStart[0] = worldCorners[6];
                                       edgeStart[1] = worldCorners[7];
                                       edgeStart[2] = worldCorners[8];
                                       edgeEnd[0] = worldCorners[18];
                                       edgeEnd[1] = worldCorners[19];
                                       edgeEnd[2] = worldCorners[20];
                                       for (int i = 0; i < 6; i++) {
                                           if ((!sideFlags[2][i] || !sideFlags[6][i]) && intersectRayPlane(edgeStart, edgeEnd, geom.planes[i], overlapPoint) && isInsideOtherPlanes(geom.planes, i, overlapPoint)) {
                                               intersect = true;
                                               break boxTest;
                                           }
                                       }
                                       // Edge from corner 4 to corner 5 on the minZ face.
                                       edgeStart[0] = worldCorners[12];
                                       edgeStart[1] = worldCorners[13];
                                       edgeStart[2] = worldCorners[14];
                                       edgeEnd[0] = worldCorners[15];
                                       edgeEnd[1] = worldCorners[16];
                                       edgeEnd[2] = worldCorners[17];
                                       for (int i = 0; i < 6; i++) {
                                           if ((!sideFlags[4][i] || !sideFlags[5][i]) && intersectRayPlane(edgeStart, edgeEnd, geom.planes[i], overlapPoint) && isInsideOtherPlanes(geom.planes, i, overlapPoint)) {
                                               intersect = true;
                                               break boxTest;
                                           }
                                       }
                                       // Edge from corner 5 to corner 6 on the minZ face.
                                       edgeStart[0] = worldCorners[15];
                                       edgeStart[1] = worldCorners[16];
                                       edgeStart[2] = worldCorners[17];
                                       edgeEnd[0] = worldCorners[18];
                                       edgeEnd[1] = worldCorners[19];
                                       edgeEnd[2] = worldCorners[20];
                                       for (int i = 0; i < 6; i++) {
                                           if ((!sideFlags[5][i] || !sideFlags[6][i]) && intersectRayPlane(edgeStart, edgeEnd, geom.planes[i], overlapPoint) && isInsideOtherPlanes(geom.planes, i, overlapPoint)) {
                                               intersect = true;
                                               break boxTest;
                                           }
                                       }
                                       // Edge from corner 6 to corner 7 on the minZ face.
                                       edgeStart[0] = worldCorners[18];
                                       edgeStart[1] = worldCorners[19];
                                       edgeStart[2] = worldCorners[20];
                                       edgeEnd[0] = worldCorners[21];
                                       edgeEnd[1] = worldCorners[22];
                                       edgeEnd[2] = worldCorners[23];
                                       for (int i = 0; i < 6; i++) {
                                           if ((!sideFlags[6][i] || !sideFlags[7][i]) && intersectRayPlane(edgeStart, edgeEnd, geom.planes[i], overlapPoint) && isInsideOtherPlanes(geom.planes, i, overlapPoint)) {
                                               intersect = true;
                                               break boxTest;
                                           }
                                       }
                                       // Edge from corner 4 to corner 7, the last of the twelve
                                       // edges; if none of them crosses, intersect stays false.
                                       edgeStart[0] = worldCorners[12];
                                       edgeStart[1] = worldCorners[13];
                                       edgeStart[2] = worldCorners[14];
                                       edgeEnd[0] = worldCorners[21];
                                       edgeEnd[1] = worldCorners[22];
                                       edgeEnd[2] = worldCorners[23];
                                       for (int i = 0; i < 6; i++) {
                                           if ((!sideFlags[4][i] || !sideFlags[7][i]) && intersectRayPlane(edgeStart, edgeEnd, geom.planes[i], overlapPoint) && isInsideOtherPlanes(geom.planes, i, overlapPoint)) {
                                               intersect = true;
                                               break boxTest;
                                           }
                                       }
                                   }
                                   // With no overlap the actor is left as it was; with several
                                   // overlapping meshes, the last one in world order ends up in
                                   // hitMesh.
                                   if(intersect) {
                                       actor.hit = 1;
                                       actor.hitMesh = mesh;
                                   }
                               }
                               break;
                           case 12:
                               // Kind 12 tests every category except 4 and 8. It has no distance
                               // comparison, so the last accepted mesh in world order sets hitMesh
                               // and position, not the nearest one.
                               if (!(mesh.category == 4 || mesh.category == 8)) {
                                   Matrix4.transformPoint(localEnd, invMatrix, actor.target);
                                   Matrix4.transformPoint(localStart, invMatrix, actor.start);
                                   for (int sideIndex = 0; sideIndex < 6; sideIndex++) {
                                       plane.normalX = mesh.collisionBox.planes[sideIndex][0];
                                       plane.normalY = mesh.collisionBox.planes[sideIndex][1];
                                       plane.normalZ = mesh.collisionBox.planes[sideIndex][2];
                                       plane.offset = mesh.collisionBox.planes[sideIndex][3];
                                       // Only the start side and the crossing are checked; there
                                       // is no end-side check, unlike kinds 4 to 7.
                                       if (!(plane.distanceTo(localStart) < 0.0f)
                                       && intersectSegmentPlane(localStart, localEnd, plane, hitPoint, hitParam)
                                       && isInsideOtherPlanes(mesh.collisionBox.planes, sideIndex, hitPoint)) {
                                           actor.hit = 1;
                                           actor.hitMesh = mesh;
                                           // Up to three distinct hit meshes are recorded per
                                           // sweep. Further hits still update hitMesh and position
                                           // but are not stored. The caller must reset hitMeshCount for
                                           // the list to start empty.
                                           if (actor.hitMeshCount < 3) {
                                               // hitMeshes must have at least three slots; each
                                               // mesh can be added at most once per sweep, because
                                               // the face loop ends after the first accepted face.
                                               actor.hitMeshes[actor.hitMeshCount] = mesh;
                                               actor.hitMeshCount++;
                                           }
                                           // position follows the latest accepted mesh, so it can
                                           // belong to a mesh beyond the three stored in
                                           // hitMeshes.
                                           Matrix4.transformPoint(actor.position, objMatrix, hitPoint);
                                           break;
                                       }
                                   }
                               }
                               break;
                           // Unknown kinds leave the actor unchanged for this mesh.
                           default:
                               break;
                       }
                   }
               }

           }
       }
   }
}
