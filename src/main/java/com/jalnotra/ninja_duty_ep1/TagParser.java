package com.jalnotra.ninja_duty_ep1;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/*
 * The M3D model format: plain text, one item per line. Blank lines and lines starting with '#'
 * are skipped; words are separated by spaces; numbers use '.' as the decimal point.
 *
 *   node NAME            starts a new node; NAME is the rest of the line and may hold spaces.
 *                        Nodes are numbered from 0 in file order.
 * Every other line belongs to the last node started:
 *   parent I             index of the parent node, -1 for none (the default)
 *   kind K               node kind, kept in Mesh.kind (7 = spawn marker of a level), default 0
 *   flags F              bits added to the node flags: 128 skinned mesh, 256 no geometry,
 *                        4 no shadow, 8192 translucent. Must come before verts.
 *   category C           collision category (0 = solid, 4 = player, 8 = enemy, 16 = target ...)
 *   tag TEXT             user properties, the rest of the line: words and KEY=VALUE tags such
 *                        as Index=2 or seq=1
 *   transform X Y Z QX QY QZ QW SX SY SZ
 *                        local rest transform relative to the parent: translation, rotation
 *                        quaternion (0 0 0 1 = none, the convention of Pose.toMatrix) and scale;
 *                        identity when absent
 *   texture PATH         diffuse texture, an asset path such as textures/stone.png; models
 *                        naming the same file name share one texture
 *   bones N I1 .. IN     skin bones of a skinned mesh: node indices; bone slot s means Is
 *   verts N              followed by N lines, one vertex each:
 *                          px py pz nx ny nz u v                            (plain mesh)
 *                          px py pz w0 w1 w2 w3 s0 s1 s2 s3 nx ny nz u v    (flags 128)
 *                        with four skin weights and the four bone slots they apply to
 *   tris N               followed by N lines of three vertex indices, counter-clockwise
 *   solid B              0 = the node does not collide; by default a node with vertices
 *                        collides as the box around them, in its own space
 *   keys N               followed by N lines, one key each, sorted by time:
 *                          time qx qy qz qw px py pz value event
 *                        time in 30-fps frames; the rotation is applied after the rest rotation;
 *                        the position is the absolute local translation (on a root node only the
 *                        change between two times counts); value is the landing offset of a
 *                        root node; event is a sound event id, 0 for none
 */

/**
 * Loads M3D models into skeletons and reads the KEY=VALUE tags of node properties.
 */
public final class TagParser {
    public int textureQuality = 1;
    public ProgressListener listener = null;

    /**
     * Reads the model at path into a new skeleton named by the path and adds it to models;
     * textures are decoded into textures once per file name. No GL call is made here.
     */
    public final void load(AssetManager am, String path, SkeletonList models, TextureList textures) {
        Skeleton skeleton = new Skeleton();
        skeleton.name = path;
        // Null until the first node line, so any other keyword that appears before it fails on the
        // null mesh.
        Mesh mesh = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(am.open(path), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                // words[0] is the keyword. rest is everything after it, trimmed, so "node Left
                // Arm" names the node "Left Arm".
                String[] words = line.split("\\s+");
                String rest = line.substring(words[0].length()).trim();
                if (words[0].equals("node")) {
                    mesh = new Mesh();
                    mesh.name = rest;
                    skeleton.bones.add(mesh);
                    // Runs once per node, before that node's other lines are read.
                    if (listener != null) {
                        listener.onProgress();
                    }
                } else if (words[0].equals("parent")) {
                    // Only stored here. Owners are resolved after the whole file is read, so a
                    // parent may appear later in the file.
                    mesh.ownerIndex = Integer.parseInt(words[1]);
                } else if (words[0].equals("kind")) {
                    mesh.kind = Integer.parseInt(words[1]);
                } else if (words[0].equals("flags")) {
                    // Added, not assigned, so repeated flags lines combine; the format requires
                    // them to come before verts.
                    mesh.addFlags(Integer.parseInt(words[1]));
                } else if (words[0].equals("category")) {
                    mesh.category = Integer.parseInt(words[1]);
                } else if (words[0].equals("tag")) {
                    mesh.label = rest;
                } else if (words[0].equals("transform")) {
                    // Needs all ten numbers; a shorter line throws ArrayIndexOutOfBoundsException.
                    Pose pose = new Pose();
                    pose.position.set(Float.parseFloat(words[1]), Float.parseFloat(words[2]), Float.parseFloat(words[3]));
                    pose.qx = Float.parseFloat(words[4]);
                    pose.qy = Float.parseFloat(words[5]);
                    pose.qz = Float.parseFloat(words[6]);
                    pose.qw = Float.parseFloat(words[7]);
                    pose.toMatrix(mesh.localMatrix);
                    // Scales the three axis columns: values 0-2 by SX, 4-6 by SY and 8-10 by SZ.
                    // With no rotation and a scale of 2 1 1, values[0] becomes 2.
                    for (int i = 0; i < 3; i++) {
                        mesh.localMatrix.values[i] *= Float.parseFloat(words[8]);
                        mesh.localMatrix.values[4 + i] *= Float.parseFloat(words[9]);
                        mesh.localMatrix.values[8 + i] *= Float.parseFloat(words[10]);
                    }
                    mesh.worldMatrix.copyFrom(mesh.localMatrix);
                } else if (words[0].equals("texture")) {
                    // Matched by file name only, so "textures/stone.png" and "props/stone.png"
                    // share one texture.
                    TextureData texture = findTextureByName(textures, rest);
                    if (texture == null) {
                        texture = new TextureData();
                        texture.name = getFileName(rest);
                        texture.bitmap = Mesh.loadBitmap(am, rest, textureQuality, false);
                        // A file that fails to decode is not cached. The mesh gets no texture, and
                        // each later mesh that names it tries to load it again.
                        if (texture.bitmap != null) {
                            textures.add(texture);
                        } else {
                            texture = null;
                        }
                    }
                    mesh.textures[0] = texture;
                } else if (words[0].equals("bones")) {
                    // The line must hold N indices after the count.
                    mesh.skinBoneCount = Integer.parseInt(words[1]);
                    mesh.indexList = new int[mesh.skinBoneCount];
                    for (int i = 0; i < mesh.skinBoneCount; i++) {
                        mesh.indexList[i] = Integer.parseInt(words[2 + i]);
                    }
                } else if (words[0].equals("verts")) {
                    // Every number on a line is written, so each line must hold exactly the 8 or
                    // 16 numbers of its vertex layout.
                    int count = Integer.parseInt(words[1]);
                    // With a count of 0, min stays MAX_VALUE, max stays -MAX_VALUE and radius
                    // stays 0.
                    float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
                    float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
                    float radius = 0.0f;
                    // The text is turned into the packed binary record that readVertices reads.
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // DataOutputStream writes big-endian, the order DataInputStream reads back, so
                    // the floats return unchanged.
                    DataOutputStream out = new DataOutputStream(bytes);
                    for (int v = 0; v < count; v++) {
                        String[] numbers = reader.readLine().trim().split("\\s+");
                        for (int i = 0; i < numbers.length; i++) {
                            out.writeFloat(Float.parseFloat(numbers[i]));
                        }
                        float length = 0.0f;
                        for (int i = 0; i < 3; i++) {
                            float p = Float.parseFloat(numbers[i]);
                            min[i] = Math.min(min[i], p);
                            max[i] = Math.max(max[i], p);
                            length += p * p;
                        }
                        // The radius is the farthest vertex from the node origin, not from the box
                        // centre; a vertex at (3, 4, 0) gives 5.
                        radius = Math.max(radius, (float) Math.sqrt(length));
                    }
                    mesh.readVertices(count, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), true);
                    // The box planes face outward with the inside at or below zero.
                    for (int i = 0; i < 3; i++) {
                        mesh.collisionBox.planes[i][i] = 1.0f;
                        mesh.collisionBox.planes[i][3] = -max[i];
                        mesh.collisionBox.planes[3 + i][i] = -1.0f;
                        mesh.collisionBox.planes[3 + i][3] = min[i];
                        // For x from -1 to 3 this gives offset 1, limits 2, and planes x - 3 and
                        // -x - 1.
                        mesh.collisionBox.offset[i] = (min[i] + max[i]) * 0.5f;
                        mesh.collisionBox.limits[i] = (max[i] - min[i]) * 0.5f;
                    }
                    mesh.collisionBox.radius = radius;
                    // verts always sets mode 2, so a solid 0 line only takes effect if it comes
                    // after verts.
                    mesh.collisionBox.mode = 2;
                } else if (words[0].equals("tris")) {
                    int count = Integer.parseInt(words[1]);
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);
                    for (int t = 0; t < count; t++) {
                        String[] numbers = reader.readLine().trim().split("\\s+");
                        for (int i = 0; i < 3; i++) {
                            // writeShort keeps only the low 16 bits, so every index must fit in 16
                            // bits.
                            out.writeShort(Integer.parseInt(numbers[i]));
                        }
                    }
                    mesh.readIndices(count * 3, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
                } else if (words[0].equals("solid")) {
                    mesh.collisionBox.mode = Integer.parseInt(words[1]) != 0 ? 2 : 0;
                } else if (words[0].equals("keys")) {
                    Effect track = new Effect();
                    // N must be at least 1, because the frame table below reads the last key.
                    track.keys = new KeyFrame[Integer.parseInt(words[1])];
                    for (int k = 0; k < track.keys.length; k++) {
                        String[] numbers = reader.readLine().trim().split("\\s+");
                        KeyFrame key = new KeyFrame();
                        key.time = Float.parseFloat(numbers[0]);
                        key.rotation.set(Float.parseFloat(numbers[1]), Float.parseFloat(numbers[2]), Float.parseFloat(numbers[3]), Float.parseFloat(numbers[4]));
                        key.position.set(Float.parseFloat(numbers[5]), Float.parseFloat(numbers[6]), Float.parseFloat(numbers[7]));
                        key.value = Float.parseFloat(numbers[8]);
                        key.eventId = Integer.parseInt(numbers[9]);
                        track.keys[k] = key;
                    }
                    // Each whole frame maps to the last key at or before it, where the search starts.
                    track.frameIndex = new int[(int) track.keys[track.keys.length - 1].time + 1];
                    int k = 0;
                    // Keys at times 0, 10 and 25 give 26 entries: frames 0-9 map to key 0, frames
                    // 10-24 to key 1, and frame 25 to key 2. k only moves forward, so the keys
                    // must be sorted.
                    for (int f = 0; f < track.frameIndex.length; f++) {
                        while (k + 1 < track.keys.length && track.keys[k + 1].time <= f) {
                            k++;
                        }
                        track.frameIndex[f] = k;
                    }
                    mesh.effect = track;
                }
            }
            reader.close();
        } catch (IOException e) {
            // Only read errors are wrapped here; a malformed number throws NumberFormatException
            // unwrapped.
            throw new RuntimeException("Cannot read model " + path, e);
        }
        for (int i = 0; i < skeleton.bones.count; i++) {
            Mesh bone = skeleton.bones.items[i];
            // ownerIndex must be -1 or a node index below the node count.
            bone.owner = bone.ownerIndex != -1 ? skeleton.bones.items[bone.ownerIndex] : null;
        }
        skeleton.buildHierarchy();
        models.add(skeleton);
    }

    /**
     * Returns the text after "key=" in props up to the next space, or null when the key is absent.
     */
    public static String getValue(String key, String props) {
        // The first "key=" found is used. For "Index=2 seq=1" and key seq, start becomes 12 and
        // the result is "1"; "seq= x" gives an empty string.
        int start = props.indexOf(key + "=");
        if (start < 0) {
            return null;
        }
        start += key.length() + 1;
        int end = props.indexOf(' ', start);
        return props.substring(start, end < 0 ? props.length() : end);
    }

    /**
     * Adds the number of every "key=" in props to list.
     */
    public static void addValues(IntList list, String key, String props) {
        int start = props.indexOf(key + "=");
        while (start >= 0) {
            // Passing the substring makes getValue read this occurrence, and each value must parse
            // as an int; "Index=2 Index=5" adds 2, then 5.
            list.add(Integer.parseInt(getValue(key, props.substring(start))));
            start = props.indexOf(key + "=", start + 1);
        }
    }

    /**
     * Compares file names, so a texture stored by file name is found from a full path.
     */
    public static TextureData findTextureByName(TextureList textures, String name) {
        String fileName = getFileName(name);
        for (int i = 0; i < textures.size; i++) {
            if (fileName.equals(textures.items[i].name)) {
                return textures.items[i];
            }
        }
        return null;
    }

    public static String getFileName(String path) {
        // With no '/', lastIndexOf gives -1 and the whole string is returned, so "stone.png" stays
        // "stone.png".
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
