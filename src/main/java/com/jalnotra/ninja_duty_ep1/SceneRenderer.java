/*
 * Draws each frame of a 3D scene through OpenGL ES 2.0 as a GLSurfaceView renderer.
 * collectVisibleObjects culls meshes from a bucketed draw queue into two batch lists. onDrawFrame
 * copies those lists and draws them in a fixed order: a depth pass into an off-screen shadow
 * target, opaque meshes with the shadow map, up to three selected meshes half transparent,
 * animated effect quads and sprites, then fading screen overlays. onSurfaceCreated loads shaders
 * in an order the draw code indexes into, and onSurfaceChanged sets the projection, default camera
 * and culling planes. Rolling 20-sample averages and a frame limiter supply the time step the
 * animations use.
 */
package com.jalnotra.ninja_duty_ep1;

import android.content.Context;
import android.content.res.AssetManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.SystemClock;

import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class SceneRenderer implements GLSurfaceView.Renderer {
   /**
    * View matrix shared by culling and drawing. applyViewMatrix, updateCamera, updateCameraHeight
    * and onSurfaceChanged all rewrite it in place, and onDrawFrame multiplies it with the
    * projection each frame, so whichever of these ran last decides the frame's view.
    */
   public float[] viewMatrix = new float[16];
   private float[] projectionMatrix = new float[16];
   private float[] viewProjectionMatrix = new float[16];
   private float[] tempMatrix = new float[16];
   private float[] inverseMatrix = new float[16];
   private float[] normalMatrix = new float[16];
   private float[] billboardMatrix = new float[16];
   private float[] billboardWorldMatrix = new float[16];
   private float[] orthoMatrix = new float[16];
   private float[] lightViewProjection = new float[16];
   private float[] spareMatrixA = new float[16];
   private float[] spareMatrixB = new float[16];
   /**
    * Set from the surface size in onSurfaceChanged. onDrawFrame restores the viewport to these
    * values, truncated to int, after the 1024 by 1024 shadow pass.
    */
   public float screenWidth = 0.0F;
   public float screenHeight = 0.0F;
   public String statusText = "";
   /**
    * Element 0 is the framebuffer bound again after the shadow pass, so it must name the on-screen
    * framebuffer for the later passes to reach the screen.
    */
   int[] defaultFramebufferId = new int[1];
   private int[] frameBufferIds = new int[1];
   public ProgramList shaderLibrary = new ProgramList();
   public SkeletonList spriteList = new SkeletonList(30);
   CollisionSweeper pendingPass = null;
   /**
    * The draw loops iterate these two lists. onDrawFrame refills them each ready frame with
    * copyFrom from batchOpaque and batchOverlay, so drawing reads the result of that frame's
    * culling.
    */
   public MeshList opaqueObjects = new MeshList(200, 10);
   public MeshList effectObjects = new MeshList(20, 10);
   public SkeletonList overlayList = new SkeletonList(10);
   public TextureList textureList = new TextureList();
   /**
    * Its world z translation (values[14]) picks the focus bucket of the draw queue. It must be set
    * before collectVisibleObjects runs, including the run started by resetState.
    */
   public Mesh playerObject = null;
   /**
    * Supplies the cell size, bucket offset, bucket pools and the drawList that
    * collectVisibleObjects walks on every call.
    */
   public DrawQueue drawQueue = null;
   public Frustum frustum = new Frustum();
   /**
    * Projection half of the shadow view-projection built in onDrawFrame. Nothing in this class
    * writes it, so it must be filled before the scene is drawn.
    */
   public float[] shadowProjection = new float[16];
   public float[] shadowView = new float[16];
   public float cameraX = 0.0F;
   public float cameraY = 0.0F;
   public float cameraZ = 0.0F;
   public float targetX = 0.0F;
   public float targetY = 0.0F;
   public float targetZ = 0.0F;
   private float upX = 0.0F;
   private float upY = 0.0F;
   private float upZ = 0.0F;
   public boolean contentLoaded = false;
   public int targetFps = 60;
   /**
    * hitMeshes slots 0 to 2 name meshes that the main pass skips and redraws afterwards at half
    * transparency. A null slot adds nothing.
    */
   public Sensor selection = new Sensor();
   public final HierarchyTransform transformA = new HierarchyTransform();
   public final HierarchyTransform transformB = new HierarchyTransform();
   /**
    * Wraps collectVisibleObjects in a Runnable. Because that method is synchronized, a run of this
    * task cannot interleave with resetState or another culling run.
    */
   Runnable frameTask = new Runnable() {
      @Override
      public final void run() {
         SceneRenderer.this.collectVisibleObjects();
      }
   };
   public Thread renderThread = null;
   /**
    * Timestamps from SystemClock.elapsedRealtimeNanos, shifted by each limitFrameRate call.
    * previousTimeNanos starts at 0, so the first call's delta is the whole time since boot.
    */
   public long currentTimeNanos = 0L;
   public long previousTimeNanos = 0L;
   public float frameSpeed = 0.0F;
   public float deltaSeconds = 0.0F;
   public float elapsedSeconds = 0.0F;
   /**
    * The shadow framebuffer, and the texture sampled as the shadow map on texture unit 1 in every
    * shadowed draw.
    */
   int[] shadowFboId = new int[1];
   int[] renderBufferIds = new int[1];
   int[] shadowTextureId = new int[1];
   private int[] bufferIdsA = new int[1];
   private int[] bufferIdsB = new int[1];
   private int[] bufferIdsC = new int[1];
   private Matrix4 transformCacheA = new Matrix4();
   private Matrix4 currentTransform = new Matrix4();
   /**
    * Light direction and colour sent as uniforms. onDrawFrame overwrites both with fixed values
    * every ready frame, so values set elsewhere do not reach the shaders.
    */
   private float[] lightDirection = new float[4];
   public float[] tintColor = new float[4];
   private float[] ambientColor = new float[4];
   // maps clip space [-1, 1] into texture space [0, 1] for shadow map lookups
   float[] shadowBiasMatrix = new float[]{0.5F, 0.0F, 0.0F, 0.0F, 0.0F, 0.5F, 0.0F, 0.0F, 0.0F, 0.0F, 0.5F, 0.0F, 0.5F, 0.5F, 0.5F, 1.0F};
   /**
    * Receives bias × shadow view-projection × model for one mesh just before upload as
    * uShadowProjMatrix. It is reused scratch and is valid only right after it is computed.
    */
   float[] shadowMatrixBiased = new float[16];
   private Vec3 offsetVector = new Vec3();
   private Vec3 rightVector = new Vec3();
   private Vec3 upVector = new Vec3();
   private float[] shadowUp = new float[3];
   private float[] shadowViewProjection = new float[16];
   private float[] modelViewProjection = new float[16];
   private final Matrix4 scratchTransform = new Matrix4();
   /**
    * Filled by collectVisibleObjects. batchOpaque takes visible meshes with neither extra flag
    * 4096 nor flag 8192; batchOverlay takes the rest.
    */
   public MeshList batchOpaque = new MeshList(200, 10);
   public MeshList batchOverlay = new MeshList(20, 10);
   private ShortBuffer indexBufferA = null;
   private float[] lineVertices = new float[60];
   private short[] boxEdgeIndices = new short[]{0, 1, 1, 2, 2, 3, 3, 0, 0, 4, 1, 5, 3, 7, 2, 6, 4, 5, 5, 6, 6, 7, 7, 4, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
   private ShortBuffer indexBufferB = null;
   private float[] spriteVertices = new float[30];
   private short[] quadIndices = new short[]{4, 5, 7, 5, 6, 5, 8, 5, 9, 5};
   /**
    * Drawn once by onSurfaceCreated while contentLoaded is false. Later surface creations call
    * listener.update instead.
    */
   Renderable readyRenderable = null;
   public Updatable listener = null;
   /**
    * While false and a listener is set, onDrawFrame only calls listener.update and returns,
    * skipping every pass including the overlays.
    */
   public boolean ready = false;
   public Marker callbackHolder = null;
   private float lastAngle = 0.0F;
   private float lastDistance = 0.0F;
   private float lastHeight = 0.0F;
   private float[] identityMatrix = new float[16];
   private float[] savedViewMatrix = new float[16];
   public Context context = null;
   public AssetManager assets = null;
   boolean firstFrame = true;
   int frameCounter = 0;
   private int frameIndex = 1;
   private float fpsAccumulator = 0.0F;
   private float[] tempMatrixB = new float[16];
   private int unusedCounter = 0;
   private int cameraHeightIndex = 0;
   private int cameraHeightCount = 0;
   private int frameTimeIndex = 0;
   private int frameTimeCount = 0;
   private int frameRateIndex = 0;
   private int frameRateCount = 0;
   /**
    * Ring buffers for the three rolling averages. Each pairs with an index (the next slot) and a
    * count (filled slots, capped at 20).
    */
   private float[] cameraHeightSamples = new float[]{0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
   private float[] frameTimeSamples = new float[]{0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
   private float[] frameRateSamples = new float[]{0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
   private float spareFloatA = 0.0F;
   private float spareFloatB = 0.0F;
   private float spareFloatC = 0.0F;
   private float spareFloatD = 0.0F;
   private float spareFloatE = 0.0F;
   /**
    * Counts up by deltaSeconds inside updateCamera until it exceeds cameraDuration. At that point
    * the scripted view ends and cameraMode returns to 0. chaseX and chaseZ give the fixed look
    * target of mode 3.
    */
   private float cameraTimer = 0.0F;
   float cameraDuration = 0.0F;
   int cameraMode = 0;
   float chaseX = 0.0F;
   float chaseY = 0.0F;
   float chaseZ = 0.0F;
   GameObject chasedActor = null;

   /**
    * Only zeroes the counts of the texture, overlay and sprite lists. GL calls need the render
    * thread's context, which the callbacks below provide.
    */
   SceneRenderer() {
      this.textureList.size = 0;
      this.overlayList.count = 0;
      this.spriteList.count = 0;
   }

   /**
    * Clears the current framebuffer with the same mask onDrawFrame uses. It touches no renderer
    * state but, like every GLES20 call, must run on the thread that owns the GL context.
    */
   public static void clearBuffers() {
      GLES20.glClear(17664);
   }

   /**
    * Rebuilds both batch lists from the player's bucket, its two neighbours and every mesh in
    * drawList. Each considered mesh has flag 16 cleared and set again only if it is active (flag
    * 2) and the frustum test passes. Meshes in other buckets keep whatever flag 16 they had. The
    * effect pass reads this flag to decide whether an owned quad is shown.
    */
   final synchronized void collectVisibleObjects() {
      Matrix4 cullTransform;
      // Resetting the counts keeps the list storage for reuse; entries past count are ignored.
      this.batchOpaque.count = 0;
      this.batchOverlay.count = 0;
      // The cast truncates toward zero. With cellSize 10, z = 35 and z = 39 both give 3, and z =
      // -5 gives 0, not -1.
      int cellOffset = (int)(this.playerObject.worldMatrix.values[14] / this.drawQueue.cellSize);
      // Clamps to [1, count - 2] so both neighbours exist. With offset 5, cellOffset 3 and 20
      // buckets, the focus is 8 and buckets 7, 8 and 9 are scanned; a cellOffset of 30 is clamped
      // to 18.
      int focusCell = Math.max(1, Math.min(this.drawQueue.offset + cellOffset, this.drawQueue.buckets.count - 2));
      int prevCell = focusCell - 1;
      int nextCell = focusCell + 1;
      // False only with fewer than three buckets. With 2 buckets the clamp yields 1, nextCell 2 is
      // out of range, and only drawList is culled.
      if(prevCell >= 0 && nextCell < this.drawQueue.buckets.count) {
         PoolHolder prevBucket = this.drawQueue.buckets.items[prevCell];

         for(int index = 0; index < prevBucket.pool.count; ++index) {
            Mesh mesh = prevBucket.pool.items[index];
            mesh.removeFlags(16);
            // Inactive meshes (no flag 2) are neither tested nor batched, and their flag 16 stays
            // cleared.
            if(mesh.hasFlag(2)) {
               // Flag 128 meshes are tested with their linked mesh's world matrix as is. Other
               // meshes get their hierarchy transform composed into scratchTransform, which is
               // overwritten for each mesh.
               if(mesh.hasFlag(128)) {
                  cullTransform = mesh.linkedMesh.worldMatrix;
               } else {
                  this.transformB.applyHierarchy(this.scratchTransform, mesh);
                  cullTransform = this.scratchTransform;
               }

               // Passes viewMatrix, the collisionBox radius and the world transform's values to
               // the frustum whose planes onSurfaceChanged set up.
               if(this.frustum.isSphereVisible(this.viewMatrix, mesh.collisionBox.radius, cullTransform.values)) {
                  mesh.addFlags(16);
                  // Meshes with extra flag 4096 or flag 8192 go to the overlay batch. onDrawFrame
                  // draws that batch in the blended effect pass rather than the shadowed opaque
                  // passes.
                  if(!mesh.hasExtraFlag(4096) && !mesh.hasFlag(8192)) {
                     this.batchOpaque.add(mesh);
                  } else {
                     this.batchOverlay.add(mesh);
                  }
               }
            }
         }

         PoolHolder focusBucket = this.drawQueue.buckets.items[focusCell];

         for(int index = 0; index < focusBucket.pool.count; ++index) {
            Mesh mesh = focusBucket.pool.items[index];
            mesh.removeFlags(16);
            if(mesh.hasFlag(2)) {
               if(mesh.hasFlag(128)) {
                  cullTransform = mesh.linkedMesh.worldMatrix;
               } else {
                  this.transformB.applyHierarchy(this.scratchTransform, mesh);
                  cullTransform = this.scratchTransform;
               }

               if(this.frustum.isSphereVisible(this.viewMatrix, mesh.collisionBox.radius, cullTransform.values)) {
                  mesh.addFlags(16);
                  if(!mesh.hasExtraFlag(4096) && !mesh.hasFlag(8192)) {
                     this.batchOpaque.add(mesh);
                  } else {
                     this.batchOverlay.add(mesh);
                  }
               }
            }
         }

         PoolHolder nextBucket = this.drawQueue.buckets.items[nextCell];

         for(int index = 0; index < nextBucket.pool.count; ++index) {
            Mesh mesh = nextBucket.pool.items[index];
            mesh.removeFlags(16);
            if(mesh.hasFlag(2)) {
               if(mesh.hasFlag(128)) {
                  cullTransform = mesh.linkedMesh.worldMatrix;
               } else {
                  this.transformB.applyHierarchy(this.scratchTransform, mesh);
                  cullTransform = this.scratchTransform;
               }

               if(this.frustum.isSphereVisible(this.viewMatrix, mesh.collisionBox.radius, cullTransform.values)) {
                  mesh.addFlags(16);
                  if(!mesh.hasExtraFlag(4096) && !mesh.hasFlag(8192)) {
                     this.batchOpaque.add(mesh);
                  } else {
                     this.batchOverlay.add(mesh);
                  }
               }
            }
         }
      }

      // drawList meshes are checked on every call, whatever the player's position, even when the
      // bucket scan was skipped.
      for(int index = 0; index < this.drawQueue.drawList.count; ++index) {
         Mesh mesh = this.drawQueue.drawList.items[index];
         mesh.removeFlags(16);
         if(mesh.hasFlag(2)) {
            // Flag 8 meshes skip the frustum test and count as visible whenever active.
            // onDrawFrame draws them once per live particle, each with its own transform.
            if(mesh.hasFlag(8)) {
               mesh.addFlags(16);
               if(!mesh.hasExtraFlag(4096) && !mesh.hasFlag(8192)) {
                  this.batchOpaque.add(mesh);
               } else {
                  this.batchOverlay.add(mesh);
               }
            } else {
               if(mesh.hasFlag(128)) {
                  cullTransform = mesh.linkedMesh.worldMatrix;
               } else {
                  this.transformB.applyHierarchy(this.scratchTransform, mesh);
                  cullTransform = this.scratchTransform;
               }

               if(this.frustum.isSphereVisible(this.viewMatrix, mesh.collisionBox.radius, cullTransform.values)) {
                  mesh.addFlags(16);
                  if(!mesh.hasExtraFlag(4096) && !mesh.hasFlag(8192)) {
                     this.batchOpaque.add(mesh);
                  } else {
                     this.batchOverlay.add(mesh);
                  }
               }
            }
         }
      }

   }

   /**
    * Pushes one sample into a 20-slot ring and returns the mean of the filled slots. After samples
    * 10, 20 and 30 it returns 20; once 20 samples exist, each new one overwrites the oldest. The
    * count is raised before dividing, so the divisor is never zero.
    */
   public final float smoothFrameTime(float newSample) {
      float total;
      int i;
      if(this.frameTimeCount < 20) {
         this.frameTimeSamples[this.frameTimeIndex] = newSample;
         ++this.frameTimeCount;
         ++this.frameTimeIndex;
      } else if(this.frameTimeIndex < 20) {
         this.frameTimeSamples[this.frameTimeIndex] = newSample;
         ++this.frameTimeIndex;
      } else {
         this.frameTimeIndex = 0;
         this.frameTimeSamples[this.frameTimeIndex] = newSample;
         ++this.frameTimeIndex;
      }

      total = 0.0F;

      for(i = 0; i < this.frameTimeCount; ++i) {
         total += this.frameTimeSamples[i];
      }

      return total / this.frameTimeCount;
   }

   /**
    * Ends a frame: measures the time since the previous call, then sleeps off what remains of the
    * 1 / targetFps budget. It re-reads the clock so deltaSeconds includes the sleep, and adds the
    * delta to elapsedSeconds.
    */
   public final void limitFrameRate() {
      this.previousTimeNanos = this.currentTimeNanos;
      this.currentTimeNanos = SystemClock.elapsedRealtimeNanos();
      // Integer budget 1000000000 / targetFps: at 60 it is 16666666 ns, and after 10 ms have
      // passed 6666666 ns remain. A targetFps of 0 throws ArithmeticException here.
      long remaining = 1000000000 / this.targetFps - (this.currentTimeNanos - this.previousTimeNanos);
      if(remaining > 0L && remaining > -1000000L) {
         // Converts to milliseconds and truncates: 6666666 ns sleeps 6 ms, so the frame can end up
         // to just under 1 ms short of the budget.
         SystemClock.sleep((long)(remaining * 1.0E-6D));
      }

      this.currentTimeNanos = SystemClock.elapsedRealtimeNanos();
      // Example: a 16.7 ms frame gives deltaSeconds 0.0167 and frameSpeed 16700000 ×
      // 3.0000000000003E-8, about 0.5.
      this.deltaSeconds = (float)((this.currentTimeNanos - this.previousTimeNanos) * 1.0E-9D);
      this.frameSpeed = (float)((this.currentTimeNanos - this.previousTimeNanos) * 3.0000000000003E-8D);
      this.elapsedSeconds += this.deltaSeconds;
   }

   /**
    * The listener's update runs at the start of every onDrawFrame call, and on repeat surface
    * creations once content has loaded.
    */
   public final void setListener(Updatable handler) {
      this.listener = handler;
   }

   /**
    * Drives a timed scripted view. While cameraTimer has not passed cameraDuration, it adds
    * deltaSeconds and, by cameraMode, writes viewMatrix with setLookAtM and returns true. Mode 0,
    * unknown modes and a missing subject return false and leave the view alone. Once the timer
    * passes the duration, the timer and mode reset to 0, so the script runs once per setting of
    * those fields.
    */
   public final boolean updateCamera(Character follower, PlayerCharacter tracked) {
      // resetState sets the timer to 1 and the duration to 0, so the first call after a reset ends
      // here and sets mode 0.
      if(this.cameraTimer > this.cameraDuration) {
         this.cameraTimer = 0.0F;
         this.cameraMode = 0;
         return false;
      } else {
         this.cameraTimer += this.deltaSeconds;
         float eyeX;
         float eyeY;
         float eyeZ;
         float centerX;
         float centerY;
         float centerZ;
         float v;
         float w;
         float ml;
         switch(this.cameraMode) {
         case 0:
         default:
            return false;
         case 1:
            if(follower == null) {
               return false;
            }

            // The eye sits 4 units back on x and 4 units to one side on z of the follower's
            // selected bone, with the side chosen by facing. The view looks at the bone itself.
            eyeX = follower.stage.selectedBone.worldMatrix.values[12] - 4.0F;
            eyeY = follower.stage.selectedBone.worldMatrix.values[13];
            if(follower.isFacingRight()) {
               eyeZ = follower.stage.selectedBone.worldMatrix.values[14] - 4.0F;
            } else {
               eyeZ = follower.stage.selectedBone.worldMatrix.values[14] + 4.0F;
            }

            centerX = follower.stage.selectedBone.worldMatrix.values[12];
            centerY = follower.stage.selectedBone.worldMatrix.values[13];
            centerZ = follower.stage.selectedBone.worldMatrix.values[14];
            // Up vector: side = (dz, 0, -dx) from d = center - eye, then up = side × d,
            // normalised. Facing right with the bone at the origin: d = (4, 0, 4), side = (4, 0,
            // -4), up = (0, -32, 0) → (0, -1, 0), negated in the call below to (0, 1, 0). Side is
            // perpendicular to d and dx is 4, so the length is never zero.
            v = 1.0F * (centerZ - eyeZ);
            w = -1.0F * (centerX - eyeX);
            ml = 0.0F * (centerZ - eyeZ) - (centerY - eyeY) * w;
            float mm = w * (centerX - eyeX) - v * (centerZ - eyeZ);
            float mn = v * (centerY - eyeY) - 0.0F * (centerX - eyeX);
            float mf = (float)Math.sqrt(ml * ml + mm * mm + mn * mn);
            ml *= 1.0F / mf;
            mm *= 1.0F / mf;
            mn *= 1.0F / mf;
            Matrix.setLookAtM(this.viewMatrix, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, -ml, -mm, -mn);
            return true;
         case 2:
            if(tracked == null) {
               return false;
            } else {
               eyeX = tracked.stage.selectedBone.worldMatrix.values[12] - 4.0F;
               eyeY = tracked.stage.selectedBone.worldMatrix.values[13];
               if(tracked.isFacingRight()) {
                  eyeZ = tracked.stage.selectedBone.worldMatrix.values[14] - 4.0F;
               } else {
                  eyeZ = tracked.stage.selectedBone.worldMatrix.values[14] + 4.0F;
               }

               centerX = tracked.stage.selectedBone.worldMatrix.values[12];
               centerY = tracked.stage.selectedBone.worldMatrix.values[13];
               centerZ = tracked.stage.selectedBone.worldMatrix.values[14];
               // Same construction as mode 1, for the tracked player. Here the up vector is passed
               // without negation, so for the same geometry it is (0, -1, 0).
               v = 1.0F * (centerZ - eyeZ);
               w = -1.0F * (centerX - eyeX);
               ml = 0.0F * (centerZ - eyeZ) - (centerY - eyeY) * w;
               float m1 = w * (centerX - eyeX) - v * (centerZ - eyeZ);
               float m2 = v * (centerY - eyeY) - 0.0F * (centerX - eyeX);
               float mag = (float)Math.sqrt(ml * ml + m1 * m1 + m2 * m2);
               ml *= 1.0F / mag;
               m1 *= 1.0F / mag;
               m2 *= 1.0F / mag;
               Matrix.setLookAtM(this.viewMatrix, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, ml, m1, m2);
               return true;
            }
         case 3:
            // Mode 3 looks at the fixed point (chaseX, bone height, chaseZ) from 5 units back on
            // x, 2 above and 5 to the side. Facing right picks +5 on z, the opposite sign of modes
            // 1 and 2. tracked must be non-null here, since this branch has no null check.
            eyeX = this.chaseX - 5.0F;
            eyeY = tracked.stage.selectedBone.worldMatrix.values[13] + 2.0F;
            if(tracked.isFacingRight()) {
               eyeZ = this.chaseZ + 5.0F;
            } else {
               eyeZ = this.chaseZ - 5.0F;
            }

            centerX = this.chaseX;
            centerY = tracked.stage.selectedBone.worldMatrix.values[13];
            centerZ = this.chaseZ;
            v = 1.0F * (centerZ - eyeZ);
            w = -1.0F * (centerX - eyeX);
            ml = 0.0F * (centerZ - eyeZ) - (centerY - eyeY) * w;
            float mc = w * (centerX - eyeX) - v * (centerZ - eyeZ);
            float md = v * (centerY - eyeY) - 0.0F * (centerX - eyeX);
            // v is reused as the length of the up vector before normalising. The call below
            // negates the vector as mode 1 does.
            v = (float)Math.sqrt(ml * ml + mc * mc + md * md);
            ml *= 1.0F / v;
            mc *= 1.0F / v;
            md *= 1.0F / v;
            Matrix.setLookAtM(this.viewMatrix, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, -ml, -mc, -md);
            return true;
         }
      }
   }

   /**
    * Same 20-slot rolling mean as smoothFrameTime, but over its own buffer, index and count, so
    * the two averages never mix. resetState empties both.
    */
   public final float smoothFrameRate(float newSample) {
      float total;
      int i;
      if(this.frameRateCount < 20) {
         this.frameRateSamples[this.frameRateIndex] = newSample;
         ++this.frameRateCount;
         ++this.frameRateIndex;
      } else if(this.frameRateIndex < 20) {
         this.frameRateSamples[this.frameRateIndex] = newSample;
         ++this.frameRateIndex;
      } else {
         this.frameRateIndex = 0;
         this.frameRateSamples[this.frameRateIndex] = newSample;
         ++this.frameRateIndex;
      }

      total = 0.0F;

      for(i = 0; i < this.frameRateCount; ++i) {
         total += this.frameRateSamples[i];
      }

      return total / this.frameRateCount;
   }

   /**
    * Synchronized like collectVisibleObjects and resetState, so the flush cannot overlap them on
    * this renderer.
    */
   public final synchronized void flushGl() {
      GLES20.glFlush();
   }

   /**
    * Adds a height sample to its 20-slot ring, puts the eye 2 units above the mean and the target
    * at the mean, then rebuilds viewMatrix. Samples 1.0, 1.2 and 1.4 give eye y 3.2 and target y
    * 1.2. The up vector is the one onSurfaceChanged sets, and it is all zero before that.
    */
   public final void updateCameraHeight(float newSample) {
      float total;
      int i;
      if(this.cameraHeightCount < 20) {
         this.cameraHeightSamples[this.cameraHeightIndex] = newSample;
         ++this.cameraHeightCount;
         ++this.cameraHeightIndex;
      } else if(this.cameraHeightIndex < 20) {
         this.cameraHeightSamples[this.cameraHeightIndex] = newSample;
         ++this.cameraHeightIndex;
      } else {
         this.cameraHeightIndex = 0;
         this.cameraHeightSamples[this.cameraHeightIndex] = newSample;
         ++this.cameraHeightIndex;
      }

      total = 0.0F;

      for(i = 0; i < this.cameraHeightCount; ++i) {
         total += this.cameraHeightSamples[i];
      }

      total /= this.cameraHeightCount;
      this.cameraY = total + 2.0F;
      this.targetY = total + 0.0F;
      Matrix.setLookAtM(this.viewMatrix, 0, this.cameraX, this.cameraY, this.cameraZ, this.targetX, this.targetY, this.targetZ, this.upX, this.upY, this.upZ);
   }

   /**
    * Restarts smoothing and the scripted camera. All three rings start empty again, and
    * cameraTimer 1 above cameraDuration 0 makes the next updateCamera end the script. The view is
    * then rebuilt from the camera fields and culling reruns with it, so playerObject and drawQueue
    * must already be set.
    */
   public final synchronized void resetState() {
      this.cameraHeightCount = 0;
      this.frameRateCount = 0;
      this.frameTimeCount = 0;
      this.cameraHeightIndex = 0;
      this.frameRateIndex = 0;
      this.frameTimeIndex = 0;
      this.cameraTimer = 1.0F;
      this.cameraDuration = 0.0F;
      this.applyViewMatrix();
      this.collectVisibleObjects();
   }

   /**
    * Rebuilds viewMatrix from the stored camera, target and up fields, replacing any view
    * updateCamera wrote.
    */
   public final void applyViewMatrix() {
      Matrix.setLookAtM(this.viewMatrix, 0, this.cameraX, this.cameraY, this.cameraZ, this.targetX, this.targetY, this.targetZ, this.upX, this.upY, this.upZ);
   }

   /**
    * With no listener, a frame only clears and draws the overlays; with a listener that is not
    * ready, it only runs update. Otherwise update runs first, then culling, the depth pass, the
    * main and selected passes, the effect pass and the overlays. Passes that enable blending or
    * change the depth function turn blending off and restore LEQUAL after each draw.
    */
   @Override
   public final void onDrawFrame(GL10 unused) {
      if(this.listener != null) {
         if(!this.ready) {
            this.listener.update();
            return;
         }

         this.listener.update();
         // View-projection for this frame, built after update so a camera moved during update is
         // used.
         Matrix.multiplyMM(this.viewProjectionMatrix, 0, this.projectionMatrix, 0, this.viewMatrix, 0);
         Matrix.multiplyMM(this.lightViewProjection, 0, this.orthoMatrix, 0, this.viewMatrix, 0);
         // Culling runs after update and after the matrices are built, so it uses this frame's
         // viewMatrix and player position.
         this.collectVisibleObjects();
         this.effectObjects.copyFrom(this.batchOverlay);
         this.opaqueObjects.copyFrom(this.batchOpaque);
         // Clears the default framebuffer; the shadow target gets its own clear after it is bound.
         GLES20.glClear(17664);
         // Fixed light colour and direction, rewritten every frame and only uploaded as uniforms
         // below.
         this.tintColor[0] = 1.0F;
         this.tintColor[1] = 0.95F;
         this.tintColor[2] = 0.95F;
         this.tintColor[3] = 0.89F;
         this.lightDirection[0] = -0.666667F;
         this.lightDirection[1] = 0.666667F;
         this.lightDirection[2] = 0.666667F;
         this.lightDirection[3] = 1.0F;
         ShaderProgram material = null;
         // shadow pass into the off-screen framebuffer
         GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.shadowFboId[0]);
         // Renders the depth pass at 1024 by 1024 pixels; the viewport is set back to the screen
         // size before the main pass.
         GLES20.glViewport(0, 0, 1024, 1024);
         GLES20.glEnable(GLES20.GL_POLYGON_OFFSET_FILL);
         // Offsets the depths written in this pass (factor 5, units 10), which reduces
         // self-shadowing when main-pass depths are compared with the map.
         GLES20.glPolygonOffset(5.0F, 10.0F);
         // The shadow camera sits 10 above the ground and 5 further along z than the camera
         // target, looking at the target at height 0, so the shadow view follows the target.
         float shadowEyeX = this.targetX;
         float shadowEyeZ = this.targetZ + 5.0F;
         float forwardX = this.targetX - shadowEyeX;
         float forwardZ = this.targetZ - shadowEyeZ;
         float sideX = -1.0F - shadowEyeX;
         this.shadowUp[0] = -0.0F - 0.0F * forwardZ;
         this.shadowUp[1] = forwardZ * sideX - 0.0F * forwardX;
         this.shadowUp[2] = forwardX * 0.0F - sideX * -10.0F;
         // Normalises the up vector only when it is non-zero, which avoids a division by zero.
         if(this.shadowUp[0] != 0.0F || this.shadowUp[1] != 0.0F || this.shadowUp[2] != 0.0F) {
            float invLength = 1.0F / (float)Math.sqrt(this.shadowUp[0] * this.shadowUp[0] + this.shadowUp[1] * this.shadowUp[1] + this.shadowUp[2] * this.shadowUp[2]);
            this.shadowUp[0] *= invLength;
            this.shadowUp[1] *= invLength;
            this.shadowUp[2] *= invLength;
         }

         Matrix.setLookAtM(this.shadowView, 0, shadowEyeX, 10.0F, shadowEyeZ, this.targetX, 0.0F, this.targetZ, this.shadowUp[0], this.shadowUp[1], this.shadowUp[2]);
         Matrix.multiplyMM(this.shadowViewProjection, 0, this.shadowProjection, 0, this.shadowView, 0);
         GLES20.glClear(17664);

         // Draws every opaque mesh except those with flag 4 or extra flag 4096. Flag 128 meshes
         // use program 6 and the rest program 5, which the load order in onSurfaceCreated makes
         // sw_m_sk and sw_m.
         for(int i = 0; i < this.opaqueObjects.count; ++i) {
            Mesh mesh = this.opaqueObjects.items[i];
            if(!mesh.hasFlag(4) && !mesh.hasExtraFlag(4096)) {
               if(mesh.hasFlag(128)) {
                  material = this.shaderLibrary.programs[6];
                  GLES20.glUseProgram(material.program);
               } else {
                  material = this.shaderLibrary.programs[5];
                  GLES20.glUseProgram(material.program);
               }

               // Positions are three floats per vertex with a 12-byte stride. The array buffer can
               // be unbound right after setting the pointer, because the attribute keeps the
               // buffer it was set with.
               GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.vertexBufferId[0]);
               GLES20.glVertexAttribPointer(material.aPosition, 3, GLES20.GL_FLOAT, false, 12, 0);
               GLES20.glEnableVertexAttribArray(material.aPosition);
               GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
               // Flag 128 meshes send two extra 4-float vertex streams (aBlend and aMatrix), plus
               // children.count matrices from boneMatrices. Their only other uniform is the shadow
               // view-projection.
               if(mesh.hasFlag(128)) {
                  GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.colorBufferId[0]);
                  GLES20.glVertexAttribPointer(material.aBlend, 4, GLES20.GL_FLOAT, false, 16, 0);
                  GLES20.glEnableVertexAttribArray(material.aBlend);
                  GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
                  GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.weightBufferId[0]);
                  GLES20.glVertexAttribPointer(material.aMatrix, 4, GLES20.GL_FLOAT, false, 16, 0);
                  GLES20.glEnableVertexAttribArray(material.aMatrix);
                  GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
                  // Refreshes boneMatrices before upload. The main pass later uploads the same
                  // array without calling updateTransforms again.
                  mesh.updateTransforms();
                  this.currentTransform.setIdentity();
                  GLES20.glUniformMatrix4fv(material.uShadowPVMMatrix, 1, false, this.shadowViewProjection, 0);
                  GLES20.glUniformMatrix4fv(material.uWorldMatrixNodes, mesh.children.count, false, mesh.boneMatrices, 0);
               } else {
                  // Other meshes get their hierarchy transform composed into currentTransform and
                  // a single combined PVM matrix.
                  this.transformA.applyHierarchy(this.currentTransform, mesh);
                  Matrix.multiplyMM(this.tempMatrix, 0, this.shadowViewProjection, 0, this.currentTransform.values, 0);
                  GLES20.glUniformMatrix4fv(material.uPVMMatrix, 1, false, this.tempMatrix, 0);
               }

               GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mesh.indexBufferId[0]);
               // Flag 8 meshes draw the same index buffer once per live particle (particle flag
               // bit 2), each with its own transform instead of the mesh's. maxParticles 4 with
               // two live particles gives two draws.
               if(mesh.hasFlag(8)) {
                  for(int j = 0; j < mesh.maxParticles; ++j) {
                     if((mesh.particles[j].flags & 2) != 0) {
                        Matrix.multiplyMM(this.tempMatrix, 0, this.shadowViewProjection, 0, mesh.particles[j].transform.values, 0);
                        GLES20.glUniformMatrix4fv(material.uPVMMatrix, 1, false, this.tempMatrix, 0);
                        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mesh.indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
                     }
                  }
               } else {
                  GLES20.glDrawElements(GLES20.GL_TRIANGLES, mesh.indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
               }

               GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
            }
         }

         // Switches back to the on-screen framebuffer. After the loop, only the last program's
         // blend and matrix attributes are disabled.
         GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.defaultFramebufferId[0]);
         if(material != null && material.aBlend != -1) {
            GLES20.glDisableVertexAttribArray(material.aBlend);
         }

         if(material != null && material.aMatrix != -1) {
            GLES20.glDisableVertexAttribArray(material.aMatrix);
         }

         GLES20.glDisable(GLES20.GL_POLYGON_OFFSET_FILL);
         GLES20.glViewport(0, 0, (int)this.screenWidth, (int)this.screenHeight);

         for(int i = 0; i < this.opaqueObjects.count; ++i) {
            Mesh mesh = this.opaqueObjects.items[i];
            // Meshes held in any selection slot are skipped here and drawn after this loop, so
            // they are not drawn twice.
            if(this.selection.hitMeshes[0] != mesh && this.selection.hitMeshes[1] != mesh && this.selection.hitMeshes[2] != mesh) {
               GLES20.glUseProgram(mesh.material.program);
               GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.vertexBufferId[0]);
               GLES20.glVertexAttribPointer(mesh.material.aPosition, 3, GLES20.GL_FLOAT, false, 12, 0);
               GLES20.glEnableVertexAttribArray(mesh.material.aPosition);
               GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
               // Normal data is bound only when the program exposes aNormal; a location of -1
               // means the shader lacks that attribute.
               if(mesh.material.aNormal != -1) {
                  GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.normalBufferId[0]);
                  GLES20.glVertexAttribPointer(mesh.material.aNormal, 3, GLES20.GL_FLOAT, false, 12, 0);
                  GLES20.glEnableVertexAttribArray(mesh.material.aNormal);
                  GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
               }

               GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.texCoordBufferId[0]);
               GLES20.glVertexAttribPointer(mesh.material.aTuv, 2, GLES20.GL_FLOAT, false, 8, 0);
               GLES20.glEnableVertexAttribArray(mesh.material.aTuv);
               GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
               // Light values and mesh alpha (sent as uLuminosity) are set for each mesh because
               // each mesh may use a different program.
               GLES20.glUniform3f(mesh.material.uLightDirection, this.lightDirection[0], this.lightDirection[1], this.lightDirection[2]);
               GLES20.glUniform4f(mesh.material.uLightColor, this.tintColor[0], this.tintColor[1], this.tintColor[2], this.tintColor[3]);
               GLES20.glUniform1f(mesh.material.uLuminosity, mesh.alpha);
               // The flag 128 path sends the view-projection and node matrices. currentTransform
               // is set to identity, so the shadow matrix below is bias × shadow view-projection.
               // No normal matrix is sent on this path.
               if(mesh.hasFlag(128)) {
                  GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.colorBufferId[0]);
                  GLES20.glVertexAttribPointer(mesh.material.aBlend, 4, GLES20.GL_FLOAT, false, 16, 0);
                  GLES20.glEnableVertexAttribArray(mesh.material.aBlend);
                  GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
                  GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.weightBufferId[0]);
                  GLES20.glVertexAttribPointer(mesh.material.aMatrix, 4, GLES20.GL_FLOAT, false, 16, 0);
                  GLES20.glEnableVertexAttribArray(mesh.material.aMatrix);
                  GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
                  GLES20.glUniformMatrix4fv(mesh.material.uPVMatrix, 1, false, this.viewProjectionMatrix, 0);
                  GLES20.glUniformMatrix4fv(mesh.material.uWorldMatrixNodes, mesh.children.count, false, mesh.boneMatrices, 0);
                  this.currentTransform.setIdentity();
               } else {
                  this.transformA.applyHierarchy(this.currentTransform, mesh);
                  Matrix.multiplyMM(this.tempMatrix, 0, this.viewProjectionMatrix, 0, this.currentTransform.values, 0);
                  GLES20.glUniformMatrix4fv(mesh.material.uPVMMatrix, 1, false, this.tempMatrix, 0);
                  // The normal matrix is the inverse transpose of the world transform, which keeps
                  // normals perpendicular to surfaces under non-uniform scaling.
                  Matrix.invertM(this.inverseMatrix, 0, this.currentTransform.values, 0);
                  Matrix.transposeM(this.normalMatrix, 0, this.inverseMatrix, 0);
                  GLES20.glUniformMatrix4fv(mesh.material.uInvTransWorld, 1, false, this.normalMatrix, 0);
               }

               // The diffuse texture goes on unit 0, and only if the mesh has one. The shadow map
               // always goes on unit 1 below.
               if(mesh.textures[0] != null) {
                  GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                  GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mesh.textures[0].textureIds[0]);
                  GLES20.glUniform1i(mesh.material.texLocations[0], 0);
               }

               // Shadow lookup = bias × shadow view-projection × model, which maps a vertex to [0,
               // 1] texture coordinates and depth in the shadow map.
               Matrix.multiplyMM(this.modelViewProjection, 0, this.shadowViewProjection, 0, this.currentTransform.values, 0);
               Matrix.multiplyMM(this.shadowMatrixBiased, 0, this.shadowBiasMatrix, 0, this.modelViewProjection, 0);
               GLES20.glUniformMatrix4fv(mesh.material.uShadowProjMatrix, 1, false, this.shadowMatrixBiased, 0);
               GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
               GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.shadowTextureId[0]);
               GLES20.glUniform1i(mesh.material.uShadowMapTex, 1);
               GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mesh.indexBufferId[0]);
               if(mesh.hasFlag(8)) {
                  for(int j = 0; j < mesh.maxParticles; ++j) {
                     if((mesh.particles[j].flags & 2) != 0) {
                        Matrix.multiplyMM(this.tempMatrix, 0, this.viewProjectionMatrix, 0, mesh.particles[j].transform.values, 0);
                        GLES20.glUniformMatrix4fv(mesh.material.uPVMMatrix, 1, false, this.tempMatrix, 0);
                        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mesh.indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
                     }
                  }
               } else {
                  GLES20.glDrawElements(GLES20.GL_TRIANGLES, mesh.indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
               }

               GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
               // Optional attributes with valid locations are disabled so a later program without
               // them does not read these arrays. aPosition stays enabled.
               if(mesh.material.aNormal != -1) {
                  GLES20.glDisableVertexAttribArray(mesh.material.aNormal);
               }

               if(mesh.material.aTuv != -1) {
                  GLES20.glDisableVertexAttribArray(mesh.material.aTuv);
               }

               if(mesh.material.aBlend != -1) {
                  GLES20.glDisableVertexAttribArray(mesh.material.aBlend);
               }

               if(mesh.material.aMatrix != -1) {
                  GLES20.glDisableVertexAttribArray(mesh.material.aMatrix);
               }
            }
         }

         // selected meshes are drawn last, half transparent
         for(int i = 0; i < 3; ++i) {
            // Empty slots are skipped. Setup matches the main pass, except that the
            // inverse-transpose normal matrix is sent on both paths.
            if(this.selection.hitMeshes[i] != null) {
               Mesh mesh = this.selection.hitMeshes[i];
               GLES20.glUseProgram(mesh.material.program);
               GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.vertexBufferId[0]);
               GLES20.glVertexAttribPointer(mesh.material.aPosition, 3, GLES20.GL_FLOAT, false, 12, 0);
               GLES20.glEnableVertexAttribArray(mesh.material.aPosition);
               GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
               GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.texCoordBufferId[0]);
               GLES20.glVertexAttribPointer(mesh.material.aTuv, 2, GLES20.GL_FLOAT, false, 8, 0);
               GLES20.glEnableVertexAttribArray(mesh.material.aTuv);
               GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
               GLES20.glUniform3f(mesh.material.uLightDirection, this.lightDirection[0], this.lightDirection[1], this.lightDirection[2]);
               GLES20.glUniform4f(mesh.material.uLightColor, this.tintColor[0], this.tintColor[1], this.tintColor[2], this.tintColor[3]);
               GLES20.glUniform1f(mesh.material.uLuminosity, mesh.alpha);
               if(mesh.material.aNormal != -1) {
                  GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.normalBufferId[0]);
                  GLES20.glVertexAttribPointer(mesh.material.aNormal, 3, GLES20.GL_FLOAT, false, 12, 0);
                  GLES20.glEnableVertexAttribArray(mesh.material.aNormal);
                  GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
               }

               if(mesh.hasFlag(128)) {
                  GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.colorBufferId[0]);
                  GLES20.glVertexAttribPointer(mesh.material.aBlend, 4, GLES20.GL_FLOAT, false, 16, 0);
                  GLES20.glEnableVertexAttribArray(mesh.material.aBlend);
                  GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
                  GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.weightBufferId[0]);
                  GLES20.glVertexAttribPointer(mesh.material.aMatrix, 4, GLES20.GL_FLOAT, false, 16, 0);
                  GLES20.glEnableVertexAttribArray(mesh.material.aMatrix);
                  GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
                  GLES20.glUniformMatrix4fv(mesh.material.uPVMatrix, 1, false, this.viewProjectionMatrix, 0);
                  GLES20.glUniformMatrix4fv(mesh.material.uWorldMatrixNodes, mesh.children.count, false, mesh.boneMatrices, 0);
                  this.currentTransform.setIdentity();
               } else {
                  this.transformA.applyHierarchy(this.currentTransform, mesh);
                  Matrix.multiplyMM(this.tempMatrix, 0, this.viewProjectionMatrix, 0, this.currentTransform.values, 0);
                  GLES20.glUniformMatrix4fv(mesh.material.uPVMMatrix, 1, false, this.tempMatrix, 0);
               }

               Matrix.invertM(this.inverseMatrix, 0, this.currentTransform.values, 0);
               Matrix.transposeM(this.normalMatrix, 0, this.inverseMatrix, 0);
               GLES20.glUniformMatrix4fv(mesh.material.uInvTransWorld, 1, false, this.normalMatrix, 0);
               if(mesh.textures[0] != null) {
                  GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                  GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mesh.textures[0].textureIds[0]);
                  GLES20.glUniform1i(mesh.material.texLocations[0], 0);
               }

               Matrix.multiplyMM(this.modelViewProjection, 0, this.shadowViewProjection, 0, this.currentTransform.values, 0);
               Matrix.multiplyMM(this.shadowMatrixBiased, 0, this.shadowBiasMatrix, 0, this.modelViewProjection, 0);
               GLES20.glUniformMatrix4fv(mesh.material.uShadowProjMatrix, 1, false, this.shadowMatrixBiased, 0);
               GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
               GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.shadowTextureId[0]);
               GLES20.glUniform1i(mesh.material.uShadowMapTex, 1);
               // No glBlendFunc is set in this pass, so blending uses whatever function was last
               // set on the context. Blending is turned off again after each selected mesh.
               GLES20.glEnable(GLES20.GL_BLEND);
               GLES20.glUniform1f(mesh.material.uTransparency, 0.5F);
               GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mesh.indexBufferId[0]);
               if(mesh.hasFlag(8)) {
                  for(int j = 0; j < mesh.maxParticles; ++j) {
                     if((mesh.particles[j].flags & 2) != 0) {
                        Matrix.multiplyMM(this.tempMatrix, 0, this.viewProjectionMatrix, 0, mesh.particles[j].transform.values, 0);
                        GLES20.glUniformMatrix4fv(mesh.material.uPVMMatrix, 1, false, this.tempMatrix, 0);
                        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mesh.indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
                     }
                  }
               } else {
                  GLES20.glDrawElements(GLES20.GL_TRIANGLES, mesh.indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
               }

               GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
               if(mesh.material.aNormal != -1) {
                  GLES20.glDisableVertexAttribArray(mesh.material.aNormal);
               }

               if(mesh.material.aTuv != -1) {
                  GLES20.glDisableVertexAttribArray(mesh.material.aTuv);
               }

               if(mesh.material.aBlend != -1) {
                  GLES20.glDisableVertexAttribArray(mesh.material.aBlend);
               }

               if(mesh.material.aMatrix != -1) {
                  GLES20.glDisableVertexAttribArray(mesh.material.aMatrix);
               }

               GLES20.glDisable(GLES20.GL_BLEND);
            }
         }

         // Walks the overlay batch. Meshes with extra flag 4096 are animated and drawn as
         // camera-facing quads; the rest are drawn as sprites.
         for(int i = 0; i < this.effectObjects.count; ++i) {
            if(this.effectObjects.items[i].hasExtraFlag(4096)) {
               Mesh mesh = this.effectObjects.items[i];
               // A mesh with extra flag 4096 is cast to TexturedQuad; one of another class would
               // throw ClassCastException here.
               TexturedQuad quad = (TexturedQuad)mesh;
               double dt = this.deltaSeconds;
               boolean visible;
               // advances the effect animation; an effect whose time has run out is hidden and skipped
               update: {
                  // Only active quads are updated and shown. A quad with an owner is shown only
                  // while the owner carries flag 16, which collectVisibleObjects sets on meshes
                  // that pass its visibility test.
                  if(quad.hasFlag(2) && (quad.owner == null || quad.owner.hasFlag(16))) {
                     switch(quad.state) {
                     case 1:
                        switch(quad.layer) {
                        case 4:
                           // Layer 4 loops: elapsed wraps to 0 when it reaches the duration.
                           quad.elapsed = (float)(dt + quad.elapsed);
                           if(quad.elapsed >= quad.duration) {
                              quad.elapsed = 0.0F;
                           }

                           // frame = elapsed / (duration / gridSize). With duration 1 and gridSize
                           // 8, elapsed 0.3 gives frame 2.4 and prevFrame 1, while elapsed 0.05
                           // gives frame 0.4 and prevFrame wraps to 7.
                           quad.frame = quad.elapsed / (quad.duration / quad.gridSize);
                           if((int)quad.frame - 1 >= 0) {
                              quad.prevFrame = (int)quad.frame - 1;
                           } else {
                              quad.prevFrame = quad.gridSize - 1.0F;
                           }
                           break;
                        case 7:
                           quad.elapsed = (float)(dt + quad.elapsed);
                           // Layer 7 plays once. At the end it clears flag 2 and skips the draw,
                           // so the quad stays hidden until flag 2 is set again.
                           if(quad.elapsed >= quad.duration) {
                              quad.elapsed = 0.0F;
                              quad.removeFlags(2);
                              visible = false;
                              break update;
                           }

                           quad.frame = quad.elapsed / (quad.duration / quad.gridSize);
                           if((int)quad.frame - 1 >= 0) {
                              quad.prevFrame = (int)quad.frame - 1;
                           } else {
                              quad.prevFrame = quad.gridSize - 1.0F;
                           }

                           // Past half its duration, the quad's basis columns are multiplied by 1
                           // + 0.1 × elapsed and its y translation rises by 0.3 × elapsed², each
                           // frame on top of the last. At elapsed 0.6 that is a factor of 1.06 and
                           // a rise of 0.108 per frame.
                           if(quad.elapsed > quad.duration * 0.5F) {
                              float scaleX = 1.0F + 0.1F * quad.elapsed;
                              float scaleY = 1.0F;
                              Matrix4 world = quad.worldMatrix;
                              quad.worldMatrix.values[0] = world.values[0] * scaleX;
                              quad.worldMatrix.values[1] = world.values[1] * scaleX;
                              quad.worldMatrix.values[2] = world.values[2] * scaleX;
                              quad.worldMatrix.values[3] = world.values[3] * scaleY;
                              quad.worldMatrix.values[4] = world.values[4] * scaleX;
                              quad.worldMatrix.values[5] = world.values[5] * scaleX;
                              quad.worldMatrix.values[6] = world.values[6] * scaleX;
                              quad.worldMatrix.values[7] = world.values[7] * scaleY;
                              quad.worldMatrix.values[8] = world.values[8] * scaleX;
                              quad.worldMatrix.values[9] = world.values[9] * scaleX;
                              quad.worldMatrix.values[10] = scaleX * world.values[10];
                              quad.worldMatrix.values[11] = world.values[11] * scaleY;
                              float lift = 0.3F * quad.elapsed;
                              quad.worldMatrix.values[13] = quad.elapsed * lift + quad.worldMatrix.values[13];
                           }
                           break;
                        case 8: {
                           quad.elapsed = (float)(quad.elapsed + dt);
                           if(quad.elapsed >= quad.duration) {
                              quad.elapsed = 0.0F;
                              quad.removeFlags(2);
                              visible = false;
                              break update;
                           }

                           // Layer 8 also plays once. brightness rises from 0 toward 1 over the
                           // duration and is sent as uTransparency when drawn.
                           quad.brightness = quad.elapsed / quad.duration;
                           // scaleX shrinks by 0.2% each frame and scales the step, so the
                           // movement slows over time.
                           quad.scaleX *= 0.998F;
                           float step = (float)(quad.scaleX * dt);
                           quad.flightTime = (float)(dt + quad.flightTime);
                           // Moves by velocity × step, with y gaining 8 × flightTime². With
                           // flightTime 0.5, step 0.016 and velocity.y 1, y moves (1 + 2) × 0.016
                           // = 0.048.
                           quad.worldMatrix.translate(quad.velocity.x * step, (quad.velocity.y + 8.0F * quad.flightTime * quad.flightTime) * step, quad.velocity.z * step);
                           break;
                        }
                        default:
                           break;
                        }
                        break;
                     default:
                        break;
                     }

                     // Active quads in other states or layers are drawn without any animation
                     // change.
                     visible = true;
                  } else {
                     visible = false;
                  }
               }

               if(visible) {
                  GLES20.glUseProgram(mesh.material.program);
                  GLES20.glEnable(GLES20.GL_BLEND);
                  // Layers 3, 7 and 8 draw with the depth test always passing, so they appear over
                  // scene geometry. The depth function returns to LEQUAL after the draw.
                  switch(quad.layer) {
                  case 3:
                     GLES20.glDepthFunc(GLES20.GL_ALWAYS);
                     break;
                  case 7:
                     GLES20.glDepthFunc(GLES20.GL_ALWAYS);
                     break;
                  case 8:
                     GLES20.glUniform1f(mesh.material.uTransparency, quad.brightness);
                     GLES20.glDepthFunc(GLES20.GL_ALWAYS);
                     break;
                  default:
                     break;
                  }

                  // Alpha blending: result = source × source alpha + destination × (1 − source
                  // alpha).
                  GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                  GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.vertexBufferId[0]);
                  GLES20.glVertexAttribPointer(mesh.material.aPosition, 3, GLES20.GL_FLOAT, false, 12, 0);
                  GLES20.glEnableVertexAttribArray(mesh.material.aPosition);
                  GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
                  GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.texCoordBufferId[0]);
                  GLES20.glVertexAttribPointer(mesh.material.aTuv, 2, GLES20.GL_FLOAT, false, 8, 0);
                  GLES20.glEnableVertexAttribArray(mesh.material.aTuv);
                  GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
                  GLES20.glUniform1f(mesh.material.uLuminosity, 1.0F);
                  GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                  GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mesh.textures[0].textureIds[0]);
                  GLES20.glUniform1i(mesh.material.texLocations[0], 0);
                  // The animation values computed above reach the shader here as uPhase,
                  // uPrevPhase and uSide.
                  GLES20.glUniform1f(mesh.material.uPhase, quad.frame);
                  GLES20.glUniform1f(mesh.material.uPrevPhase, quad.prevFrame);
                  GLES20.glUniform1f(mesh.material.uSide, quad.gridScale);
                  this.transformA.applyHierarchy(this.currentTransform, mesh);
                  // billboard: rotate the quad to face the camera
                  this.offsetVector.x = this.cameraX - this.currentTransform.values[12];
                  // Direction from the quad to the stored camera fields, not to the view matrix. A
                  // view written only by updateCamera does not change what the quads face.
                  this.offsetVector.y = this.cameraY - this.currentTransform.values[13];
                  this.offsetVector.z = this.cameraZ - this.currentTransform.values[14];
                  this.offsetVector.normalize();
                  this.upVector.x = 0.0F;
                  this.upVector.y = -1.0F;
                  this.upVector.z = 0.0F;
                  // Cross products with the fixed up of (0, -1, 0) give the right and up axes.
                  // Together with the camera direction they become the first three columns of
                  // billboardMatrix, with zero translation.
                  this.offsetVector.cross(this.rightVector, this.upVector);
                  this.rightVector.cross(this.upVector, this.offsetVector);
                  this.billboardMatrix[0] = this.rightVector.x;
                  this.billboardMatrix[1] = this.rightVector.y;
                  this.billboardMatrix[2] = this.rightVector.z;
                  this.billboardMatrix[3] = 0.0F;
                  this.billboardMatrix[4] = this.upVector.x;
                  this.billboardMatrix[5] = this.upVector.y;
                  this.billboardMatrix[6] = this.upVector.z;
                  this.billboardMatrix[7] = 0.0F;
                  this.billboardMatrix[8] = this.offsetVector.x;
                  this.billboardMatrix[9] = this.offsetVector.y;
                  this.billboardMatrix[10] = this.offsetVector.z;
                  this.billboardMatrix[11] = 0.0F;
                  this.billboardMatrix[12] = 0.0F;
                  this.billboardMatrix[13] = 0.0F;
                  this.billboardMatrix[14] = 0.0F;
                  this.billboardMatrix[15] = 1.0F;
                  // World × billboard keeps the quad's translation and applies the facing rotation
                  // in its local frame, before the view-projection is applied.
                  Matrix.multiplyMM(this.billboardWorldMatrix, 0, this.currentTransform.values, 0, this.billboardMatrix, 0);
                  Matrix.multiplyMM(this.tempMatrix, 0, this.viewProjectionMatrix, 0, this.billboardWorldMatrix, 0);
                  GLES20.glUniformMatrix4fv(mesh.material.uPVMMatrix, 1, false, this.tempMatrix, 0);
                  GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mesh.indexBufferId[0]);
                  GLES20.glDrawElements(GLES20.GL_TRIANGLES, mesh.indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
                  GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
                  GLES20.glDisable(GLES20.GL_BLEND);
                  GLES20.glDepthFunc(GLES20.GL_LEQUAL);
               }
            } else {
               Mesh mesh = this.effectObjects.items[i];
               // Non-quad effect meshes always use program 9 (simple_vs and simple_ps in the load
               // order), whatever their own material. They are drawn with the shadow map, blending
               // and a transparency of 0.7.
               ShaderProgram spriteShader = this.shaderLibrary.programs[9];
               GLES20.glUseProgram(spriteShader.program);
               GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.vertexBufferId[0]);
               GLES20.glVertexAttribPointer(spriteShader.aPosition, 3, GLES20.GL_FLOAT, false, 12, 0);
               GLES20.glEnableVertexAttribArray(spriteShader.aPosition);
               GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
               GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.texCoordBufferId[0]);
               GLES20.glVertexAttribPointer(spriteShader.aTuv, 2, GLES20.GL_FLOAT, false, 8, 0);
               GLES20.glEnableVertexAttribArray(spriteShader.aTuv);
               GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
               GLES20.glUniform1f(spriteShader.uLuminosity, mesh.alpha);
               this.transformA.applyHierarchy(this.currentTransform, mesh);
               Matrix.multiplyMM(this.tempMatrix, 0, this.viewProjectionMatrix, 0, this.currentTransform.values, 0);
               GLES20.glUniformMatrix4fv(spriteShader.uPVMMatrix, 1, false, this.tempMatrix, 0);
               if(mesh.textures[0] != null) {
                  GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                  GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mesh.textures[0].textureIds[0]);
                  GLES20.glUniform1i(spriteShader.texLocations[0], 0);
               }

               Matrix.multiplyMM(this.modelViewProjection, 0, this.shadowViewProjection, 0, this.currentTransform.values, 0);
               Matrix.multiplyMM(this.shadowMatrixBiased, 0, this.shadowBiasMatrix, 0, this.modelViewProjection, 0);
               GLES20.glUniformMatrix4fv(spriteShader.uShadowProjMatrix, 1, false, this.shadowMatrixBiased, 0);
               GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
               GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.shadowTextureId[0]);
               GLES20.glUniform1i(spriteShader.uShadowMapTex, 1);
               GLES20.glEnable(GLES20.GL_BLEND);
               GLES20.glUniform1f(spriteShader.uTransparency, 0.7F);
               GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mesh.indexBufferId[0]);
               if(mesh.hasFlag(8)) {
                  for(int j = 0; j < mesh.maxParticles; ++j) {
                     if((mesh.particles[j].flags & 2) != 0) {
                        Matrix.multiplyMM(this.tempMatrix, 0, this.viewProjectionMatrix, 0, mesh.particles[j].transform.values, 0);
                        GLES20.glUniformMatrix4fv(spriteShader.uPVMMatrix, 1, false, this.tempMatrix, 0);
                        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mesh.indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
                     }
                  }
               } else {
                  GLES20.glDrawElements(GLES20.GL_TRIANGLES, mesh.indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
               }

               GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
               GLES20.glDisable(GLES20.GL_BLEND);
            }
         }
      } else {
         // With no listener, nothing 3D is drawn, but the overlays below still are.
         GLES20.glClear(17664);
      }

      // Runs on every frame that gets here, with or without a listener. Each bone of each overlay
      // skeleton is treated as a CanvasTexture.
      for(int i = 0; i < this.overlayList.count; ++i) {
         for(int j = 0; j < this.overlayList.skeletons[i].bones.count; ++j) {
            CanvasTexture bone = (CanvasTexture)this.overlayList.skeletons[i].bones.items[j];
            if(bone.hasFlag(2)) {
               float dt = this.deltaSeconds;
               // fades out over fadeDuration seconds, then switches itself off
               if(bone.fadeDuration <= 0.0F) {
                  bone.opacity = 1.0F;
               } else if(bone.fadeElapsed + dt > bone.fadeDuration) {
                  bone.opacity = 0.0F;
                  bone.fadeDuration = 0.0F;
                  bone.removeFlags(2);
               } else {
                  bone.fadeElapsed = dt + bone.fadeElapsed;
                  bone.opacity = 1.0F - 1.0F / bone.fadeDuration * bone.fadeElapsed;
               }

               // Only bones with extra flag 1024 are drawn, but the fade above advances for every
               // active bone.
               if(bone.hasExtraFlag(1024)) {
                  GLES20.glUseProgram(bone.material.program);
                  GLES20.glEnable(GLES20.GL_BLEND);
                  GLES20.glDepthFunc(GLES20.GL_ALWAYS);
                  GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                  GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bone.vertexBufferId[0]);
                  GLES20.glVertexAttribPointer(bone.material.aPosition, 3, GLES20.GL_FLOAT, false, 12, 0);
                  GLES20.glEnableVertexAttribArray(bone.material.aPosition);
                  GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
                  GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bone.texCoordBufferId[0]);
                  GLES20.glVertexAttribPointer(bone.material.aTuv, 2, GLES20.GL_FLOAT, false, 8, 0);
                  GLES20.glEnableVertexAttribArray(bone.material.aTuv);
                  GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
                  GLES20.glUniform1f(bone.material.uTransparency, bone.opacity);
                  GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                  GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bone.textures[0].textureIds[0]);
                  GLES20.glUniform1i(bone.material.texLocations[0], 0);
                  GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bone.indexBufferId[0]);
                  // When disabled, no matrix is sent and the program keeps its previous uPVMMatrix
                  // value. The world matrix is sent directly as the PVM matrix, so it alone places
                  // the overlay in clip space.
                  if(bone.enabled) {
                     GLES20.glUniformMatrix4fv(bone.material.uPVMMatrix, 1, false, bone.worldMatrix.values, 0);
                  }

                  GLES20.glDrawElements(GLES20.GL_TRIANGLES, bone.indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
                  GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
                  GLES20.glDisableVertexAttribArray(bone.material.aPosition);
                  GLES20.glDisableVertexAttribArray(bone.material.aTuv);
                  GLES20.glDisable(GLES20.GL_BLEND);
                  // Turns blending off and restores LEQUAL, so the next bone and the next frame
                  // start from that state.
                  GLES20.glDepthFunc(GLES20.GL_LEQUAL);
               }
            }
         }
      }
   }

   /**
    * Runs on each surface size change. It sets the viewport and depth and cull state, builds the
    * perspective and orthographic projections, resets the camera to its default and rebuilds the
    * culling planes for the new aspect. Any camera set before a resize is overwritten.
    */
   @Override
   public final void onSurfaceChanged(GL10 unused, int width, int height) {
      GLES20.glViewport(0, 0, width, height);
      GLES20.glEnable(GLES20.GL_CULL_FACE);
      GLES20.glEnable(GLES20.GL_DEPTH_TEST);
      GLES20.glDepthFunc(GLES20.GL_LEQUAL);
      this.screenWidth = width;
      this.screenHeight = height;
      // focalLength is the cotangent of the fixed half-angle; a larger value gives a narrower
      // view.
      float focalLength = (float)(1.0D / Math.tan(0.4749913513660431D));
      // Aspect is height over width, so the horizontal extent stays ±1/focalLength while the
      // vertical one scales. A 1920 × 1080 surface gives 0.5625.
      float aspect = (float)height / width;
      // Near plane at 1 and far plane at 1000, the same distances the near and far culling planes
      // use below.
      Matrix.frustumM(this.projectionMatrix, 0, -1.0F / focalLength, 1.0F / focalLength, -aspect * 1.0F / focalLength, 1.0F * aspect / focalLength, 1.0F, 1000.0F);
      // The orthographic box spans ±1 in x and ±aspect in y.
      Matrix.orthoM(this.orthoMatrix, 0, -1.0F, 1.0F, -1.0F * aspect, 1.0F * aspect, -1.0F, 1.0F);
      // Default camera at (-10, 2, 2) looking toward (1, 0, 2) with y up. applyViewMatrix and the
      // quad facing code read these stored fields.
      this.cameraX = -10.0F;
      this.cameraY = 2.0F;
      this.cameraZ = 2.0F;
      this.targetX = 1.0F;
      this.targetY = 0.0F;
      this.targetZ = 2.0F;
      this.upX = 0.0F;
      this.upY = 1.0F;
      this.upZ = 0.0F;
      Matrix.setLookAtM(this.viewMatrix, 0, this.cameraX, this.cameraY, this.cameraZ, this.targetX, this.targetY, this.targetZ, this.upX, this.upY, this.upZ);
      System.arraycopy(this.viewMatrix, 0, this.savedViewMatrix, 0, 16);
      Frustum frustumHolder = this.frustum;
      // Planes are in view space, where the camera looks down -z. The near plane has normal (0, 0,
      // -1) and offset -1; the far plane has normal (0, 0, 1) and offset 1000.
      frustumHolder.nearPlane.normalX = 0.0F;
      frustumHolder.nearPlane.normalY = 0.0F;
      frustumHolder.nearPlane.normalZ = -1.0F;
      frustumHolder.nearPlane.offset = -1.0F;
      frustumHolder.farPlane.normalX = 0.0F;
      frustumHolder.farPlane.normalY = 0.0F;
      frustumHolder.farPlane.normalZ = 1.0F;
      frustumHolder.farPlane.offset = 1000.0F;
      // The side planes pass through the eye (offset 0). Their normals combine focalLength with 1
      // for left and right, or with aspect for top and bottom, matching the projection's extents
      // at distance 1.
      frustumHolder.rightPlane.normalX = (float)(focalLength / Math.sqrt(focalLength * focalLength + 1.0F));
      frustumHolder.rightPlane.normalY = 0.0F;
      frustumHolder.rightPlane.normalZ = (float)(-(1.0D / Math.sqrt(focalLength * focalLength + 1.0F)));
      frustumHolder.rightPlane.offset = 0.0F;
      frustumHolder.rightPlane.normalized();
      frustumHolder.leftPlane.normalX = (float)(-(focalLength / Math.sqrt(focalLength * focalLength + 1.0F)));
      frustumHolder.leftPlane.normalY = 0.0F;
      frustumHolder.leftPlane.normalZ = (float)(-(1.0D / Math.sqrt(focalLength * focalLength + 1.0F)));
      frustumHolder.leftPlane.offset = 0.0F;
      frustumHolder.leftPlane.normalized();
      frustumHolder.bottomPlane.normalX = 0.0F;
      frustumHolder.bottomPlane.normalY = (float)(focalLength / Math.sqrt(focalLength * focalLength + aspect * aspect));
      frustumHolder.bottomPlane.normalZ = (float)(-(aspect / Math.sqrt(focalLength * focalLength + aspect * aspect)));
      frustumHolder.bottomPlane.offset = 0.0F;
      frustumHolder.bottomPlane.normalized();
      frustumHolder.topPlane.normalX = 0.0F;
      frustumHolder.topPlane.normalY = (float)(-(focalLength / Math.sqrt(focalLength * focalLength + aspect * aspect)));
      frustumHolder.topPlane.normalZ = (float)(-(aspect / Math.sqrt(focalLength * focalLength + aspect * aspect)));
      frustumHolder.topPlane.offset = 0.0F;
      frustumHolder.topPlane.normalized();
   }

   /**
    * Runs whenever the context is created or recreated, so the program list is emptied and all
    * twelve programs are reloaded. The add order fixes indices 0 to 11: the depth pass uses 5 and
    * 6 and the non-quad effects use 9, so inserting or reordering loads shifts those. The content
    * hook runs once; later recreations call listener.update instead.
    */
   @Override
   public final void onSurfaceCreated(GL10 unused, EGLConfig config) {
      // The clear colour used by every glClear in the draw passes, including the shadow target's
      // clear.
      GLES20.glClearColor(0.5F, 0.6F, 0.4F, 1.0F);
      this.shaderLibrary.count = 0;
      ShaderProgram sam = new ShaderProgram();
      sam.load(this.assets, "shaders/sam_vs.txt", "shaders/sam_ps.txt");
      this.shaderLibrary.add(sam);
      ShaderProgram simpleSk = new ShaderProgram();
      simpleSk.load(this.assets, "shaders/simple_sk_vs.txt", "shaders/simple_ps.txt");
      this.shaderLibrary.add(simpleSk);
      ShaderProgram rhw = new ShaderProgram();
      rhw.load(this.assets, "shaders/rhw_vs.txt", "shaders/rhw_ps.txt");
      this.shaderLibrary.add(rhw);
      ShaderProgram bbox = new ShaderProgram();
      bbox.load(this.assets, "shaders/bbox_vs.txt", "shaders/bbox_ps.txt");
      this.shaderLibrary.add(bbox);
      ShaderProgram phong = new ShaderProgram();
      phong.load(this.assets, "shaders/phong_vs.txt", "shaders/phong_ps.txt");
      this.shaderLibrary.add(phong);
      ShaderProgram swMesh = new ShaderProgram();
      swMesh.load(this.assets, "shaders/sw_m_vs.txt", "shaders/sw_m_ps.txt");
      this.shaderLibrary.add(swMesh);
      ShaderProgram swMeshSk = new ShaderProgram();
      swMeshSk.load(this.assets, "shaders/sw_m_sk_vs.txt", "shaders/sw_m_ps.txt");
      this.shaderLibrary.add(swMeshSk);
      ShaderProgram sprite = new ShaderProgram();
      sprite.load(this.assets, "shaders/sprite_vs.txt", "shaders/sprite_ps.txt");
      this.shaderLibrary.add(sprite);
      ShaderProgram particle = new ShaderProgram();
      particle.load(this.assets, "shaders/particle_vs.txt", "shaders/particle_ps.txt");
      this.shaderLibrary.add(particle);
      ShaderProgram simple = new ShaderProgram();
      simple.load(this.assets, "shaders/simple_vs.txt", "shaders/simple_ps.txt");
      this.shaderLibrary.add(simple);
      ShaderProgram spriteS = new ShaderProgram();
      spriteS.load(this.assets, "shaders/sprite_s_vs.txt", "shaders/sprite_s_ps.txt");
      this.shaderLibrary.add(spriteS);
      ShaderProgram rhwMesh = new ShaderProgram();
      rhwMesh.load(this.assets, "shaders/rhw_m_vs.txt", "shaders/rhw_ps.txt");
      this.shaderLibrary.add(rhwMesh);
      // readyRenderable.draw runs only on the first creation; contentLoaded keeps it from running
      // again when the context is recreated.
      if(this.readyRenderable != null && !this.contentLoaded) {
         this.readyRenderable.draw();
         this.contentLoaded = true;
      } else if(this.readyRenderable != null && this.contentLoaded) {
         this.listener.update();
      }

   }
}
