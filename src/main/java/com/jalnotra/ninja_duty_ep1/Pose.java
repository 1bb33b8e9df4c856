/*
 * A position plus an orientation quaternion (qx, qy, qz, qw). toMatrix writes both into a
 * Matrix4's 16-value array, with rotation in the upper 3x3 and translation in elements 12–14.
 * slerp blends the orientations of two poses into this one and leaves position untouched. setFrom
 * copies a Quaternion's orientation and resets position to the origin.
 */
package com.jalnotra.ninja_duty_ep1;

public final class Pose {
	public final Vec3 position = new Vec3();
	public float qx = 0;
	public float qy = 0;
	public float qz = 0;
	public float qw = 0;

	public final void toMatrix(final Matrix4 m) {
		m.values[3] = 0.0F;
		m.values[7] = 0.0F;
		m.values[11] = 0.0F;
		m.values[15] = 1.0F;
		m.values[12] = position.x;
		m.values[13] = position.y;
		m.values[14] = position.z;
		final float tx = qx + qx;	// 軸ベクトルを2倍
		final float ty = qy + qy;
		final float tz = qz + qz;
		final float xx = qx * tx;
		final float yy = qy * ty;
		final float zz = qz * tz;
		// For a unit quaternion these entries form its rotation matrix; doubling the axis first
		// lets each term take one multiply, e.g. values[0] = 1 - 2qy² - 2qz².
		m.values[0] = 1.0F - yy - zz;
		m.values[5] = 1.0F - xx - zz;
		m.values[10] = 1.0F - xx - yy;
		final float ayz = qy * tz;
		final float bzx = tx * -qw;
		m.values[9] = ayz + bzx;
		m.values[6] = ayz - bzx;
		final float azx = qx * tz;
		final float byx = ty * -qw;
		m.values[2] = azx + byx;
		m.values[8] = azx - byx;
		final float axy = qx * ty;
		final float bzy = -qw * tz;
		m.values[4] = axy + bzy;
		m.values[1] = axy - bzy;
	}

	public final void slerp(final Pose p1, final Pose p2, final float ti) {
	    // クォータニオンをベクトルとみなしたときの p1,p2 の内積(交角の余弦)を計算
		float cosomega = p1.qw * p2.qw + p1.qx * p2.qx + p1.qy * p2.qy + p1.qz * p2.qz;

		// At |cos| = 1 the angle is 0, so sin(omega) would be 0 and the divisions below would
		// divide by zero; copying p1 avoids that.
		if (Math.abs(cosomega) >= 1.0F) {
			// 補間できない場合は p1 をそのまま使う
			qx = p1.qx;
			qy = p1.qy;
			qz = p1.qz;
			qw = p1.qw;
		}
		else if (cosomega < 0.0F) {
		    // p1 と p2 の交角が 90 度を越える場合は反転する
			final float omega = (float)Math.acos( -cosomega );
			final float sinom = (float)Math.sin( omega );
			// With ti = 0, scalePQ = sin(omega)/sin(omega) = 1 and scaleQ = 0, so the result is
			// p1; ti = 1 gives the reverse.
			final float scalePQ = (float)Math.sin( (1.0F - ti) * omega ) / sinom;
			final float scaleQ = (float)Math.sin( omega * ti ) / sinom;
			qx = p1.qx * scalePQ - p2.qx * scaleQ;
			qy = p1.qy * scalePQ - p2.qy * scaleQ;
			qz = p1.qz * scalePQ - p2.qz * scaleQ;
			qw = p1.qw * scalePQ - scaleQ * p2.qw;
		}
		else {
			// 交角が 90 度以内の場合
			final float omega = (float)Math.acos( cosomega );
			final float sinom = (float)Math.sin( omega );
			final float scalePQ = (float)Math.sin( (1.0F - ti) * omega ) / sinom;
			final float scaleQ = (float)Math.sin( omega * ti ) / sinom;
			qx = p1.qx * scalePQ + p2.qx * scaleQ;
			qy = p1.qy * scalePQ + p2.qy * scaleQ;
			qz = p1.qz * scalePQ + p2.qz * scaleQ;
			qw = scaleQ * p2.qw + p1.qw * scalePQ;
		}
	}

	public final void setFrom(final Quaternion q) {
		qx = q.x;
		qy = q.y;
		qz = q.z;
		qw = q.w;
		// Zeroing position makes toMatrix produce a pure rotation after this call.
		position.x = 0.0F;
		position.y = 0.0F;
		position.z = 0.0F;
	}
}
