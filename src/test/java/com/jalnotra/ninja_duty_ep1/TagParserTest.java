/*
 * Loads real M3D files from the app's assets through TagParser and checks the skeletons, meshes,
 * buffers, collision boxes, textures and keyframes it builds. The first test reads a chest, a
 * skinned ninja, the level and a kunai into one SkeletonList and one TextureList, so textures
 * already loaded are shared. The second builds a bone hierarchy by hand, and the third covers the
 * static helpers getValue and addValues, which read key=value words from a tag.
 */
package com.jalnotra.ninja_duty_ep1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every model and the level come from TagParser; loadLevel reads the spawn tags with it. */
@RunWith(RobolectricTestRunner.class)
public class TagParserTest {
    /**
     * Tolerance for floats parsed from text.
     */
    static final float E = 1e-5f;

    /**
     * Uses absolute get(int), so the buffer's position is left where it was.
     */
    static float[] read(java.nio.FloatBuffer b, int from, int n) {
        float[] out = new float[n];
        for (int i = 0; i < n; i++) {
            out[i] = b.get(from + i);
        }
        return out;
    }

    @Test
    public void loadGivesTheNodesGeometryBoxAndKeysTheFileSays() {
        AssetManager am = RuntimeEnvironment.getApplication().getAssets();
        // All four files below go into this one list, at indexes 0 to 3 in load order.
        SkeletonList models = new SkeletonList(4);
        TextureList textures = new TextureList();
        new TagParser().load(am, "models/forziere.M3D", models, textures);
        Skeleton chest = models.first();
        assertEquals(1, models.count);
        assertEquals("models/forziere.M3D", chest.name);
        assertEquals(2, chest.bones.count);
        Mesh base = chest.findBone("Baule");
        Mesh lid = chest.findBone("Coperchio");
        // The base has no owner and is the lid's parent at bone index 0.
        assertNull(base.owner);
        assertSame(base, lid.owner);
        assertEquals(0, lid.ownerIndex);
        assertSame(chest, lid.sceneRoot);
        assertArrayEquals(new float[] {0, 0.6f, 0}, new float[] {lid.localMatrix.values[12],
                lid.localMatrix.values[13], lid.localMatrix.values[14]}, E);
        // With no pose applied, the lid's world matrix equals its local one.
        assertArrayEquals(lid.localMatrix.values, lid.worldMatrix.values, 0f);

        // second vertex "0.4 0.6 -0.3 1 0 0 1 0" and the second triangle "0 2 3"
        assertArrayEquals(new float[] {0.4f, 0.6f, -0.3f}, read(base.vertexBuffer, 3, 3), E);
        assertArrayEquals(new float[] {1, 0, 0}, read(base.normalBuffer, 3, 3), E);
        assertArrayEquals(new float[] {1, 0}, read(base.texCoordBuffer, 2, 2), E);
        // 36 indices make 12 triangles.
        assertEquals(36, base.indexCount);
        assertEquals(3, base.indexBuffer.get(5));
        // the collision box: x in -0.4..0.4, y in 0..0.6, planes outward with the inside <= 0
        assertEquals(2, base.collisionBox.mode);
        // A plane a b c d keeps the inside where a x + b y + c z + d <= 0, so x <= 0.4 gives 1 0 0
        // -0.4 and x >= -0.4 gives -1 0 0 -0.4.
        assertArrayEquals(new float[] {1, 0, 0, -0.4f}, base.collisionBox.planes[0], E);
        assertArrayEquals(new float[] {-1, 0, 0, -0.4f}, base.collisionBox.planes[3], E);
        assertArrayEquals(new float[] {0, -1, 0, 0}, base.collisionBox.planes[4], E);
        // offset is the box centre and limits the half sizes: y from 0 to 0.6 gives centre 0.3 and
        // half size 0.3.
        assertArrayEquals(new float[] {0, 0.3f, 0}, base.collisionBox.offset, E);
        assertArrayEquals(new float[] {0.4f, 0.3f, 0.3f}, base.collisionBox.limits, E);
        // one texture shared by both nodes, stored by file name
        assertEquals(1, textures.size);
        assertEquals("wood.png", base.textures[0].name);
        assertSame(base.textures[0], lid.textures[0]);

        // keys "5 0 0 0 1 0 0.6 -0.35 0 0": frames map to the last key at or before them
        assertNull(base.effect);
        assertEquals(3, lid.effect.keys.length);
        assertEquals(5f, lid.effect.keys[1].time, 0f);
        assertEquals(-0.35f, lid.effect.keys[1].position.z, E);
        assertEquals(1f, lid.effect.keys[1].rotation.w, 0f);
        // Frames 0 to 4 map to key 0, 5 to 9 to key 1, and frame 10 to key 2.
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 2}, lid.effect.frameIndex);

        // a skinned character: flags, category, skin bones and per-vertex weights and slots
        new TagParser().load(am, "models/ninja_red.M3D", models, textures);
        Skeleton red = models.skeletons[1];
        Mesh body = red.findBone("Body");
        Mesh hip = red.findBone("Bip001");
        assertTrue(body.hasFlag(128) && hip.hasFlag(256) && (red.flags & 128) != 0);
        assertEquals(8, body.category);
        assertArrayEquals(new int[] {0, 1, 3, 4}, body.indexList);
        assertEquals(4, body.children.count);
        assertSame(red.findBone("Bip001 R Toe0"), body.children.items[2]);
        // Bip001 is also the skeleton's selected bone, the bone whose world matrix other tests
        // read positions from.
        assertSame(hip, body.linkedMesh);
        assertSame(hip, red.selectedBone);
        assertArrayEquals(new float[] {1, 0, 0, 0}, read(body.colorBuffer, 0, 4), 0f);
        assertArrayEquals(new float[] {0, 0, 0, 0}, read(body.auxBuffer, 0, 4), 0f);
        assertArrayEquals(new float[] {-1, 0, 0}, read(body.normalBuffer, 12, 3), 0f);
        // The ninja adds one new texture to the shared list.
        assertEquals(2, textures.size);

        // a spawn marker keeps its kind and whole tag; "solid 0" takes a weapon out of collisions
        new TagParser().load(am, "models/ninja_level01.M3D", models, textures);
        // skeletons[2] is the level, the third file loaded.
        Mesh spawn = models.skeletons[2].findBone("Spawn00");
        assertEquals(7, spawn.kind);
        assertEquals("Checkpoint Index=1", spawn.label);
        new TagParser().load(am, "models/kunai.M3D", models, textures);
        // The kunai's box has mode 0, where the chest's had mode 2.
        assertEquals(0, models.skeletons[3].findBone("Kunai").collisionBox.mode);

        // a layer-3 quad whose texture is new samples texel 0 0 everywhere
        TexturedQuad quad = new TexturedQuad();
        quad.load(am, "textures/fire2.png", textures, 1, 1, new Vec3(0), null, 3, 1, 16);
        assertArrayEquals(new float[8], read(quad.texCoordBuffer, 0, 8), 0f);
    }

    @Test
    public void aSkinnedMeshLinksItsOwnBonesBesideAnotherHierarchy() {
        // a body skinned to hip and head, and a prop with a blade under it, as buildHierarchy sees them
        Skeleton sk = new Skeleton();
        // hip-head and prop-blade are two owner chains; body is flagged 128 with skin bones 0 and
        // 1, which are hip and head in the order added.
        Mesh hip = new Mesh(), head = new Mesh(), body = new Mesh(), prop = new Mesh(), blade = new Mesh();
        head.owner = hip;
        blade.owner = prop;
        body.addFlags(128);
        body.skinBoneCount = 2;
        body.indexList = new int[] {0, 1};
        for (Mesh m : new Mesh[] {hip, head, body, prop, blade}) {
            sk.bones.add(m);
        }
        sk.buildHierarchy();
        // Only the hip chain becomes a root node, with head as its one child.
        assertEquals(1, sk.rootNodes.count);
        assertSame(hip, sk.rootNodes.items[0].mesh);
        assertEquals(1, sk.rootNodes.items[0].children.count);
        assertSame(head, sk.rootNodes.items[0].children.items[0].mesh);
    }

    @Test
    public void tagsGiveTheirValueOrNullAndAddValuesTakesEveryOne() {
        String enemy = "Red_Ninja Level=1 Actor=-1 ky=1";
        // A value runs from after key= to the next space or to the end of the text.
        assertEquals("1", TagParser.getValue("Level", enemy));
        assertEquals("-1", TagParser.getValue("Actor", enemy));
        assertEquals("the last word ends at the end of the text", "1", TagParser.getValue("ky", enemy));
        assertEquals("2", TagParser.getValue("seq", "Barrier Actor=4 seq=2"));
        assertEquals("1", TagParser.getValue("Cancello", "Cancello=1"));
        // a missing tag gives null, so loadLevel's parseInt stops a node that lacks a required tag
        assertNull(TagParser.getValue("Index", enemy));
        // Empty text has no tag, so null as well.
        assertNull(TagParser.getValue("ky", ""));

        IntList indexes = new IntList();
        // Both Index words are taken in order; the final word Can adds nothing.
        TagParser.addValues(indexes, "Index", "Leva Index=1 Actor=-1 Index=12 Can");
        assertEquals(2, indexes.size);
        assertArrayEquals(new int[] {1, 12}, java.util.Arrays.copyOf(indexes.values, 2));
        // Values are appended, so the earlier two stay when nothing matches.
        TagParser.addValues(indexes, "Index", "Gabbia Actor=3");
        assertEquals("a cage without Index adds nothing", 2, indexes.size);
    }
}
