/*
 * Drives a list of meshes used as bones from keyframe tracks. bindTo takes another skeleton's
 * tracks and records per-bone offsets. animate then blends each bone between the keys around a
 * frame and can fire frame events, while applyFrame snaps each bone to the next key; root bones
 * also get the skeleton's Z, Y and X angles. buildHierarchy links meshes flagged 128 to the bones
 * in their index lists, computes their bone transforms and builds the rootNodes slot tree that
 * findNode searches. updateBones uploads GPU buffers and lets meshes with a boneIndex share the
 * buffers of the mesh it names.
 */
package com.jalnotra.ninja_duty_ep1;

import android.opengl.Matrix;

import java.util.Stack;

public final class Skeleton {
	/**
	 * Marks bones named in a skinned mesh's index list; buildHierarchy sets it, and updateBones
	 * does not upload such bones.
	 */
	public static final int SLF_POST_ENABLED = 256;
	public final MeshList bones = new MeshList(10, 10);
	/**
	 * ObjectSlot trees rebuilt by buildHierarchy, with one root slot per mesh flagged 128;
	 * findNode searches them.
	 */
	public final ObjectPool rootNodes = new ObjectPool(10, 10);
	public Object userData = null;
	public int flags = 0;
	public int mode = 0;
	public int stateIndex = 0;
	public int stepIndex = 0;
	public Mesh selectedBone = null;
	public float minY = 0;
	public float maxY = 0;
	public String name = "";
	public float angleX = 0;
	public float angleY = 0;
	public float angleZ = 0;
	private EmptyHolder holder = null;
	final Stack workStack = new Stack();
	/**
	 * Scratch values shared by animate and applyFrame; each call writes them before reading them,
	 * so they carry no meaning between calls.
	 */
	final Pose startRotation = new Pose();
	final Pose endRotation = new Pose();
	final Pose blendedRotation = new Pose();
	final Vec3 blendedPosition = new Vec3();
	final Vec3 startPosition = new Vec3();
	private final Vec3 tmpPosition = new Vec3();
	final Matrix4 localMatrix = new Matrix4();
	private final Matrix4 rootMatrix = new Matrix4();
	final Matrix4 tempMatrix = new Matrix4();
	final Matrix4 interpMatrix = new Matrix4();
	/**
	 * Whole frame and event ID of the last event animate fired, used to skip the same event in the
	 * same frame; both become -1 after a root key with no event or with no listener.
	 */
	int lastFrame = 0;
	int lastEventId = 0;
	/**
	 * Set only by root bones in animate, and returned even when no root bone updated it in that
	 * call.
	 */
	float blendedValue = 0;
	float blendFactor = 0;

	public Skeleton() {
		super();
		flags = 2;
	}

	/**
	 * Searches each root slot and its descendants depth first, comparing meshes by reference, and
	 * returns the first slot holding node, or null.
	 */
	private ObjectSlot findNode(Mesh node) {
		for (int i = 0; i < rootNodes.count; i++) {
			ObjectSlot slot = rootNodes.items[i];
			if (slot.mesh == node) {
				return slot;
			}
			workStack.push(slot);
			while (!workStack.empty()) {
				slot = (ObjectSlot) workStack.pop();
				if (slot.mesh == node) {
					return slot;
				}
				for (int j = 0; j < slot.children.count; j++) {
					workStack.push(slot.children.items[j]);
				}
			}
		}
		return null;
	}

	/**
	 * Copies the meshes and rebuilds owner links from each copy's ownerIndex, so ownerIndex must index
	 * into bones; holder is shared, not copied.
	 */
	public static Skeleton clone(Skeleton srcScene) {
		// Uses the private constructor, so userData, the angles and the animation state keep their
		// defaults instead of being copied.
		Skeleton newScene = new Skeleton((byte) 0);
		int i = 0;
		newScene.name = srcScene.name;
		newScene.holder = srcScene.holder;
		newScene.flags = srcScene.flags;
		newScene.mode = srcScene.mode;
		newScene.rootMatrix.copyFrom(srcScene.rootMatrix);
		newScene.bones.count = 0;
		for (i = 0; i < srcScene.bones.count; i++) {
			// Copies are appended in order, so index i in the copy matches index i in the source,
			// which the ownerIndex lookup below relies on.
			Mesh newNode = srcScene.bones.items[i].copy();
			newScene.bones.add(newNode);
		}
		i = 0;
		// Links are resolved against the new list only after every copy exists, since ownerIndex may
		// point forward.
		for (; i < newScene.bones.count; i++) {
			if (newScene.bones.items[i].ownerIndex != -1) {
				newScene.bones.items[i].owner = newScene.bones.items[newScene.bones.items[i].ownerIndex];
			} else {
				newScene.bones.items[i].owner = null;
			}
		}
		// Rebuilds sceneRoot links, children lists, bone transforms and rootNodes for the copy.
		newScene.buildHierarchy();
		return newScene;
	}

	public final CanvasTexture addSprite(String spriteId) {
		// The CanvasTexture is stored in the bone list, so every loop over bones also visits it;
		// the cast returns the item just appended.
		this.bones.add(new CanvasTexture(spriteId));
		return (CanvasTexture) this.bones.items[this.bones.count - 1];
	}

	/**
	 * Poses bones at max(start, end) + rewind, while root bones move by their travel since
	 * min(start, end) + rewind. Example: start 3, end 10 and rewind 20 give an end frame of 30 and
	 * a start frame of 23.
	 */
	public final float animate(float start, float end, int rewind, Object handler, FrameEventListener listener) {
		float rewindedEnd = (start < end) ? (end + rewind) : (start + rewind);
		float rewindedStart = (start < end) ? (start + rewind) : (end + rewind);
		for (int i = 0; i < bones.count; i++) {
			Mesh bone = bones.items[i];
			Effect track = bone.effect;
			if (track != null) {
				int startIndex = 0;
				int endIndex = 0;
				// frameIndex maps a whole frame number to the key index where the search starts;
				// past its end the search starts at key 0.
				if (track.frameIndex.length > Math.floor(rewindedEnd)) {
					startIndex = track.frameIndex[(int) Math.floor(rewindedEnd)];
				}
				if (track.frameIndex.length > Math.floor(rewindedStart)) {
					endIndex = track.frameIndex[(int) Math.floor(rewindedStart)];
				}
				// Takes the first key after the frame and blends it with the key before it, so
				// keys must be in increasing time order for the right pair to be found.
				for (int j = startIndex; j < track.keys.length; j++) {
					KeyFrame keyFrame = track.keys[j];
					if (keyFrame.time > rewindedEnd) {
						if (bone.owner != null) {
							// Example: keys at 28 and 32 with frame 30 give a blend factor of (30
							// - 28) / (32 - 28) = 0.5.
							blendFactor = (rewindedEnd - track.keys[j - 1].time) /
									(track.keys[j].time - track.keys[j - 1].time);
							startRotation.setFrom(track.keys[j - 1].rotation);
							endRotation.setFrom(track.keys[j].rotation);
							blendedRotation.slerp(startRotation, endRotation, blendFactor);
							blendedRotation.toMatrix(interpMatrix);
							// Owned bones get the rest rotation times the slerped key rotation,
							// plus the lerped key position with the animState offset from bindTo
							// added.
							Matrix4.multiply(localMatrix, bone.localMatrix, interpMatrix);
							bone.worldMatrix.copyRotation(localMatrix);
							Vec3.lerp(blendedPosition, blendFactor, track.keys[j - 1].position, track.keys[j].position);
							blendedPosition.set(blendedPosition.x + bone.animState.x, blendedPosition.y + bone.animState.y, blendedPosition.z + bone.animState.z);
							bone.worldMatrix.setTranslationVector(blendedPosition);
						}
						else {
							blendFactor = (rewindedEnd - track.keys[j - 1].time) /
									(track.keys[j].time - track.keys[j - 1].time);
							startRotation.setFrom(track.keys[j - 1].rotation);
							endRotation.setFrom(track.keys[j].rotation);
							blendedRotation.slerp(startRotation, endRotation, blendFactor);
							blendedRotation.toMatrix(interpMatrix);
							// Root bones move by the key position at the end frame minus the key
							// position at the start frame, so their travel is measured from where
							// the clip began.
							Matrix4.multiply(localMatrix, bone.localMatrix, interpMatrix);
							// stops one past the first key at or before the start frame
							for (; endIndex < track.keys.length; endIndex++) {
								if (track.keys[endIndex].time <= rewindedStart) {
									endIndex++;
									break;
								}
							}
							float weight = (rewindedStart - track.keys[endIndex - 1].time) / (track.keys[endIndex].time - track.keys[endIndex - 1].time);
							Vec3.lerp(startPosition, weight, track.keys[endIndex - 1].position, track.keys[endIndex].position);
							Vec3.lerp(blendedPosition, blendFactor, track.keys[j - 1].position, track.keys[j].position);
							blendedPosition.subtract(blendedPosition, startPosition);
							// Averages the cosine-interpolated key values at the start and end
							// frames, then adds the animState y offset.
							blendedValue = ((Vec3.cosineLerp(weight, track.keys[endIndex - 1].value, track.keys[endIndex].value) + Vec3.cosineLerp(blendFactor, track.keys[j - 1].value, track.keys[j].value)) * 0.5f) + bone.animState.y;
							localMatrix.setTranslationVector(blendedPosition);
							// Root rotation is applied Z, then Y, then X using angleZ, angleY
							// and angleX.
							Matrix4.rotateZ(tempMatrix, localMatrix, angleZ);
							Matrix4.rotateY(localMatrix, tempMatrix, angleY);
							Matrix4.rotateX(tempMatrix, localMatrix, angleX);
							// The bone's current world translation is read first, the rotated
							// matrix is copied over, and translateBy is then applied with the
							// saved translation.
							bone.worldMatrix.getTranslation(blendedPosition);
							bone.worldMatrix.copyFrom(tempMatrix);
							bone.worldMatrix.translateBy(blendedPosition);
							if (keyFrame.eventId != 0 && listener != null) {
								// The same event was already fired in this whole frame, so
								// repeated calls within one frame fire it only once.
								if (lastEventId == keyFrame.eventId && lastFrame == (int) rewindedEnd) {
									break;
								} else {
									listener.onEvent(handler, keyFrame.eventId);
									lastEventId = keyFrame.eventId;
									lastFrame = (int) rewindedEnd;
									break;
								}
							} else {
								// A key with no event resets this memory, so the next event fires
								// even if it matches the last one.
								lastEventId = -1;
								lastFrame = -1;
								break;
							}
						}
						break;
					}
				}
			}
		}
		return blendedValue;
	}

	/**
	 * Sets flag 2 on every bone; clearAllFlags clears the given bits.
	 */
	public final void resetBones() {
		for (int i = 0; i < bones.count; i++) {
			bones.items[i].addFlags(2);
		}
	}

	/**
	 * Moves only root bones: the world translation becomes the rest translation plus the offset,
	 * and the whole world matrix then replaces the rest matrix, so repeated calls add up.
	 */
	public final void translateAll(float x, float y, float z) {
		for (int i = 0; i < bones.count; i++) {
			Mesh bone = bones.items[i];
			if (bone.owner == null) {
				bone.worldMatrix.setTranslation(bone.localMatrix.values[12] + x, bone.localMatrix.values[13] + y, bone.localMatrix.values[14] + z);
				bone.localMatrix.copyFrom(bone.worldMatrix);
			}
		}
	}

	/**
	 * Works like animate without blending or events: each bone takes the first key after
	 * max(start, end) + rewind as it is.
	 */
	public final void applyFrame(float start, float end, int rewind) {
		float frame = (start < end) ? (end + rewind) : (start + rewind);
		for (int i = 0; i < bones.count; i++) {
			Mesh bone = bones.items[i];
			Effect track = bone.effect;
			if (track != null) {
				int keyIndex = 0;
				if (track.frameIndex.length > Math.floor(frame)) {
					keyIndex = track.frameIndex[(int) Math.floor(frame)];
				}
				for (; keyIndex < track.keys.length; keyIndex++) {
					KeyFrame keyFrame = track.keys[keyIndex];
					if (keyFrame.time > frame) {
						if (bone.owner != null) {
							endRotation.setFrom(keyFrame.rotation);
							endRotation.toMatrix(interpMatrix);
							Matrix4.multiply(localMatrix, bone.localMatrix, interpMatrix);
							bone.worldMatrix.setIdentity();
							bone.worldMatrix.copyRotation(localMatrix);
							bone.worldMatrix.setTranslationVector(keyFrame.position);
							bone.worldMatrix.translateBy(bone.animState);
						}
						else {
							endRotation.setFrom(keyFrame.rotation);
							endRotation.toMatrix(interpMatrix);
							Matrix4.multiply(localMatrix, bone.localMatrix, interpMatrix);
							blendedPosition.set(keyFrame.position);
							localMatrix.setTranslationVector(blendedPosition);
							Matrix4.rotateZ(tempMatrix, localMatrix, angleZ);
							Matrix4.rotateY(localMatrix, tempMatrix, angleY);
							Matrix4.rotateX(tempMatrix, localMatrix, angleX);
							bone.worldMatrix.getTranslation(blendedPosition);
							bone.worldMatrix.copyFrom(tempMatrix);
							bone.worldMatrix.translateBy(blendedPosition);
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Clears the given bits on every bone.
	 */
	public final void clearAllFlags(int flags) {
		for (int i = 0; i < bones.count; i++) {
			bones.items[i].removeFlags(flags);
		}
	}

	/**
	 * Same as translateAll, but the offset comes from the translation column of transform; its
	 * rotation is ignored.
	 */
	public final void translateAllBy(Matrix4 transform) {
		for (int i = 0; i < bones.count; i++) {
			Mesh bone = bones.items[i];
			if (bone.owner == null) {
				bone.worldMatrix.setTranslation(bone.localMatrix.values[12] + transform.values[12], bone.localMatrix.values[13] + transform.values[13], bone.localMatrix.values[14] + transform.values[14]);
				bone.localMatrix.copyFrom(bone.worldMatrix);
			}
		}
	}

	/**
	 * Pairs bones by name with animationSkeleton, stores offsets to the matched bone in animState
	 * and shares its effect track, so a later animate plays the other skeleton's keys on these
	 * bones. Bones with no match keep their own track.
	 */
	public final void bindTo(Skeleton animationSkeleton) {
		Mesh targetBone;
		Mesh bone;
		Matrix4 inverseMatrix = new Matrix4();
		Matrix4 animationMatrix = new Matrix4();
		Matrix4 boneMatrix = new Matrix4();
		Matrix4 multiplied = new Matrix4();
		for (int i = 0; i < bones.count; i++) {
			bone = bones.items[i];
			targetBone = animationSkeleton.findBone(bone.name);
			if (targetBone != null) {
				if (bone.owner == null) {
					// Root bones store the translation difference and shift their rest matrix by
					// it.
					Matrix4.translationDifference(bone.animState, bone.localMatrix, targetBone.localMatrix);
					bone.localMatrix.translateBy(bone.animState);
				}
				else {
					animationMatrix.copyRotation(targetBone.localMatrix);
					boneMatrix.copyRotation(bone.localMatrix);
					Matrix.invertM(inverseMatrix.values, 0, animationMatrix.values, 0);
					Matrix.multiplyMM(multiplied.values, 0, boneMatrix.values, 0, inverseMatrix.values, 0);
					// The new rest rotation is B * inverse(A) * B, where B is this bone's rest
					// rotation and A is the matched bone's.
					Matrix.multiplyMM(inverseMatrix.values, 0, multiplied.values, 0, boneMatrix.values, 0);
					bone.worldMatrix.copyRotation(inverseMatrix);
					bone.localMatrix.copyRotation(inverseMatrix);
					// Owned bones store their rest translation minus the matched bone's; animate
					// and applyFrame add this back to the key positions.
					bone.animState.x = -targetBone.localMatrix.values[12] + bone.localMatrix.values[12];
					bone.animState.y = -targetBone.localMatrix.values[13] + bone.localMatrix.values[13];
					bone.animState.z = -targetBone.localMatrix.values[14] + bone.localMatrix.values[14];
				}
				bone.effect = targetBone.effect;
			}
		}
	}

	/**
	 * First uploads buffers for bones that own geometry, then lets the other bones copy buffer
	 * objects and IDs from their source, so the copied IDs are only valid after the upload pass.
	 */
	public final void updateBones(boolean fullyUpdate) {
		int i;
		for (i = 0; i < bones.count; i++) {
			Mesh bone = bones.items[i];
			// Skips meshes that reuse another bone's geometry (boneIndex set, or parent set by an
			// earlier call) and bones flagged SLF_POST_ENABLED.
			if (bone.boneIndex == -1 && bone.parent == null && !bone.hasFlag(SLF_POST_ENABLED)) {
				bone.uploadIndexBuffer();
				bone.uploadVertexBuffers();
				if (fullyUpdate) {
					for (int j = 0; j < 8; j++) {
						if (bone.textures[j] != null) {
							// A texture with no bitmap (already uploaded) is skipped.
							if (bone.textures[j].bitmap == null) {
								bone.textures[j].bitmap = null;
							}
							else {
								Mesh.uploadTexture(bone.textures[j]);
							}
						}
					}
				}
			}
		}
		i = 0;
		for (; i < bones.count; i++) {
			Mesh bone = bones.items[i];
			if (bone.boneIndex != -1) {
				// boneIndex must index into bones; all buffers, buffer IDs and the index count
				// come from that bone, and it becomes this bone's parent.
				bone.vertexBuffer = bones.items[bone.boneIndex].vertexBuffer;
				bone.normalBuffer = bones.items[bone.boneIndex].normalBuffer;
				bone.colorBuffer = bones.items[bone.boneIndex].colorBuffer;
				bone.auxIntBuffer = bones.items[bone.boneIndex].auxIntBuffer;
				bone.auxBuffer = bones.items[bone.boneIndex].auxBuffer;
				bone.texCoordBuffer = bones.items[bone.boneIndex].texCoordBuffer;
				bone.boneIndexBuffer = bones.items[bone.boneIndex].boneIndexBuffer;
				bone.boneWeightBuffer = bones.items[bone.boneIndex].boneWeightBuffer;
				bone.vertexBufferId = bones.items[bone.boneIndex].vertexBufferId;
				bone.normalBufferId = bones.items[bone.boneIndex].normalBufferId;
				bone.colorBufferId = bones.items[bone.boneIndex].colorBufferId;
				bone.weightBufferId = bones.items[bone.boneIndex].weightBufferId;
				bone.texCoordBufferId = bones.items[bone.boneIndex].texCoordBufferId;
				bone.indexCount = bones.items[bone.boneIndex].indexCount;
				bone.indexBufferId = bones.items[bone.boneIndex].indexBufferId;
				bone.parent = bones.items[bone.boneIndex];
			}
			else {
				if (bone.parent != null) {
					bone.vertexBuffer = bone.parent.vertexBuffer;
					bone.normalBuffer = bone.parent.normalBuffer;
					bone.colorBuffer = bone.parent.colorBuffer;
					bone.auxIntBuffer = bone.parent.auxIntBuffer;
					bone.auxBuffer = bone.parent.auxBuffer;
					bone.texCoordBuffer = bone.parent.texCoordBuffer;
					bone.boneIndexBuffer = bone.parent.boneIndexBuffer;
					bone.boneWeightBuffer = bone.parent.boneWeightBuffer;
					bone.vertexBufferId = bone.parent.vertexBufferId;
					bone.normalBufferId = bone.parent.normalBufferId;
					bone.colorBufferId = bone.parent.colorBufferId;
					bone.weightBufferId = bone.parent.weightBufferId;
					bone.texCoordBufferId = bone.parent.texCoordBufferId;
					bone.indexCount = bone.parent.indexCount;
					bone.indexBufferId = bone.parent.indexBufferId;
				}
			}
		}
	}

	/**
	 * Linear search that returns the first bone whose name equals name, or null; a null name
	 * throws NullPointerException.
	 */
	public final Mesh findBone(String name) {
		for (int i = 0; i < bones.count; i++) {
			if (name.equals(bones.items[i].name)) return bones.items[i];
		}
		return null;
	}

	/**
	 * The first pass sets sceneRoot, allocates cached matrices and fills children from indexList.
	 * The second pass handles meshes flagged 128 and needs those children lists.
	 */
	public final void buildHierarchy() {
		if (bones != null) {
			for (int i = 0; i < bones.count; i++) {
				bones.items[i].sceneRoot = this;
				if (bones.items[i].owner != null && bones.items[i].cachedMatrix == null) {
					bones.items[i].cachedMatrix = new Matrix4();
					if (bones.items[i].owner.cachedMatrix == null)
						bones.items[i].owner.cachedMatrix = new Matrix4();
				}
				// Each of the first skinBoneCount entries of indexList names a bone that drives
				// this mesh; that bone is flagged SLF_POST_ENABLED and appended to children.
				for (int j = 0; j < bones.items[i].skinBoneCount; j++) {
					Mesh tempNode = bones.items[i];
					Mesh accessedNode = bones.items[bones.items[i].indexList[j]];
					if (accessedNode != null) {
						accessedNode.removeFlags(2);
						accessedNode.addFlags(SLF_POST_ENABLED);
						if (tempNode.children == null) {
							tempNode.children = new MeshList(36, 5);
						}
						tempNode.children.add(accessedNode);
					}
				}
			}
			rootNodes.count = 0;
			for (int i = 0; i < bones.count; i++) {
				if (bones.items[i].hasFlag(128)) {
					Mesh targetNode = bones.items[i];
					HierarchyTransform hierarchyTransform = new HierarchyTransform();
					Matrix4 modelMatrix = new Matrix4();
					Matrix4 temporaryMatrix = new Matrix4();
					Matrix4 outputMatrix = new Matrix4();
					if (targetNode.boneMatrices == null) {
						targetNode.boneMatrices = new float[targetNode.children.count * 16];
					}
					if (targetNode.boneTransforms == null) {
						targetNode.boneTransforms = new Matrix4[targetNode.children.count];
					}
					// Each bone transform is inverse(inverse(L) * M), where L is this mesh's rest
					// matrix and M is the child's matrix built by applyHierarchy.
					Matrix.invertM(temporaryMatrix.values, 0, targetNode.localMatrix.values, 0);
					for (int targetIndex = 0; targetIndex < targetNode.children.count; targetIndex++) {
						if (targetNode.boneTransforms[targetIndex] == null) {
							targetNode.boneTransforms[targetIndex] = new Matrix4();
						}
						hierarchyTransform.applyHierarchy(modelMatrix, targetNode.children.items[targetIndex]);
						Matrix.multiplyMM(targetNode.boneTransforms[targetIndex].values, 0, temporaryMatrix.values, 0, modelMatrix.values, 0);
						Matrix.invertM(outputMatrix.values, 0, targetNode.boneTransforms[targetIndex].values, 0);
						targetNode.boneTransforms[targetIndex].copyFrom(outputMatrix);
					}
					// The skeleton root is found by following owner links up from the first child
					// bone.
					Mesh resultNode = null;
					if (targetNode.children != null && targetNode.children.count != 0) {
						resultNode = targetNode.children.items[0];
						while (!(resultNode.owner == null)) {
							resultNode = resultNode.owner;
						}
						targetNode.linkedMesh = resultNode;
					}
					targetNode.linkedMesh = resultNode;
					targetNode.updateTransforms();
					// The root inherits the skinned mesh's bounds, planes and radius.
					targetNode.linkedMesh.collisionBox.offset[0] = targetNode.collisionBox.offset[0];
					targetNode.linkedMesh.collisionBox.offset[1] = targetNode.collisionBox.offset[1];
					targetNode.linkedMesh.collisionBox.offset[2] = targetNode.collisionBox.offset[2];
					targetNode.linkedMesh.collisionBox.limits[0] = targetNode.collisionBox.limits[0];
					targetNode.linkedMesh.collisionBox.limits[1] = targetNode.collisionBox.limits[1];
					targetNode.linkedMesh.collisionBox.limits[2] = targetNode.collisionBox.limits[2];
					for (int planeIndex = 0; planeIndex < 6; planeIndex++) {
						targetNode.linkedMesh.collisionBox.planes[planeIndex][0] = targetNode.collisionBox.planes[planeIndex][0];
						targetNode.linkedMesh.collisionBox.planes[planeIndex][1] = targetNode.collisionBox.planes[planeIndex][1];
						targetNode.linkedMesh.collisionBox.planes[planeIndex][2] = targetNode.collisionBox.planes[planeIndex][2];
						targetNode.linkedMesh.collisionBox.planes[planeIndex][3] = targetNode.collisionBox.planes[planeIndex][3];
					}
					targetNode.linkedMesh.collisionBox.radius = targetNode.collisionBox.radius;
					targetNode.addFlags(128);
					// selectedBone becomes this skeleton root and flag 0x80 is set on the
					// skeleton; if several meshes are flagged 128, the last one processed wins.
					selectedBone = bones.items[i].linkedMesh;
					flags |= 0x80;
					if (selectedBone.cachedMatrix == null) {
						selectedBone.cachedMatrix = new Matrix4();
					}
					resultNode = selectedBone;
					ObjectSlot slot = new ObjectSlot();
					slot.mesh = resultNode;
					rootNodes.add(slot);
					// Walks each owned bone not yet in the tree up to an ancestor already in it,
					// pushing the missing owners first so they are linked before their children.
					Stack nodeStack = new Stack();
					for (int j = 0; j < bones.count; j++) {
						Mesh tempNode = bones.items[j];
						if (tempNode.owner != null && findNode(tempNode) == null) {
							nodeStack.push(tempNode);
							while (!nodeStack.empty()) {
								tempNode = (Mesh) nodeStack.pop();
								ObjectSlot parentSlot = findNode(tempNode.owner);
								if (parentSlot != null) {
									slot = new ObjectSlot();
									slot.mesh = tempNode;
									slot.parent = parentSlot;
									parentSlot.children.add(slot);
								}
								else if (tempNode.owner.owner == null) {
									// The chain tops out at a root outside this tree, so none of
									// it is linked here.
									nodeStack.clear();
								}
								else {
									// tempNode is pushed under its owner, so the owner is popped
									// and linked first and tempNode is tried again afterwards.
									nodeStack.push(tempNode);
									nodeStack.push(tempNode.owner);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Overwrites, rather than combines, every bone's category.
	 */
	public final void setAllLayer(int category) {
		for (int i = 0; i < bones.count; i++) {
			bones.items[i].category = category;
		}
	}

	public final void update() {
		updateBones(false);
	}

	/**
	 * There is no break, so the last bone with a matching name wins; selectedBone is unchanged if
	 * none match.
	 */
	public final void selectBone(String name) {
		for (int i = 0; i < bones.count; i++) {
			Mesh bone = bones.items[i];
			if (bone.name.equals(name)) {
				selectedBone = bone;
			}
		}
	}

	public final boolean hasTag(String name) {
		boolean hasFrameNode = false;
		for (int i = 0; i < bones.count; i++) {
			Mesh bone = bones.items[i];
			if (bone.label.contains(name)) {
				hasFrameNode = true;
				break;
			}
		}
		return hasFrameNode;
	}

	/**
	 * The byte parameter only gives clone a constructor of its own; flags start at 2 as in the
	 * public constructor.
	 */
	private Skeleton(byte marker) {
		super();
		flags = 2;
	}

}
