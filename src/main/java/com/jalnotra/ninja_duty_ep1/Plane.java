package com.jalnotra.ninja_duty_ep1;

public final class Plane {
	float normalX = 0;
	float normalY = 0;
	float normalZ = 0;
	float offset = 0;

	Plane() {
		super();
		normalX = 0;
		normalY = 0;
		normalZ = 0;
		offset = 0;
	}

	/**
	 * Signed distance; it equals true distance only after normalizing.
	 */
	public final float distanceTo(Vec3 point) {
		return normalX * point.x + normalY * point.y + normalZ * point.z + offset;
	}

	private Plane(Plane other) {
		super();
		normalX = other.normalX;
		normalY = other.normalY;
		normalZ = other.normalZ;
		offset = other.offset;
	}

	/**
	 * Normalizes this plane in place and returns a copy; a zero normal is left unchanged. The
	 * offset is scaled with the normal, so the plane stays where it was.
	 */
	final Plane normalized() {
		if (normalX == 0 && normalY == 0 && normalZ == 0) {
			return new Plane(this);
		} else {
			float magnitude = 1 / (float) Math.sqrt(normalX * normalX + normalY * normalY + normalZ * normalZ);
			normalX *= magnitude;
			normalY *= magnitude;
			normalZ *= magnitude;
			offset *= magnitude;
			return new Plane(this);
		}
	}
}
