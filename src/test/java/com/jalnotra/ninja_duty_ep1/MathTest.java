package com.jalnotra.ninja_duty_ep1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The quaternion, matrix and vector maths that every bone, camera and collision rests on. */
public class MathTest {
    static final float E = 1e-4f;

    /**
     * Builds the unit quaternion for a turn of the given degrees about the axis, which must have
     * length 1. For 90 degrees about Y, qy = qw = 0.7071.
     */
    static Pose rotation(float ax, float ay, float az, double degrees) {
        Pose p = new Pose();
        float s = (float) Math.sin(Math.toRadians(degrees) / 2);
        p.qx = ax * s;
        p.qy = ay * s;
        p.qz = az * s;
        p.qw = (float) Math.cos(Math.toRadians(degrees) / 2);
        return p;
    }

    /**
     * Checks that m carries the point (px, py, pz) to (x, y, z).
     */
    static void assertPoint(float x, float y, float z, Matrix4 m, float px, float py, float pz) {
        Vec3 src = new Vec3();
        src.set(px, py, pz);
        Vec3 p = new Vec3();
        Matrix4.transformPoint(p, m, src);
        assertArrayEquals(new float[] {x, y, z}, new float[] {p.x, p.y, p.z}, E);
    }

    @Test
    public void poseTurnsUnitQuaternionsIntoRightHandedRotationsAndSlerpTakesTheShortArc() {
        Matrix4 m = new Matrix4();
        Pose y90 = rotation(0, 1, 0, 90);
        y90.position.set(1, 2, 3);
        y90.toMatrix(m);
        assertPoint(1, 2, 2, m, 1, 0, 0);   // x turns to -z, then the translation is added
        assertPoint(2, 2, 3, m, 0, 0, 1);   // z turns to +x
        rotation(1, 0, 0, 90).toMatrix(m);
        assertPoint(0, 0, 1, m, 0, 1, 0);   // y turns to +z
        rotation(0, 0, 1, 90).toMatrix(m);
        assertPoint(0, 1, 0, m, 1, 0, 0);   // x turns to +y

        Pose identity = rotation(0, 1, 0, 0);
        Pose half = new Pose();
        half.slerp(identity, rotation(0, 1, 0, 90), 0.5f);
        Pose y45 = rotation(0, 1, 0, 45);
        assertArrayEquals(new float[] {y45.qx, y45.qy, y45.qz, y45.qw},
                new float[] {half.qx, half.qy, half.qz, half.qw}, E);
        half.slerp(identity, rotation(0, 1, 0, 90), 0f);
        assertEquals("ti = 0 gives p1", 1f, half.qw, E);
        // -q is the same rotation as q: the blend must not swing the long way round
        Pose negated = rotation(0, 1, 0, 90);
        // Negating qy and qw here gives -q, because qx and qz are already 0.
        negated.qy = -negated.qy;
        negated.qw = -negated.qw;
        half.slerp(identity, negated, 0.5f);
        assertArrayEquals(new float[] {y45.qx, y45.qy, y45.qz, y45.qw},
                new float[] {half.qx, half.qy, half.qz, half.qw}, E);
        half.slerp(identity, identity, 0.3f);   // equal keys: copied, no division by sin 0
        assertEquals(1f, half.qw, 0f);
    }

    @Test
    public void matricesComposeParentAfterChildAndRotateLikePose() {
        Matrix4 parent = new Matrix4();
        rotation(0, 1, 0, 90).toMatrix(parent);
        parent.setTranslation(10, 0, 5);
        Matrix4 child = new Matrix4();
        child.setTranslation(1, 0, 0);
        Matrix4 world = new Matrix4();
        Matrix4.multiply(world, parent, child);
        // the child's offset is turned by the parent, then moved by it
        assertPoint(10, 0, 4, world, 0, 0, 0);
        // (1, 0, 0) is (2, 0, 0) in the parent. Turned it becomes (0, 0, -2), and moved it becomes
        // (10, 0, 3).
        assertPoint(10, 0, 3, world, 1, 0, 0);

        Vec3 d = new Vec3();
        Matrix4.translationDifference(d, world, parent);
        // World translation minus parent translation: (10, 0, 4) - (10, 0, 5).
        assertArrayEquals(new float[] {0, 0, -1}, new float[] {d.x, d.y, d.z}, E);

        // rotateY(a) turns the same way as a Pose of -a about Y (the facing angle of the root bone)
        Matrix4 turned = new Matrix4();
        Matrix4.rotateY(turned, child, (float) Math.PI / 2);
        Matrix4 expected = new Matrix4();
        rotation(0, 1, 0, -90).toMatrix(expected);
        Matrix4 moved = new Matrix4();
        Matrix4.multiply(moved, expected, child);
        assertArrayEquals(moved.values, turned.values, E);
    }

    @Test
    public void vectorsCrossNormalizeAndEaseBetweenEnds() {
        Vec3 x = new Vec3();
        x.set(1, 2, 3);
        Vec3 y = new Vec3();
        y.set(4, 5, 6);
        Vec3 out = new Vec3();
        x.cross(out, y);
        // (2*6 - 3*5, 3*4 - 1*6, 1*5 - 2*4) = (-3, 6, -3).
        assertArrayEquals(new float[] {-3, 6, -3}, new float[] {out.x, out.y, out.z}, 0f);
        y.subtract(out, x);
        assertArrayEquals(new float[] {3, 3, 3}, new float[] {out.x, out.y, out.z}, 0f);
        out.set(3, 0, 4);
        out.normalize();
        assertArrayEquals(new float[] {0.6f, 0, 0.8f}, new float[] {out.x, out.y, out.z}, E);
        out.set(0, 0, 0);
        out.normalize();
        assertEquals("a zero vector stays zero", 0f, out.x, 0f);

        Vec3 to = new Vec3();
        to.set(10, 20, 30);
        Vec3.lerp(out, 0f, x, to);
        assertEquals(1f, out.x, E);
        Vec3.lerp(out, 0.5f, x, to);
        // The midpoint of (1, 2, 3) and (10, 20, 30).
        assertArrayEquals(new float[] {5.5f, 11, 16.5f}, new float[] {out.x, out.y, out.z}, E);
        Vec3.lerp(out, 1f, x, to);
        assertArrayEquals(new float[] {10, 20, 30}, new float[] {out.x, out.y, out.z}, E);

        // the plane y = 2 with a normal of length 2: normalizing keeps it in place
        Plane plane = new Plane();
        plane.normalY = 2;
        plane.offset = -4;
        plane.normalized();
        out.set(7, 5, 1);
        // After normalizing, the plane is y - 2 = 0, so a point at y 5 lies 3 above it.
        assertEquals(3f, plane.distanceTo(out), E);
    }
}
