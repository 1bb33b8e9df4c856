package com.jalnotra.ninja_duty_ep1;

public final class PlayerCharacter extends NinjaPlayer {

	private Vec3 scratch = new Vec3();

	PlayerCharacter(CollisionSweeper world) {
		super();
		// Health, energy and their maximums all start at the same value, 190.
		this.attachWorld(world, 8);
		health = 190;
		maxHealth = 190;
		energy = 190;
		maxEnergy = 190;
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
			swipeDeadX = 0.2f * xMul * yMul;
			swipeNearX = 0.4f * xMul * yMul;
			swipeDeadY = 0.2f * xMul * yMul;
			swipeNearY = 0.4f * xMul * yMul;
			// The dead zone requires both offsets to be below the thresholds; a gesture that
			// passes in one axis is handled further down.
			if (Math.abs(x) < swipeDeadX && Math.abs(y) < swipeDeadY) {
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
				if (x < -swipeDeadX && y < swipeDeadY && y > -swipeDeadY) {
					direction = 1;
				}
				else if (x > swipeDeadX && y < swipeDeadY && y > -swipeDeadY) {
					direction = 1;
				}
				else if (x < -swipeDeadX && y > swipeDeadY) {
					direction = 2;
				}
				else if (x > swipeDeadX && y > swipeDeadY) {
					direction = 2;
				}
				else if (x < -swipeDeadX && y < -swipeDeadY) {
					direction = 3;
				}
				else if (x > swipeDeadX && y < -swipeDeadY) {
					direction = 3;
				}
				else {
					// Gestures where |x| does not exceed swipeDeadX while |y| does end up here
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
	public final boolean update(boolean press, boolean aiming, float fps, float delta) {
		if (super.hasState(0x02) || super.hasState(0x04)) {
			return false;
		}
		stepParticles(delta);
		// Переход к следующему кадру анимации
		prevProgress = progress;
		// With flag 0x800, inside the frame window from windowStart to windowStart + windowLength,
		// the animation speed is additionally multiplied by windowSpeed.
		if (super.hasFlag(0x00000800) && progress >= windowStart && progress <= windowStart + windowLength) {
			progress += speed * fps * windowSpeed;
		}
		else {
			progress += speed * fps;
		}
		// Holding: once hitFrame is reached, progress is rolled back to the previous value while
		// the corresponding input holds.
		if (super.hasFlag(0x00000200) && aiming && progress >= hitFrame) {
			// удерживаем анимацию на месте
			progress = prevProgress;
		}
		if (super.hasFlag(0x00008000) && press && progress >= hitFrame) {
			// удерживаем анимацию на месте
			progress = prevProgress;
		}
		super.checkRespawn();
		// Progress is reset before the listener is called, so the handler sees the animation at
		// its start.
		if (progress + startFrame >= endFrame) {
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
		stage.selectedBone.worldMatrix.getTranslation(lastPosition);
		groundOffset = stage.animate(progress, prevProgress, startFrame, this, listener);
		// коллизия со стенами
		sideSensor.reset();
		sideSensor.radius = 0.8f;
		sideSensor.kind = 11;
		sideSensor.userData = this;
		sideSensor.rotation.set(1, 0, 0, 1);
		sweeper.trace.add(sideSensor);
		// коллизия с полом
		floorSensor.reset();
		floorSensor.kind = 4;
		floorSensor.userData = stage;
		floorSensor.rotation.set(0, 1, 0, 1);			// зелёный
		stage.selectedBone.worldMatrix.getTranslation(floorSensor.start);
		floorSensor.offset.x = 0;
		floorSensor.offset.y = 0;
		floorSensor.offset.z = 0;
		floorSensor.target.set(
				floorSensor.start.x,
				floorSensor.start.y - 100,
				floorSensor.start.z);
		if (super.hasFlag(0x00010000)) {
			floorSensor.startRaise = 1.2f;
		}
		else {
			floorSensor.startRaise = 0.9f;
		}
		sweeper.trace.add(floorSensor);
		// коллизия с потолком
		headSensor.reset();
		headSensor.kind = 4;
		headSensor.userData = stage;
		headSensor.rotation.set(0, 0, 1, 1);		// синий
		headSensor.start.set(lastPosition);
		headSensor.offset.x = 0;
		headSensor.offset.y = 0;
		// Flag 0x20 inverts the meaning of flag 0x02 for the rotation sign, so the sensor points
		// the same way as the character.
		if (super.hasFlag(0x20)) {
			if (!super.hasFlag(0x02)) {
				headSensor.offset.z = -1;
			}
			else {
				headSensor.offset.z = 1;
			}
		}
		else {
			if (super.hasFlag(0x02)) {
				headSensor.offset.z = -1;
			}
			else {
				headSensor.offset.z = 1;
			}
		}
		headSensor.target.set(
				lastPosition.x,
				lastPosition.y - 100,
				lastPosition.z);
		// While the hazard sensor has a hit, the ceiling sensor is shortened to the gap up to the
		// hit point minus 0.5; otherwise it is 10 long.
		if (upperSensor.hit != 0) {
			headSensor.startRaise = upperSensor.position.y - lastPosition.y - 0.5f;
		}
		else {
			headSensor.startRaise = 10;
		}
		sweeper.trace.add(headSensor);
		upperSensor.reset();
		upperSensor.kind = 1;
		upperSensor.userData = stage;
		upperSensor.rotation.set(0, 1, 1, 1);
		upperSensor.start.set(lastPosition.x, lastPosition.y, lastPosition.z);
		upperSensor.target.set(lastPosition.x, lastPosition.y + 10.1f, lastPosition.z);
		sweeper.trace.add(upperSensor);
		stateSensor.reset();
		stateSensor.kind = 5;
		stateSensor.userData = stage;
		stateSensor.rotation.set(1, 0, 1, 1);		// сиреневый
		stateSensor.start.set(0, lastPosition.y, lastPosition.z);
		stateSensor.offset.x = 0;
		stateSensor.offset.y = 0;
		if (super.hasFlag(0x20)) {
			if (!super.hasFlag(0x02)) {
				stateSensor.offset.z = -0.4f;
			}
			else {
				stateSensor.offset.z = 0.4f;
			}
		}
		else {
			if (super.hasFlag(0x02)) {
				stateSensor.offset.z = -0.4f;
			}
			else {
				stateSensor.offset.z = 0.4f;
			}
		}
		stateSensor.target.set(0, lastPosition.y + 2.1f, lastPosition.z);
		stateSensor.startRaise = 0;
		sweeper.trace.add(stateSensor);
		// коллизия с объектами спереди
		frontSensor.reset();
		frontSensor.kind = 1;
		frontSensor.userData = stage;
		frontSensor.rotation.set(1, 0.2f, 0.2f, 1);		// красный
		// With flags 0x08 or 0x10000, the front sensor is cast at height stage.minY instead of the
		// character's height.
		if (super.hasFlag(0x08) || super.hasFlag(0x00010000)) {
			frontSensor.start.set(lastPosition.x, stage.minY, lastPosition.z);
			frontSensor.target.set(
					stage.selectedBone.worldMatrix.values[12],
					stage.minY,
					super.hasFlag(0x02) ? stage.selectedBone.worldMatrix.values[14] - 1 : stage.selectedBone.worldMatrix.values[14] + 1);

		}
		else {
			frontSensor.start.set(lastPosition.x, lastPosition.y, lastPosition.z);
			frontSensor.target.set(
					stage.selectedBone.worldMatrix.values[12],
					stage.selectedBone.worldMatrix.values[13],
					super.hasFlag(0x02) ? stage.selectedBone.worldMatrix.values[14] - 1 : stage.selectedBone.worldMatrix.values[14] + 1);
		}
		frontSensor.offset.set(0, 0, 0);
		frontSensor.startRaise = 0;
		sweeper.trace.add(frontSensor);
		// коллизия с объектами сзади
		backSensor.reset();
		backSensor.kind = 1;
		backSensor.userData = stage;
		backSensor.rotation.set(0.8f, 0.8f, 0.3f, 1);		// оливковый
		backSensor.start.set(
				stage.selectedBone.worldMatrix.values[12],
				stage.selectedBone.worldMatrix.values[13],
				super.hasFlag(0x02) ? stage.selectedBone.worldMatrix.values[14] - 0.2f : stage.selectedBone.worldMatrix.values[14] + 0.2f);
		backSensor.target.set(
				lastPosition.x,
				lastPosition.y,
				super.hasFlag(0x02) ? lastPosition.z + 1 : lastPosition.z - 1);
		backSensor.offset.set(0, 0, 0);
		backSensor.startRaise = 0;
		sweeper.trace.add(backSensor);
		return true;
	}

// -----------------------------------------------------------------------------------

	/** Физический шаг персонажа */
	public final void step(float fps) {
		// Inactive states 0x02 and 0x04 skip physics, just as they skip update.
		if (super.hasState(0x02) || super.hasState(0x04)) {
			return;
		}
		resolveHits();
		updatePhysics(fps);
		resolveCollisions();
	}

// #############################################################################################################################################

}
