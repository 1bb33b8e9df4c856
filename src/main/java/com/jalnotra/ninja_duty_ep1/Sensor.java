package com.jalnotra.ninja_duty_ep1;

public final class Sensor {
	public int kind = 0;		// キャラの種別
	public Mesh parent = null;	// 親
	public int count = 0;		// 子供の数
	public Mesh[] children = new Mesh[3];	// 子供へのリンク
	public final Vec3 position = new Vec3();	// 位置
	public float maxDistance = 100000.0F;
	public int frame = 0;		// 経過フレーム
	public boolean active = false;
	public float speed = 0.0F;
	public final Vec3 velocity = new Vec3();
	public final Vec3 force = new Vec3();
	public final Vec3 target = new Vec3();
	float timer = 0;
	public boolean flag = false;

	public Object userData = null;

	public Quaternion rotation = new Quaternion();		// クォータニオン

	/**
	 * reset leaves velocity and force untouched, and clears rotation to all zeros rather than to
	 * the identity quaternion.
	 */
	public final void reset() {
		kind = 0;
		parent = null;
		position.set(0.0F, 0.0F, 0.0F);
		maxDistance = 100000.0F;
		frame = 0;
		target.set(0.0F, 0.0F, 0.0F);
		active = false;
		speed = 0.0F;
		timer = 0.0F;
		userData = null;
		rotation.set(0.0F, 0.0F, 0.0F, 0.0F);
		flag = false;
		// Exactly three child slots are cleared, matching the fixed size of children; count goes
		// back to zero with them.
		children[0] = null;
		children[1] = null;
		children[2] = null;
		count = 0;
	}
}
