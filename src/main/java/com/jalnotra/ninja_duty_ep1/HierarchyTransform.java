/*
 * Composes a mesh's world matrix with those of all its owners and writes the product into a matrix
 * the caller supplies. applyHierarchy starts from the mesh's own matrix and walks the owner links
 * upward. At each step it multiplies the running result on the right by the next owner's matrix,
 * so a mesh with owner A, whose owner is B, yields mesh × A × B. The 16 values are read as
 * row-major, at index row*4+col. Each step builds its result in the shared scratch matrix and then
 * copies it back, so one instance must not run two calls at once.
 */
package com.jalnotra.ninja_duty_ep1;

public final class HierarchyTransform {
    /**
     * Holds each product while it is built, because writing straight into matrix would overwrite
     * entries that later sums of the same step still read.
     */
    private final Matrix4 scratch = new Matrix4();
    private final Matrix4 spare = new Matrix4();

    /**
     * The walk stops at the first mesh whose owner is null; a mesh with no owner gets just a copy
     * of its own worldMatrix.
     */
    public final void applyHierarchy(Matrix4 matrix, Mesh mesh) {
        // Seeds the product with the mesh's own transform, which stays leftmost in the chain.
        matrix.copyFrom(mesh.worldMatrix);

        for (Mesh node = mesh; node.owner != null; node = node.owner) {
            // Entry r*4+c is row r of the running matrix dotted with column c of the owner's
            // matrix; for example, entry 1 multiplies values 0 to 3 by owner entries 1, 5, 9 and
            // 13.
            scratch.values[0] = matrix.values[0] * node.owner.worldMatrix.values[0] + matrix.values[1] * node.owner.worldMatrix.values[4] + matrix.values[2] * node.owner.worldMatrix.values[8] + matrix.values[3] * node.owner.worldMatrix.values[12];
            scratch.values[1] = matrix.values[0] * node.owner.worldMatrix.values[1] + matrix.values[1] * node.owner.worldMatrix.values[5] + matrix.values[2] * node.owner.worldMatrix.values[9] + matrix.values[3] * node.owner.worldMatrix.values[13];
            scratch.values[2] = matrix.values[0] * node.owner.worldMatrix.values[2] + matrix.values[1] * node.owner.worldMatrix.values[6] + matrix.values[2] * node.owner.worldMatrix.values[10] + matrix.values[3] * node.owner.worldMatrix.values[14];
            scratch.values[3] = matrix.values[0] * node.owner.worldMatrix.values[3] + matrix.values[1] * node.owner.worldMatrix.values[7] + matrix.values[2] * node.owner.worldMatrix.values[11] + matrix.values[3] * node.owner.worldMatrix.values[15];
            scratch.values[4] = matrix.values[4] * node.owner.worldMatrix.values[0] + matrix.values[5] * node.owner.worldMatrix.values[4] + matrix.values[6] * node.owner.worldMatrix.values[8] + matrix.values[7] * node.owner.worldMatrix.values[12];
            scratch.values[5] = matrix.values[4] * node.owner.worldMatrix.values[1] + matrix.values[5] * node.owner.worldMatrix.values[5] + matrix.values[6] * node.owner.worldMatrix.values[9] + matrix.values[7] * node.owner.worldMatrix.values[13];
            scratch.values[6] = matrix.values[4] * node.owner.worldMatrix.values[2] + matrix.values[5] * node.owner.worldMatrix.values[6] + matrix.values[6] * node.owner.worldMatrix.values[10] + matrix.values[7] * node.owner.worldMatrix.values[14];
            scratch.values[7] = matrix.values[4] * node.owner.worldMatrix.values[3] + matrix.values[5] * node.owner.worldMatrix.values[7] + matrix.values[6] * node.owner.worldMatrix.values[11] + matrix.values[7] * node.owner.worldMatrix.values[15];
            scratch.values[8] = matrix.values[8] * node.owner.worldMatrix.values[0] + matrix.values[9] * node.owner.worldMatrix.values[4] + matrix.values[10] * node.owner.worldMatrix.values[8] + matrix.values[11] * node.owner.worldMatrix.values[12];
            scratch.values[9] = matrix.values[8] * node.owner.worldMatrix.values[1] + matrix.values[9] * node.owner.worldMatrix.values[5] + matrix.values[10] * node.owner.worldMatrix.values[9] + matrix.values[11] * node.owner.worldMatrix.values[13];
            scratch.values[10] = matrix.values[8] * node.owner.worldMatrix.values[2] + matrix.values[9] * node.owner.worldMatrix.values[6] + matrix.values[10] * node.owner.worldMatrix.values[10] + matrix.values[11] * node.owner.worldMatrix.values[14];
            scratch.values[11] = matrix.values[8] * node.owner.worldMatrix.values[3] + matrix.values[9] * node.owner.worldMatrix.values[7] + matrix.values[10] * node.owner.worldMatrix.values[11] + matrix.values[11] * node.owner.worldMatrix.values[15];
            scratch.values[12] = matrix.values[12] * node.owner.worldMatrix.values[0] + matrix.values[13] * node.owner.worldMatrix.values[4] + matrix.values[14] * node.owner.worldMatrix.values[8] + matrix.values[15] * node.owner.worldMatrix.values[12];
            scratch.values[13] = matrix.values[12] * node.owner.worldMatrix.values[1] + matrix.values[13] * node.owner.worldMatrix.values[5] + matrix.values[14] * node.owner.worldMatrix.values[9] + matrix.values[15] * node.owner.worldMatrix.values[13];
            scratch.values[14] = matrix.values[12] * node.owner.worldMatrix.values[2] + matrix.values[13] * node.owner.worldMatrix.values[6] + matrix.values[14] * node.owner.worldMatrix.values[10] + matrix.values[15] * node.owner.worldMatrix.values[14];
            scratch.values[15] = matrix.values[12] * node.owner.worldMatrix.values[3] + matrix.values[13] * node.owner.worldMatrix.values[7] + matrix.values[14] * node.owner.worldMatrix.values[11] + matrix.values[15] * node.owner.worldMatrix.values[15];
            // Copies the finished product back so the next owner up multiplies the updated result.
            System.arraycopy(scratch.values, 0, matrix.values, 0, 16);
        }

    }
}
