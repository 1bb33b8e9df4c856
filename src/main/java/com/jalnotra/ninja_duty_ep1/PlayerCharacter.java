package com.jalnotra.ninja_duty_ep1;

public final class PlayerCharacter extends NinjaPlayer {

	private Vec3 scratch = new Vec3();

	PlayerCharacter(CollisionSweeper world) {
		super();
		// The bounce, hit epsilon and air time fields all start at the same value, 190.
		this.attachWorld(world, 8);
		bounceSpeed = 190;
		hitEpsilonX = 190;
		airTime = 190;
		hitEpsilonY = 190;
	}

// -----------------------------------------------------------------------------------

	/**
	 * Обработка жестов по экрану.
	 *
	 * @param x смещение жеста по x
	 * @param y смещение жеста по y
	 * @param speed скорость движения пальца
	 * @param push true - нажатие
	 * @param xMul коэфициент приведения к ширине экрана
	 * @param yMul коэфициент приведения к высоте экрана
	 */
	public final void handleInput(float x, float y, float speed, boolean push, float xMul, float yMul) {
		// обрабатываем только нажатие, направленное не туда, куда смотрит персонаж
		if (push && !((x > 0 && isFacingRight()) || (x < 0 && !isFacingRight()))) {
			// Thresholds are scaled by the product of both screen factors, so the dead zone and
			// dash zones follow the screen size; the near zones are twice the dash thresholds.
			dashThreshX = 0.2f * xMul * yMul;
			zoneNear = 0.4f * xMul * yMul;
			dashThreshYLow = 0.2f * xMul * yMul;
			zoneNearY = 0.4f * xMul * yMul;
			// The dead zone requires both offsets to be below the thresholds; a gesture that
			// passes in one axis is handled further down.
			if (Math.abs(x) < dashThreshX && Math.abs(y) < dashThreshYLow) {
				// мёртвая зона - ничего не делаем
				;
			}
			else if (!isBoosted()) {
				enterState(8);
			}
			else if (Math.abs(speed) > 2.5f) {
				// слишком резкое движение пальца
				enterState(8);
			}
			else {
				// определение направления жеста
				int direction = 0;
				// A horizontal gesture in either direction counts as direction 1; only the sign of
				// y separates 2 from 3, and the sign of x is ignored.
				if (x < -dashThreshX && y < dashThreshYLow && y > -dashThreshYLow) {
					direction = 1;
				}
				else if (x > dashThreshX && y < dashThreshYLow && y > -dashThreshYLow) {
					direction = 1;
				}
				else if (x < -dashThreshX && y > dashThreshYLow) {
					direction = 2;
				}
				else if (x > dashThreshX && y > dashThreshYLow) {
					direction = 2;
				}
				else if (x < -dashThreshX && y < -dashThreshYLow) {
					direction = 3;
				}
				else if (x > dashThreshX && y < -dashThreshYLow) {
					direction = 3;
				}
				else {
					// Gestures where |x| does not exceed dashThreshX while |y| does end up here
					// and cause no state change.
					return;	// не в зоне быстрой реакции
				}
				switch (direction) {
				case 1:		// горизонтальный жест
					// When switching between states 0x57, 0x58 and 0x59, flag 0x01 is cleared
					// before entering the new one; repeating the same state does not clear it.
					if (actionState == 0x57 || actionState == 0x59) {
						clearFlags(0x01);
						enterState(0x58);
					}
					else {
						enterState(0x58);
					}
					break;
				case 2:		// диагональ с положительным y
					if (actionState == 0x58 || actionState == 0x59) {
						clearFlags(0x01);
						enterState(0x57);
					}
					else {
						enterState(0x57);
					}
					break;
				case 3:		// диагональ с отрицательным y
					if (actionState == 0x57 || actionState == 0x58) {
						clearFlags(0x01);
					}
					enterState(0x59);
					break;
				}
			}
		}
	}

// -----------------------------------------------------------------------------------

	/**
	 * Шаг анимации персонажа и выброс сенсоров коллизии с игровым миром.
	 *
	 * @return false, если персонаж неактивен или завершившаяся анимация не сменила состояние
	 */
	public final boolean update(boolean press, boolean update, float fps, float delta) {
		if (super.hasState(0x02) || super.hasState(0x04)) {
			return false;
		}
		stepParticles(delta);
		// Переход к следующему кадру анимации
		prevProgress = progress;
		// With flag 0x800, inside the frame window from moveMode to moveMode + moveFrames, the
		// animation speed is additionally multiplied by moveSpeed.
		if (super.hasFlag(0x00000800) && progress >= moveMode && progress <= moveMode + moveFrames) {
			progress += speed * fps * moveSpeed;
		}
		else {
			progress += speed * fps;
		}
		// Holding: once comboCount is reached, progress is rolled back to the previous value while
		// the corresponding input holds.
		if (super.hasFlag(0x00000200) && update && progress >= comboCount) {
			// удерживаем анимацию на месте
			progress = prevProgress;
		}
		if (super.hasFlag(0x00008000) && press && progress >= comboCount) {
			// удерживаем анимацию на месте
			progress = prevProgress;
		}
		super.checkRespawn();
		// Progress is reset before the listener is called, so the handler sees the animation at
		// its start.
		if (progress + animStart >= animEnd) {
			// анимация закончена
			progress = 0.0f;
			prevProgress = 0.0f;
			stage.selectedBone.worldMatrix.values[12] = 0;
			// анимация закончена - событие
			if (endListener != null) {
				endListener.onEvent(this, endData);
			}
			// A return here skips building the sensors for this frame.
			if ((super.hasFlag(0x01) || super.hasFlag(0x80) || super.hasFlag(0x80000)) && !updateState()) {
				return false;
			}
		}
		// Releasing input returns the character to state 4; state 39 has its own exit into 40.
		if (!press && !super.hasFlag(0x100) && actionState != 4 && !super.hasFlag(0x00040000)) {
			switch (actionState) {
			case 39:
				super.enterState(40);
				break;
			default:
				super.enterState(4);
				break;
			}
		}
		stage.selectedBone.worldMatrix.getTranslation(position);
		landingOffset = stage.animate(progress, prevProgress, animStart, this, listener);
		// коллизия со стенами
		wallSensor.reset();
		wallSensor.radius = 0.8f;
		wallSensor.state = 11;
		wallSensor.owner = this;
		wallSensor.color.set(1, 0, 0, 1);
		world.stage.add(wallSensor);
		// коллизия с полом
		groundSensor.reset();
		groundSensor.state = 4;
		groundSensor.owner = stage;
		groundSensor.color.set(0, 1, 0, 1);			// зелёный
		stage.selectedBone.worldMatrix.getTranslation(groundSensor.position);
		groundSensor.rotation.x = 0;
		groundSensor.rotation.y = 0;
		groundSensor.rotation.z = 0;
		groundSensor.anchor.set(
				groundSensor.position.x,
				groundSensor.position.y - 100,
				groundSensor.position.z);
		if (super.hasFlag(0x00010000)) {
			groundSensor.scale = 1.2f;
		}
		else {
			groundSensor.scale = 0.9f;
		}
		world.stage.add(groundSensor);
		// коллизия с потолком
		ceilingSensor.reset();
		ceilingSensor.state = 4;
		ceilingSensor.owner = stage;
		ceilingSensor.color.set(0, 0, 1, 1);		// синий
		ceilingSensor.position.set(position);
		ceilingSensor.rotation.x = 0;
		ceilingSensor.rotation.y = 0;
		// Flag 0x20 inverts the meaning of flag 0x02 for the rotation sign, so the sensor points
		// the same way as the character.
		if (super.hasFlag(0x20)) {
			if (!super.hasFlag(0x02)) {
				ceilingSensor.rotation.z = -1;
			}
			else {
				ceilingSensor.rotation.z = 1;
			}
		}
		else {
			if (super.hasFlag(0x02)) {
				ceilingSensor.rotation.z = -1;
			}
			else {
				ceilingSensor.rotation.z = 1;
			}
		}
		ceilingSensor.anchor.set(
				position.x,
				position.y - 100,
				position.z);
		// While the hazard sensor has a hit, the ceiling sensor is shortened to the gap up to the
		// hit point minus 0.5; otherwise it is 10 long.
		if (hazardSensor.invMatrix != 0) {
			ceilingSensor.scale = hazardSensor.end.y - position.y - 0.5f;
		}
		else {
			ceilingSensor.scale = 10;
		}
		world.stage.add(ceilingSensor);
		hazardSensor.reset();
		hazardSensor.state = 1;
		hazardSensor.owner = stage;
		hazardSensor.color.set(0, 1, 1, 1);
		hazardSensor.position.set(position.x, position.y, position.z);
		hazardSensor.anchor.set(position.x, position.y + 10.1f, position.z);
		world.stage.add(hazardSensor);
		stateSensor.reset();
		stateSensor.state = 5;
		stateSensor.owner = stage;
		stateSensor.color.set(1, 0, 1, 1);		// сиреневый
		stateSensor.position.set(0, position.y, position.z);
		stateSensor.rotation.x = 0;
		stateSensor.rotation.y = 0;
		if (super.hasFlag(0x20)) {
			if (!super.hasFlag(0x02)) {
				stateSensor.rotation.z = -0.4f;
			}
			else {
				stateSensor.rotation.z = 0.4f;
			}
		}
		else {
			if (super.hasFlag(0x02)) {
				stateSensor.rotation.z = -0.4f;
			}
			else {
				stateSensor.rotation.z = 0.4f;
			}
		}
		stateSensor.anchor.set(0, position.y + 2.1f, position.z);
		stateSensor.scale = 0;
		world.stage.add(stateSensor);
		// коллизия с объектами спереди
		frontSensor.reset();
		frontSensor.state = 1;
		frontSensor.owner = stage;
		frontSensor.color.set(1, 0.2f, 0.2f, 1);		// красный
		// With flags 0x08 or 0x10000, the front sensor is cast at height stage.grid instead of the
		// character's height.
		if (super.hasFlag(0x08) || super.hasFlag(0x00010000)) {
			frontSensor.position.set(position.x, stage.grid, position.z);
			frontSensor.anchor.set(
					stage.selectedBone.worldMatrix.values[12],
					stage.grid,
					super.hasFlag(0x02) ? stage.selectedBone.worldMatrix.values[14] - 1 : stage.selectedBone.worldMatrix.values[14] + 1);

		}
		else {
			frontSensor.position.set(position.x, position.y, position.z);
			frontSensor.anchor.set(
					stage.selectedBone.worldMatrix.values[12],
					stage.selectedBone.worldMatrix.values[13],
					super.hasFlag(0x02) ? stage.selectedBone.worldMatrix.values[14] - 1 : stage.selectedBone.worldMatrix.values[14] + 1);
		}
		frontSensor.rotation.set(0, 0, 0);
		frontSensor.scale = 0;
		world.stage.add(frontSensor);
		// коллизия с объектами сзади
		backSensor.reset();
		backSensor.state = 1;
		backSensor.owner = stage;
		backSensor.color.set(0.8f, 0.8f, 0.3f, 1);		// оливковый
		backSensor.position.set(
				stage.selectedBone.worldMatrix.values[12],
				stage.selectedBone.worldMatrix.values[13],
				super.hasFlag(0x02) ? stage.selectedBone.worldMatrix.values[14] - 0.2f : stage.selectedBone.worldMatrix.values[14] + 0.2f);
		backSensor.anchor.set(
				position.x,
				position.y,
				super.hasFlag(0x02) ? position.z + 1 : position.z - 1);
		backSensor.rotation.set(0, 0, 0);
		backSensor.scale = 0;
		world.stage.add(backSensor);
		return true;
	}

// -----------------------------------------------------------------------------------

	/** Физический шаг персонажа */
	public final void step(float fps) {
		// Inactive states 0x02 and 0x04 skip physics, just as they skip update.
		if (super.hasState(0x02) || super.hasState(0x04)) {
			return;
		}
		applyParticleForces();
		updatePhysics(fps);
		resolveCollisions();
	}

// #############################################################################################################################################

}
