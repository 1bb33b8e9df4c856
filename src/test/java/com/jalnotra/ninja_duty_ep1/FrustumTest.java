/*
 * Plain unit checks that need no Robolectric. The first test builds a Frustum by hand and moves a
 * radius-1 sphere around through the model matrix's translation. The second fills a DrawQueue from
 * a one-mesh skeleton, adds a group, and checks which depth bucket each mesh lands in.
 */
package com.jalnotra.ninja_duty_ep1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Culling rests on Frustum: a sphere outside the view volume is rejected, one inside is kept. */
public class FrustumTest {

    @Test
    public void rejectsSpheresOutsideTheViewAndKeepsThoseInside() {
        Frustum frustum = new Frustum();
        // A near offset of -1 and a far distance of 100 bound the volume. With the identity view,
        // the camera sits at the origin facing -z, so the sphere's model z alone decides its
        // depth, as the behind-the-camera case at z=5 shows.
        frustum.nearPlane.offset = -1f;
        frustum.setFar(100f);
        // a 90-degree view: side normals at 45 degrees, as SceneRenderer builds them for focal length 1
        float s = (float) Math.sqrt(0.5);
        // The side normals (±0.707, 0, -0.707) lean each side plane 45 degrees. At depth 10 the
        // view is only about 10 wide on each side, so a centre at x = ±30 lies far outside.
        frustum.rightPlane.normalX = s;
        frustum.rightPlane.normalZ = -s;
        frustum.leftPlane.normalX = -s;
        frustum.leftPlane.normalZ = -s;
        float[] view = Matrix4.IDENTITY.clone();
        float[] model = Matrix4.IDENTITY.clone();

        // model[14] and model[12] are the translation z and x of the sphere's centre.
        model[14] = -10f;
        assertTrue(frustum.isSphereVisible(view, 1f, model));
        model[14] = -200f;
        assertFalse("beyond the far plane", frustum.isSphereVisible(view, 1f, model));
        model[14] = 5f;
        assertFalse("behind the camera", frustum.isSphereVisible(view, 1f, model));
        model[14] = -10f;
        model[12] = 30f;
        assertFalse("off to the right", frustum.isSphereVisible(view, 1f, model));
        model[12] = -30f;
        assertFalse("off to the left", frustum.isSphereVisible(view, 1f, model));
    }

    @Test
    public void addGroupFilesMeshesIntoDepthBucketsLikeTheConstructor() {
        SkeletonList list = new SkeletonList(1);
        Skeleton level = new Skeleton();
        Mesh wall = new Mesh();
        wall.worldMatrix.setTranslation(0, 0, 15);
        level.bones.add(wall);
        list.add(level);
        DrawQueue queue = new DrawQueue(list);   // offset 0, the wall in bucket 1

        Skeleton added = new Skeleton();
        Mesh near = new Mesh();
        near.worldMatrix.setTranslation(0, 0, -25);   // below the nearest cell
        Mesh marker = new Mesh();
        marker.addFlags(256);   // no geometry
        Mesh glass = new Mesh();
        glass.addExtraFlags(4096 | 8192);   // a translucent quad
        glass.worldMatrix.setTranslation(0, 0, 5);
        added.bones.add(near);
        added.bones.add(marker);
        added.bones.add(glass);
        queue.addGroup(added);
        // Bucket 0 gets the mesh at -25, filed with the nearest cell, and the translucent quad at
        // 5. Bucket 1 keeps only the wall from the constructor. The marker with flag 256 lands in
        // neither bucket.
        MeshList first = queue.buckets.items[0].pool;
        MeshList second = queue.buckets.items[1].pool;
        assertArrayEquals(new Mesh[] {near, glass}, java.util.Arrays.copyOf(first.items, first.count));
        assertArrayEquals(new Mesh[] {wall}, java.util.Arrays.copyOf(second.items, second.count));
    }
}
