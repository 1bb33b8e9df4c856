/*
 * Plays keyframed bone animation on a skeleton linked with attach, and carries gameplay fields and
 * two bit sets. addSegment records frame windows, and start or setSegment picks one and marks it
 * active. advance, called each tick, moves progress by speed times interval and writes
 * interpolated rotations and positions into the bone world matrices. Once the frame time reaches a
 * segment's end, advance resets progress, calls the frame listener with routeId and the end
 * listener with endData, then restores the selected bone's matrix. flags and stateFlags are
 * independent bit sets that are set and tested through their own methods.
 */
package com.jalnotra.ninja_duty_ep1;

import android.graphics.drawable.Drawable;

class GameObject {

	/** Позиция x. */
	public float attackPower = 0.0f;

	/** Позиция y. */
	public float energy = 0.0f;

	/** Позиция z. */
	public float health = 0.0f;

	/** Ширина. */
	public float width = 10.0f;

	/** Высота. */
	public float height = 10.0f;

	/**
	 * AttackHandler adds this to the attacker's score when the object is killed.
	 */
	public int score = 10;

	public IntList values = new IntList();

	/**
	 * AttackHandler reads this mesh's label to spawn pickups and to find a "seq" stage number.
	 */
	public Mesh parent = null;

// ---------------------------------------------------------------------------------------------------------------------------------------------

	public int itemType = 0;

	public int actorId = 0;

	public int animStep = 0;

	public float spin = 0;

// ---------------------------------------------------------------------------------------------------------------------------------------------

	/** Изображение. */
	public Drawable icon = null;

// ---------------------------------------------------------------------------------------------------------------------------------------------

	public Mesh target = null;
	
// ---------------------------------------------------------------------------------------------------------------------------------------------
	
	/** Связанный скелетон. */
	protected Skeleton stage = null;

// ---------------------------------------------------------------------------------------------------------------------------------------------

	/** Текущий сегмент анимации. */
	public int segment = 0;
	
	/** Список сегментов анимации. */
	private final ElementList path = new ElementList();

// ---------------------------------------------------------------------------------------------------------------------------------------------

	/** Время, отработанное анимацией. */
	public float progress = 0.0f;

	/** Предыдущее значение времени анимации. */
	public float prevProgress = 0.0f;

// ---------------------------------------------------------------------------------------------------------------------------------------------

	/** Идентификатор, передаваемый слушателю по окончании сегмента. */
	public int routeId = -1;
	
// ---------------------------------------------------------------------------------------------------------------------------------------------

	/** Флаги актора. */
	private int flags = 0;

	/** Состояние актора. */
	private int stateFlags = 0;

// ---------------------------------------------------------------------------------------------------------------------------------------------

	public int hitStart = 0;

	/**
	 * Together with hitStart, this forms the inclusive progress window in which an attacker with
	 * state 1024 deals damage in AttackHandler.
	 */
	public int hitEnd = 0;
	
	/** true - анимация выполняется. */
	public boolean active = false;

// ---------------------------------------------------------------------------------------------------------------------------------------------

	/** Множитель скорости выполнения анимации. */
	protected float speed = 1;

// ---------------------------------------------------------------------------------------------------------------------------------------------

	/** Слушатель окончания сегмента анимации. */
	protected FrameEventListener listener = null;

	/** Слушатель окончания анимации. */
	protected EventHandler endListener = null;
	
	/**
	 * This is passed unchanged to endListener each time a segment ends.
	 */
	protected Event endData = null;

// #############################################################################################################################################

	/** Добавление сегмента анимации */
	public int addSegment(int timeStart, int timeEnd) {
		// The segment's start and end times are stored in the startFrame and endFrame fields of an
		// Actor.
		Actor action = new Actor();
		action.startFrame = timeStart;
		action.endFrame = timeEnd;
		path.add(action);
		// Indices count from 0 in the order segments are added, so the first call returns 0 and
		// the second returns 1. setSegment expects one of these ids.
		return (path.count-1);
	}
	
	/** Проигрывание анимации - запуск */
	public void start() {
		active = true;
		// progress is not reset here; a segment that was cut off mid-play resumes from its old
		// progress.
		segment = 0;
	}

// -----------------------------------------------------------------------------------

	/**
	 * Продвижение анимации на интервал времени и применение ключевых кадров к костям скелетона.
	 */
	public void advance(double interval, double fps) {
		// State 0x100 freezes the animation. The segment-end code below sets it when flag 0x4000
		// is present, so such an animation plays once and then stops.
		if (stage == null || hasState(0x00000100)) {
			return;
		}
		// The selected bone must have both flags 2 and 16, or the tick is skipped.
		if (!stage.selectedBone.hasFlag(2) || !stage.selectedBone.hasFlag(16)) {
			return;
		}
		// при этом флаге анимация продвигается только в активном состоянии
		if (hasFlag(0x00002000)) {
			if (!active) {
				return;
			}
		}
		float swap = 0;
		prevProgress = progress;
		progress += speed * interval;
		// The segment ends once the frame time reaches endFrame. With startFrame 10, endFrame 30
		// and speed 1, progress 19.5 plays frame 29.5, while progress 20 ends the segment.
		if (progress + path.items[segment].startFrame < path.items[segment].endFrame) {
			;
		}
		else {
			// конец текущего сегмента анимации
			progress = 0.0f;
			prevProgress = 0.0f;
			// listener is called without a null check, so setListener must run before the first
			// segment ends.
			listener.onEvent(this, this.routeId);
			active = false;
			target = null;
			if (hasFlag(0x4000)) {
				addState(0x100);
			}
			// Ending segment 0 resets the bone's world matrix to its local one. Ending any other
			// segment stores the current pose as the new local matrix and falls back to segment 0.
			if (segment == 0) {
				stage.selectedBone.worldMatrix.copyFrom(stage.selectedBone.localMatrix);
			}
			else {
				stage.selectedBone.localMatrix.copyFrom(stage.selectedBone.worldMatrix);
				segment = 0;
			}
			if (endListener != null) {
				endListener.onEvent(this, this.endData);
			}
			return;
		}
		// startFrame - более позднее время, endFrame - более раннее
		float startFrame = progress + path.items[segment].startFrame;
		float endFrame = prevProgress + path.items[segment].startFrame;
		// A negative speed makes progress fall, so the two values are swapped to keep startFrame
		// the larger.
		if (startFrame < endFrame) {
			swap = startFrame;
			startFrame = endFrame;
			endFrame = swap;
		}
		for (int j = 0; j < this.stage.bones.count; j++) {
			Mesh bone = this.stage.bones.items[j];
			if (bone.effect == null) {
				continue;
			}
			int firstKey = 0;
			// frameIndex maps a whole frame to the first keyframe to search from; past its end
			// the search starts at 0.
			if (bone.effect.frameIndex.length > Math.floor(startFrame)) {
				// начальный ключевой кадр для данного времени
				firstKey = bone.effect.frameIndex[(int) Math.floor(startFrame)];
			}
			// The loop looks for the first key later than startFrame. If every key is at or before
			// it, this bone is left unchanged this tick.
			for (int i = firstKey; i < bone.effect.keys.length; i++) {
				if (bone.effect.keys[i].time > startFrame) {
					// A bone without an owner moves by the displacement made during this tick. A
					// bone with an owner is set straight to the interpolated key pose.
					if (bone.owner == null) {
						// With keys at times 4 and 8 and a startFrame of 5, the blend factor is 1
						// / 4 = 0.25.
						this.stage.blendFactor = (startFrame - bone.effect.keys[i - 1].time) /
							(bone.effect.keys[i].time - bone.effect.keys[i - 1].time);
						// интерполяция вращения
						this.stage.startRotation.setFrom(bone.effect.keys[i - 1].rotation);
						this.stage.endRotation.setFrom(bone.effect.keys[i].rotation);
						this.stage.blendedRotation.slerp(this.stage.startRotation, this.stage.endRotation, this.stage.blendFactor);
						this.stage.blendedRotation.toMatrix(this.stage.interpMatrix);
						Matrix4.multiplyAffine(this.stage.localMatrix, bone.localMatrix, this.stage.interpMatrix);
						// поиск ключевого кадра для более раннего времени
						int k;
						// The search walks back until key k-1 is at or before the earlier time,
						// and it stops at k = 1.
						for (k = i; k > 1; k--) {
							if (bone.effect.keys[k - 1].time <= endFrame) {
								break;
							}
						}
						float earlierMix = (endFrame - bone.effect.keys[k -1].time) /
							(bone.effect.keys[k].time - bone.effect.keys[k - 1].time);
						Vec3.lerp(
							this.stage.startPosition,
							earlierMix,
							bone.effect.keys[k - 1].position,
							bone.effect.keys[k].position);
						Vec3.lerp(
							this.stage.blendedPosition,
							this.stage.blendFactor,
							bone.effect.keys[i - 1].position,
							bone.effect.keys[i].position);
						// After this subtraction, blendedPosition holds the movement between the
						// earlier and later frame times, not an absolute position.
						this.stage.blendedPosition.subtract(this.stage.blendedPosition, this.stage.startPosition);
						float earlierScale = Vec3.cosineLerp(
							earlierMix,
							bone.effect.keys[k -1].value,
							bone.effect.keys[k].value);
						float laterScale = Vec3.cosineLerp(
							this.stage.blendFactor,
							bone.effect.keys[i-1].value,
							bone.effect.keys[i].value);
						// The stored value is the mean of the cosine-interpolated values at the
						// two frame times.
						this.stage.blendedValue = 0.5f * (earlierScale + laterScale);
						this.stage.localMatrix.setTranslationVector(this.stage.blendedPosition);
						// The rotations are applied about Z, then Y, then X, using localMatrix and
						// tempMatrix alternately as buffers, so the result ends in tempMatrix.
						Matrix4.rotateZ(this.stage.tempMatrix, this.stage.localMatrix, this.stage.angleZ);
						Matrix4.rotateY(this.stage.localMatrix, this.stage.tempMatrix, this.stage.angleY);
						Matrix4.rotateX(this.stage.tempMatrix, this.stage.localMatrix, this.stage.angleX);
						// сохраняем текущий сдвиг кости и применяем к ней полученную матрицу
						bone.worldMatrix.getTranslation(this.stage.blendedPosition);
						bone.worldMatrix.copyFrom(this.stage.tempMatrix);
						bone.worldMatrix.translateBy(this.stage.blendedPosition);
						this.stage.lastEventId = -1;
						this.stage.lastFrame = -1;
						break;
					}
					else {
						// интерполяция вращения
						this.stage.blendFactor = (startFrame - bone.effect.keys[i-1].time) /
								(bone.effect.keys[i].time - bone.effect.keys[i-1].time);
						this.stage.startRotation.setFrom(bone.effect.keys[i-1].rotation);
						this.stage.endRotation.setFrom(bone.effect.keys[i].rotation);
						this.stage.blendedRotation.slerp(this.stage.startRotation, this.stage.endRotation, this.stage.blendFactor);
						this.stage.blendedRotation.toMatrix(this.stage.interpMatrix);
						// Unlike the branch above, this one uses the full multiply, copies only
						// the rotation and sets the translation directly to the key position.
						Matrix4.multiply(this.stage.localMatrix, bone.localMatrix, this.stage.interpMatrix);
						bone.worldMatrix.copyRotation(this.stage.localMatrix);
						// интерполяция положения
						Vec3.lerp(
							this.stage.blendedPosition,
							this.stage.blendFactor,
							bone.effect.keys[i-1].position,
							bone.effect.keys[i].position);
						bone.worldMatrix.setTranslationVector(this.stage.blendedPosition);
						break;
					}
				}
			}
		}
	}

// -----------------------------------------------------------------------------------

	/** Активация анимации, запуск. */
	public void setSegment(int id) {
		// id must be an index returned by addSegment, because advance indexes path.items with it.
		// progress is left as it is.
		active = true;
		segment = id;
	}

// -----------------------------------------------------------------------------------

	/** Связка скелетон - актор */
	public void attach(Skeleton skeleton) {
		stage = skeleton;
		// This also stores a back-reference from the skeleton to this object in userData.
		stage.userData = this;
	}

// -----------------------------------------------------------------------------------

	/** Назначение слушателя окончания сегмента */
	public void setListener(FrameEventListener listener) {
		this.listener = listener;
	}
	
	public void setEndListener(EventHandler listener) {
		this.endListener = listener;
	}

// ===================================================================================

	/** Возврат всех флагов. */
	public int getFlags() {
		return flags;
	}

	/** Снятие указанных флагов. */
	public void clearFlags(int flags) {
		this.flags &= (~flags);
	}

// -----------------------------------------------------------------------------------

	public int getState() {
		return stateFlags;
	}

	/** Установка указанных флагов. */
	public void setFlags(int flags) {
		this.flags |= flags;
	}

	/** Установка всех флагов. */
	public void setFlagsValue(int flags) {
		this.flags = flags;
	}

// -----------------------------------------------------------------------------------

	/** Проверка наличия указанных флагов. */
	public boolean hasFlag(int flags) {
		// The result is true if any of the given bits is set; hasFlag(0x6) is true when only 0x2
		// is set. hasState tests stateFlags the same way.
		return (this.flags & flags) != 0;
	}

// ===================================================================================

	/** Убирание указанного состояния. */
	public void clearState(int state) {
		stateFlags &= (~state);
	}

	/** Установка указанного состояния. */
	public void addState(int state) {
		stateFlags |= state;
	}

	/** Установка всех состояний. */
	public void setState(int state) {
		// This replaces every state bit, unlike addState, which only adds bits.
		stateFlags = state;
	}

// -----------------------------------------------------------------------------------

	/** Проверка наличия указанных состояний. */
	public boolean hasState(int states) {
		return (stateFlags & states) != 0;
	}

// #############################################################################################################################################

}
