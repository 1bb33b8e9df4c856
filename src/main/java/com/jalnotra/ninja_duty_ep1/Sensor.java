package com.jalnotra.ninja_duty_ep1;

public final class Sensor {
	public int kind = 0;		// キャラの種別
	public Mesh hitMesh = null;	// 親
	public int hitMeshCount = 0;		// 子供の数
	public Mesh[] hitMeshes = new Mesh[3];	// 子供へのリンク
	/**
	 * position and target are final; reset zeroes them in place and keeps the same Vec3 objects.
	 */
	public final Vec3 position = new Vec3();	// 位置
	/**
	 * reset restores this same starting value of 100000.
	 */
	public float maxDistance = 100000.0F;
	/**
	 * TouchDownUpdater treats any non-zero hit as a contact and then reads position and hitMesh.
	 */
	public int hit = 0;		// 経過フレーム
	public boolean active = false;
	public float radius = 0.0F;
	public final Vec3 start = new Vec3();
	public final Vec3 offset = new Vec3();
	public final Vec3 target = new Vec3();
	float startRaise = 0;
	public boolean flag = false;

	public Object userData = null;

	public Quaternion rotation = new Quaternion();		// クォータニオン

	/**
	 * reset leaves start and offset untouched, and clears rotation to all zeros rather than to
	 * the identity quaternion.
	 */
	public final void reset() {
		kind = 0;
		hitMesh = null;
		position.set(0.0F, 0.0F, 0.0F);
		maxDistance = 100000.0F;
		hit = 0;
		target.set(0.0F, 0.0F, 0.0F);
		active = false;
		radius = 0.0F;
		startRaise = 0.0F;
		userData = null;
		rotation.set(0.0F, 0.0F, 0.0F, 0.0F);
		flag = false;
		// Exactly three hit mesh slots are cleared, matching the fixed size of hitMeshes;
		// hitMeshCount goes back to zero with them.
		hitMeshes[0] = null;
		hitMeshes[1] = null;
		hitMeshes[2] = null;
		hitMeshCount = 0;
	}
}
