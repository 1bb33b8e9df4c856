package com.jalnotra.ninja_duty_ep1;

import android.util.SparseIntArray;

/**
 * Game character built on NinjaPlayer; update() places the probes for the frame and tick() then
 * reads their contacts, so update must run first.
 */
final class Character extends NinjaPlayer
{
	public String name = "";

	/** Proprieta' aggiuntive. */
	int flags3 = 0;

	public int stateFlags2 = 0;

	public float velocityX2 = 0;

	public float velocityY2 = 0;

	public float restitution = 0.4f;

	public float angle = 0;

	public int comboCount2 = 0;

	public float elapsedTime = 0;

	Character(CollisionSweeper s, float x, float y)
	{
		attachWorld(s, 16);
		enterState(4);

		posX = x;
		posY = y;

		hitEpsilonX = x;
		hitEpsilonY = y;
	}

	/** Aggiornamento dello stato. */
	public final boolean update(float delta, float time)
	{
		// A non-positive posX stops all updating unless flag 1048576 is set; tick uses the same
		// guard.
		if (posX <= 0.0f && !hasFlag(1048576))
			return false;

		stepParticles(time);

		prevProgress = progress;

		// With flag 2048 the speed is scaled by moveSpeed only while progress lies in [moveMode,
		// moveMode + moveFrames]; e.g. moveMode 10 and moveFrames 5 cover progress 10 to 15.
		if (hasFlag(2048) && progress >= moveMode && (int) progress <= (moveMode + moveFrames))
			progress += speed * delta * moveSpeed;
		else progress += speed * delta;

		checkRespawn();

		// The end test adds animStart, so progress counts frames from the start of the clip, not
		// from absolute frame zero.
		if (progress + animStart >= animEnd) // Animazione terminata.
		{
			progress = 0;
			prevProgress = 0;

			// Clears the runner X translation when the animation wraps, before any end listener
			// runs.
			stage.runner.matrix.values[12] = 0;

			if (endListener != null)
				endListener.onEvent(this, endData);

			// Only characters flagged 1, 128 or 524288 change state at the end of the clip; if
			// updateState fails, update returns false.
			if ((hasFlag(1) || hasFlag(128) || hasFlag(524288))
					&& !updateState())
				return false;
		}

		// ///// Posizione e orientamento.
		stage.runner.matrix.setTranslationVector(position);
		// Must run after the matrix translation is written, because the sampled offset depends on
		// the current position.
		landingOffset = stage.sampleAt(progress, prevProgress, animStart, this, listener);

		// ///// Sensori del personaggio.
		groundSensor.reset();
		groundSensor.kind = 4;
		groundSensor.userData = stage;

		stage.runner.matrix.setTranslationVector(groundSensor.velocity);
		groundSensor.target.x = 0.0f;
		groundSensor.target.y = 0.0f;

		// Flag 32 inverts the meaning of flag 2 for the probe direction; the same pattern repeats
		// for the ceiling and state probes.
		if (hasFlag(32))
		{
			if (!hasFlag(2))
				groundSensor.target.z = -0.1f;
			else groundSensor.target.z = 0.1f;
		}
		else
		{
			if (hasFlag(2))
				groundSensor.target.z = -0.1f;
			else groundSensor.target.z = 0.1f;
		}

		// The ray starts at the character and ends 100 units lower.
		groundSensor.force.set(groundSensor.velocity.x, groundSensor.velocity.y - 100, groundSensor.velocity.z);
		// Limits the ground ray to 0.9.
		groundSensor.timer = 0.9f;
		CollisionSystem.instance.submit(groundSensor);

		ceilingSensor.reset();
		ceilingSensor.kind = 4;
		ceilingSensor.userData = stage;

		// Reads the translation straight from the matrix columns 12 to 14, the same values the
		// ground probe copied.
		ceilingSensor.velocity.set(stage.runner.matrix.values[12], stage.runner.matrix.values[13], stage.runner.matrix.values[14]);

		ceilingSensor.target.x = 0.0f;
		ceilingSensor.target.y = 0.0f;

		if (hasFlag(32))
		{
			if (!hasFlag(2))
				ceilingSensor.target.z = -1.0f;
			else ceilingSensor.target.z = 1.0f;
		}
		else
		{
			if (hasFlag(2))
				ceilingSensor.target.z = -1.0f;
			else ceilingSensor.target.z = 1.0f;
		}

		ceilingSensor.force.set(stage.runner.matrix.values[12], stage.runner.matrix.values[13] - 100, stage.runner.matrix.values[14]);

		// When the hazard probe touched something, the ceiling ray length becomes the gap to that
		// hit minus 0.5; e.g. hit at y 6 with position y 2 gives 3.5.
		if (hazardSensor.contactState != 0)
			ceilingSensor.timer = hazardSensor.position.y - position.y - 0.5f;
		else ceilingSensor.timer = 10.00f;

		CollisionSystem.instance.submit(ceilingSensor);

		hazardSensor.reset();
		hazardSensor.kind = 1;
		hazardSensor.userData = stage;
		hazardSensor.rotation.set(0.0f, 1.0f, 1.0f, 1.0f);
		hazardSensor.velocity.set(position.x, position.y, position.z);
		// Vertical ray of length 10.1 straight up from the position.
		hazardSensor.force.set(position.x, position.y + 10.1f, position.z);
		CollisionSystem.instance.submit(hazardSensor);

		stateSensor.reset();
		stateSensor.kind = 5;
		stateSensor.userData = stage;
		stateSensor.velocity.set(0, stage.runner.matrix.values[13], stage.runner.matrix.values[14]);
		stateSensor.target.x = 0.0f;
		stateSensor.target.y = 0.0f;

		if (hasFlag(32))
		{
			if (!hasFlag(2))
				stateSensor.target.z = -0.4f;
			else stateSensor.target.z = 0.4f;
		}
		else
		{
			if (hasFlag(2))
				stateSensor.target.z = -0.4f;
			else stateSensor.target.z = 0.4f;
		}

		// Runs upward 2.1 units from the matrix Y, with X fixed at 0.
		stateSensor.force.set(0, stage.runner.matrix.values[13] + 2.1f, stage.runner.matrix.values[14]);
		CollisionSystem.instance.submit(stateSensor);

		frontSensor.reset();
		frontSensor.kind = 1;
		frontSensor.userData = stage;

		// With flag 8 or 65536 the front ray runs at floor height instead of at the character
		// height.
		if (hasFlag(8) || hasFlag(65536))
		{
			frontSensor.velocity.set(position.x, stage.floorY, position.z);

			if (hasFlag(2))
				frontSensor.force.set(stage.runner.matrix.values[12], stage.floorY, stage.runner.matrix.values[14] - 1);
			else frontSensor.force.set(stage.runner.matrix.values[12], stage.floorY, stage.runner.matrix.values[14] + 1);
		}
		else
		{
			frontSensor.velocity.set(position.x, position.y, position.z);

			if (hasFlag(2))
				frontSensor.force.set(stage.runner.matrix.values[12], stage.runner.matrix.values[13], stage.runner.matrix.values[14] - 1);
			else frontSensor.force.set(stage.runner.matrix.values[12], stage.runner.matrix.values[13], stage.runner.matrix.values[14] + 1);
		}

		CollisionSystem.instance.submit(frontSensor);

		backSensor.reset();
		backSensor.kind = 1;
		backSensor.userData = stage;
		backSensor.velocity.set(stage.runner.matrix.values[12], stage.runner.matrix.values[13], hasFlag(2) ? stage.runner.matrix.values[14] - 0.2f : stage.runner.matrix.values[14] + 0.2f);
		backSensor.force.set(position.x, position.y, hasFlag(2) ? position.z + 1 : position.z - 1);
		CollisionSystem.instance.submit(backSensor);
	
		// Edge and coin probes are skipped while flag 262144 or 8 is set; tick still reads their
		// last contactState.
		if (!hasFlag(262144) && !hasFlag(8))
		{
			edgeSensor.reset();
			edgeSensor.speed = 0.5f;
			edgeSensor.kind = 10;
			edgeSensor.userData = stage;
			edgeSensor.velocity.set(position);
			edgeSensor.force.set(stage.runner.matrix.values[12], stage.runner.matrix.values[13], isFlipped() ? stage.runner.matrix.values[14] - 0.5f : stage.runner.matrix.values[14] + 0.5f);
			CollisionSystem.instance.submit(edgeSensor);
			
			coinSensor.reset();
			coinSensor.speed = 0.19f;
			coinSensor.kind = 10;
			coinSensor.userData = stage;
			coinSensor.velocity.set(position);
			coinSensor.force.set(stage.runner.matrix.values[12], stage.runner.matrix.values[13], isFlipped() ? stage.runner.matrix.values[14] + 0.19f : stage.runner.matrix.values[14] - 0.19f);
			CollisionSystem.instance.submit(coinSensor);
		}
		return true;
	}

	/**
	 * Esegue la funzione di shoot.
	 * @param wx Direzione delle X.
	 * @param wy Direzione delle Y.
	 */
	public final void shoot(float wx, float wy)
	{
		// A shot needs a velocityX2 magnitude of at least 2 and a positive posY.
		if (Math.abs(velocityX2) < 2.0f) return;
		if (posY <= 0.0f) return;

		float worldXOffset;

		float ny;
		float nz;

		float camY = stage.runner.matrix.values[13];

		// Zone 1 when the touch is within 1 unit of the camera Y, 2 when more than 1 above,
		// otherwise 3.
		int tdx = (Math.abs(wx - camY) < 1) ? 1 : ((wx - camY) > 1) ? 2 : 3;// Stabilisce la zona sulla quale e' stato eseguito il touch.

		lanes.slots[laneIndex].mesh.addFlags(2);
		final Camera[] projectiles = lanes.slots[laneIndex].mesh.projectiles;

		// When the lane has no count left, the shot is paid from posY by the lane cost; if posY
		// cannot cover it, nothing is fired.
		if (lanes.slots[laneIndex].count - 1 < 0)
		{
			if ((posY - lanes.slots[laneIndex].cost) >= 0)
				posY = posY - lanes.slots[laneIndex].cost;
			else return;
		}
		else lanes.slots[laneIndex].count--;

		// Keeps sequenceIndex at 98 or below before indexing, so the projectile array must hold at
		// least 99 entries.
		if (sequenceIndex >= 99)
			sequenceIndex = 0;

		this.offsetVec.y = stage.runner.matrix.values[13] + 0.3f;
		this.offsetVec.z = stage.runner.matrix.values[14] + 0.4f;
		this.offsetVec.x = 0;

		worldXOffset = 4.0f;

		ny = wx - this.offsetVec.y;
		nz = wy - this.offsetVec.z;

		// ORIENTO.
		projectiles[sequenceIndex].orient(lanes.slots[laneIndex].mesh, this.offsetVec, worldXOffset, ny, nz, lanes.slots[laneIndex].angle, getFlag(8));

		listener.onEvent(this, 11);

		// Lanes 0 and 1 pick the state from the touch zone; lane 2 always enters 49; other lanes
		// keep the current state.
		if (laneIndex == 0 || laneIndex == 1)
		{
			switch (tdx)
			{
				case 1:
					enterState(16);
					break;
				case 2:
					enterState(23);
					break;
				case 3:
					enterState(24);
					break;
			}
		}
		else if (laneIndex == 2)
		{
			enterState(49);
		}

		sequenceIndex++;
	}

	/**
	 * Aggiornamento della fisica del personaggio.
	 * @param delta Intervallo di tempo.
	 */
	public final void tick(float delta)
	{
		if (posX <= 0.0f && !hasFlag(1048576))
			return;

		if (edgeSensor.contactState == 1)
		{
			// The edge contact takes priority over the coin contact; each snaps the runner onto
			// the hit with a side offset.
			stage.runner.matrix.setTranslation(edgeSensor.position.x, edgeSensor.position.y, (isFlipped() ? 0.5f : -0.5f) + edgeSensor.position.z);
		}
		else if (coinSensor.contactState == 1)
		{
			stage.runner.matrix.setTranslation(coinSensor.position.x, coinSensor.position.y, (isFlipped() ? -0.2f : 0.2f) + coinSensor.position.z);
		}

		// Gap between the ceiling hit and the feet, which are the matrix Y minus the landing
		// offset.
		final float dY = ceilingSensor.position.y - (stage.runner.matrix.values[13] - landingOffset);
		
		// A gap of 1 or more with flag 32 clears flag 1 and returns to state 4.
		if (hasFlag(32) && dY >= 1.0f)
		{
			clearFlag(1);
			enterState(4);
		}

		applyParticleForces();

		// Aggiornamento della posizione di ogni oggetto.
		updatePhysics(delta);

		// Risoluzione delle collisioni.
		resolveCollisions();
	}

	public final boolean mapActionCode(int flag)
	{
		return ((stateFlags2 & flag) != 0);
	}

	public final void addFlag(int flag)
	{
		stateFlags2 |= flag;
	}

	public final void removeFlag(int flag)
	{
		stateFlags2 &= ~flag;
	}

	public final boolean canSlide()
	{
		return ((flags3 & 0x10) != 0);
	}

	/**
	 * Bits are only added here, never cleared, and the action maps are filled again on each call.
	 */
	public final void setState3(int state)
	{
		flags3 |= state;

		if (isSliding())
		{
			if (actionMap == null)
				actionMap = new SparseIntArray(25);
			
			setFlag(32768);

			actionMap.put(55, 93);
			actionMap.put(56, 94);
			actionMap.put(57, 95);
			actionMap.put(58, 96);
			actionMap.put(59, 97);
			actionMap.put(60, 98);
			actionMap.put(62, 99);
			actionMap.put(63, 100);
			actionMap.put(64, 101);
			actionMap.put(65, 102);
			actionMap.put(3, 103);
			actionMap.put(7, 104);
			actionMap.put(92, 105);
			actionMap.put(38, 107);
			actionMap.put(41, 108);
			actionMap.put(73, 109);
			actionMap.put(4, 110);
			actionMap.put(61, 111);
			actionMap.put(8, 113);
			actionMap.put(89, 113);
			actionMap.put(88, 113);
			actionMap.put(87, 113);
		}

		// The name check is literal and case sensitive; puts on keys 4 and 38/41 override the
		// sliding values.
		if (name.contains("Ragazza"))
		{
			if (actionMap == null)
				actionMap = new SparseIntArray(25);
			
			setFlag(32768);

			actionMap.put(4, 118);
			actionMap.put(2, 119);
			actionMap.put(1, 120);
			actionMap.put(38, 123);
			actionMap.put(41, 124);
		}
	}

	public final boolean isJumping()
	{
		return ((flags3 & 2) != 0);
	}

	public final boolean isSliding()
	{
		return ((flags3 & 4) != 0);
	}

	public final boolean isAttacking()
	{
		return ((flags3 & 0x80) != 0);
	}
}
