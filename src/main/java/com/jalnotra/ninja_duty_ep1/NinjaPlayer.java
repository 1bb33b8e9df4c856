/*
 * Drives a player character in a 3D game seen from the side. It turns swipes into melee attacks or
 * thrown projectiles and starts animation actions by frame range. It also applies jump gravity,
 * wall and floor push-out, climbs and projectile flight to the selected bone's world matrix, where
 * values[13] is the height and values[14] the z axis the player runs along. All methods share
 * actionState, the per-action flags (hasFlag/setFlags) and the stage states (hasState) such as
 * boosted state 64. The sensors' hit results must be filled before updatePhysics,
 * resolveCollisions and resolveHits read them.
 */
package com.jalnotra.ninja_duty_ep1;

import android.os.SystemClock;
import android.util.SparseIntArray;

/**
 * Inherits the action flags, stage states, stage, progress, prevProgress, speed, health, energy,
 * attackPower and listener from GameObject. Only enterState writes startFrame, endFrame and
 * actionState.
 */
class NinjaPlayer extends GameObject {

	// Action ids that count as melee attacks
	public static final int[] ATTACK_STATES = {55, 56, 57, 58, 59, 60, 62, 63, 64, 65, 55, 56, 57, 58, 59, 60, 106, 112, 105};

	public Mesh leftToe = null;
	/**
	 * Must be set before updatePhysics or updateState run. Its flag 16 gates all jump physics, and
	 * updateState sets its category to 3 when a dead player is not removed.
	 */
	public Mesh body = null;
	public Mesh head = null;
	public Mesh rightToe = null;
	public Mesh rightHand = null;

	// Weapon / inventory slots
	public int activeItem = 0;
	/**
	 * Indexed by activeItem. onSwipe reads the active slot's count, manaCost, ammoType, power and
	 * item without a bounds check, while stepParticles and resolveHits only touch it when
	 * activeItem < slots.size.
	 */
	public final InventoryList slots = new InventoryList();

	// Animation state
	public int itemIndex = 0;
	public final MeshList spriteList = new MeshList(5, 5);
	/**
	 * Absolute frame at which an action leaves the ground. updatePhysics compares progress +
	 * startFrame against it, so actions that set it to startFrame can rise at once and those that
	 * set it to endFrame only at their end.
	 */
	public int takeOffFrame = 0;
	/**
	 * Set only by the jump actions 3 and 5. For action 3, checkRespawn holds the animation at this
	 * frame.
	 */
	private int releaseFrame = 0;
	/**
	 * progress counts frames from here, so the absolute frame is startFrame + progress.
	 */
	public int startFrame = 0;
	public int endFrame = 0;
	/**
	 * Id of the running action. Several of the ids 118 to 129 store a different id here, e.g. 118
	 * stores 4, so updateState picks their follow-up as for that id.
	 */
	public int actionState = 0;

	// Animation transition state
	protected float defaultSpeed = 1.0F;
	protected int windowStart = 0;
	protected float windowSpeed = 0.0F;
	protected int windowLength = 1;

	public int totalJumps = 0;
	public int jumpState = 0;

	// Physics
	public float inputSpin = 0.0F;
	public float inputAccel = 0.0F;
	/**
	 * Collision tracker from attachWorld. stepParticles adds each flying projectile's probe to its
	 * trace list, so it must be attached before projectiles move.
	 */
	public CollisionSweeper sweeper = null;
	/**
	 * Height at take-off during a jump. On landing it briefly holds the fall distance (take-off
	 * height minus landing height) before being reset to the landing height.
	 */
	public float startHeight = 0.0F;
	/**
	 * Seconds airborne in the current jump. The arc height is startHeight - 8 * airTimer², so 0.5
	 * s in the air puts the player 2 below take-off.
	 */
	public float airTimer = 0.0F;
	/**
	 * z speed kept through the air: half the z speed measured on the first airborne frame.
	 */
	public float driftSpeed = 0.0F;
	public float lastHeight = 0.0F;
	public float prevHeight = 0.0F;
	public float spriteScale = 0.0F;
	/**
	 * Extra height above the floor hit that still counts as ground in updatePhysics. It only ever
	 * shrinks, to the current height above lastPosition.
	 */
	protected float groundOffset = 0.0F;

	public final Vec3 lastPosition = new Vec3();

	/**
	 * Consulted only while stage state 32768 is set, and must be non-null then, since remapAction
	 * calls get on it.
	 */
	public SparseIntArray actionMap = null;
	public float level = 1.0F;
	/**
	 * setDifficulty adds 10 or 20 to this, so a first call gives 10.01 or 20.01, and health
	 * refills to it.
	 */
	public float maxHealth = 0.01F;
	public float maxEnergy = 0.01F;
	/**
	 * Multiplies each attack's base power in enterState, e.g. 1.1 at level 3 turns action 60's 30
	 * into 33.
	 */
	public float damageScale = 1.0F;
	public int hitFrame = 0;
	/**
	 * Rises for each melee swipe made while flag 1 is clear. setGliding resets it to 0 on entering
	 * the boosted state.
	 */
	public int swipeCount = 0;
	public int lastInput = -1;
	public int prevFlags = 0;
	/**
	 * setDifficulty subtracts 0.04 per level from this and copies the result to reactionDelay.
	 * From 0.4, one call at level 10 brings it to about zero.
	 */
	public float baseReactionDelay = 0.4F;
	public float reactionDelay = 0.4F;
	public float baseRecoveryDelay = 0.4F;
	public float recoveryDelay = 0.4F;
	public float maxSpeed = 10.0F;
	/**
	 * Scales the speed of the melee actions. setDifficulty sets it to 0.65 + 0.05 per level, so
	 * level 1 gives 0.7.
	 */
	public float speedScaleBase = 0.65F;
	/**
	 * Divides the knockback step in updatePhysics, which also scales the measured speed by it.
	 */
	public float maxStep = 70.0F;
	/**
	 * z speed in units per second, measured each frame while knockback is active.
	 */
	public float horizontalSpeed = 0.0F;
	/**
	 * Remaining knockback push. It is kept only while the player moves the way it faces and the
	 * value is non-negative facing right or non-positive facing left; otherwise updatePhysics
	 * zeroes it.
	 */
	public float knockback = 0.0F;
	public float weight = 1.0F;
	public float tilt = 0.0F;
	// Strength of the last hit taken; sets the pitch of the hit sounds
	public float hitStrength = 0.0F;
	// The result screen stores the best time only while this is positive
	public float remainingTime = 0.0F;

	/**
	 * When a throw spends ammo, onSwipe lowers values[0] of the first entry among the first count
	 * items whose itemType matches the slot's ammoType.
	 */
	public final GameObjectList inventory = new GameObjectList(10, 10);

	/**
	 * Scratch objects that updatePhysics fills each frame with a moving platform's world matrix,
	 * built from its mesh hierarchy.
	 */
	public final HierarchyTransform platformTransform = new HierarchyTransform();
	public final Matrix4 platformMatrix = new Matrix4();
	/**
	 * Height saved when action 29 ends. It is forced back onto the bone each time action 30
	 * repeats.
	 */
	private final Vec3 hiddenPosition = new Vec3();
	/**
	 * Next slot in the active item's particles array. onSwipe wraps it to 0 once it reaches 99, so
	 * indexes 0 to 98 are used and the array must hold at least 99 entries.
	 */
	public int throwIndex = 0;
	/**
	 * Launch point of the last throw. resolveHits reuses its y as the distance to push landed
	 * projectiles of kinds 0, 3 and 5.
	 */
	protected final Vec3 throwOrigin = new Vec3();
	private boolean locked = false;
	/**
	 * Distance to the target along z. Under 1.5 while boosted, swipes become melee; action 60
	 * becomes 91 below 0.8 and 92 below 0.9.
	 */
	public float targetDistanceZ = 10.0F;
	public float targetDistanceY = 10.0F;

	// Swipe thresholds, scaled by the screen in onSwipe
	protected float swipeDeadX = 5.0F;
	protected float swipeNearX = 15.0F;
	protected float swipeFarX = 25.0F;
	protected float swipeDeadY = 5.0F;
	protected float swipeNearY = 15.0F;
	protected float swipeFarY = 25.0F;

	/**
	 * Uptime in milliseconds when the current jump left the ground; resetVelocity sets it to 0.
	 */
	long jumpStartTime = 0L;
	protected AttackListener attackListener = null;

	/**
	 * Its hit, position.y and hitMesh drive ground checks, landing, slides (category 18) and
	 * moving platforms (category 15 with hit == 1).
	 */
	public final Sensor floorSensor = new Sensor();
	/**
	 * Its y gives the top of the obstacle in front, for climbs and for the head clearance of
	 * actions 10 and 27.
	 */
	protected final Sensor headSensor = new Sensor();
	/**
	 * A hit here is a wall ahead. resolveCollisions keeps the player 0.4 from its z and may start
	 * a climb.
	 */
	public final Sensor frontSensor = new Sensor();
	/**
	 * A hit here is a wall behind; the player is kept 0.2 from its z.
	 */
	public final Sensor backSensor = new Sensor();
	public final Sensor sideSensor = new Sensor();
	/**
	 * Any hit here counts as a ceiling for isAtCeiling, and its y places the player under it when
	 * action 29 ends.
	 */
	protected final Sensor stateSensor = new Sensor();
	protected final Sensor lowerSensor = new Sensor();
	protected final Sensor middleSensor = new Sensor();
	protected final Sensor upperSensor = new Sensor();

	private float turnAngle = 0.0F;
	/**
	 * Platform mesh stood on last frame. On a new platform the first frame only records its
	 * position, so the carry starts on the second frame.
	 */
	private Mesh prevFloor = null;
	private final Vec3 lastPlatformPosition = new Vec3();
	private final Vec3 platformPosition = new Vec3();

	NinjaPlayer() {
		airTimer = 0.0F;
		startHeight = 0.0F;
		driftSpeed = 0.0F;
	}

	/**
	 * Maps a requested action through the action map when remapping is active.
	 */
	private int remapAction(int action) {
		// SparseIntArray.get returns its second argument when the key is missing, so unmapped
		// actions pass through unchanged.
		return hasState(32768) ? actionMap.get(action, action) : action;
	}

	/**
	 * True when standing on a slide surface while not boosted.
	 */
	private boolean canSlide() {
		// Sliding needs a floor hit whose hit mesh has category 18, and the player must not
		// already be in state 16 or boosted.
		return !hasState(16) && !isBoosted() && floorSensor.hit != 0 && floorSensor.hitMesh.category == 18;
	}

	/**
	 * Turns a swipe into a melee attack (boosted and close) or a throw.
	 */
	public void onSwipe(float swipeX, float swipeY, float screenScale, float density) {
		// Dead players and a running action 47 ignore swipes entirely.
		if (!(health <= 0.0F) && actionState != 47) {
			// Melee needs the boosted state and a target under 1.5 away along z. Otherwise a slide
			// surface wins, and only then is a throw tried.
			if (isBoosted() && targetDistanceZ < 1.5F) {
				// Melee thresholds are 0.2, 0.8 and 1.6 times scale times density, e.g. scale 2
				// and density 1.5 give a dead zone of 0.6, near 2.4 and far 4.8.
				swipeDeadX = 0.2F * screenScale * density;
				swipeNearX = 0.8F * screenScale * density;
				swipeFarX = 1.6F * screenScale * density;
				swipeDeadY = 0.2F * screenScale * density;
				swipeNearY = 0.8F * screenScale * density;
				swipeFarY = 1.6F * screenScale * density;
				// Skips swipes inside the dead zone on both axes and swipes against the facing: a
				// positive x needs facing right, a negative x facing left.
				if ((!(Math.abs(swipeX) < swipeDeadX) || !(Math.abs(swipeY) < swipeDeadY)) && (!(swipeX > 0.0F) || isFacingRight()) && (!(swipeX < 0.0F) || !isFacingRight())) {
					// 1 = upward, 2 = level, 3 = downward
					int direction = 1;
					// Level needs y between -near and +dead, above +dead is upward, and at or
					// below -near is downward. With x inside the dead zone the default upward
					// stays, e.g. x 3 and y -1 (dead 0.6, near 2.4) is level.
					if (swipeX > swipeDeadX && swipeY <= swipeDeadY && swipeY > -swipeNearY) {
						direction = 2;
					} else if (swipeX < -swipeDeadX && swipeY <= swipeDeadY && swipeY > -swipeNearY) {
						direction = 2;
					} else if (swipeX > swipeDeadX && swipeY > swipeDeadY) {
						direction = 1;
					} else if (swipeX < -swipeDeadX && swipeY > swipeDeadY) {
						direction = 1;
					} else if (swipeX > swipeDeadX && swipeY <= -swipeNearY) {
						direction = 3;
					} else if (swipeX < -swipeDeadX && swipeY <= -swipeNearY) {
						direction = 3;
					}
					// 1 = short, 2 = medium, 3 = long swipe
					int strength;
					// Uses squared lengths, so no root is needed. E.g. (3, 4) has length 5, which
					// is at least far 4.8, so it is a long swipe.
					if (swipeX * swipeX + swipeY * swipeY < swipeNearX * swipeNearX) {
						strength = 1;
					} else if (swipeX * swipeX + swipeY * swipeY < swipeFarX * swipeFarX) {
						strength = 2;
					} else {
						strength = 3;
					}
					// Flag 65536, set by the jump actions 3, 5 and 7, sends upward and level
					// attacks through changeState, which clears flag 1 first and skips an action
					// already running. Flag 64 picks a follow-up attack and is consumed.
					switch (direction) {
						case 1:
							// Counted only while flag 1 is clear, whatever attack follows.
							if (!hasFlag(1)) {
								swipeCount++;
							}
							switch (strength) {
								case 1:
									if (hasFlag(65536)) {
										changeState(56);
										break;
									}
									enterState(56);
									break;
								case 2:
									if (hasFlag(65536)) {
										changeState(58);
										break;
									}
									enterState(58);
									break;
								case 3:
									if (hasFlag(64)) {
										clearFlags(64);
										enterState(64);
										break;
									}
									if (hasFlag(65536)) {
										changeState(60);
										break;
									}
									enterState(60);
									break;
								default:
									break;
							}
							break;
						case 2:
							if (!hasFlag(1)) {
								swipeCount++;
							}
							switch (strength) {
								case 1:
									if (hasFlag(64)) {
										clearFlags(64);
										enterState(62);
										break;
									}
									if (hasFlag(65536)) {
										changeState(57);
										break;
									}
									enterState(57);
									break;
								case 2:
									if (hasFlag(65536)) {
										changeState(92);
										break;
									}
									enterState(92);
									break;
								case 3:
									if (hasFlag(64)) {
										clearFlags(64);
										enterState(64);
										break;
									}
									if (hasFlag(65536)) {
										changeState(59);
										break;
									}
									enterState(59);
									break;
								default:
									break;
							}
							break;
						case 3:
							if (!hasFlag(1)) {
								swipeCount++;
							}
							// Downward swipes always start action 55 unless flag 64 picks 64, 63
							// or 65 by strength. They never take the changeState path.
							switch (strength) {
								case 1:
									if (hasFlag(64)) {
										clearFlags(64);
										enterState(64);
										break;
									}
									enterState(55);
									break;
								case 2:
									if (hasFlag(64)) {
										clearFlags(64);
										enterState(63);
										break;
									}
									enterState(55);
									break;
								case 3:
									if (hasFlag(64)) {
										clearFlags(64);
										enterState(65);
										break;
									}
									enterState(55);
									break;
								default:
									break;
							}
							break;
						default:
							break;
					}
				}
			} else if (canSlide()) {
				enterState(16);
			} else {
				// Throw thresholds keep the 0.2 dead zone but use 0.4 and 0.8 for near and far,
				// half the melee values.
				swipeDeadX = 0.2F * screenScale * density;
				swipeNearX = 0.4F * screenScale * density;
				swipeFarX = 0.8F * screenScale * density;
				swipeDeadY = 0.2F * screenScale * density;
				swipeNearY = 0.4F * screenScale * density;
				swipeFarY = 0.8F * screenScale * density;
				if ((!(Math.abs(swipeX) < swipeDeadX) || !(Math.abs(swipeY) < swipeDeadY)) && (!(swipeX > 0.0F) || isFacingRight()) && (!(swipeX < 0.0F) || !isFacingRight())) {
					// 1 = level, 2 = upward, 3 = downward throw
					int direction;
					// Throws use the dead zone on both sides of y: level within ±dead, up above
					// it, down below it. The final else keeps level when |x| or |y| sits on an
					// edge.
					if (swipeX > swipeDeadX && swipeY < swipeDeadY && swipeY > -swipeDeadY) {
						direction = 1;
					} else if (swipeX < -swipeDeadX && swipeY < swipeDeadY && swipeY > -swipeDeadY) {
						direction = 1;
					} else if (swipeX > swipeDeadX && swipeY > swipeDeadY) {
						direction = 2;
					} else if (swipeX < -swipeDeadX && swipeY > swipeDeadY) {
						direction = 2;
					} else if (swipeX > swipeDeadX && swipeY < -swipeDeadY) {
						direction = 3;
					} else if (swipeX < -swipeDeadX && swipeY < -swipeDeadY) {
						direction = 3;
					} else {
						direction = 1;
					}
					// The projectile slot is marked before the cost is checked; the matching motion
					// counter is lowered only when the throw is paid with ammo.
					slots.slots[activeItem].item.addFlags(2);
					Camera[] projectiles = slots.slots[activeItem].item.particles;
					// Use ammo first, then pay with energy
					if (slots.slots[activeItem].count - 1 < 0) {
						// With no ammo left and too little energy, the swipe ends here with no
						// projectile, no event and throwIndex unchanged. E.g. count 0 and manaCost
						// 5: energy 3 returns, energy 8 drops to 3.
						if (!(energy - slots.slots[activeItem].manaCost >= 0.0F)) {
							return;
						}
						energy = energy - slots.slots[activeItem].manaCost;
					} else {
						// On the ammo path, the slot count and the first matching inventory
						// entry's values[0] both drop by one.
						slots.slots[activeItem].count--;
						for (int i = 0; i < inventory.count; i++) {
							if (inventory.items[i].itemType == slots.slots[activeItem].ammoType) {
								inventory.items[i].values.setFirst(inventory.items[i].values.values[0] - 1);
								break;
							}
						}
					}
					// Wraps before use, so each throw takes the next index from 0 to 98 in turn.
					if (throwIndex >= 99) {
						throwIndex = 0;
					}
					// Each direction adds its own offset to the selected bone's world translation
					// to get the launch point.
					switch (direction) {
						case 1:
							stage.selectedBone.worldMatrix.getTranslation(throwOrigin);
							throwOrigin.x += -0.233F;
							throwOrigin.y += 0.273F;
							throwOrigin.z += 0.419F;
							break;
						case 2:
							stage.selectedBone.worldMatrix.getTranslation(throwOrigin);
							throwOrigin.x += -0.239F;
							throwOrigin.y += 0.639F;
							throwOrigin.z += 0.343F;
							break;
						case 3:
							stage.selectedBone.worldMatrix.getTranslation(throwOrigin);
							throwOrigin.x += -0.099F;
							throwOrigin.y += 0.323F;
							throwOrigin.z += 0.369F;
							break;
						default:
							break;
					}
					// x is zeroed after the offsets, so only the y and z offsets reach orient.
					throwOrigin.x = 0.0F;
					// The projectile at throwIndex is set up from the item, the launch point,
					// |x|/20, y and -x of the swipe, the slot's power and stage state 8. E.g. a
					// swipe of (40, 10) passes 2, 10 and -40.
					projectiles[throwIndex].orient(slots.slots[activeItem].item, throwOrigin, Math.abs(swipeX) / 20.0F, swipeY, -swipeX, slots.slots[activeItem].power, hasState(8));
					// Event 11 reaches the listener for every throw that gets this far.
					listener.onEvent(this, 11);
					// Follow-up: flag 64 turns the throw into action 130. Items 0 and 1 pick 16,
					// 23 or 24 by direction, item 2 uses 49, and any other item starts no action.
					if (hasFlag(64)) {
						enterState(130);
					} else if (activeItem != 0 && activeItem != 1) {
						if (activeItem == 2) {
							enterState(49);
						}
					} else {
						switch (direction) {
							case 1:
								enterState(16);
								break;
							case 2:
								enterState(23);
								break;
							case 3:
								enterState(24);
								break;
							default:
								break;
						}
					}
					// Advances only after a projectile was launched.
					throwIndex++;
					return;
				}
			}
		}
	}

	/**
	 * Stores the speed window and sets flag 2048 so the change is picked up later.
	 */
	public void setSpeedWindow(int firstFrame, int frameCount, float speedFactor) {
		windowStart = firstFrame;
		windowLength = frameCount;
		windowSpeed = speedFactor;
		setFlags(2048);
	}

	/**
	 * Stores the tracker, adds the given stage state and clears airborne time, take-off height and
	 * drift.
	 */
	public final void attachWorld(CollisionSweeper tracker, int state) {
		sweeper = tracker;
		addState(state);
		airTimer = 0.0F;
		startHeight = 0.0F;
		driftSpeed = 0.0F;
	}

	public void setListener(AttackListener l) {
		attackListener = l;
	}

	/**
	 * Flag 2 means facing right. The model turns to angle π unless boosted, where it stays at 0;
	 * facing left always uses 0.
	 */
	public void setFacingRight(boolean facingRight) {
		if (facingRight) {
			setFlags(2);
			if (!isBoosted()) {
				stage.angleY = 3.1415927F;
			} else {
				stage.angleY = 0.0F;
			}
		} else {
			clearFlags(2);
			stage.angleY = 0.0F;
		}
	}

	/**
	 * True if the player is within the given distance above the floor.
	 */
	public boolean isAboveGround(float offset) {
		return floorSensor.hit != 0 && !(getPlayerY() - offset > floorSensor.position.y);
	}

	/**
	 * Applies jump gravity, landing, moving platforms and knockback.
	 */
	protected final void updatePhysics(float dt) {
		// Runs only while body flag 16 is set, the floor sensor has a hit, action flag 8 is clear
		// and the action is not 29 or 30. Otherwise the airborne state is dropped.
		if (body.hasFlag(16) && actionState != 30 && actionState != 29 && !hasFlag(8) && floorSensor.hit != 0) {
			// Before the take-off frame, and unless checkRespawn has set flag 131072, the jump
			// restarts from the last height each frame and the animation's height stays.
			if (!(progress + startFrame >= takeOffFrame) && !hasFlag(131072)) {
				airTimer = 0.0F;
				startHeight = lastPosition.y;
			} else {
				// Starts from the height the animation gave the bone.
				float curY = stage.selectedBone.worldMatrix.values[13];
				float height = lastPosition.y - getPlayerY();
				// Only shrinks: it drops to the current height above lastPosition when it exceeds
				// that by over 0.1.
				if (groundOffset > 0.1F + height) {
					groundOffset = height;
				}
				// Airborne once above floor + offset. The first airborne frame stores the take-off
				// height and time and half the z speed, e.g. a 0.1 step in 1/30 s gives driftSpeed
				// 1.5.
				if (curY > floorSensor.position.y + groundOffset) {
					if (airTimer <= 0.0F) {
						startHeight = lastPosition.y;
						jumpStartTime = SystemClock.uptimeMillis();
						driftSpeed = (stage.selectedBone.worldMatrix.values[14] - lastPosition.z) / dt * 0.5F;
					}
					// Gravity: height falls with the square of air time
					curY = -(8.0F * airTimer * airTimer) + startHeight;
					// Drift is applied only while more than 0.5 above the landing height, and in
					// flag-65536 jumps only once checkRespawn holds them with flag 131072.
					if (curY > floorSensor.position.y + groundOffset + 0.5F && (!hasFlag(65536) || hasFlag(131072))) {
						stage.selectedBone.worldMatrix.values[14] = lastPosition.z + driftSpeed * dt;
					}
					airTimer += dt;
				}
				// Landing clamps to floor + offset and turns startHeight into the fall distance. A
				// fall over 7 starts action 117 and lifts the bone 0.3, and a fall over 4 sends
				// event 4, e.g. a fall of 5.5 sends only the event.
				if (curY <= floorSensor.position.y + groundOffset) {
					curY = floorSensor.position.y + groundOffset;
					airTimer -= dt;
					startHeight -= curY;
					if (startHeight > 7.0F) {
						changeState(117);
						curY += 0.3F;
					} else if (listener != null && startHeight > 4.0F) {
						listener.onEvent(this, 4);
					}
					// Resets, so the next take-off is measured from the landing height.
					airTimer = 0.0F;
					driftSpeed = 0.0F;
					startHeight = curY;
					SystemClock.uptimeMillis();
				}
				// Writes back the computed arc height or the clamped landing height.
				stage.selectedBone.worldMatrix.values[13] = curY;
			}
			// Carry the player along with a moving platform
			if (floorSensor.hit == 1 && floorSensor.hitMesh.category == 15) {
				// On the same platform as last frame, the platform's z change is added to the
				// player, e.g. a platform at z 3.0 then 3.2 carries the player 0.2; a new platform
				// only records its position.
				if (prevFloor == floorSensor.hitMesh) {
					platformTransform.applyHierarchy(platformMatrix, prevFloor);
					platformMatrix.getTranslation(platformPosition);
					stage.selectedBone.worldMatrix.values[14] += platformPosition.z - lastPlatformPosition.z;
					lastPlatformPosition.set(platformPosition);
				} else {
					prevFloor = floorSensor.hitMesh;
					platformTransform.applyHierarchy(platformMatrix, prevFloor);
					platformMatrix.getTranslation(lastPlatformPosition);
				}
			}
			// dist = (knockback - maxStep * speed) / maxStep * dt * 0.5, e.g. knockback 70, speed
			// 0.5, maxStep 70 and dt 0.02 give (70 - 35) / 70 * 0.01 = 0.005.
			if (knockback != 0.0F) {
				horizontalSpeed = (stage.selectedBone.worldMatrix.values[14] - lastPosition.z) / dt;
				float dist = (knockback - maxStep * horizontalSpeed) / maxStep * dt * 0.5F;
				if (isFacingRight() && horizontalSpeed > 0.0F) {
					float[] m = stage.selectedBone.worldMatrix.values;
					m[14] = dist + m[14];
					// Decays by the fraction dt and returns while still non-negative; a value
					// below zero is zeroed at the end.
					knockback -= knockback * dt;
					if (!(knockback < 0.0F)) {
						return;
					}
				} else if (!isFacingRight() && horizontalSpeed < 0.0F) {
					// Mirror case facing left: knockback is kept while it stays zero or negative.
					float[] m = stage.selectedBone.worldMatrix.values;
					m[14] = dist + m[14];
					knockback += -knockback * dt;
					if (!(knockback > 0.0F)) {
						return;
					}
				}
				// Reached when the player is not moving the way it faces or the value has the
				// wrong sign.
				knockback = 0.0F;
			}
		} else {
			airTimer = 0.0F;
			startHeight = 0.0F;
		}
	}

	/**
	 * Switches the boosted state on or off; returns whether it was allowed.
	 */
	public boolean setGliding(boolean active) {
		boolean valid = false;
		if (!active || !hasFlag(65536) && !hasFlag(8)) {
			// On entry it clears the swipe counters, turns the model to angle 0 and restarts
			// action 4, which now picks the boosted frames.
			if (active && !hasState(64)) {
				swipeCount = 0;
				lastInput = 0;
				addState(64);
				stage.angleY = 0.0F;
				enterState(4);
			} else if (!active && hasState(64)) {
				if (isFacingRight()) {
					stage.angleY = 3.1415927F;
				} else {
					stage.angleY = 0.0F;
				}
				clearState(64);
				enterState(4);
			}
			valid = true;
		}
		return valid;
	}

	/**
	 * Moves the active weapon's thrown projectiles and expires old ones.
	 */
	protected final void stepParticles(float dt) {
		// Only the active item's projectiles move; other items' projectiles keep their place.
		if (activeItem < slots.size) {
			for (int i = 0; i < slots.slots[activeItem].item.maxParticles; i++) {
				Camera projectile = slots.slots[activeItem].item.particles[i];
				// Bit 2 of flags marks a live projectile; all others are skipped.
				if ((projectile.flags & 2) == 0) {
					slots.slots[activeItem].item.particles[i].flags &= ~2;
				} else {
					double interval = dt;
					CollisionSweeper tracker = sweeper;
					// A projectile expires after 300 steps. resolveHits sets the timer to between
					// 290 and 299 on impact, e.g. 290 leaves 10 more steps.
					if (projectile.timer >= 300) {
						projectile.flags &= ~2;
					} else {
						projectile.timer++;
						switch (projectile.kind) {
							case 0:
							case 3:
								// counter bit 1 freezes the projectile; resolveHits sets counter
								// to 1 on impact.
								if ((projectile.counter & 1) == 0) {
									// Kinds 0 and 3 lose 0.2% speed per step, and y falls by 8 *
									// elapsed² on top of facing.y, both scaled by the step length.
									// The transform is also turned by 0.3 with rotateYTranspose
									// through deltaRotation.
									projectile.speed *= 0.998F;
									float vel = (float) (projectile.speed * interval);
									projectile.elapsed = (float) (interval + projectile.elapsed);
									projectile.transform.translate(projectile.facing.x * vel, (projectile.facing.y - 8.0F * projectile.elapsed * projectile.elapsed) * vel, vel * projectile.facing.z);
									Matrix4.rotateYTranspose(projectile.deltaRotation, projectile.transform, 0.3F);
									projectile.transform.copyFrom(projectile.deltaRotation);
									projectile.probe.reset();
									// From the second step on, a probe from target to the new
									// point is queued on the sweeper's trace list for resolveHits,
									// and target moves to the new point.
									if (projectile.timer > 1) {
										projectile.probe.start.set(projectile.target);
										projectile.probe.kind = projectile.probeKind;
										projectile.transform.getTranslation(projectile.probe.target);
										projectile.transform.getTranslation(projectile.target);
										tracker.trace.add(projectile.probe);
									}
								}
								break;
							// Kind 1 moves in a straight line at constant speed, with no drop and
							// no turn.
							case 1:
								if ((projectile.counter & 1) == 0) {
									projectile.transform.translate((float) (projectile.facing.x * interval * projectile.speed), (float) (projectile.facing.y * interval * projectile.speed),
											(float) (interval * projectile.facing.z * projectile.speed));
									projectile.probe.reset();
									if (projectile.timer > 1) {
										projectile.probe.start.set(projectile.target);
										projectile.probe.kind = projectile.probeKind;
										projectile.transform.getTranslation(projectile.probe.target);
										tracker.trace.add(projectile.probe);
									}
								}
								break;
							// Kind 2 moves straight like kind 1 but turns by 0.3 each step like
							// kinds 0 and 3.
							case 2:
								if ((projectile.counter & 1) == 0) {
									projectile.transform.translate((float) (projectile.facing.x * interval * projectile.speed), (float) (projectile.facing.y * interval * projectile.speed),
											(float) (interval * projectile.facing.z * projectile.speed));
									Matrix4.rotateYTranspose(projectile.deltaRotation, projectile.transform, 0.3F);
									projectile.transform.copyFrom(projectile.deltaRotation);
									projectile.probe.reset();
									if (projectile.timer > 1) {
										projectile.probe.start.set(projectile.target);
										projectile.probe.kind = projectile.probeKind;
										projectile.transform.getTranslation(projectile.probe.target);
										tracker.trace.add(projectile.probe);
									}
								}
								break;
							// Kind 5 moves exactly like kinds 0 and 3; only resolveHits treats its
							// impact differently.
							case 5:
								if ((projectile.counter & 1) == 0) {
									projectile.speed *= 0.998F;
									float vel = (float) (projectile.speed * interval);
									projectile.elapsed = (float) (interval + projectile.elapsed);
									projectile.transform.translate(projectile.facing.x * vel, (projectile.facing.y - 8.0F * projectile.elapsed * projectile.elapsed) * vel, vel * projectile.facing.z);
									Matrix4.rotateYTranspose(projectile.deltaRotation, projectile.transform, 0.3F);
									projectile.transform.copyFrom(projectile.deltaRotation);
									projectile.probe.reset();
									if (projectile.timer > 1) {
										projectile.probe.start.set(projectile.target);
										projectile.probe.kind = projectile.probeKind;
										projectile.transform.getTranslation(projectile.probe.target);
										projectile.transform.getTranslation(projectile.target);
										tracker.trace.add(projectile.probe);
									}
								}
								break;
							default:
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * Up to 0.1 above the floor hit, or below it, counts as grounded, e.g. floor 1.0 and height
	 * 1.08 is grounded but 1.15 is not.
	 */
	public boolean isOnGround() {
		return floorSensor.hit != 0 && !(getPlayerY() - 0.1F > floorSensor.position.y);
	}

	public boolean isAtCeiling() {
		return stateSensor.hit != 0;
	}

	/**
	 * Stage state 64 selects the boosted frame ranges in enterState and the melee branch in
	 * onSwipe.
	 */
	public boolean isBoosted() {
		return hasState(64);
	}

	public boolean isFacingRight() {
		return hasFlag(2);
	}

	/**
	 * Starts turn action 41 when facing right and 38 otherwise; updateState flips flag 2 when the
	 * turn ends.
	 */
	public void toggleFacing() {
		if (hasFlag(2)) {
			enterState(41);
		} else {
			enterState(38);
		}
	}

	/**
	 * Picks the follow-up action once the current animation has finished.
	 */
	protected final boolean updateState() {
		boolean result = false;
		// Clears the lock flags 1 and 128, plus 256 and 1048576, so the follow-up can start, and
		// restores the default speed.
		clearFlags(128);
		clearFlags(1);
		clearFlags(256);
		clearFlags(1048576);
		speed = defaultSpeed;
		// Without flag 4, every finished action returns to action 4. Flag-4 actions choose their
		// own follow-up below.
		if (!hasFlag(4)) {
			enterState(4);
			result = true;
		} else {
			switch (actionState) {
				case 1:
					// Action 1 returns at once while airborne and starts action 2 on the ground.
					if (!isOnGround()) {
						return true;
					}
					enterState(2);
					break;
				case 10:
					// Action 10 repeats while a front hit under 0.4 away is on a mesh not of
					// category 4 or 8. Otherwise no new action starts.
					if (frontSensor.hit != 0 && frontSensor.maxDistance < 0.4F && frontSensor.hitMesh.category != 4 && frontSensor.hitMesh.category != 8) {
						enterState(10);
					}
					break;
				case 18:
					// For a dead player, stage flag 8 marks the player as removed (state 2);
					// otherwise its body's category is set to 3.
					if (health <= 0.0F) {
						if (hasState(8)) {
							addState(2);
							return result;
						}
						body.category = 3;
						return result;
					}
					break;
				case 20:
					if (health <= 0.0F) {
						if (hasState(8)) {
							addState(2);
							return result;
						}
						body.category = 3;
						return result;
					}
					break;
				case 27:
					if (frontSensor.hit != 0 && frontSensor.maxDistance < 0.4F && frontSensor.hitMesh.category != 4 && frontSensor.hitMesh.category != 8) {
						enterState(10);
					}
					break;
				case 28:
					enterState(2);
					break;
				// Action 29 puts the bone 1.0 below the ceiling hit, saves that height and starts
				// 30, which then repeats at the same height.
				case 29:
					stage.selectedBone.worldMatrix.values[13] = stateSensor.position.y - 1.0F;
					hiddenPosition.y = stage.selectedBone.worldMatrix.values[13];
					enterState(30);
					break;
				case 30:
					stage.selectedBone.worldMatrix.values[13] = hiddenPosition.y;
					enterState(30);
					break;
				// A finished turn sets the facing flag and angle the way setFacingRight does, then
				// returns to action 4.
				case 38:
					setFlags(2);
					if (isBoosted()) {
						stage.angleY = 0.0F;
					} else {
						stage.angleY = 3.1415927F;
					}
					enterState(4);
					break;
				case 39:
					enterState(40);
					break;
				case 41:
					clearFlags(2);
					stage.angleY = 0.0F;
					// falls through
				default:
					enterState(4);
					break;
				// Actions 47, 48, 85 and 86 apply the same death rule as 18 and 20. A living
				// player moves on to 52 after 47, and to 51 after the others.
				case 47:
					if (health <= 0.0F) {
						if (hasState(8)) {
							addState(2);
							return result;
						}
						body.category = 3;
						return result;
					}
					enterState(52);
					break;
				case 48:
					if (health <= 0.0F) {
						if (hasState(8)) {
							addState(2);
							return result;
						}
						body.category = 3;
						return result;
					}
					enterState(51);
					break;
				case 85:
					if (health <= 0.0F) {
						if (hasState(8)) {
							addState(2);
							return result;
						}
						body.category = 3;
						return result;
					}
					enterState(51);
					break;
				case 86:
					if (health <= 0.0F) {
						if (hasState(8)) {
							addState(2);
							return result;
						}
						body.category = 3;
						return result;
					}
					enterState(51);
					break;
				// Action 130 is followed by action 6, which then starts at progress 7.
				case 130:
					enterState(6);
					break;
			}
			// true means the switch ran, even if it started no action; only the death paths return
			// false.
			result = true;
		}
		return result;
	}

	/**
	 * Holds the jump animation at its release frame until the player leaves the ground.
	 */
	public void checkRespawn() {
		switch (actionState) {
			case 3:
				if (!hasState(64) && progress + startFrame >= releaseFrame) {
					if (!isAboveGround(1.0F)) {
						progress = prevProgress;
						setFlags(131072);
					}
					break;
				}
				if (progress + startFrame >= releaseFrame && !isAboveGround(0.1F)) {
					progress = prevProgress;
					setFlags(131072);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Unlike requestState, it clears lock flag 1 first, so it can interrupt a running action, but
	 * not one holding flag 128. Asking for the running action does nothing.
	 */
	public void changeState(int state) {
		if (actionState != state && !hasFlag(128)) {
			clearFlags(1);
			enterState(state);
		}
	}

	/**
	 * Clears jump and knockback motion; driftSpeed is left as it is.
	 */
	public void resetVelocity() {
		airTimer = 0.0F;
		startHeight = 0.0F;
		jumpStartTime = 0L;
		horizontalSpeed = 0.0F;
		knockback = 0.0F;
	}

	/**
	 * Relies on enterState's own lock check, so an action holding flag 1 or 128 blocks it.
	 */
	public void requestState(int state) {
		if (actionState != state) {
			enterState(state);
		}
	}

	/**
	 * The height is clamped to stage.minY.
	 */
	public float getPlayerY() {
		return stage.minY < stage.selectedBone.worldMatrix.values[13] ? stage.minY : stage.selectedBone.worldMatrix.values[13];
	}

	/**
	 * Starts an action: sets its frame range, speed, flags and state id.
	 */
	public void enterState(int state) {
		// The id may be remapped; cases 93 to 111 then store the requested id in actionState
		// rather than the mapped one.
		int action = remapAction(state);
		// Flags 1 and 128 lock the running action: nothing changes until updateState clears them,
		// or changeState clears flag 1.
		if (!hasFlag(1) && !hasFlag(128)) {
			speed = defaultSpeed;
			// The old flags are kept so action 7 can check whether the previous action had flag 8.
			int flags = getFlags();
			// Clears the per-action flags; facing flag 2 and flag 64 are among those kept. Speed
			// and flags are reset even when the chosen case then starts nothing, e.g. action 1 in
			// the air.
			clearFlags(1810365);
			switch (action) {
				// Each case sets a frame range, a take-off frame, progress 0 and its flags. Most
				// have a second range for facing right or for the boosted state.
				case 0:
					startFrame = 1380;
					endFrame = 1430;
					takeOffFrame = startFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					actionState = 0;
					break;
				case 1:
					// On the ground, boosted action 1 picks frames by facing at speed 0.7;
					// otherwise flag 64 diverts to 39. In the air nothing starts.
					if (isOnGround()) {
						if (isBoosted()) {
							if (isFacingRight()) {
								startFrame = 3987;
								endFrame = 3999;
							} else {
								startFrame = 3600;
								endFrame = 3612;
							}
							speed = 0.7F;
							takeOffFrame = startFrame;
							prevProgress = 0.0F;
							progress = 0.0F;
							actionState = 1;
							break;
						}
						if (hasFlag(64)) {
							if (actionState != 39) {
								enterState(39);
							}
							break;
						}
						startFrame = 65;
						endFrame = 109;
						takeOffFrame = startFrame;
						prevProgress = 0.0F;
						progress = 0.0F;
						actionState = 1;
					}
					break;
				case 2:
					if (isOnGround() && !isBoosted()) {
						if (hasFlag(64)) {
							if (actionState != 39) {
								enterState(39);
							}
							break;
						}
						startFrame = 1;
						endFrame = 61;
						takeOffFrame = startFrame;
						prevProgress = 0.0F;
						progress = 0.0F;
						actionState = 2;
					}
					break;
				// Jumps 3 and 5 need the ground. Boosted ones take off at 3642 or 4029 by facing;
				// an unboosted jump under a ceiling becomes 29. Both set lock flag 1 and flag
				// 65536.
				case 3:
					if (isOnGround()) {
						if (isBoosted()) {
							if (!hasFlag(2)) {
								startFrame = 3630;
								endFrame = 3652;
								takeOffFrame = 3642;
								releaseFrame = 3648;
							} else {
								startFrame = 4017;
								endFrame = 4039;
								takeOffFrame = 4029;
								releaseFrame = 4034;
							}
							prevProgress = 0.0F;
							progress = 0.0F;
							setFlags(1);
							setFlags(65536);
							clearFlags(64);
							actionState = 3;
							break;
						}
						if (isAtCeiling()) {
							enterState(29);
							break;
						}
						startFrame = 2935;
						endFrame = 2971;
						takeOffFrame = 2957;
						releaseFrame = 2967;
						prevProgress = 0.0F;
						progress = 0.0F;
						speed = 1.43F;
						setFlags(1);
						setFlags(65536);
						clearFlags(64);
						actionState = 3;
					}
					break;
				// Action 4 starts anywhere; its unboosted form clears flag 64.
				case 4:
					if (isBoosted()) {
						if (isFacingRight()) {
							startFrame = 3788;
							endFrame = 3813;
						} else {
							startFrame = 3401;
							endFrame = 3426;
						}
						takeOffFrame = startFrame;
						prevProgress = 0.0F;
						progress = 0.0F;
						actionState = 4;
						break;
					}
					startFrame = 1380;
					endFrame = 1430;
					takeOffFrame = startFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					clearFlags(64);
					actionState = 4;
					break;
				case 5:
					if (isOnGround()) {
						if (isBoosted()) {
							if (!hasFlag(2)) {
								startFrame = 3630;
								endFrame = 3652;
								takeOffFrame = 3642;
								releaseFrame = 3648;
							} else {
								startFrame = 4017;
								endFrame = 4039;
								takeOffFrame = 4029;
								releaseFrame = 4034;
							}
							prevProgress = 0.0F;
							progress = 0.0F;
							setFlags(1);
							setFlags(65536);
							clearFlags(64);
							actionState = 5;
							break;
						}
						if (isAtCeiling()) {
							enterState(29);
							break;
						}
						startFrame = 734;
						endFrame = 800;
						takeOffFrame = 750;
						prevProgress = 0.0F;
						progress = 0.0F;
						speed = 1.43F;
						setFlags(1);
						setFlags(65536);
						clearFlags(64);
						actionState = 5;
					}
					break;
				case 6:
					if (isOnGround()) {
						if (isBoosted()) {
							if (isFacingRight()) {
								startFrame = 3912;
								endFrame = 3918;
								takeOffFrame = startFrame;
							} else {
								startFrame = 3525;
								endFrame = 3531;
								takeOffFrame = startFrame;
							}
							prevProgress = 0.0F;
							progress = 0.0F;
							hitFrame = 6;
							setFlags(64);
							setFlags(512);
							actionState = 6;
							break;
						}
						startFrame = 1146;
						endFrame = 1156;
						takeOffFrame = startFrame;
						// Entered from 130, action 6 skips ahead to progress 7 with prevProgress
						// 6.
						if (actionState == 130) {
							prevProgress = 6.0F;
							progress = 7.0F;
						} else {
							prevProgress = 0.0F;
							progress = 0.0F;
						}
						setFlags(64);
						setFlags(32768);
						hitFrame = 10;
						actionState = 6;
					}
					break;
				case 7:
					if (isBoosted()) {
						if (isOnGround()) {
							if (isFacingRight()) {
								startFrame = 4042;
								endFrame = 4064;
								takeOffFrame = 4055;
							} else {
								startFrame = 3655;
								endFrame = 3677;
								takeOffFrame = 3669;
							}
							prevProgress = 0.0F;
							progress = 0.0F;
							setFlags(1);
							setFlags(65536);
							setFlags(32);
							actionState = 7;
						}
						break;
					}
					// Unboosted action 7 needs the ground unless the previous action had flag 8;
					// the boosted form needs the ground and otherwise starts nothing.
					if ((flags & 8) == 0 && !isOnGround()) {
						break;
					}
					if (isAtCeiling()) {
						enterState(29);
						break;
					}
					startFrame = 1100;
					endFrame = 1125;
					takeOffFrame = 1106;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = 1.33F;
					setFlags(1);
					setFlags(65536);
					setFlags(32);
					actionState = 7;
					break;
				// Boosted and facing right uses frames 1497 to 1525 with hitFrame 10; every other
				// case uses 1721 to 1764 with 12, always at speed 2.
				case 8:
					if (isBoosted()) {
						if (isFacingRight()) {
							startFrame = 1497;
							endFrame = 1525;
							takeOffFrame = startFrame;
							hitFrame = 10;
						} else {
							startFrame = 1721;
							endFrame = 1764;
							takeOffFrame = startFrame;
							hitFrame = 12;
						}
					} else {
						startFrame = 1721;
						endFrame = 1764;
						takeOffFrame = startFrame;
						hitFrame = 12;
					}
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = 2.0F;
					setFlags(1);
					setFlags(512);
					actionState = 8;
					break;
				case 9:
					startFrame = 3030;
					endFrame = 3082;
					takeOffFrame = endFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					setFlags(8);
					actionState = 9;
					break;
				case 10:
					startFrame = 997;
					endFrame = 1011;
					takeOffFrame = endFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					setFlags(4);
					setFlags(8);
					actionState = 10;
					break;
				case 16:
					// On a slide surface only the id changes: the frame range and progress stay,
					// while the flags were cleared above.
					if (canSlide()) {
						actionState = 16;
						break;
					}
					if (isBoosted()) {
						if (isFacingRight()) {
							startFrame = 5146;
							endFrame = 5158;
							takeOffFrame = startFrame;
						} else {
							startFrame = 5069;
							endFrame = 5081;
							takeOffFrame = startFrame;
						}
						prevProgress = 0.0F;
						progress = 0.0F;
						setFlags(1);
						actionState = 16;
						break;
					}
					startFrame = 935;
					endFrame = 948;
					takeOffFrame = startFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					actionState = 16;
					break;
				case 18:
					startFrame = 495;
					endFrame = 500;
					takeOffFrame = startFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					setFlags(4);
					setFlags(1048576);
					setFlags(128);
					speed = 0.5F;
					actionState = 18;
					break;
				// Boosted action 19 becomes 77.
				case 19:
					if (isBoosted()) {
						enterState(77);
						break;
					}
					startFrame = 570;
					endFrame = 599;
					takeOffFrame = startFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(524288);
					actionState = 19;
					break;
				case 20:
					startFrame = 1881;
					endFrame = 1902;
					takeOffFrame = endFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(4);
					setFlags(1048576);
					setFlags(1);
					actionState = 20;
					break;
				case 22:
					startFrame = 1907;
					endFrame = 1929;
					takeOffFrame = endFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					actionState = 22;
					break;
				case 23:
					if (isBoosted()) {
						if (isFacingRight()) {
							startFrame = 5175;
							endFrame = 5187;
							takeOffFrame = startFrame;
						} else {
							startFrame = 5098;
							endFrame = 5110;
							takeOffFrame = startFrame;
						}
						prevProgress = 0.0F;
						progress = 0.0F;
						setFlags(1);
						actionState = 23;
						break;
					}
					startFrame = 963;
					endFrame = 975;
					takeOffFrame = startFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					actionState = 23;
					break;
				case 24:
					if (isBoosted()) {
						if (isFacingRight()) {
							startFrame = 5160;
							endFrame = 5172;
							takeOffFrame = startFrame;
						} else {
							startFrame = 5082;
							endFrame = 5094;
							takeOffFrame = startFrame;
						}
						prevProgress = 0.0F;
						progress = 0.0F;
						setFlags(1);
						actionState = 24;
						break;
					}
					startFrame = 1985;
					endFrame = 2005;
					takeOffFrame = startFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					actionState = 24;
					break;
				case 25:
					startFrame = 2010;
					endFrame = 2035;
					takeOffFrame = endFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					setFlags(8);
					actionState = 25;
					break;
				case 26:
					startFrame = 1039;
					endFrame = 1077;
					takeOffFrame = endFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					setFlags(8);
					clearFlags(4);
					actionState = 26;
					break;
				case 27:
					startFrame = 979;
					endFrame = 995;
					takeOffFrame = endFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					setFlags(4);
					setFlags(8);
					actionState = 27;
					break;
				case 28:
					startFrame = 1960;
					endFrame = 1970;
					takeOffFrame = endFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					setFlags(8);
					actionState = 28;
					break;
				// Coming from 39, action 29 becomes 40.
				case 29:
					if (actionState == 39) {
						enterState(40);
						break;
					}
					startFrame = 1287;
					endFrame = 1308;
					takeOffFrame = endFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					setFlags(4);
					setFlags(16);
					actionState = 29;
					break;
				case 30:
					startFrame = 1310;
					endFrame = 1330;
					takeOffFrame = endFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					setFlags(4);
					setFlags(16);
					actionState = 30;
					break;
				case 31:
					startFrame = 1357;
					endFrame = 1375;
					takeOffFrame = startFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					clearFlags(4);
					setFlags(16);
					actionState = 31;
					break;
				case 32:
					startFrame = 2010;
					endFrame = 2035;
					takeOffFrame = endFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					setFlags(8);
					actionState = 32;
					break;
				case 33:
					startFrame = 2010;
					endFrame = 2035;
					takeOffFrame = endFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					setFlags(8);
					actionState = 33;
					break;
				case 34:
					startFrame = 2130;
					endFrame = 2155;
					takeOffFrame = endFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					setFlags(8);
					actionState = 34;
					break;
				case 35:
					startFrame = 2100;
					endFrame = 2125;
					takeOffFrame = endFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					setFlags(8);
					actionState = 35;
					break;
				case 36:
					startFrame = 2070;
					endFrame = 2095;
					takeOffFrame = endFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					setFlags(8);
					actionState = 36;
					break;
				case 37:
					startFrame = 2040;
					endFrame = 2065;
					takeOffFrame = endFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					setFlags(8);
					actionState = 37;
					break;
				case 38:
					if (isBoosted()) {
						startFrame = 3770;
						endFrame = 3776;
						takeOffFrame = startFrame;
						prevProgress = 0.0F;
						progress = 0.0F;
						setFlags(4);
						setFlags(1);
						actionState = 38;
						break;
					}
					// During 30 or 39 a turn only flips the facing and angle and starts no new
					// range, though the flags were still cleared above.
					if (actionState == 30) {
						setFlags(2);
						stage.angleY = 3.1415927F;
						break;
					}
					if (actionState == 39) {
						setFlags(2);
						stage.angleY = 3.1415927F;
						break;
					}
					startFrame = 3015;
					endFrame = 3024;
					takeOffFrame = startFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(4);
					setFlags(1);
					actionState = 38;
					break;
				case 39:
					if (isOnGround()) {
						startFrame = 1779;
						endFrame = 1809;
						takeOffFrame = startFrame;
						prevProgress = 0.0F;
						progress = 0.0F;
						setFlags(64);
						actionState = 39;
					}
					break;
				case 40:
					if (isOnGround()) {
						if (isBoosted()) {
							if (isFacingRight()) {
								startFrame = 3918;
								endFrame = 3924;
								takeOffFrame = startFrame;
							} else {
								startFrame = 3531;
								endFrame = 3537;
								takeOffFrame = startFrame;
							}
							prevProgress = 0.0F;
							progress = 0.0F;
							setFlags(64);
							actionState = 40;
							break;
						}
						startFrame = 1156;
						endFrame = 1183;
						takeOffFrame = startFrame;
						prevProgress = 0.0F;
						progress = 0.0F;
						clearFlags(64);
						actionState = 40;
					}
					break;
				case 41:
					if (isBoosted()) {
						startFrame = 3776;
						endFrame = 3782;
						takeOffFrame = startFrame;
						prevProgress = 0.0F;
						progress = 0.0F;
						setFlags(4);
						setFlags(1);
						actionState = 41;
						break;
					}
					if (actionState == 30) {
						clearFlags(2);
						stage.angleY = 0.0F;
						break;
					}
					if (actionState == 39) {
						clearFlags(2);
						stage.angleY = 0.0F;
						break;
					}
					startFrame = 3015;
					endFrame = 3024;
					takeOffFrame = startFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(4);
					setFlags(1);
					actionState = 41;
					break;
				case 42:
					startFrame = 3030;
					endFrame = 3081;
					takeOffFrame = endFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					setFlags(8);
					actionState = 42;
					break;
				case 43:
					startFrame = 3087;
					endFrame = 3138;
					takeOffFrame = endFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					setFlags(8);
					actionState = 43;
					break;
				case 44:
					startFrame = 3143;
					endFrame = 3194;
					takeOffFrame = endFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					setFlags(8);
					actionState = 44;
					break;
				case 45:
					startFrame = 3199;
					endFrame = 3250;
					takeOffFrame = endFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					setFlags(8);
					actionState = 45;
					break;
				case 46:
					startFrame = 1200;
					endFrame = 1280;
					takeOffFrame = startFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					// attackPower is a base value times damageScale, e.g. 20 * 1.1 = 22 at level
					// 3.
					attackPower = 20.0F * damageScale;
					speed *= speedScaleBase;
					actionState = 46;
					break;
				case 47:
					startFrame = 3270;
					endFrame = 3365;
					takeOffFrame = startFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					setFlags(4);
					setFlags(1048576);
					setFlags(128);
					// values[12] is the bone's x: actions 47 and 48 set it to 0, and 74 to 90 set
					// it to 0.2.
					stage.selectedBone.worldMatrix.values[12] = 0.0F;
					actionState = 47;
					break;
				case 48:
					startFrame = 4459;
					endFrame = 4465;
					takeOffFrame = startFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					setFlags(4);
					setFlags(1048576);
					setFlags(128);
					stage.selectedBone.worldMatrix.values[12] = 0.0F;
					actionState = 48;
					break;
				case 49:
					if (isBoosted()) {
						if (isFacingRight()) {
							startFrame = 2326;
							endFrame = 2362;
							takeOffFrame = startFrame;
						} else {
							startFrame = 2191;
							endFrame = 2227;
							takeOffFrame = startFrame;
						}
					} else {
						startFrame = 2191;
						endFrame = 2227;
						takeOffFrame = startFrame;
					}
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					speed = 2.0F;
					attackPower = 50.0F * damageScale;
					actionState = 49;
					break;
				case 51:
					startFrame = 2750;
					endFrame = 2929;
					takeOffFrame = startFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					speed = 1.5F;
					actionState = 51;
					break;
				case 52:
					startFrame = 2565;
					endFrame = 2744;
					takeOffFrame = startFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					speed = 1.5F;
					actionState = 52;
					break;
				case 53:
					startFrame = 2935;
					endFrame = 2971;
					takeOffFrame = startFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = 1.43F;
					setFlags(1);
					actionState = 53;
					break;
				case 54:
					startFrame = 2975;
					endFrame = 3011;
					takeOffFrame = startFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					setFlags(32);
					actionState = 54;
					break;
				case 55:
					if (isFacingRight()) {
						startFrame = 3817;
						endFrame = 3829;
						takeOffFrame = startFrame;
					} else {
						startFrame = 3430;
						endFrame = 3442;
						takeOffFrame = startFrame;
					}
					attackPower = 15.0F * damageScale;
					hitFrame = 7;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed *= speedScaleBase;
					setFlags(1);
					setFlags(256);
					actionState = 55;
					break;
				case 56:
					if (isFacingRight()) {
						startFrame = 3832;
						endFrame = 3844;
						takeOffFrame = startFrame;
					} else {
						startFrame = 3445;
						endFrame = 3457;
						takeOffFrame = startFrame;
					}
					attackPower = 10.0F * damageScale;
					hitFrame = 7;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed *= speedScaleBase;
					setFlags(1);
					setFlags(256);
					actionState = 56;
					break;
				case 57:
					if (isFacingRight()) {
						startFrame = 3847;
						endFrame = 3859;
						takeOffFrame = startFrame;
					} else {
						startFrame = 3460;
						endFrame = 3472;
						takeOffFrame = startFrame;
					}
					attackPower = 20.0F * damageScale;
					hitFrame = 6;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed *= speedScaleBase;
					setFlags(1);
					setFlags(256);
					actionState = 57;
					break;
				case 58:
					if (isFacingRight()) {
						startFrame = 3862;
						endFrame = 3874;
						takeOffFrame = startFrame;
					} else {
						startFrame = 3475;
						endFrame = 3487;
						takeOffFrame = startFrame;
					}
					attackPower = 15.0F * damageScale;
					hitFrame = 7;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed *= speedScaleBase;
					setFlags(1);
					setFlags(256);
					actionState = 58;
					break;
				case 59:
					if (isFacingRight()) {
						startFrame = 3877;
						endFrame = 3895;
						takeOffFrame = startFrame;
					} else {
						startFrame = 3490;
						endFrame = 3508;
						takeOffFrame = startFrame;
					}
					attackPower = 20.0F * damageScale;
					hitFrame = 7;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed *= speedScaleBase;
					setFlags(1);
					setFlags(256);
					actionState = 59;
					break;
				// Close targets turn 60 into 91 (under 0.8) or 92 (0.8 up to 0.9). The nested
				// enterState passes the lock check because flag 1 was cleared above.
				case 60:
					if (targetDistanceZ < 0.8F) {
						enterState(91);
						break;
					}
					if (targetDistanceZ < 0.9F) {
						enterState(92);
						break;
					}
					if (isFacingRight()) {
						startFrame = 3897;
						endFrame = 3909;
						takeOffFrame = startFrame;
					} else {
						startFrame = 3510;
						endFrame = 3522;
						takeOffFrame = startFrame;
					}
					attackPower = 30.0F * damageScale;
					hitFrame = 7;
					prevProgress = 0.0F;
					progress = 0.0F;
					// Actions 60, 63 and 65 run at half speedScaleBase. Most other melee actions
					// multiply the current speed, which is defaultSpeed at this point.
					speed = 0.5F * speedScaleBase;
					setFlags(1);
					setFlags(256);
					actionState = 60;
					break;
				case 62:
					if (isFacingRight()) {
						startFrame = 3924;
						endFrame = 3940;
						takeOffFrame = startFrame;
					} else {
						startFrame = 3537;
						endFrame = 3552;
						takeOffFrame = startFrame;
					}
					attackPower = 15.0F * damageScale;
					hitFrame = 10;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed *= speedScaleBase;
					setFlags(1);
					setFlags(256);
					actionState = 62;
					break;
				case 63:
					if (isFacingRight()) {
						startFrame = 3943;
						endFrame = 3955;
						takeOffFrame = startFrame;
					} else {
						startFrame = 3555;
						endFrame = 3567;
						takeOffFrame = startFrame;
					}
					attackPower = 20.0F * damageScale;
					hitFrame = 7;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = 0.5F * speedScaleBase;
					setFlags(1);
					setFlags(256);
					actionState = 63;
					break;
				case 64:
					if (isFacingRight()) {
						startFrame = 3956;
						endFrame = 3968;
						takeOffFrame = startFrame;
					} else {
						startFrame = 3570;
						endFrame = 3582;
						takeOffFrame = startFrame;
					}
					attackPower = 20.0F * damageScale;
					hitFrame = 6;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed *= speedScaleBase;
					setFlags(1);
					setFlags(256);
					actionState = 64;
					break;
				case 65:
					if (isFacingRight()) {
						startFrame = 3971;
						endFrame = 3984;
						takeOffFrame = startFrame;
					} else {
						startFrame = 3585;
						endFrame = 3597;
						takeOffFrame = startFrame;
					}
					attackPower = 25.0F * damageScale;
					hitFrame = 6;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = 0.5F * speedScaleBase;
					setFlags(1);
					setFlags(256);
					actionState = 65;
					break;
				case 73:
					if (isOnGround() && isBoosted()) {
						if (isFacingRight()) {
							startFrame = 4127;
							endFrame = 4139;
						} else {
							startFrame = 3740;
							endFrame = 3752;
						}
						speed = 0.7F;
						takeOffFrame = startFrame;
						setFlags(32);
						prevProgress = 0.0F;
						progress = 0.0F;
						actionState = 73;
					}
					break;
				case 74:
					if (isFacingRight()) {
						startFrame = 4594;
						endFrame = 4603;
						takeOffFrame = startFrame;
					} else {
						startFrame = 4206;
						endFrame = 4217;
						takeOffFrame = startFrame;
					}
					hitFrame = 1;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					setFlags(1024);
					actionState = 74;
					stage.selectedBone.worldMatrix.values[12] = 0.2F;
					break;
				case 75:
					if (isFacingRight()) {
						startFrame = 4613;
						endFrame = 4619;
						takeOffFrame = startFrame;
					} else {
						startFrame = 4226;
						endFrame = 4234;
						takeOffFrame = startFrame;
					}
					hitFrame = 1;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					setFlags(1024);
					actionState = 75;
					stage.selectedBone.worldMatrix.values[12] = 0.2F;
					break;
				case 76:
					if (isFacingRight()) {
						startFrame = 4622;
						endFrame = 4633;
						takeOffFrame = startFrame;
					} else {
						startFrame = 4240;
						endFrame = 4248;
						takeOffFrame = startFrame;
					}
					hitFrame = 1;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					setFlags(1024);
					actionState = 76;
					stage.selectedBone.worldMatrix.values[12] = 0.2F;
					break;
				case 77:
					if (isFacingRight()) {
						startFrame = 4642;
						endFrame = 4648;
						takeOffFrame = startFrame;
					} else {
						startFrame = 4253;
						endFrame = 4261;
						takeOffFrame = startFrame;
					}
					hitFrame = 1;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					setFlags(1024);
					actionState = 77;
					stage.selectedBone.worldMatrix.values[12] = 0.2F;
					break;
				case 78:
					if (isFacingRight()) {
						startFrame = 4657;
						endFrame = 4669;
						takeOffFrame = startFrame;
					} else {
						startFrame = 4270;
						endFrame = 4282;
						takeOffFrame = startFrame;
					}
					hitFrame = 1;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = 0.8F;
					setFlags(1);
					setFlags(1024);
					actionState = 78;
					stage.selectedBone.worldMatrix.values[12] = 0.2F;
					break;
				case 79:
					if (isFacingRight()) {
						startFrame = 4677;
						endFrame = 4683;
						takeOffFrame = startFrame;
					} else {
						startFrame = 4290;
						endFrame = 4296;
						takeOffFrame = startFrame;
					}
					hitFrame = 1;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = 0.7F;
					setFlags(1);
					setFlags(1024);
					actionState = 79;
					stage.selectedBone.worldMatrix.values[12] = 0.2F;
					break;
				case 81:
					if (isFacingRight()) {
						startFrame = 4707;
						endFrame = 4715;
						takeOffFrame = startFrame;
					} else {
						startFrame = 4320;
						endFrame = 4327;
						takeOffFrame = startFrame;
					}
					hitFrame = 1;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = 0.5F;
					setFlags(1);
					setFlags(1024);
					actionState = 81;
					stage.selectedBone.worldMatrix.values[12] = 0.2F;
					break;
				case 82:
					if (isFacingRight()) {
						startFrame = 4722;
						endFrame = 4731;
						takeOffFrame = startFrame;
					} else {
						startFrame = 4335;
						endFrame = 4343;
						takeOffFrame = startFrame;
					}
					hitFrame = 1;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = 0.5F;
					setFlags(1);
					setFlags(1024);
					actionState = 82;
					stage.selectedBone.worldMatrix.values[12] = 0.2F;
					break;
				case 83:
					if (isFacingRight()) {
						startFrame = 4735;
						endFrame = 4743;
						takeOffFrame = startFrame;
					} else {
						startFrame = 4348;
						endFrame = 4356;
						takeOffFrame = startFrame;
					}
					hitFrame = 1;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = 0.5F;
					setFlags(1);
					setFlags(1024);
					actionState = 83;
					stage.selectedBone.worldMatrix.values[12] = 0.2F;
					break;
				case 84:
					if (isFacingRight()) {
						startFrame = 4748;
						endFrame = 4773;
						takeOffFrame = startFrame;
					} else {
						startFrame = 4361;
						endFrame = 4386;
						takeOffFrame = startFrame;
					}
					hitFrame = 1;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					setFlags(1024);
					speed = 1.3F;
					actionState = 84;
					stage.selectedBone.worldMatrix.values[12] = 0.2F;
					break;
				case 85:
					if (isFacingRight()) {
						startFrame = 4846;
						endFrame = 4852;
						takeOffFrame = startFrame;
					} else {
						startFrame = 4458;
						endFrame = 4465;
						takeOffFrame = startFrame;
					}
					hitFrame = 1;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					setFlags(4);
					setFlags(1048576);
					setFlags(1024);
					actionState = 85;
					stage.selectedBone.worldMatrix.values[12] = 0.2F;
					break;
				case 86:
					if (isFacingRight()) {
						startFrame = 4875;
						endFrame = 4880;
						takeOffFrame = startFrame;
					} else {
						startFrame = 4488;
						endFrame = 4494;
						takeOffFrame = startFrame;
					}
					hitFrame = 1;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					setFlags(4);
					setFlags(1048576);
					setFlags(1024);
					actionState = 86;
					stage.selectedBone.worldMatrix.values[12] = 0.2F;
					break;
				case 87:
					if (isFacingRight()) {
						startFrame = 5009;
						endFrame = 5021;
						takeOffFrame = startFrame;
					} else {
						startFrame = 4949;
						endFrame = 4960;
						takeOffFrame = startFrame;
					}
					// Actions 87 to 90 deal no damage and set flag 512 instead of 256.
					attackPower = 0.0F;
					hitFrame = 6;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					setFlags(512);
					actionState = 87;
					stage.selectedBone.worldMatrix.values[12] = 0.2F;
					break;
				case 88:
					if (isFacingRight()) {
						startFrame = 5022;
						endFrame = 5033;
						takeOffFrame = startFrame;
					} else {
						startFrame = 4963;
						endFrame = 4973;
						takeOffFrame = startFrame;
					}
					attackPower = 0.0F;
					hitFrame = 6;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					setFlags(512);
					actionState = 88;
					stage.selectedBone.worldMatrix.values[12] = 0.2F;
					break;
				case 89:
					if (isFacingRight()) {
						startFrame = 5038;
						endFrame = 5048;
						takeOffFrame = startFrame;
					} else {
						startFrame = 4977;
						endFrame = 4988;
						takeOffFrame = startFrame;
					}
					attackPower = 0.0F;
					hitFrame = 7;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					setFlags(512);
					actionState = 89;
					stage.selectedBone.worldMatrix.values[12] = 0.2F;
					break;
				case 90:
					if (isFacingRight()) {
						startFrame = 5052;
						endFrame = 5063;
						takeOffFrame = startFrame;
					} else {
						startFrame = 4992;
						endFrame = 5003;
						takeOffFrame = startFrame;
					}
					attackPower = 0.0F;
					hitFrame = 5;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					setFlags(512);
					actionState = 90;
					stage.selectedBone.worldMatrix.values[12] = 0.2F;
					break;
				case 91:
					if (isFacingRight()) {
						startFrame = 5189;
						endFrame = 5204;
						takeOffFrame = startFrame;
					} else {
						startFrame = 5113;
						endFrame = 5125;
						takeOffFrame = startFrame;
					}
					attackPower = 30.0F * damageScale;
					hitFrame = 5;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed *= speedScaleBase;
					setFlags(1);
					setFlags(256);
					actionState = 91;
					break;
				case 92:
					if (isFacingRight()) {
						startFrame = 5205;
						endFrame = 5217;
						takeOffFrame = startFrame;
					} else {
						startFrame = 5128;
						endFrame = 5140;
						takeOffFrame = startFrame;
					}
					attackPower = 25.0F * damageScale;
					hitFrame = 5;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = speedScaleBase * 0.7F;
					setFlags(1);
					setFlags(256);
					actionState = 92;
					break;
				case 93:
					if (isFacingRight()) {
						startFrame = 5661;
						endFrame = 5673;
						takeOffFrame = startFrame;
					} else {
						startFrame = 5252;
						endFrame = 5264;
						takeOffFrame = startFrame;
					}
					hitFrame = 5;
					prevProgress = 0.0F;
					progress = 0.0F;
					attackPower = 15.0F * damageScale;
					speed = speedScaleBase * 0.7F;
					setFlags(1);
					setFlags(256);
					// Actions 93 to 111 store the requested id, so a remapped request keeps its
					// original id here.
					actionState = state;
					break;
				case 94:
					if (isFacingRight()) {
						startFrame = 5676;
						endFrame = 5688;
						takeOffFrame = startFrame;
					} else {
						startFrame = 5267;
						endFrame = 5279;
						takeOffFrame = startFrame;
					}
					attackPower = 10.0F * damageScale;
					hitFrame = 5;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = speedScaleBase * 0.7F;
					setFlags(1);
					setFlags(256);
					actionState = state;
					break;
				case 95:
					if (isFacingRight()) {
						startFrame = 5691;
						endFrame = 5703;
						takeOffFrame = startFrame;
					} else {
						startFrame = 5282;
						endFrame = 5294;
						takeOffFrame = startFrame;
					}
					attackPower = 20.0F * damageScale;
					hitFrame = 5;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = speedScaleBase * 0.7F;
					setFlags(1);
					setFlags(256);
					actionState = state;
					break;
				case 96:
					if (isFacingRight()) {
						startFrame = 5705;
						endFrame = 5719;
						takeOffFrame = startFrame;
					} else {
						startFrame = 5297;
						endFrame = 5309;
						takeOffFrame = startFrame;
					}
					attackPower = 15.0F * damageScale;
					hitFrame = 5;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = speedScaleBase * 0.7F;
					setFlags(1);
					setFlags(256);
					actionState = state;
					break;
				case 97:
					if (isFacingRight()) {
						startFrame = 5720;
						endFrame = 5739;
						takeOffFrame = startFrame;
					} else {
						startFrame = 5312;
						endFrame = 5330;
						takeOffFrame = startFrame;
					}
					attackPower = 25.0F * damageScale;
					hitFrame = 5;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = speedScaleBase * 0.7F;
					setFlags(1);
					setFlags(256);
					actionState = state;
					break;
				case 98:
					if (isFacingRight()) {
						startFrame = 5741;
						endFrame = 5753;
						takeOffFrame = startFrame;
					} else {
						startFrame = 5332;
						endFrame = 5344;
						takeOffFrame = startFrame;
					}
					attackPower = 30.0F * damageScale;
					hitFrame = 5;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = speedScaleBase * 0.7F;
					setFlags(1);
					setFlags(256);
					actionState = state;
					break;
				case 99:
					if (isFacingRight()) {
						startFrame = 5772;
						endFrame = 5782;
						takeOffFrame = startFrame;
					} else {
						startFrame = 5362;
						endFrame = 5374;
						takeOffFrame = startFrame;
					}
					attackPower = 25.0F * damageScale;
					hitFrame = 5;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = speedScaleBase * 0.7F;
					setFlags(1);
					setFlags(256);
					actionState = state;
					break;
				case 100:
					if (isFacingRight()) {
						startFrame = 5786;
						endFrame = 5798;
						takeOffFrame = startFrame;
					} else {
						startFrame = 5377;
						endFrame = 5389;
						takeOffFrame = startFrame;
					}
					attackPower = 25.0F * damageScale;
					hitFrame = 5;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = speedScaleBase * 0.7F;
					setFlags(1);
					setFlags(256);
					actionState = state;
					break;
				case 101:
					if (isFacingRight()) {
						startFrame = 5801;
						endFrame = 5811;
						takeOffFrame = startFrame;
					} else {
						startFrame = 5393;
						endFrame = 5405;
						takeOffFrame = startFrame;
					}
					attackPower = 25.0F * damageScale;
					hitFrame = 5;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = speedScaleBase * 0.7F;
					setFlags(1);
					setFlags(256);
					actionState = state;
					break;
				case 102:
					if (isFacingRight()) {
						startFrame = 5816;
						endFrame = 5828;
						takeOffFrame = startFrame;
					} else {
						startFrame = 5407;
						endFrame = 5419;
						takeOffFrame = startFrame;
					}
					attackPower = 30.0F * damageScale;
					hitFrame = 5;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = speedScaleBase * 0.7F;
					setFlags(1);
					setFlags(256);
					actionState = state;
					break;
				case 103:
					if (isFacingRight()) {
						startFrame = 5861;
						endFrame = 5883;
						takeOffFrame = startFrame;
					} else {
						startFrame = 5452;
						endFrame = 5474;
						takeOffFrame = startFrame;
					}
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = 0.7F;
					setFlags(1);
					actionState = state;
					break;
				case 104:
					if (isFacingRight()) {
						startFrame = 5886;
						endFrame = 5908;
						takeOffFrame = startFrame;
					} else {
						startFrame = 5477;
						endFrame = 5499;
						takeOffFrame = startFrame;
					}
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = 0.7F;
					setFlags(1);
					setFlags(32);
					actionState = state;
					break;
				case 105:
					if (isFacingRight()) {
						startFrame = 5911;
						endFrame = 5924;
						takeOffFrame = startFrame;
					} else {
						startFrame = 5502;
						endFrame = 5515;
						takeOffFrame = startFrame;
					}
					attackPower = 35.0F * damageScale;
					hitFrame = 5;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = speedScaleBase * 0.7F;
					setFlags(1);
					setFlags(256);
					actionState = state;
					break;
				case 106:
					if (isFacingRight()) {
						startFrame = 5941;
						endFrame = 5954;
						takeOffFrame = startFrame;
					} else {
						startFrame = 5532;
						endFrame = 5545;
						takeOffFrame = startFrame;
					}
					attackPower = 60.0F * damageScale;
					hitFrame = 6;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = speedScaleBase * 0.7F;
					setFlags(1);
					setFlags(256);
					actionState = 106;
					break;
				case 107:
					if (isFacingRight()) {
						startFrame = 5554;
						endFrame = 5561;
						takeOffFrame = startFrame;
					} else {
						startFrame = 5547;
						endFrame = 5554;
						takeOffFrame = startFrame;
					}
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = 0.7F;
					setFlags(4);
					setFlags(1);
					actionState = state;
					break;
				case 108:
					if (isFacingRight()) {
						startFrame = 5560;
						endFrame = 5569;
						takeOffFrame = startFrame;
					} else {
						startFrame = 5554;
						endFrame = 5560;
						takeOffFrame = startFrame;
					}
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = 0.7F;
					setFlags(4);
					setFlags(1);
					actionState = state;
					break;
				case 109:
					if (isFacingRight()) {
						startFrame = 6016;
						endFrame = 6036;
						takeOffFrame = startFrame;
					} else {
						startFrame = 5607;
						endFrame = 5626;
						takeOffFrame = startFrame;
					}
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = 0.7F;
					setFlags(32);
					actionState = state;
					break;
				case 110:
					if (isBoosted()) {
						if (isFacingRight()) {
							startFrame = 5632;
							endFrame = 5657;
							takeOffFrame = startFrame;
						} else {
							startFrame = 5223;
							endFrame = 5248;
							takeOffFrame = startFrame;
						}
					} else {
						// Unboosted 110 reuses action 4's frames but keeps id 110.
						startFrame = 1380;
						endFrame = 1430;
						takeOffFrame = startFrame;
						clearFlags(64);
					}
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = 0.7F;
					actionState = state;
					break;
				case 111:
					startFrame = 5756;
					endFrame = 5762;
					takeOffFrame = startFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = 0.7F;
					setFlags(1);
					actionState = state;
					break;
				case 112:
					if (isFacingRight()) {
						startFrame = 6108;
						endFrame = 6133;
						takeOffFrame = startFrame;
					} else {
						startFrame = 6041;
						endFrame = 6066;
						takeOffFrame = startFrame;
					}
					attackPower = 60.0F * damageScale;
					hitFrame = 7;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = speedScaleBase * 0.7F;
					setFlags(1);
					setFlags(256);
					actionState = 112;
					break;
				case 113:
					if (isBoosted()) {
						if (isFacingRight()) {
							startFrame = 6136;
							endFrame = 6152;
							takeOffFrame = startFrame;
						} else {
							startFrame = 6069;
							endFrame = 6085;
							takeOffFrame = startFrame;
						}
						speed = 0.5F;
					} else {
						startFrame = 1466;
						endFrame = 1491;
						takeOffFrame = startFrame;
						speed = 1.5F;
					}
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					setFlags(512);
					actionState = state;
					break;
				case 114:
					if (isFacingRight()) {
						startFrame = 6157;
						endFrame = 6169;
						takeOffFrame = startFrame;
					} else {
						startFrame = 6090;
						endFrame = 6102;
						takeOffFrame = startFrame;
					}
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = 0.5F;
					setFlags(1);
					actionState = 114;
					break;
				case 115:
					if (isFacingRight()) {
						startFrame = 194;
						endFrame = 229;
						takeOffFrame = endFrame;
					} else {
						startFrame = 123;
						endFrame = 158;
						takeOffFrame = endFrame;
					}
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					clearFlags(64);
					actionState = 115;
					break;
				case 116:
					if (isFacingRight()) {
						startFrame = 229;
						endFrame = 264;
						takeOffFrame = endFrame;
					} else {
						startFrame = 158;
						endFrame = 193;
						takeOffFrame = endFrame;
					}
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					clearFlags(64);
					actionState = 116;
					break;
				case 117:
					startFrame = 354;
					endFrame = 392;
					takeOffFrame = startFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(1);
					actionState = 117;
					break;
				// Actions 118 to 129 use low frame numbers, and several store another id: 118 and
				// 125 become 4, 119 and 126 become 2, 120 and 127 become 1, 123 becomes 38, 124
				// becomes 41, 128 becomes 56 and 129 becomes 47.
				case 118:
					startFrame = 1;
					endFrame = 31;
					takeOffFrame = startFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = 0.1F;
					actionState = 4;
					break;
				case 119:
					startFrame = 36;
					endFrame = 95;
					takeOffFrame = startFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = 1.0F;
					actionState = 2;
					break;
				case 120:
					startFrame = 99;
					endFrame = 151;
					takeOffFrame = startFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = 1.0F;
					actionState = 1;
					break;
				case 121:
					startFrame = 157;
					endFrame = 187;
					takeOffFrame = startFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = 0.5F;
					actionState = 121;
					break;
				case 122:
					startFrame = 1435;
					endFrame = 1465;
					takeOffFrame = startFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = 0.5F;
					actionState = 122;
					break;
				case 123:
					startFrame = 192;
					endFrame = 212;
					takeOffFrame = startFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(4);
					setFlags(1);
					actionState = 38;
					break;
				case 124:
					startFrame = 192;
					endFrame = 212;
					takeOffFrame = startFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					setFlags(4);
					setFlags(1);
					actionState = 41;
					break;
				case 125:
					startFrame = 1435;
					endFrame = 1465;
					takeOffFrame = startFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = 0.5F;
					actionState = 4;
					break;
				case 126:
					startFrame = 0;
					endFrame = 60;
					takeOffFrame = startFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = 0.7F;
					actionState = 2;
					break;
				case 127:
					startFrame = 0;
					endFrame = 60;
					takeOffFrame = startFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = 1.0F;
					actionState = 1;
					break;
				case 128:
					startFrame = 1435;
					endFrame = 1465;
					takeOffFrame = startFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = 0.5F;
					actionState = 56;
					break;
				case 129:
					startFrame = 1435;
					endFrame = 1465;
					takeOffFrame = startFrame;
					prevProgress = 0.0F;
					progress = 0.0F;
					speed = 0.5F;
					actionState = 47;
					break;
				case 130:
					// Action 130 needs the ground and sets flag 64, so swipes during it pick the
					// follow-up attacks or throw.
					if (isOnGround()) {
						startFrame = 865;
						endFrame = 872;
						takeOffFrame = startFrame;
						prevProgress = 0.0F;
						progress = 0.0F;
						setFlags(64);
						setFlags(4);
						setFlags(1);
						actionState = 130;
					}
					break;
				// Unknown ids keep the old frame range and actionState, with the flags already
				// cleared.
				default:
					break;
			}
		}
	}

	/**
	 * Keeps the player out of walls and starts climbs over obstacles in front.
	 */
	protected final void resolveCollisions() {
		// Set only when the front wall pushed the player back; only then can a climb start below.
		boolean pushedOffWall = false;
		if (frontSensor.hit != 0) {
			// Facing right the wall lies at lower z, so z is kept at least 0.4 above it; facing
			// left, at least 0.4 below. E.g. facing left with a wall at 5.0 and z 4.8, z becomes
			// 4.6.
			if (hasFlag(2) && stage.selectedBone.worldMatrix.values[14] - 0.4F < frontSensor.position.z) {
				stage.selectedBone.worldMatrix.values[14] = frontSensor.position.z + 0.4F;
				pushedOffWall = true;
			} else if (!hasFlag(2) && stage.selectedBone.worldMatrix.values[14] + 0.4F > frontSensor.position.z) {
				stage.selectedBone.worldMatrix.values[14] = frontSensor.position.z - 0.4F;
				pushedOffWall = true;
			}
			// A front hit on a mesh of category 13 stops all further checks here, including
			// climbing.
			if (frontSensor.hitMesh.category == 13) {
				return;
			}
		}
		// The back sensor pushes only with flag 32 or after a move toward the player's back this
		// frame, and keeps a gap of 0.2.
		boolean movedBackFacingLeft = !hasFlag(2) && stage.selectedBone.worldMatrix.values[14] < lastPosition.z;
		boolean movedBackFacingRight = hasFlag(2) && stage.selectedBone.worldMatrix.values[14] > lastPosition.z;
		if (backSensor.hit != 0 && (hasFlag(32) || movedBackFacingLeft || movedBackFacingRight)) {
			if (!hasFlag(2) && backSensor.position.z + 0.2F > stage.selectedBone.worldMatrix.values[14]) {
				stage.selectedBone.worldMatrix.values[14] = backSensor.position.z + 0.2F;
			} else if (hasFlag(2) && stage.selectedBone.worldMatrix.values[14] + 0.2F > backSensor.position.z) {
				stage.selectedBone.worldMatrix.values[14] = backSensor.position.z - 0.2F;
			}
		}
		// With no wall in front, sinking below the floor restores the position from lastPosition.
		if (frontSensor.hit == 0 && stage.selectedBone.worldMatrix.values[13] < floorSensor.position.y) {
			stage.selectedBone.worldMatrix.values[13] = lastPosition.y;
			stage.selectedBone.worldMatrix.values[14] = lastPosition.z;
		}
		// During locked actions 10 and 27, coming within 0.95 of the head sensor's height starts
		// 26. Losing the front wall starts 35 and puts the bone 1.0 below stage.maxY, keeping its
		// offset from getPlayerY.
		if (hasFlag(1)) {
			switch (actionState) {
				case 10:
				case 27:
					if (lastPosition.y >= headSensor.position.y - 0.95F) {
						changeState(26);
						break;
					}
					if (frontSensor.hit == 0) {
						changeState(35);
						float playerY = getPlayerY();
						float maxY = stage.maxY;
						float boneOffset = stage.selectedBone.worldMatrix.values[13] - playerY;
						stage.selectedBone.worldMatrix.values[13] = boneOffset + maxY - 1.0F;
					}
					break;
				// Action 30 moves on to 31 once the ceiling sensor loses its hit.
				case 30:
					if (!isAtCeiling()) {
						changeState(31);
					}
					break;
				default:
					break;
			}
		}
		// Climbs start only when unboosted, outside flag-8 and flag-16 actions, and not during a
		// flag-128 action unless it also has 65536.
		if (!isBoosted() && !hasFlag(8) && !hasFlag(16) && (!hasFlag(128) || hasFlag(65536))) {
			// charHeight spans from the floor hit to the head sensor hit; climbHeight spans from
			// the player's height to the head sensor hit.
			float charHeight = headSensor.position.y - floorSensor.position.y;
			if (frontSensor.hit != 0 && pushedOffWall && charHeight > 0.5F) {
				float playerY = getPlayerY();
				float climbHeight = headSensor.position.y - playerY;
				float boxHeight = headSensor.position.y;
				// Above 2.5 and 2.0 the player starts 27 and is lifted to at least 0.98 above the
				// floor.
				if (charHeight > 2.5F && climbHeight > 2.0F) {
					changeState(27);
					if (stage.selectedBone.worldMatrix.values[13] - 0.98F < floorSensor.position.y) {
						stage.selectedBone.worldMatrix.values[13] = floorSensor.position.y + 0.98F;
					}
				} else {
					// Pick a climb animation by the obstacle height
					float boneOffset = stage.selectedBone.worldMatrix.values[13] - playerY;
					// Each band sets the bone so the obstacle top is the band's step above the
					// player, e.g. climbHeight 1.75 picks 44 and a height of top - 1.7 plus the
					// offset. Bands of 1.6 and up call enterState, lower ones changeState, and
					// below 0.5 nothing starts.
					if (climbHeight >= 2.0F) {
						enterState(9);
						stage.selectedBone.worldMatrix.values[13] = boneOffset + boxHeight - 2.0F;
					} else if (climbHeight >= 1.9F) {
						enterState(42);
						stage.selectedBone.worldMatrix.values[13] = boneOffset + boxHeight - 1.9F;
					} else if (climbHeight >= 1.8F) {
						enterState(43);
						stage.selectedBone.worldMatrix.values[13] = boneOffset + boxHeight - 1.8F;
					} else if (climbHeight >= 1.7F) {
						enterState(44);
						stage.selectedBone.worldMatrix.values[13] = boneOffset + boxHeight - 1.7F;
					} else if (climbHeight >= 1.6F) {
						enterState(45);
						stage.selectedBone.worldMatrix.values[13] = boneOffset + boxHeight - 1.6F;
					} else if (climbHeight >= 1.3F) {
						stage.selectedBone.worldMatrix.values[13] = boneOffset + boxHeight - 1.3F;
						changeState(32);
					} else if (climbHeight >= 1.2F) {
						stage.selectedBone.worldMatrix.values[13] = boneOffset + boxHeight - 1.2F;
						changeState(33);
					} else if (climbHeight >= 1.1F) {
						stage.selectedBone.worldMatrix.values[13] = boneOffset + boxHeight - 1.1F;
						changeState(34);
					} else if (climbHeight >= 1.0F) {
						stage.selectedBone.worldMatrix.values[13] = boneOffset + boxHeight - 1.0F;
						changeState(35);
					} else if (climbHeight >= 0.9F) {
						stage.selectedBone.worldMatrix.values[13] = boneOffset + boxHeight - 0.9F;
						changeState(36);
					} else if (climbHeight < 0.9F && climbHeight >= 0.8F) {
						stage.selectedBone.worldMatrix.values[13] = boneOffset + boxHeight - 0.8F;
						changeState(37);
					} else if (climbHeight < 0.8F && climbHeight >= 0.5F) {
						stage.selectedBone.worldMatrix.values[13] = boneOffset + boxHeight - 0.5F;
						changeState(28);
					}
				}
			}
		}
	}

	/**
	 * Scales health, energy, damage and timing by the difficulty level.
	 */
	public void setDifficulty(int val) {
		// -1 is read as level 1.
		if (val == -1) {
			val = 1;
		}
		level = val;
		// Below level 5 the maxima grow by 10, otherwise by 20, and health and energy refill to
		// them.
		if (val < 5) {
			maxHealth += 10.0F;
			maxEnergy += 10.0F;
		} else {
			maxHealth += 20.0F;
			maxEnergy += 20.0F;
		}
		health = maxHealth;
		energy = maxEnergy;
		// At level 3: damageScale 1.1, speedScaleBase 0.8, and baseReactionDelay and
		// baseRecoveryDelay each fall by 0.12, to 0.28.
		damageScale = 0.8F + val / 10.0F;
		speedScaleBase = 0.65F + 0.05F * val;
		baseReactionDelay -= val * 0.040000003F;
		reactionDelay = baseReactionDelay;
		baseRecoveryDelay -= val * 0.040000003F;
		recoveryDelay = baseRecoveryDelay;
	}

	/**
	 * Handles projectiles of the active weapon that hit something.
	 */
	protected final void resolveHits() {
		if (activeItem < slots.size) {
			// Reads the probes that stepParticles queued. A probe with a hit freezes its
			// projectile (counter 1) at the hit point and calls its hitListener when one is set.
			for (int i = 0; i < slots.slots[activeItem].item.maxParticles; i++) {
				if ((slots.slots[activeItem].item.particles[i].flags & 2) != 0) {
					Camera projectile = slots.slots[activeItem].item.particles[i];
					if ((projectile.counter & 1) == 0 && (projectile.flags & 2) != 0) {
						// facing keeps the thrower's length, so the pushes below take its unit
						float unit = 1.0F / (float) Math.sqrt(projectile.facing.y * projectile.facing.y + projectile.facing.z * projectile.facing.z);
						switch (projectile.kind) {
							case 1:
								if (projectile.probe.hit != 0) {
									// Timer 290 leaves 10 steps before stepParticles expires the
									// projectile. Hits on category 4 or 8 use 298 here and 295 for
									// kind 2, and nudge 0.05 along z.
									projectile.timer = 290;
									if (projectile.probe.hitMesh.category == 4 || projectile.probe.hitMesh.category == 8) {
										projectile.timer = 298;
										projectile.probe.position.z += projectile.facing.z * unit * 0.05F;
									}
									projectile.transform.setTranslationVector(projectile.probe.position);
									projectile.counter = 1;
									if (projectile.hitListener != null) {
										projectile.hitListener.onHit(projectile, projectile.probe);
									}
								}
								break;
							case 2:
								if (projectile.probe.hit != 0) {
									projectile.timer = 290;
									if (projectile.probe.hitMesh.category == 4 || projectile.probe.hitMesh.category == 8) {
										projectile.timer = 295;
										projectile.probe.position.z += projectile.facing.z * unit * 0.05F;
									}
									projectile.transform.setTranslationVector(projectile.probe.position);
									projectile.counter = 1;
									if (projectile.hitListener != null) {
										projectile.hitListener.onHit(projectile, projectile.probe);
									}
								}
								break;
							case 0:
							case 3:
								if (projectile.probe.hit != 0) {
									projectile.timer = 290;
									if (projectile.probe.hitMesh.category != 4 && projectile.probe.hitMesh.category != 8) {
										// Other surfaces push kinds 0 and 3 along z by
										// throwOrigin.y. E.g. facing.y 3 and facing.z 4 give unit
										// 0.2, so the push is 0.8 * throwOrigin.y.
										projectile.probe.position.z += projectile.facing.z * unit * throwOrigin.y;
									} else {
										projectile.timer = 295;
										projectile.probe.position.z += projectile.facing.z * unit * 0.05F;
									}
									projectile.transform.setTranslationVector(projectile.probe.position);
									projectile.counter = 1;
									if (projectile.hitListener != null) {
										projectile.hitListener.onHit(projectile, projectile.probe);
									}
								}
								break;
							case 5:
								if (projectile.probe.hit != 0) {
									// Kind 5 is pushed along all three facing axes by
									// throwOrigin.y, still scaled by the y–z unit, and always gets
									// timer 299, leaving one step.
									if (projectile.probe.hitMesh.category != 4 && projectile.probe.hitMesh.category != 8) {
										projectile.probe.position.x += projectile.facing.x * unit * throwOrigin.y;
										projectile.probe.position.y += projectile.facing.y * unit * throwOrigin.y;
										projectile.probe.position.z += projectile.facing.z * unit * throwOrigin.y;
									} else {
										projectile.probe.position.z += projectile.facing.z * unit * 0.05F;
									}
									projectile.transform.setTranslationVector(projectile.probe.position);
									projectile.counter = 1;
									projectile.timer = 299;
									if (projectile.hitListener != null) {
										projectile.hitListener.onHit(projectile, projectile.probe);
									}
								}
								break;
							default:
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * Dead once health is zero or below, or once updateState has added stage state 2.
	 */
	public boolean isAlive() {
		return !hasState(2) && health > 0.0F;
	}
}
