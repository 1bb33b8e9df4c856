package com.jalnotra.ninja_duty_ep1;

/**
 * Mesh with an attachment index, an attached mesh and its own matrix; it always gets a collision box, skin
 * and texture slots.
 */
final class ChildMesh extends Mesh {
    public int index = -1;
    public Mesh attachedMesh = null;
    public final Matrix4 matrix = new Matrix4();

    ChildMesh() {
        super(false, false);
    }
}
