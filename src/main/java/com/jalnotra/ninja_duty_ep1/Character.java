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
	int traits = 0;

	public int aiFlags = 0;

	public float playerOffsetZ = 0;

	public float playerOffsetY = 0;

	public float shotCooldown = 0.4f;

	public float patrolTimer = 0;

	public int patrolStep = 0;

	public float elapsedTime = 0;

	/** Stato dell'IA di combattimento (CombatAi). */
	public float hitTimer = 0;

	public float hitDuration = 0;

	public int nextAction = 0;

	public int transitionFlag = 0;

	public int lastHitCounter = 0;

	public float reachDistance = 1;

	public float shotInterval = 0.4f;

	public float facingAngle = 0;

	public float homeZ = 0;

	public float runSpeed = 0;

	public float sightRange = 0;

	public int stateTicks = 0;

	Character(CollisionSweeper world, float initialHealth, float initialEnergy)
	{
		attachWorld(world, 16);
		enterState(4);

		health = initialHealth;
		energy = initialEnergy;

		maxHealth = initialHealth;
		maxEnergy = initialEnergy;
	}

	/** Aggiornamento dello stato. */
	public final boolean update(float delta, float time)
	{
		// A non-positive health stops all updating unless flag 1048576 is set; tick uses the same
		// guard.
		if (health <= 0.0f && !hasFlag(1048576))
			return false;

		stepParticles(time);

		prevProgress = progress;

		// With flag 2048 the speed is scaled by windowSpeed only while progress lies in
		// [windowStart, windowStart + windowLength]; e.g. windowStart 10 and windowLength 5 cover
		// progress 10 to 15.
		if (hasFlag(2048) && progress >= windowStart && (int) progress <= (windowStart + windowLength))
			progress += speed * delta * windowSpeed;
		else progress += speed * delta;

		checkRespawn();

		// The end test adds startFrame, so progress counts frames from the start of the clip, not
		// from absolute frame zero.
		if (progress + startFrame >= endFrame) // Animazione terminata.
		{
			progress = 0;
			prevProgress = 0;

			// Clears the runner X translation when the animation wraps, before any end listener
			// runs.
			stage.selectedBone.worldMatrix.values[12] = 0;

			if (endListener != null)
				endListener.onEvent(this, endData);

			// Only characters flagged 1, 128 or 524288 change state at the end of the clip; if
			// updateState fails, update returns false.
			if ((hasFlag(1) || hasFlag(128) || hasFlag(524288))
					&& !updateState())
				return false;
		}

		// ///// Posizione e orientamento.
		stage.selectedBone.worldMatrix.getTranslation(lastPosition);
		// Must run after the position is read from the matrix, because the sampled offset depends on
		// the current position.
		groundOffset = stage.animate(progress, prevProgress, startFrame, this, listener);

		// ///// Sensori del personaggio.
		floorSensor.reset();
		floorSensor.kind = 4;
		floorSensor.userData = stage;

		stage.selectedBone.worldMatrix.getTranslation(floorSensor.start);
		floorSensor.offset.x = 0.0f;
		floorSensor.offset.y = 0.0f;

		// Flag 32 inverts the meaning of flag 2 for the probe direction; the same pattern repeats
		// for the ceiling and state probes.
		if (hasFlag(32))
		{
			if (!hasFlag(2))
				floorSensor.offset.z = -0.1f;
			else floorSensor.offset.z = 0.1f;
		}
		else
		{
			if (hasFlag(2))
				floorSensor.offset.z = -0.1f;
			else floorSensor.offset.z = 0.1f;
		}

		// The ray starts at the character and ends 100 units lower.
		floorSensor.target.set(floorSensor.start.x, floorSensor.start.y - 100, floorSensor.start.z);
		// Limits the ground ray to 0.9.
		floorSensor.startRaise = 0.9f;
		sweeper.trace.add(floorSensor);

		headSensor.reset();
		headSensor.kind = 4;
		headSensor.userData = stage;

		// Reads the translation straight from the matrix columns 12 to 14, the same values the
		// ground probe copied.
		headSensor.start.set(stage.selectedBone.worldMatrix.values[12], stage.selectedBone.worldMatrix.values[13], stage.selectedBone.worldMatrix.values[14]);

		headSensor.offset.x = 0.0f;
		headSensor.offset.y = 0.0f;

		if (hasFlag(32))
		{
			if (!hasFlag(2))
				headSensor.offset.z = -1.0f;
			else headSensor.offset.z = 1.0f;
		}
		else
		{
			if (hasFlag(2))
				headSensor.offset.z = -1.0f;
			else headSensor.offset.z = 1.0f;
		}

		headSensor.target.set(stage.selectedBone.worldMatrix.values[12], stage.selectedBone.worldMatrix.values[13] - 100, stage.selectedBone.worldMatrix.values[14]);

		// When the hazard probe touched something, the ceiling ray length becomes the gap to that
		// hit minus 0.5; e.g. hit at y 6 with position y 2 gives 3.5.
		if (upperSensor.hit != 0)
			headSensor.startRaise = upperSensor.position.y - lastPosition.y - 0.5f;
		else headSensor.startRaise = 10.00f;

		sweeper.trace.add(headSensor);

		upperSensor.reset();
		upperSensor.kind = 1;
		upperSensor.userData = stage;
		upperSensor.rotation.set(0.0f, 1.0f, 1.0f, 1.0f);
		upperSensor.start.set(lastPosition.x, lastPosition.y, lastPosition.z);
		// Vertical ray of length 10.1 straight up from the position.
		upperSensor.target.set(lastPosition.x, lastPosition.y + 10.1f, lastPosition.z);
		sweeper.trace.add(upperSensor);

		stateSensor.reset();
		stateSensor.kind = 5;
		stateSensor.userData = stage;
		stateSensor.start.set(0, stage.selectedBone.worldMatrix.values[13], stage.selectedBone.worldMatrix.values[14]);
		stateSensor.offset.x = 0.0f;
		stateSensor.offset.y = 0.0f;

		if (hasFlag(32))
		{
			if (!hasFlag(2))
				stateSensor.offset.z = -0.4f;
			else stateSensor.offset.z = 0.4f;
		}
		else
		{
			if (hasFlag(2))
				stateSensor.offset.z = -0.4f;
			else stateSensor.offset.z = 0.4f;
		}

		// Runs upward 2.1 units from the matrix Y, with X fixed at 0.
		stateSensor.target.set(0, stage.selectedBone.worldMatrix.values[13] + 2.1f, stage.selectedBone.worldMatrix.values[14]);
		sweeper.trace.add(stateSensor);

		frontSensor.reset();
		frontSensor.kind = 1;
		frontSensor.userData = stage;

		// With flag 8 or 65536 the front ray runs at floor height instead of at the character
		// height.
		if (hasFlag(8) || hasFlag(65536))
		{
			frontSensor.start.set(lastPosition.x, stage.minY, lastPosition.z);

			if (hasFlag(2))
				frontSensor.target.set(stage.selectedBone.worldMatrix.values[12], stage.minY, stage.selectedBone.worldMatrix.values[14] - 1);
			else frontSensor.target.set(stage.selectedBone.worldMatrix.values[12], stage.minY, stage.selectedBone.worldMatrix.values[14] + 1);
		}
		else
		{
			frontSensor.start.set(lastPosition.x, lastPosition.y, lastPosition.z);

			if (hasFlag(2))
				frontSensor.target.set(stage.selectedBone.worldMatrix.values[12], stage.selectedBone.worldMatrix.values[13], stage.selectedBone.worldMatrix.values[14] - 1);
			else frontSensor.target.set(stage.selectedBone.worldMatrix.values[12], stage.selectedBone.worldMatrix.values[13], stage.selectedBone.worldMatrix.values[14] + 1);
		}

		sweeper.trace.add(frontSensor);

		backSensor.reset();
		backSensor.kind = 1;
		backSensor.userData = stage;
		backSensor.start.set(stage.selectedBone.worldMatrix.values[12], stage.selectedBone.worldMatrix.values[13], hasFlag(2) ? stage.selectedBone.worldMatrix.values[14] - 0.2f : stage.selectedBone.worldMatrix.values[14] + 0.2f);
		backSensor.target.set(lastPosition.x, lastPosition.y, hasFlag(2) ? lastPosition.z + 1 : lastPosition.z - 1);
		sweeper.trace.add(backSensor);
	
		// Edge and coin probes are skipped while flag 262144 or 8 is set; tick still reads their
		// last frame.
		if (!hasFlag(262144) && !hasFlag(8))
		{
			lowerSensor.reset();
			lowerSensor.radius = 0.5f;
			lowerSensor.kind = 10;
			lowerSensor.userData = stage;
			lowerSensor.start.set(lastPosition);
			lowerSensor.target.set(stage.selectedBone.worldMatrix.values[12], stage.selectedBone.worldMatrix.values[13], isFacingRight() ? stage.selectedBone.worldMatrix.values[14] - 0.5f : stage.selectedBone.worldMatrix.values[14] + 0.5f);
			sweeper.trace.add(lowerSensor);
			
			middleSensor.reset();
			middleSensor.radius = 0.19f;
			middleSensor.kind = 10;
			middleSensor.userData = stage;
			middleSensor.start.set(lastPosition);
			middleSensor.target.set(stage.selectedBone.worldMatrix.values[12], stage.selectedBone.worldMatrix.values[13], isFacingRight() ? stage.selectedBone.worldMatrix.values[14] + 0.19f : stage.selectedBone.worldMatrix.values[14] - 0.19f);
			sweeper.trace.add(middleSensor);
		}
		return true;
	}

	/**
	 * Esegue la funzione di shoot.
	 * @param targetY Direzione delle X.
	 * @param targetZ Direzione delle Y.
	 */
	public final void shoot(float targetY, float targetZ)
	{
		// A shot needs a playerOffsetZ magnitude of at least 2 and a positive energy.
		if (Math.abs(playerOffsetZ) < 2.0f) return;
		if (energy <= 0.0f) return;

		float throwSpeed;

		float ny;
		float nz;

		float ownY = stage.selectedBone.worldMatrix.values[13];

		// Zone 1 when the target is within 1 unit of its own Y, 2 when more than 1 above,
		// otherwise 3.
		int zone = (Math.abs(targetY - ownY) < 1) ? 1 : ((targetY - ownY) > 1) ? 2 : 3;// Stabilisce la zona sulla quale e' stato eseguito il touch.

		slots.slots[activeItem].item.addFlags(2);
		final Camera[] projectiles = slots.slots[activeItem].item.particles;

		// When the lane has no count left, the shot is paid from energy by the lane cost; if energy
		// cannot cover it, nothing is fired.
		if (slots.slots[activeItem].count - 1 < 0)
		{
			if ((energy - slots.slots[activeItem].manaCost) >= 0)
				energy = energy - slots.slots[activeItem].manaCost;
			else return;
		}
		else slots.slots[activeItem].count--;

		// Keeps throwIndex at 98 or below before indexing, so the projectile array must hold at
		// least 99 entries.
		if (throwIndex >= 99)
			throwIndex = 0;

		this.throwOrigin.y = stage.selectedBone.worldMatrix.values[13] + 0.3f;
		this.throwOrigin.z = stage.selectedBone.worldMatrix.values[14] + 0.4f;
		this.throwOrigin.x = 0;

		throwSpeed = 4.0f;

		ny = targetY - this.throwOrigin.y;
		nz = targetZ - this.throwOrigin.z;

		// ORIENTO.
		projectiles[throwIndex].orient(slots.slots[activeItem].item, this.throwOrigin, throwSpeed, ny, nz, slots.slots[activeItem].power, hasState(8));

		listener.onEvent(this, 11);

		// Lanes 0 and 1 pick the state from the touch zone; lane 2 always enters 49; other lanes
		// keep the current state.
		if (activeItem == 0 || activeItem == 1)
		{
			switch (zone)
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
		else if (activeItem == 2)
		{
			enterState(49);
		}

		throwIndex++;
	}

	/**
	 * Aggiornamento della fisica del personaggio.
	 * @param delta Intervallo di tempo.
	 */
	public final void tick(float delta)
	{
		if (health <= 0.0f && !hasFlag(1048576))
			return;

		if (lowerSensor.hit == 1)
		{
			// The edge contact takes priority over the coin contact; each snaps the runner onto
			// the hit with a side offset.
			stage.selectedBone.worldMatrix.setTranslation(lowerSensor.position.x, lowerSensor.position.y, (isFacingRight() ? 0.5f : -0.5f) + lowerSensor.position.z);
		}
		else if (middleSensor.hit == 1)
		{
			stage.selectedBone.worldMatrix.setTranslation(middleSensor.position.x, middleSensor.position.y, (isFacingRight() ? -0.2f : 0.2f) + middleSensor.position.z);
		}

		// Gap between the ceiling hit and the feet, which are the matrix Y minus the landing
		// offset.
		final float dY = headSensor.position.y - (stage.selectedBone.worldMatrix.values[13] - groundOffset);
		
		// A gap of 1 or more with flag 32 clears flag 1 and returns to state 4.
		if (hasFlag(32) && dY >= 1.0f)
		{
			clearFlags(1);
			enterState(4);
		}

		resolveHits();

		// Aggiornamento della posizione di ogni oggetto.
		updatePhysics(delta);

		// Risoluzione delle collisioni.
		resolveCollisions();
	}

	public final boolean hasAiFlag(int flag)
	{
		return ((aiFlags & flag) != 0);
	}

	public final void addFlag(int flag)
	{
		aiFlags |= flag;
	}

	public final void removeFlag(int flag)
	{
		aiFlags &= ~flag;
	}

	public final boolean canSlide()
	{
		return ((traits & 0x10) != 0);
	}

	/**
	 * Bits are only added here, never cleared, and the action maps are filled again on each call.
	 */
	public final void addTraits(int traits)
	{
		this.traits |= traits;

		if (isSliding())
		{
			if (actionMap == null)
				actionMap = new SparseIntArray(25);
			
			addState(32768);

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
			
			addState(32768);

			actionMap.put(4, 118);
			actionMap.put(2, 119);
			actionMap.put(1, 120);
			actionMap.put(38, 123);
			actionMap.put(41, 124);
		}
	}

	public final boolean isJumping()
	{
		return ((traits & 2) != 0);
	}

	public final boolean isSliding()
	{
		return ((traits & 4) != 0);
	}

	public final boolean isAttacking()
	{
		return ((traits & 0x80) != 0);
	}
}
