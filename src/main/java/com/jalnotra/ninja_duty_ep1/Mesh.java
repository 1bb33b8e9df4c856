/*
 * Holds one mesh's CPU-side position, normal, color, aux, UV and index buffers, read from a
 * DataInputStream or filled from fixed-size arrays, and the GL buffer names that
 * uploadVertexBuffers and uploadIndexBuffer create from them. Static helpers decode asset bitmaps
 * and turn them into GL textures, and every GL call needs a current GL context on the calling
 * thread. Flag bit 128 decides whether color and aux buffers exist, so readVertices and
 * uploadVertexBuffers must see the same flags. updateTransforms walks the sceneRoot skeleton to
 * compute each node's cachedMatrix and then packs one matrix per child into boneMatrices. copyTo
 * produces a mesh that shares buffers, GL names and textures with its source.
 */
package com.jalnotra.ninja_duty_ep1;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class Mesh {
    /**
     * One 32000-byte scratch array shared by every downsampling decode in loadBitmap, handed to
     * BitmapFactory as inTempStorage instead of a new allocation per call.
     */
    private static final byte[] tempBuffer = new byte[32 * 1000];
    public float alpha;
    public final Vec3 animState;
    public int boneIndex;
    public FloatBuffer boneIndexBuffer;
    /**
     * Packed 16-float matrices, one per entry of children, written by updateTransforms at offset i
     * * 16; it must hold at least children.count * 16 floats.
     */
    public float[] boneMatrices;
    public FloatBuffer boneWeightBuffer;
    public int[] colorBufferId;
    public FloatBuffer colorBuffer;
    public final float[] tintColor;
    public int kind;
    public float[] color;
    public Mesh parent;
    /**
     * Bit set read through hasFlag; both constructors and copyTo set bit 2, and bit 128 makes
     * readVertices and uploadVertexBuffers handle colorBuffer and auxBuffer.
     */
    int flags;
    /**
     * Second bit set, touched here only through addExtraFlags and hasExtraFlag; copyTo copies it
     * whole.
     */
    int extraFlags;
    public int sortKey;
    public int ownerIndex;
    public Mesh owner;
    /**
     * Skeleton whose rootNodes updateTransforms walks and whose minY and maxY it writes; isVisible
     * reads its flags and treats null as not visible.
     */
    public Skeleton sceneRoot;
    public String label;
    public int category;
    public String name;
    public ShaderProgram material;
    public int indexCount;
    public ShortBuffer indexBuffer;
    public int[] indexBufferId;
    public FloatBuffer vertexBuffer;
    public FloatBuffer normalBuffer;
    public FloatBuffer auxBuffer;
    public IntBuffer auxIntBuffer;
    public FloatBuffer texCoordBuffer;
    /**
     * The id arrays are created on first use by the upload methods and shared by reference through
     * copyTo.
     */
    public int[] vertexBufferId;
    public int[] normalBufferId;
    /**
     * Holds the GL buffer name for auxBuffer, not for boneWeightBuffer.
     */
    public int[] weightBufferId;
    public int[] texCoordBufferId;
    public float scrollU;
    public float scrollV;
    public int skinBoneCount;
    public int[] indexList;
    public MeshList children;
    public Mesh linkedMesh;
    public int maxParticles;
    /**
     * Filled with 100 Camera objects by initParticles, with maxParticles set to match.
     */
    public Camera[] particles;
    public final Matrix4 localMatrix;
    public final Matrix4 worldMatrix;
    /**
     * Null until set elsewhere; updateTransforms writes into it for every mesh reached through the
     * skeleton, so those meshes need one.
     */
    public Matrix4 cachedMatrix;
    /**
     * One matrix per child, combined with that child's cachedMatrix in updateTransforms; it needs
     * at least children.count entries.
     */
    Matrix4[] boneTransforms;
    public MotionState collisionBox;
    /**
     * Eight slots when a constructor creates them, or the source's array shared by reference after
     * copyTo.
     */
    public TextureData[] textures;
    public Skin skin;
    public Effect effect;

    // Propagates cached matrices down the skeleton hierarchy, then records the
    // vertical extent of the children and fills the per-child bone matrices.
    final void updateTransforms() {
        // Counter for the second loop over children; the skeleton walk keeps its own indices.
        int i = 0;
        Skeleton skeleton = this.sceneRoot;
        // Each root starts its own depth-first walk on the shared workStack, which is empty again
        // before the next root is pushed.
        for (int rootIndex = 0; rootIndex < skeleton.rootNodes.count; rootIndex++) {
            ObjectSlot root = skeleton.rootNodes.items[rootIndex];
            skeleton.workStack.push(root);
            while (!skeleton.workStack.empty()) {
                ObjectSlot slot = (ObjectSlot) skeleton.workStack.pop();
                // A mesh with no owner takes its worldMatrix as is; otherwise the parent slot's
                // cachedMatrix is multiplied on the left of this worldMatrix, so slot.parent must
                // be set whenever the mesh has an owner.
                if (slot.mesh.owner == null) {
                    slot.mesh.cachedMatrix.copyFrom(slot.mesh.worldMatrix);
                } else {
                    Matrix.multiplyMM(slot.mesh.cachedMatrix.values, 0, slot.parent.mesh.cachedMatrix.values, 0, slot.mesh.worldMatrix.values, 0);
                }
                // Children are pushed only after the parent's cachedMatrix is written, which is
                // what guarantees the parent value is current when each child is popped and
                // multiplied.
                for (int childIndex = 0; childIndex < slot.children.count; childIndex++) {
                    skeleton.workStack.push(slot.children.items[childIndex]);
                }
            }
        }
        // Start from the extremes so the first child sets both bounds; with no children they stay
        // at Float.MAX_VALUE and -Float.MAX_VALUE.
        this.sceneRoot.minY = Float.MAX_VALUE;
        this.sceneRoot.maxY = -Float.MAX_VALUE;
        // Scans this mesh's children list, which relies on each child's cachedMatrix being set;
        // the walk above refreshes those reached from rootNodes.
        while (i < this.children.count) {
            // Index 13 of a column-major 4x4 matrix is the Y translation, so minY and maxY
            // end up as the lowest and highest child Y.
            if (this.children.items[i].cachedMatrix.values[13] < this.sceneRoot.minY) {
                this.sceneRoot.minY = this.children.items[i].cachedMatrix.values[13];
            }
            if (this.children.items[i].cachedMatrix.values[13] > this.sceneRoot.maxY) {
                this.sceneRoot.maxY = this.children.items[i].cachedMatrix.values[13];
            }
            // Writes child i's combined matrix into boneMatrices from offset i * 16, so child 2
            // fills floats 32 to 47.
            Matrix4.multiplyIntoArray(this.boneMatrices, i * 16, this.children.items[i].cachedMatrix, this.boneTransforms[i]);
            i++;
        }
    }

    public Mesh() {
        this.indexCount = 0;
        this.indexBuffer = null;
        this.indexBufferId = null;
        this.vertexBuffer = null;
        this.normalBuffer = null;
        this.colorBuffer = null;
        this.auxIntBuffer = null;
        this.auxBuffer = null;
        this.texCoordBuffer = null;
        this.boneIndexBuffer = null;
        this.boneWeightBuffer = null;
        this.vertexBufferId = null;
        this.normalBufferId = null;
        this.colorBufferId = null;
        this.weightBufferId = null;
        this.texCoordBufferId = null;
        this.localMatrix = new Matrix4();
        this.worldMatrix = new Matrix4();
        this.animState = new Vec3();
        this.cachedMatrix = null;
        this.kind = 0;
        this.material = null;
        this.scrollU = 0.0f;
        this.scrollV = 0.0f;
        this.color = new float[4];
        this.tintColor = new float[4];
        this.name = "";
        this.boneIndex = -1;
        this.parent = null;
        this.maxParticles = 0;
        this.particles = null;
        this.skinBoneCount = 0;
        this.indexList = null;
        this.children = null;
        this.boneMatrices = null;
        this.boneTransforms = null;
        this.linkedMesh = null;
        this.collisionBox = null;
        this.textures = null;
        this.skin = null;
        this.alpha = 1.0f;
        this.effect = null;
        this.flags = 0;
        this.extraFlags = 0;
        this.sortKey = -1;
        this.ownerIndex = -1;
        this.owner = null;
        this.sceneRoot = null;
        this.label = "";
        this.category = 0;
        // Bit 2 is set on every mesh built by either constructor and again by copyTo.
        addFlags(2);
        this.textures = new TextureData[8];
        for (int i = 0; i < 8; i++) {
            this.textures[i] = null;
        }
        this.boneIndex = -1;
        // This no-argument form creates the collision box, skin and eight texture slots, the same
        // as shallow false in the other constructor.
        this.collisionBox = new MotionState();
        this.skin = new Skin();
    }

    /**
     * shallow true skips the collision box, texture slots and skin unless withTextures asks for slots and
     * skin; shallow false always creates all three.
     */
    public Mesh(boolean shallow, boolean withTextures) {
        this.indexCount = 0;
        this.indexBuffer = null;
        this.indexBufferId = null;
        this.vertexBuffer = null;
        this.normalBuffer = null;
        this.colorBuffer = null;
        this.auxIntBuffer = null;
        this.auxBuffer = null;
        this.texCoordBuffer = null;
        this.boneIndexBuffer = null;
        this.boneWeightBuffer = null;
        this.vertexBufferId = null;
        this.normalBufferId = null;
        this.colorBufferId = null;
        this.weightBufferId = null;
        this.texCoordBufferId = null;
        this.localMatrix = new Matrix4();
        this.worldMatrix = new Matrix4();
        this.animState = new Vec3();
        this.cachedMatrix = null;
        this.kind = 0;
        this.material = null;
        this.scrollU = 0.0f;
        this.scrollV = 0.0f;
        this.color = new float[4];
        this.tintColor = new float[4];
        this.name = "";
        this.boneIndex = -1;
        this.parent = null;
        this.maxParticles = 0;
        this.particles = null;
        this.skinBoneCount = 0;
        this.indexList = null;
        this.children = null;
        this.boneMatrices = null;
        this.boneTransforms = null;
        this.linkedMesh = null;
        this.collisionBox = null;
        this.textures = null;
        this.skin = null;
        this.alpha = 1.0f;
        this.effect = null;
        this.flags = 0;
        this.extraFlags = 0;
        this.sortKey = -1;
        this.ownerIndex = -1;
        this.owner = null;
        this.sceneRoot = null;
        this.label = "";
        this.category = 0;
        addFlags(2);
        // With shallow false and withTextures true, the texture array and skin made here are
        // replaced by the ones made below.
        if (withTextures) {
            this.textures = new TextureData[8];
            for (int i = 0; i < 8; i++) {
                this.textures[i] = null;
            }
            this.skin = new Skin();
        }
        // Only this branch creates the collision box; copy() passes true and false, so a copy gets
        // none of the three until copyTo shares them.
        if (!shallow) {
            this.boneIndex = -1;
            this.textures = new TextureData[8];
            for (int i = 0; i < 8; i++) {
                this.textures[i] = null;
            }
            this.skin = new Skin();
            this.collisionBox = new MotionState();
        }
    }

    public Mesh copy() {
        // The copy gets no collision box or texture array of its own; copyTo fills both by reference from
        // this mesh.
        Mesh mesh = new Mesh(true, false);
        // copyTo also points the copy's parent at this mesh.
        copyTo(mesh);
        return mesh;
    }

    public static int createTexture() {
        int[] ids = {0};
        // The new texture is left bound to GL_TEXTURE_2D on return, so the next texImage call
        // targets it.
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        // Minification picks the nearest texel while magnification interpolates; both wrap modes
        // clamp, so sampling never wraps to the opposite edge.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return ids[0];
    }

    /**
     * Quality picks the downsampling: 0 quarters each side, 1 halves it, 2 sets a sample size of
     * 0, which BitmapFactory treats as 1. fullSize true skips the bounds pass and decodes at full
     * size.
     */
    public static Bitmap loadBitmap(AssetManager assetManager, String path, int quality, boolean fullSize) {
        Bitmap bitmap = null;
        if (!fullSize) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inJustDecodeBounds makes the first decode read only the image header and return no
            // bitmap, so the stream is closed and reopened for the real decode.
            options.inJustDecodeBounds = true;
            try {
                InputStream in = assetManager.open(path, 0);
                BitmapFactory.decodeStream(in, null, options);
                in.close();
                // Example: quality 1 on a 1024x512 asset gives a 512x256 bitmap; any quality other
                // than 0, 1 or 2 leaves inSampleSize untouched.
                switch (quality) {
                    case 0:
                        options.inSampleSize = 4;
                        break;
                    case 1:
                        options.inSampleSize = 2;
                        break;
                    case 2:
                        options.inSampleSize = 0;
                        break;
                }
                options.inJustDecodeBounds = false;
                options.inTempStorage = tempBuffer;
                in = assetManager.open(path, 0);
                // Null when the stream is not an image BitmapFactory can decode.
                bitmap = BitmapFactory.decodeStream(in, null, options);
                in.close();
            } catch (IOException e) {
                // a missing asset yields null
            }
        } else {
            try {
                InputStream in = assetManager.open(path, 0);
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {
                // a missing asset yields null
            }
        }
        // Callers must handle null, from either a failed open or an undecodable stream.
        return bitmap;
    }

    /**
     * Does nothing when the bitmap is null; otherwise records size, uploads, and stores the new id
     * in textureIds.
     */
    public static void uploadTexture(TextureData textureData) {
        // This one-element array becomes textureIds itself once the upload succeeds.
        int[] ids = new int[1];
        if (textureData.bitmap != null) {
            GLES20.glGenTextures(1, ids, 0);
            // Size is recorded before upload because the bitmap may be recycled and nulled below.
            textureData.width = textureData.bitmap.getWidth();
            textureData.height = textureData.bitmap.getHeight();
            // Binding first makes texImage2D and the parameter calls act on the new texture.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
            // uploadFlags bit 0 clear: linear filtering and the bitmap is always freed after upload. Bit
            // 0 set: nearest filtering, and the bitmap is kept unless bit 1 is also set.
            if ((textureData.uploadFlags & 1) == 0) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, textureData.bitmap, 0);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                textureData.bitmap.recycle();
                textureData.bitmap = null;
            } else {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, textureData.bitmap, 0);
                // Example: uploadFlags 1 keeps the bitmap and 3 frees it; 0 and 2 both took the
                // linear path above and freed it.
                if ((textureData.uploadFlags & 2) != 0) {
                    textureData.bitmap.recycle();
                    textureData.bitmap = null;
                }
            }
            // A zero id means glGenTextures produced no name; the check comes after the upload, so
            // the bitmap may already be freed when this throws.
            if (ids[0] == 0) {
                throw new RuntimeException("Error loading texture.");
            }
            textureData.textureIds = ids;
            // Unbinding keeps later texture calls from altering this texture.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }

    public final void initParticles(CameraListener cameraListener) {
        // Replaces any earlier array with exactly 100 new Camera objects, all sharing the one
        // listener.
        this.particles = new Camera[100];
        this.maxParticles = 100;
        for (int i = 0; i < 100; i++) {
            this.particles[i] = new Camera();
            this.particles[i].hitListener = cameraListener;
        }
    }

    protected final void uploadVertexBuffers() {
        // Each buffer is rewound first because glBufferData reads from the buffer's current
        // position, and readVertices leaves positions at the end.
        this.vertexBuffer.position(0);
        if (this.vertexBufferId == null) {
            this.vertexBufferId = new int[1];
        }
        // A new GL buffer name is generated on every call; the id array only serves as storage,
        // and the stored name is overwritten each time.
        GLES20.glGenBuffers(1, this.vertexBufferId, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vertexBufferId[0]);
        // Byte size is capacity times 4 per float; 100 vertices give 300 floats and 1200 bytes.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, this.vertexBuffer.capacity() * 4, this.vertexBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        // Bit 128 requires colorBuffer and auxBuffer to be non-null, which readVertices provides
        // by creating them under the same flag.
        if (hasFlag(128)) {
            this.colorBuffer.position(0);
            if (this.colorBufferId == null) {
                this.colorBufferId = new int[1];
            }
            GLES20.glGenBuffers(1, this.colorBufferId, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.colorBufferId[0]);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, this.colorBuffer.capacity() * 4, this.colorBuffer, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            this.auxBuffer.position(0);
            if (this.weightBufferId == null) {
                this.weightBufferId = new int[1];
            }
            GLES20.glGenBuffers(1, this.weightBufferId, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.weightBufferId[0]);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, this.auxBuffer.capacity() * 4, this.auxBuffer, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }
        // Normals and texture coordinates are optional here; after setPositions alone no normals
        // exist and only positions are uploaded.
        if (this.normalBuffer != null) {
            this.normalBuffer.position(0);
            if (this.normalBufferId == null) {
                this.normalBufferId = new int[1];
            }
            GLES20.glGenBuffers(1, this.normalBufferId, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.normalBufferId[0]);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, this.normalBuffer.capacity() * 4, this.normalBuffer, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }
        if (this.texCoordBuffer != null) {
            this.texCoordBuffer.position(0);
            if (this.texCoordBufferId == null) {
                this.texCoordBufferId = new int[1];
            }
            GLES20.glGenBuffers(1, this.texCoordBufferId, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.texCoordBufferId[0]);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, this.texCoordBuffer.capacity() * 4, this.texCoordBuffer, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }
        // clear() resets position and limit of these buffers, which are not uploaded; it does not
        // erase their contents.
        if (this.auxIntBuffer != null) {
            this.auxIntBuffer.clear();
        }
        if (this.boneIndexBuffer != null) {
            this.boneIndexBuffer.clear();
        }
        if (this.boneWeightBuffer != null) {
            this.boneWeightBuffer.clear();
        }
    }

    protected final void uploadIndexBuffer() {
        if (this.indexBuffer != null) {
            if (this.indexBufferId == null) {
                this.indexBufferId = new int[1];
            }
            this.indexBuffer.position(0);
            GLES20.glGenBuffers(1, this.indexBufferId, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.indexBufferId[0]);
            // Two bytes per short index, so the six indices from setIndices give 12 bytes; a null
            // indexBuffer leaves indexBufferId untouched.
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.indexBuffer.capacity() * 2, this.indexBuffer, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        }
    }

    public final void addFlags(int mask) {
        this.flags |= mask;
    }

    /**
     * Example: flags 130 with mask 2 leaves 128.
     */
    public final void removeFlags(int mask) {
        // mask ^ -1 is the bitwise complement, so only the bits in mask are cleared.
        this.flags &= mask ^ -1;
    }

    /**
     * True when any bit of mask is set, not all of them: hasFlag(130) is true when only bit 2 is
     * set.
     */
    public final boolean hasFlag(int mask) {
        return (this.flags & mask) != 0;
    }

    public final void addExtraFlags(int mask) {
        this.extraFlags |= mask;
    }

    public final boolean hasExtraFlag(int mask) {
        return (this.extraFlags & mask) != 0;
    }

    /**
     * Reads bit 128 of the skeleton's flags, not this mesh's flags, and gives false when no
     * sceneRoot is attached.
     */
    public final boolean isVisible() {
        return this.sceneRoot != null && (this.sceneRoot.flags & 128) != 0;
    }

    public final void setIndices(short[] indices) {
        // The 12-byte buffer holds exactly 6 shorts: a longer array throws
        // BufferOverflowException, a shorter one leaves the rest zero, and indexCount is 6 either
        // way.
        ByteBuffer indexBytes = ByteBuffer.allocateDirect(12);
        indexBytes.order(ByteOrder.nativeOrder());
        this.indexBuffer = indexBytes.asShortBuffer();
        this.indexBuffer.position(0);
        this.indexBuffer.put(indices);
        this.indexBuffer.position(0);
        this.indexCount = 6;
    }

    public final void setPositions(float[] positions) {
        // 48 bytes hold 12 floats, four 3-float positions; more than 12 values throws
        // BufferOverflowException.
        ByteBuffer positionBytes = ByteBuffer.allocateDirect(48);
        positionBytes.order(ByteOrder.nativeOrder());
        this.vertexBuffer = positionBytes.asFloatBuffer();
        this.vertexBuffer.put(positions);
        this.vertexBuffer.position(0);
    }

    public final void setTexCoords(float[] texCoords) {
        // 32 bytes hold 8 floats, four UV pairs for the four positions of setPositions.
        ByteBuffer texCoordBytes = ByteBuffer.allocateDirect(32);
        texCoordBytes.order(ByteOrder.nativeOrder());
        this.texCoordBuffer = texCoordBytes.asFloatBuffer();
        this.texCoordBuffer.put(texCoords);
        this.texCoordBuffer.position(0);
    }

    /**
     * vertexCount is the vertex count. Sizes per vertex: 3 position, 3 normal, 2 UV floats, and
     * with flag 128 also 4 color and 4 aux floats. packed true reads a packed record; packed false
     * reads a wider record and skips an int and six trailing floats.
     */
    public final void readVertices(int vertexCount, DataInputStream dataInputStream, boolean packed) {
        int vertex = 0;
        // Each array is sized for exactly vertexCount entries: 100 vertices give 1200 bytes of
        // positions, 1200 of normals and 800 of UVs, plus 1600 each of color and aux under bit
        // 128.
        ByteBuffer positionBytes = ByteBuffer.allocateDirect(vertexCount * 3 * 4);
        positionBytes.order(ByteOrder.nativeOrder());
        this.vertexBuffer = positionBytes.asFloatBuffer();
        this.vertexBuffer.position(0);
        // Bit 128 must not change between this call and uploadVertexBuffers; when it is clear, any
        // older colorBuffer and auxBuffer are left as they were.
        if (hasFlag(128)) {
            ByteBuffer colorBytes = ByteBuffer.allocateDirect(vertexCount * 4 * 4);
            colorBytes.order(ByteOrder.nativeOrder());
            this.colorBuffer = colorBytes.asFloatBuffer();
            this.colorBuffer.position(0);
            ByteBuffer auxBytes = ByteBuffer.allocateDirect(vertexCount * 4 * 4);
            auxBytes.order(ByteOrder.nativeOrder());
            this.auxBuffer = auxBytes.asFloatBuffer();
            this.auxBuffer.position(0);
        }
        ByteBuffer normalBytes = ByteBuffer.allocateDirect(vertexCount * 3 * 4);
        normalBytes.order(ByteOrder.nativeOrder());
        this.normalBuffer = normalBytes.asFloatBuffer();
        this.normalBuffer.position(0);
        ByteBuffer texCoordBytes = ByteBuffer.allocateDirect(vertexCount * 2 * 4);
        texCoordBytes.order(ByteOrder.nativeOrder());
        this.texCoordBuffer = texCoordBytes.asFloatBuffer();
        this.texCoordBuffer.position(0);
        // Record sizes in bytes, read big-endian by DataInputStream: packed 64 with bit 128 and 32
        // without, unpacked 92 with bit 128 and 60 without.
        if (hasFlag(128)) {
            if (packed) {
                while (true) {
                    if (vertex >= vertexCount) {
                        // On return each buffer's position sits after the last value written;
                        // uploadVertexBuffers rewinds before uploading.
                        return;
                    }
                    try {
                        // Within a record the order is position, color, aux, normal, UV;
                        // reordering these reads would put stream values into the wrong buffers.
                        this.vertexBuffer.put(dataInputStream.readFloat());
                        this.vertexBuffer.put(dataInputStream.readFloat());
                        this.vertexBuffer.put(dataInputStream.readFloat());
                        this.colorBuffer.put(dataInputStream.readFloat());
                        this.colorBuffer.put(dataInputStream.readFloat());
                        this.colorBuffer.put(dataInputStream.readFloat());
                        this.colorBuffer.put(dataInputStream.readFloat());
                        this.auxBuffer.put(dataInputStream.readFloat());
                        this.auxBuffer.put(dataInputStream.readFloat());
                        this.auxBuffer.put(dataInputStream.readFloat());
                        this.auxBuffer.put(dataInputStream.readFloat());
                        this.normalBuffer.put(dataInputStream.readFloat());
                        this.normalBuffer.put(dataInputStream.readFloat());
                        this.normalBuffer.put(dataInputStream.readFloat());
                        this.texCoordBuffer.put(dataInputStream.readFloat());
                        this.texCoordBuffer.put(dataInputStream.readFloat());
                        vertex++;
                    } catch (IOException e) {
                        // A failed read stops the whole load with the buffers partly filled; the
                        // remaining slots stay zero.
                        e.printStackTrace();
                        return;
                    }
                }
            } else {
                for (int i = 0; i < vertexCount; i++) {
                    try {
                        this.vertexBuffer.put(dataInputStream.readFloat());
                        this.vertexBuffer.put(dataInputStream.readFloat());
                        this.vertexBuffer.put(dataInputStream.readFloat());
                        this.colorBuffer.put(dataInputStream.readFloat());
                        this.colorBuffer.put(dataInputStream.readFloat());
                        this.colorBuffer.put(dataInputStream.readFloat());
                        this.colorBuffer.put(dataInputStream.readFloat());
                        this.auxBuffer.put(dataInputStream.readFloat());
                        this.auxBuffer.put(dataInputStream.readFloat());
                        this.auxBuffer.put(dataInputStream.readFloat());
                        this.auxBuffer.put(dataInputStream.readFloat());
                        this.normalBuffer.put(dataInputStream.readFloat());
                        this.normalBuffer.put(dataInputStream.readFloat());
                        this.normalBuffer.put(dataInputStream.readFloat());
                        // per-vertex data not used here is read and dropped
                        dataInputStream.readInt();
                        this.texCoordBuffer.put(dataInputStream.readFloat());
                        this.texCoordBuffer.put(dataInputStream.readFloat());
                        // Six trailing floats per vertex are consumed only so that the next read
                        // starts at the next record.
                        dataInputStream.readFloat();
                        dataInputStream.readFloat();
                        dataInputStream.readFloat();
                        dataInputStream.readFloat();
                        dataInputStream.readFloat();
                        dataInputStream.readFloat();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                return;
            }
        } else if (packed) {
            while (true) {
                if (vertex >= vertexCount) {
                    return;
                }
                try {
                    this.vertexBuffer.put(dataInputStream.readFloat());
                    this.vertexBuffer.put(dataInputStream.readFloat());
                    this.vertexBuffer.put(dataInputStream.readFloat());
                    this.normalBuffer.put(dataInputStream.readFloat());
                    this.normalBuffer.put(dataInputStream.readFloat());
                    this.normalBuffer.put(dataInputStream.readFloat());
                    this.texCoordBuffer.put(dataInputStream.readFloat());
                    this.texCoordBuffer.put(dataInputStream.readFloat());
                    vertex++;
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
        } else {
            for (int i = 0; i < vertexCount; i++) {
                try {
                    this.vertexBuffer.put(dataInputStream.readFloat());
                    this.vertexBuffer.put(dataInputStream.readFloat());
                    this.vertexBuffer.put(dataInputStream.readFloat());
                    this.normalBuffer.put(dataInputStream.readFloat());
                    this.normalBuffer.put(dataInputStream.readFloat());
                    this.normalBuffer.put(dataInputStream.readFloat());
                    // per-vertex data not used here is read and dropped
                    dataInputStream.readInt();
                    this.texCoordBuffer.put(dataInputStream.readFloat());
                    this.texCoordBuffer.put(dataInputStream.readFloat());
                    dataInputStream.readFloat();
                    dataInputStream.readFloat();
                    dataInputStream.readFloat();
                    dataInputStream.readFloat();
                    dataInputStream.readFloat();
                    dataInputStream.readFloat();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * count is the index count; buffer size is count times 2 bytes.
     */
    public final void readIndices(int count, DataInputStream dataInputStream) {
        // Example: count 300 allocates 600 bytes.
        ByteBuffer indexBytes = ByteBuffer.allocateDirect(count * 2);
        indexBytes.order(ByteOrder.nativeOrder());
        this.indexBuffer = indexBytes.asShortBuffer();
        this.indexBuffer.position(0);
        int i = 0;
        while (i < count) {
            try {
                // readShort reads big-endian while the buffer stores native order.
                this.indexBuffer.put(dataInputStream.readShort());
                i++;
            } catch (IOException e) {
                e.printStackTrace();
                // On a read error the remaining indices stay zero.
                break;
            }
        }
        // Rewound so an upload or draw starts at the first index.
        this.indexBuffer.position(0);
        // indexCount is set to count even when a read error stopped the loop early.
        this.indexCount = count;
    }

    public final void copyTo(Mesh mesh) {
        // Except for animState and the two matrices, everything is shared by reference, so the
        // copy draws from the same CPU buffers, GL buffer names, textures, skin and collision box
        // as this mesh.
        mesh.name = this.name;
        mesh.textures = this.textures;
        mesh.ownerIndex = this.ownerIndex;
        mesh.skinBoneCount = this.skinBoneCount;
        mesh.indexList = this.indexList;
        mesh.boneIndex = this.boneIndex;
        mesh.animState.set(this.animState);
        // The copy's worldMatrix and localMatrix both come from this mesh's localMatrix; this
        // mesh's worldMatrix is not read.
        mesh.worldMatrix.copyFrom(this.localMatrix);
        mesh.localMatrix.copyFrom(this.localMatrix);
        // The copy gets a fresh Matrix4 rather than this mesh's values, and only when this mesh
        // has one; otherwise the copy's cachedMatrix stays as it was.
        if (this.cachedMatrix != null) {
            mesh.cachedMatrix = new Matrix4();
        }
        // indexBuffer itself is not passed on, only indexCount and indexBufferId, so
        // uploadIndexBuffer on a fresh copy does nothing.
        mesh.vertexBuffer = this.vertexBuffer;
        mesh.normalBuffer = this.normalBuffer;
        mesh.colorBuffer = this.colorBuffer;
        mesh.auxIntBuffer = this.auxIntBuffer;
        mesh.auxBuffer = this.auxBuffer;
        mesh.texCoordBuffer = this.texCoordBuffer;
        mesh.boneIndexBuffer = this.boneIndexBuffer;
        mesh.boneWeightBuffer = this.boneWeightBuffer;
        mesh.vertexBufferId = this.vertexBufferId;
        mesh.normalBufferId = this.normalBufferId;
        mesh.colorBufferId = this.colorBufferId;
        mesh.weightBufferId = this.weightBufferId;
        mesh.texCoordBufferId = this.texCoordBufferId;
        mesh.indexCount = this.indexCount;
        mesh.indexBufferId = this.indexBufferId;
        // parent points back at the source; owner and sceneRoot are not set here.
        mesh.parent = this;
        mesh.collisionBox = this.collisionBox;
        mesh.effect = this.effect;
        // Flags are copied whole, so bit 128 carries over together with the shared color and aux
        // buffers; bit 2 is then forced on.
        mesh.flags = this.flags;
        mesh.extraFlags = this.extraFlags;
        mesh.addFlags(2);
        mesh.sortKey = this.sortKey;
        mesh.ownerIndex = this.ownerIndex;
        mesh.label = this.label;
        mesh.category = this.category;
        mesh.kind = this.kind;
        mesh.material = this.material;
        mesh.skin = this.skin;
    }
}
