/*
 * Pure unit tests of track sampling. track builds an Effect from rows of numbers and rig wraps it
 * in a two-bone Skeleton. Each test drives the same track through Skeleton.animate,
 * GameObject.advance and PathSprite.advance, comparing bone matrices with values computed here.
 * The expected positions ease between keys by (1 - cos(pi t)) / 2, while rotations slerp linearly
 * in t. Fired event ids are collected in events by recorder.
 */
package com.jalnotra.ninja_duty_ep1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/**
 * Every animation (characters through Skeleton, traps and pickups through GameObject, the puzzle
 * walls through PathSprite) samples an Effect track: pose between and at keys, root motion, events.
 */
public class KeyframeTest {
    /**
     * Tolerance for every matrix and position comparison.
     */
    static final float E = 1e-4f;
    final List<Integer> events = new ArrayList<>();
    /**
     * Appends each fired event id to events and ignores the owner.
     */
    final FrameEventListener recorder = (owner, id) -> events.add(id);

    /** Rows of time qx qy qz qw px py pz value event, with frameIndex built as TagParser does. */
    static Effect track(float[]... rows) {
        Effect t = new Effect();
        t.keys = new KeyFrame[rows.length];
        for (int k = 0; k < rows.length; k++) {
            float[] r = rows[k];
            t.keys[k] = new KeyFrame();
            t.keys[k].time = r[0];
            t.keys[k].rotation.set(r[1], r[2], r[3], r[4]);
            t.keys[k].position.set(r[5], r[6], r[7]);
            t.keys[k].value = r[8];
            t.keys[k].eventId = (int) r[9];
        }
        // frameIndex has one slot per whole frame up to the last key's time, each holding the
        // index of the last key at or before that frame. For TURN (keys at 0 and 10), frames 0-9
        // map to key 0 and frame 10 to key 1. For WALK (keys at 0, 5, 10), frames 0-4 map to key
        // 0, 5-9 to key 1 and 10 to key 2.
        t.frameIndex = new int[(int) rows[rows.length - 1][0] + 1];
        for (int f = 0, k = 0; f < t.frameIndex.length; f++) {
            while (k + 1 < rows.length && rows[k + 1][0] <= f) {
                k++;
            }
            t.frameIndex[f] = k;
        }
        return t;
    }

    /** A root bone shown (flags 2 and 16) and a child, as loaded models are. */
    static Skeleton rig(Effect rootTrack, Effect childTrack) {
        Skeleton sk = new Skeleton();
        Mesh root = new Mesh();
        // Only the root gets flag 16; the child is tied to it through owner.
        root.addFlags(16);
        root.effect = rootTrack;
        Mesh child = new Mesh();
        child.owner = root;
        child.effect = childTrack;
        sk.bones.add(root);
        sk.bones.add(child);
        sk.selectedBone = root;
        return sk;
    }

    /**
     * With S and C the sine and cosine of 45 degrees, (0, S, 0, C) is the unit quaternion for a
     * 90-degree turn about Y, w last as in the rows.
     */
    static final float S = (float) Math.sin(Math.PI / 4), C = (float) Math.cos(Math.PI / 4);
    // a child turning 90 degrees about Y and rising 2 over frames 0-10
    static final float[][] TURN = {{0, 0, 0, 0, 1, 0, 0, 0, 0, 0}, {10, 0, S, 0, C, 0, 2, 0, 0, 0}};
    // a root moving 10 along z over frames 0-10, through a middle key
    static final float[][] WALK = {{0, 0, 0, 0, 1, 0, 0, 0, 0, 0}, {5, 0, 0, 0, 1, 0, 0, 5, 0, 0},
            {10, 0, 0, 0, 1, 0, 0, 10, 0, 0}};

    static void assertTurnPose(float frame, Mesh bone) {
        Pose p = new Pose();
        // Rotation moves linearly with frame/10 while the rise eases by cosine. At frame 5 the
        // bone has turned 45 degrees and risen 2*(1-cos(pi/2))/2 = 1.
        p.slerp(MathTest.rotation(0, 1, 0, 0), MathTest.rotation(0, 1, 0, 90), frame / 10f);
        Matrix4 m = new Matrix4();
        p.toMatrix(m);
        m.setTranslation(0, 2 * (float) (1 - Math.cos(Math.PI * frame / 10)) / 2, 0);
        assertArrayEquals("pose at frame " + frame, m.values, bone.worldMatrix.values, E);
    }

    static float walkZ(float frame) {
        // Each 5-frame span eases from its own start key. Frame 7 is t = 0.4 in the second span,
        // giving 5 + 5*(1-cos(0.4 pi))/2 ≈ 5 + 1.73 = 6.73.
        float t = frame < 5 ? frame / 5 : (frame - 5) / 5;
        return (frame < 5 ? 0 : 5) + 5 * (float) (1 - Math.cos(Math.PI * t)) / 2;
    }

    @Test
    public void childBonesTakeTheBlendedPoseBetweenKeysAndTheKeyPoseAtAKey() {
        Skeleton sk = rig(null, track(TURN));
        sk.animate(0, 0, 0, null, null);
        assertTurnPose(0, sk.bones.items[1]);
        // Called with frames 4 to 5, the child must take the frame-5 pose, not a pose that depends
        // on the frame it came from.
        sk.animate(4, 5, 0, null, null);
        assertTurnPose(5, sk.bones.items[1]);

        Skeleton trap = rig(null, track(TURN));
        GameObject go = new GameObject();
        go.attach(trap);
        go.addSegment(0, 10);
        // Two steps of 2.5 at rate 30 must reach the same pose as frame 5 of segment 0-10.
        go.advance(2.5, 30);
        go.advance(2.5, 30);
        assertTurnPose(5, trap.bones.items[1]);

        Skeleton door = rig(null, track(TURN));
        PathSprite wall = new PathSprite();
        wall.attach(door);
        wall.setListener(recorder);
        // The follower is registered and started on the child over frames 0-10 before one advance
        // of 5.
        wall.addFollower(door.bones.items[1], 0, 10);
        wall.startFollower(door.bones.items[1], 0, 10);
        wall.advance(5, 30);
        assertTurnPose(5, door.bones.items[1]);
    }

    @Test
    public void rootBonesMoveByTheTrackDisplacementBetweenTheTwoFrames() {
        Skeleton sk = rig(track(WALK), null);
        // Root motion adds the track displacement between the two given frames, so 0→6 and then
        // 6→7 add up to walkZ(7).
        sk.animate(0, 6, 0, null, null);
        sk.animate(6, 7, 0, null, null);
        assertEquals(walkZ(7), sk.bones.items[0].worldMatrix.values[14], E);
        // With angleY = pi, the 7→8 displacement is subtracted, leaving walkZ(7) minus one step.
        sk.angleY = (float) Math.PI;   // facing the other way turns the motion round
        sk.animate(7, 8, 0, null, null);
        assertEquals(walkZ(7) - (walkZ(8) - walkZ(7)), sk.bones.items[0].worldMatrix.values[14], E);

        Skeleton trap = rig(track(WALK), null);
        GameObject go = new GameObject();
        go.attach(trap);
        go.addSegment(0, 10);
        go.advance(6, 30);
        go.advance(1, 30);
        assertEquals(walkZ(7), trap.bones.items[0].worldMatrix.values[14], E);

        Skeleton door = rig(track(WALK), null);
        PathSprite wall = new PathSprite();
        wall.attach(door);
        wall.setListener(recorder);
        wall.addFollower(door.bones.items[0], 0, 10);
        wall.startFollower(door.bones.items[0], 0, 10);
        wall.advance(6, 30);
        wall.advance(1, 30);
        assertEquals(walkZ(7), door.bones.items[0].worldMatrix.values[14], E);
    }

    @Test
    public void eventsFireOncePerKeyFrameAndSegmentEndsReportTheRouteId() {
        // Four keys one frame apart; only key 2, at time 2, carries event 7.
        Skeleton sk = rig(track(new float[] {0, 0, 0, 0, 1, 0, 0, 0, 0, 0}, new float[] {1, 0, 0, 0, 1, 0, 0, 0, 0, 0},
                new float[] {2, 0, 0, 0, 1, 0, 0, 0, 0, 7}, new float[] {3, 0, 0, 0, 1, 0, 0, 0, 0, 0}), null);
        sk.animate(0, 0.5f, 0, "ninja", recorder);
        sk.animate(0.5f, 1.2f, 0, "ninja", recorder);
        sk.animate(1.2f, 1.6f, 0, "ninja", recorder);   // same frame: not again
        // Only crossing into frame 2 fires; key 1's event id 0 records nothing.
        sk.animate(1.6f, 2.5f, 0, "ninja", recorder);
        assertEquals(List.of(7), events);

        events.clear();
        GameObject go = new GameObject();
        go.attach(rig(null, track(TURN)));
        go.setListener(recorder);
        // 36 is the id the listener must receive when the segment ends.
        go.routeId = 36;
        go.addSegment(0, 10);
        go.setSegment(0);
        // Six frames into the 10-frame segment nothing fires. The second advance passes frame 10,
        // reporting 36 once and leaving the object inactive.
        go.advance(6, 30);
        assertEquals(List.of(), events);
        go.advance(6, 30);
        assertEquals("the segment end reports the route id", List.of(36), events);
        assertEquals(false, go.active);
    }
}
