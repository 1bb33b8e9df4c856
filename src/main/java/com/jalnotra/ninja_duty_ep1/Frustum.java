package com.jalnotra.ninja_duty_ep1;

final class Frustum {
	/** Ближняя ограничивающая плоскость отсечения */
	public Plane nearPlane = new Plane();

	/** Дальняя ограничивающая плоскость отсечения */
	public Plane farPlane = new Plane();

	/** Положение задней ограничивающей плоскости в пространстве */
	public final void setFar(float value) {
		farPlane.offset = value;
	}

	/** Боковая левая ограничивающая плоскость */
	public final Plane leftPlane = new Plane();

	/** Боковая правая ограничивающая плоскость */
	public final Plane rightPlane = new Plane();

	/** Боковая верхняя ограничивающая плоскость */
	public final Plane topPlane = new Plane();

	/** Боковая нижняя ограничивающая плоскость */
	public final Plane bottomPlane = new Plane();

	/** Текущее положение центра сферы */
	final Vec3 center = new Vec3(0.0f);

// #############################################################################################################################################

	/** Проверка видимости сферы с указанным радиусом, центр которой задан сдвигом матрицы model. */
	final boolean isSphereVisible(float modelView[], float radius, float model[]) {
		// Only the translation of model is used; the sphere's centre is placed into view space by
		// modelView.
		center.set(0, 0, 0);
		// элементы 12, 13, 14 матрицы - сдвиг
		center.z = modelView[2] * model[12] + modelView[6] * model[13] + modelView[10] * model[14] + modelView[14];
		// ближняя и дальняя плоскость
		if ((-center.z) + radius < -nearPlane.offset || (-center.z) - radius > farPlane.offset) {
			return false;
		}
		// левая и правая плоскость
		center.x = modelView[0] * model[12] + modelView[4] * model[13] + modelView[8] * model[14] + modelView[12];
		// The side planes are tested only in x-z; a signed distance greater than the radius means
		// the sphere is wholly outside.
		if ((center.x * leftPlane.normalX + (-center.z) * leftPlane.normalZ) > radius || (center.x * rightPlane.normalX + (-center.z) * rightPlane.normalZ) > radius) {
			return false;
		}
		// нижняя плоскость
		center.y = modelView[1] * model[12] + modelView[5] * model[13] + modelView[9] * model[14] + modelView[13];
		// Only the bottom plane is tested; topPlane is not consulted here.
		if ((center.y * bottomPlane.normalY + (-center.z) * bottomPlane.normalZ) > radius) {
			return false;
		}
		return true;
	}

// #############################################################################################################################################

}
