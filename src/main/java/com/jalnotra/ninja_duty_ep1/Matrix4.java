/*
 * Stores 4x4 float transforms as 16-element arrays in column-major order: elements 4c to 4c+3 form
 * column c, elements 12 to 14 hold the translation, and transformPoint computes M·(x, y, z, 1).
 * Instance methods edit or copy one matrix's translation or upper-left 3x3 block in place. The
 * static methods compute into a destination: multiply and multiplyIntoArray form right·left, so
 * left acts on a point first, and multiplyAffine does the same without translation. The rotate
 * methods blend pairs of rows or columns by an angle's cosine and sine. Most static methods write
 * the destination while still reading their inputs, so the destination must not share storage with
 * any input.
 */
package com.jalnotra.ninja_duty_ep1;

public final class Matrix4 {
    /**
     * setIdentity and the constructor copy from this array, and it is public and mutable, so its
     * contents must stay the identity or every later reset inherits the change.
     */
    public static final float[] IDENTITY = new float[]{
            1.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f
    };

    public static final float[] ZERO = new float[]{
            0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f
    };

    /**
     * The reference is final but the elements are public, so any holder can change the matrix; the
     * length is always 16.
     */
    public final float[] values;

    /**
     * New matrices start as the identity because setIdentity runs right after the array is
     * allocated.
     */
    Matrix4() {
        values = new float[16];
        setIdentity();
    }

    public final void setIdentity() {
        System.arraycopy(IDENTITY, 0, values, 0, 16);
    }

    /**
     * Only the translation column changes; the 3x3 block and elements 3, 7, 11 and 15 keep their
     * values, so a rotation set earlier survives.
     */
    public final void setTranslation(float x, float y, float z) {
        values[12] = x;
        values[13] = y;
        values[14] = z;
    }

    /**
     * All 16 elements are copied; System.arraycopy gives the right result even when other is this
     * matrix.
     */
    public final void copyFrom(Matrix4 other) {
        System.arraycopy(other.values, 0, values, 0, 16);
    }

    public final void getTranslation(Vec3 dest) {
        dest.set(values[12], values[13], values[14]);
    }

    /**
     * The offset is added straight to elements 12 to 14, so it moves along the unrotated axes: a
     * matrix turned 90 degrees about z still moves along x when given (1, 0, 0).
     */
    public final void translate(float x, float y, float z) {
        values[12] += x;
        values[13] += y;
        values[14] += z;
    }

    /**
     * Copies only the 3x3 block (0-2, 4-6, 8-10); elements 3, 7, 11, 15 and the translation stay,
     * so together with copyTranslation it can assemble one matrix from two sources.
     */
    public final void copyRotation(Matrix4 other) {
        values[0] = other.values[0];
        values[1] = other.values[1];
        values[2] = other.values[2];
        values[4] = other.values[4];
        values[5] = other.values[5];
        values[6] = other.values[6];
        values[8] = other.values[8];
        values[9] = other.values[9];
        values[10] = other.values[10];
    }

    public final void setTranslationVector(Vec3 v) {
        values[12] = v.x;
        values[13] = v.y;
        values[14] = v.z;
    }

    public final void copyTranslation(Matrix4 other) {
        values[12] = other.values[12];
        values[13] = other.values[13];
        values[14] = other.values[14];
    }

    public final void translateBy(Vec3 v) {
        values[12] += v.x;
        values[13] += v.y;
        values[14] += v.z;
    }

    /**
     * Blends the first column (elements 0-3) with the second (4-7) and copies the last two columns
     * unchanged. Because dest.values[0..3] are written before elements 4-7 read src.values[0..3],
     * dest must not be src.
     */
    public static void rotateX90(Matrix4 dest, Matrix4 src) {
        // The angle is PI / 2 rounded to float precision.
        final float r = (float) Math.cos(1.5707963705062866);
        // The float angle is slightly above the true half pi, so r is a tiny negative number near
        // -4.37e-8 rather than exactly zero, and each result keeps a trace of the other column.
        final float s = (float) Math.sin(1.5707963705062866);

        // With r near 0 and s = 1, the new first column is about minus the old second column and
        // the new second column is about the old first column.
        dest.values[0] = r * src.values[0] + -s * src.values[4];
        dest.values[1] = r * src.values[1] + -s * src.values[5];
        dest.values[2] = r * src.values[2] + -s * src.values[6];
        dest.values[3] = r * src.values[3] + -s * src.values[7];

        dest.values[4] = s * src.values[0] + r * src.values[4];
        dest.values[5] = s * src.values[1] + r * src.values[5];
        dest.values[6] = s * src.values[2] + r * src.values[6];
        dest.values[7] = s * src.values[3] + r * src.values[7];

        // The 1.0F factors change no value; these eight elements are plain copies.
        dest.values[8] = 1.0F * src.values[8];
        dest.values[9] = 1.0F * src.values[9];
        dest.values[10] = 1.0F * src.values[10];
        dest.values[11] = 1.0F * src.values[11];

        dest.values[12] = 1.0F * src.values[12];
        dest.values[13] = 1.0F * src.values[13];
        dest.values[14] = 1.0F * src.values[14];
        dest.values[15] = 1.0F * src.values[15];
    }

    /**
     * Blends rows 1 and 2 (the y and z entries) inside every column, which left-multiplies src by
     * a rotation about the x axis. Each pair writes dest[4k+1] before reading src[4k+1] again, so
     * dest must not be src.
     */
    public static void rotateX(Matrix4 dest, Matrix4 src, float rad) {
        final float c = (float) Math.cos(rad);
        final float s = (float) Math.sin(rad);

        dest.values[0] = 1.0F * src.values[0];
        // Example with rad = pi/2, so c = 0 and s = 1: a column holding (x, y, z, w) becomes (x,
        // z, -y, w).
        dest.values[1] = c * src.values[1] + s * src.values[2];
        dest.values[2] = -s * src.values[1] + c * src.values[2];
        dest.values[3] = 1.0F * src.values[3];

        dest.values[4] = 1.0F * src.values[4];
        dest.values[5] = c * src.values[5] + s * src.values[6];
        dest.values[6] = -s * src.values[5] + c * src.values[6];
        dest.values[7] = 1.0F * src.values[7];

        dest.values[8] = 1.0F * src.values[8];
        dest.values[9] = c * src.values[9] + s * src.values[10];
        dest.values[10] = -s * src.values[9] + c * src.values[10];
        dest.values[11] = 1.0F * src.values[11];

        dest.values[12] = 1.0F * src.values[12];
        // The translation column is blended too, so the matrix's position is also turned about the
        // x axis through the origin.
        dest.values[13] = c * src.values[13] + s * src.values[14];
        dest.values[14] = -s * src.values[13] + c * src.values[14];
        dest.values[15] = 1.0F * src.values[15];
    }

    /**
     * Element 4i+j of dest is the sum over k of left[4i+k] times right[4k+j], which in
     * column-major terms is right·left, so left's transform acts first. Example: right scales by 2
     * on the diagonal and left translates by (1, 0, 0); dest[12] = 1 * 2 = 2, so the translation
     * is scaled. dest must be neither operand, since early results are read back for later
     * elements.
     */
    public static void multiply(Matrix4 dest, Matrix4 right, Matrix4 left) {
        dest.values[0] = left.values[0] * right.values[0] + left.values[1] * right.values[4] + left.values[2] * right.values[8] + left.values[3] * right.values[12];
        dest.values[1] = left.values[0] * right.values[1] + left.values[1] * right.values[5] + left.values[2] * right.values[9] + left.values[3] * right.values[13];
        dest.values[2] = left.values[0] * right.values[2] + left.values[1] * right.values[6] + left.values[2] * right.values[10] + left.values[3] * right.values[14];
        dest.values[3] = left.values[0] * right.values[3] + left.values[1] * right.values[7] + left.values[2] * right.values[11] + left.values[3] * right.values[15];
        dest.values[4] = left.values[4] * right.values[0] + left.values[5] * right.values[4] + left.values[6] * right.values[8] + left.values[7] * right.values[12];
        dest.values[5] = left.values[4] * right.values[1] + left.values[5] * right.values[5] + left.values[6] * right.values[9] + left.values[7] * right.values[13];
        dest.values[6] = left.values[4] * right.values[2] + left.values[5] * right.values[6] + left.values[6] * right.values[10] + left.values[7] * right.values[14];
        dest.values[7] = left.values[4] * right.values[3] + left.values[5] * right.values[7] + left.values[6] * right.values[11] + left.values[7] * right.values[15];
        dest.values[8] = left.values[8] * right.values[0] + left.values[9] * right.values[4] + left.values[10] * right.values[8] + left.values[11] * right.values[12];
        dest.values[9] = left.values[8] * right.values[1] + left.values[9] * right.values[5] + left.values[10] * right.values[9] + left.values[11] * right.values[13];
        dest.values[10] = left.values[8] * right.values[2] + left.values[9] * right.values[6] + left.values[10] * right.values[10] + left.values[11] * right.values[14];
        dest.values[11] = left.values[8] * right.values[3] + left.values[9] * right.values[7] + left.values[10] * right.values[11] + left.values[11] * right.values[15];
        dest.values[12] = left.values[12] * right.values[0] + left.values[13] * right.values[4] + left.values[14] * right.values[8] + left.values[15] * right.values[12];
        dest.values[13] = left.values[12] * right.values[1] + left.values[13] * right.values[5] + left.values[14] * right.values[9] + left.values[15] * right.values[13];
        dest.values[14] = left.values[12] * right.values[2] + left.values[13] * right.values[6] + left.values[14] * right.values[10] + left.values[15] * right.values[14];
        dest.values[15] = left.values[12] * right.values[3] + left.values[13] * right.values[7] + left.values[14] * right.values[11] + left.values[15] * right.values[15];
    }

    /**
     * Gives m1's translation minus m2's; for translations (5, 1, 0) and (2, 1, 4) the result is
     * (3, 0, -4). The 3x3 blocks are not read.
     */
    public static void translationDifference(Vec3 dest, Matrix4 m1, Matrix4 m2) {
        dest.x = m1.values[12] - m2.values[12];
        dest.y = m1.values[13] - m2.values[13];
        dest.z = m1.values[14] - m2.values[14];
    }

    /**
     * The point's w is taken as 1 and elements 3, 7, 11 and 15 are never read, so no perspective
     * divide happens. dest must not be p, because dest.x is written before p.x is read for y and
     * z.
     */
    public static void transformPoint(Vec3 dest, Matrix4 m, Vec3 p) {
        dest.x = p.x * m.values[0] + p.y * m.values[4] + p.z * m.values[8] + m.values[12];
        dest.y = p.x * m.values[1] + p.y * m.values[5] + p.z * m.values[9] + m.values[13];
        dest.z = p.x * m.values[2] + p.y * m.values[6] + p.z * m.values[10] + m.values[14];
    }

    // Fills a fixed orthographic-style projection matrix.
    public static void setDefaultProjection(float[] m) {
        // All sixteen elements are written, in row order (0, 4, 8, 12 is the first row), so m
        // needs length at least 16 and its earlier contents do not matter.
        m[0] = 0.18181819F;
        m[4] = 0.0F;
        m[8] = 0.0F;
        m[12] = -0.0F;

        m[1] = 0.0F;
        m[5] = 0.13333334F;
        m[9] = 0.0F;
        m[13] = -0.0F;

        m[2] = 0.0F;
        m[6] = 0.0F;
        // Depth maps linearly: a point at z = 0 lands at -1.0833334, and one at z = -2 lands at
        // about -1.0 (0.083333336 - 1.0833334).
        m[10] = -0.041666668F;
        m[14] = -1.0833334F;

        // The last row is (0, 0, 0, 1), so w stays 1 and x and y are only scaled.
        m[3] = 0.0F;
        m[7] = 0.0F;
        m[11] = 0.0F;
        m[15] = 1.0F;
    }

    /**
     * Produces the same right·left product as multiply but stores it in out[offset] to out[offset
     * + 15], so out needs at least offset + 16 elements and must not be the values array of either
     * operand.
     */
    public static void multiplyIntoArray(float[] out, int offset, Matrix4 right, Matrix4 left) {
        out[offset + 0] = left.values[0] * right.values[0] + left.values[1] * right.values[4] + left.values[2] * right.values[8] + left.values[3] * right.values[12];
        out[offset + 1] = left.values[0] * right.values[1] + left.values[1] * right.values[5] + left.values[2] * right.values[9] + left.values[3] * right.values[13];
        out[offset + 2] = left.values[0] * right.values[2] + left.values[1] * right.values[6] + left.values[2] * right.values[10] + left.values[3] * right.values[14];
        out[offset + 3] = left.values[0] * right.values[3] + left.values[1] * right.values[7] + left.values[2] * right.values[11] + left.values[3] * right.values[15];
        out[offset + 4] = left.values[4] * right.values[0] + left.values[5] * right.values[4] + left.values[6] * right.values[8] + left.values[7] * right.values[12];
        out[offset + 5] = left.values[4] * right.values[1] + left.values[5] * right.values[5] + left.values[6] * right.values[9] + left.values[7] * right.values[13];
        out[offset + 6] = left.values[4] * right.values[2] + left.values[5] * right.values[6] + left.values[6] * right.values[10] + left.values[7] * right.values[14];
        out[offset + 7] = left.values[4] * right.values[3] + left.values[5] * right.values[7] + left.values[6] * right.values[11] + left.values[7] * right.values[15];
        out[offset + 8] = left.values[8] * right.values[0] + left.values[9] * right.values[4] + left.values[10] * right.values[8] + left.values[11] * right.values[12];
        out[offset + 9] = left.values[8] * right.values[1] + left.values[9] * right.values[5] + left.values[10] * right.values[9] + left.values[11] * right.values[13];
        out[offset + 10] = left.values[8] * right.values[2] + left.values[9] * right.values[6] + left.values[10] * right.values[10] + left.values[11] * right.values[14];
        out[offset + 11] = left.values[8] * right.values[3] + left.values[9] * right.values[7] + left.values[10] * right.values[11] + left.values[11] * right.values[15];
        out[offset + 12] = left.values[12] * right.values[0] + left.values[13] * right.values[4] + left.values[14] * right.values[8] + left.values[15] * right.values[12];
        out[offset + 13] = left.values[12] * right.values[1] + left.values[13] * right.values[5] + left.values[14] * right.values[9] + left.values[15] * right.values[13];
        out[offset + 14] = left.values[12] * right.values[2] + left.values[13] * right.values[6] + left.values[14] * right.values[10] + left.values[15] * right.values[14];
        out[offset + 15] = left.values[12] * right.values[3] + left.values[13] * right.values[7] + left.values[14] * right.values[11] + left.values[15] * right.values[15];
    }

    /**
     * Same arithmetic as transformPoint on raw arrays: three floats are read from src at srcOffset
     * and three written at outOffset. If out and src are the same array with overlapping ranges, x
     * is overwritten before y and z read it.
     */
    public static void transformPointIntoArray(float[] out, int outOffset, float[] m, float[] src, int srcOffset) {
        out[outOffset] = src[srcOffset] * m[0] + src[srcOffset + 1] * m[4] + src[srcOffset + 2] * m[8] + m[12];
        out[outOffset + 1] = src[srcOffset] * m[1] + src[srcOffset + 1] * m[5] + src[srcOffset + 2] * m[9] + m[13];
        out[outOffset + 2] = src[srcOffset] * m[2] + src[srcOffset + 1] * m[6] + src[srcOffset + 2] * m[10] + m[14];
    }

    /**
     * Blends row 0 (x) and row 2 (z) inside every column, translation included, left-multiplying
     * by a rotation about the y axis. dest must not be src, since dest[4k] is written before
     * src[4k] is read again.
     */
    public static void rotateY(Matrix4 dest, Matrix4 src, float rad) {
        final float c = (float) Math.cos(rad);
        final float s = (float) Math.sin(rad);

        // Example with rad = pi/2: a column holding (x, y, z, w) becomes (-z, y, x, w).
        dest.values[0] = c * src.values[0] + -s * src.values[2];
        dest.values[1] = 1.0F * src.values[1];
        dest.values[2] = s * src.values[0] + c * src.values[2];
        dest.values[3] = 1.0F * src.values[3];

        dest.values[4] = c * src.values[4] + -s * src.values[6];
        dest.values[5] = 1.0F * src.values[5];
        dest.values[6] = s * src.values[4] + c * src.values[6];
        dest.values[7] = 1.0F * src.values[7];

        dest.values[8] = c * src.values[8] + -s * src.values[10];
        dest.values[9] = 1.0F * src.values[9];
        dest.values[10] = s * src.values[8] + c * src.values[10];
        dest.values[11] = 1.0F * src.values[11];

        dest.values[12] = c * src.values[12] + -s * src.values[14];
        dest.values[13] = 1.0F * src.values[13];
        dest.values[14] = s * src.values[12] + c * src.values[14];
        dest.values[15] = 1.0F * src.values[15];
    }

    /**
     * A right·left product like multiply, except right's elements 12 to 14 are replaced by zero
     * and left's elements 12 to 14 are never read, so neither operand's translation reaches the
     * 3x3 block or elements 3, 7 and 11. dest must differ from both operands.
     */
    public static void multiplyAffine(Matrix4 dest, Matrix4 right, Matrix4 left) {
        dest.values[0] = left.values[0] * right.values[0] + left.values[1] * right.values[4] + left.values[2] * right.values[8] + left.values[3] * 0.0F;
        dest.values[1] = left.values[0] * right.values[1] + left.values[1] * right.values[5] + left.values[2] * right.values[9] + left.values[3] * 0.0F;
        dest.values[2] = left.values[0] * right.values[2] + left.values[1] * right.values[6] + left.values[2] * right.values[10] + left.values[3] * 0.0F;
        dest.values[3] = left.values[0] * right.values[3] + left.values[1] * right.values[7] + left.values[2] * right.values[11] + left.values[3] * right.values[15];
        dest.values[4] = left.values[4] * right.values[0] + left.values[5] * right.values[4] + left.values[6] * right.values[8] + left.values[7] * 0.0F;
        dest.values[5] = left.values[4] * right.values[1] + left.values[5] * right.values[5] + left.values[6] * right.values[9] + left.values[7] * 0.0F;
        dest.values[6] = left.values[4] * right.values[2] + left.values[5] * right.values[6] + left.values[6] * right.values[10] + left.values[7] * 0.0F;
        dest.values[7] = left.values[4] * right.values[3] + left.values[5] * right.values[7] + left.values[6] * right.values[11] + left.values[7] * right.values[15];
        dest.values[8] = left.values[8] * right.values[0] + left.values[9] * right.values[4] + left.values[10] * right.values[8] + left.values[11] * 0.0F;
        dest.values[9] = left.values[8] * right.values[1] + left.values[9] * right.values[5] + left.values[10] * right.values[9] + left.values[11] * 0.0F;
        dest.values[10] = left.values[8] * right.values[2] + left.values[9] * right.values[6] + left.values[10] * right.values[10] + left.values[11] * 0.0F;
        dest.values[11] = left.values[8] * right.values[3] + left.values[9] * right.values[7] + left.values[10] * right.values[11] + left.values[11] * right.values[15];
        // Every term is multiplied by zero, so for finite inputs dest's translation is always
        // zero; an infinite or NaN input still gives NaN here.
        dest.values[12] = right.values[0] * 0.0F + right.values[4] * 0.0F + right.values[8] * 0.0F + left.values[15] * 0.0F;
        dest.values[13] = right.values[1] * 0.0F + right.values[5] * 0.0F + right.values[9] * 0.0F + left.values[15] * 0.0F;
        dest.values[14] = right.values[2] * 0.0F + right.values[6] * 0.0F + right.values[10] * 0.0F + left.values[15] * 0.0F;
        // Only left[15] times right[15] survives, so two matrices with a last element of 1 give 1.
        dest.values[15] = right.values[3] * 0.0F + right.values[7] * 0.0F + right.values[11] * 0.0F + left.values[15] * right.values[15];
    }

    /**
     * Blends row 0 (x) and row 1 (y) inside every column, translation included, left-multiplying
     * by a rotation about the z axis. dest must not be src for the same write-then-read reason as
     * the other rotations.
     */
    public static void rotateZ(Matrix4 dest, Matrix4 src, float rad) {
        final float c = (float) Math.cos(rad);
        final float s = (float) Math.sin(rad);

        // Example with rad = pi/2: a column holding (x, y, z, w) becomes (y, -x, z, w).
        dest.values[0] = c * src.values[0] + s * src.values[1];
        dest.values[1] = -s * src.values[0] + c * src.values[1];
        dest.values[2] = 1.0F * src.values[2];
        dest.values[3] = 1.0F * src.values[3];

        dest.values[4] = c * src.values[4] + s * src.values[5];
        dest.values[5] = -s * src.values[4] + c * src.values[5];
        dest.values[6] = 1.0F * src.values[6];
        dest.values[7] = 1.0F * src.values[7];

        dest.values[8] = c * src.values[8] + s * src.values[9];
        dest.values[9] = -s * src.values[8] + c * src.values[9];
        dest.values[10] = 1.0F * src.values[10];
        dest.values[11] = 1.0F * src.values[11];

        dest.values[12] = c * src.values[12] + s * src.values[13];
        dest.values[13] = -s * src.values[12] + c * src.values[13];
        dest.values[14] = 1.0F * src.values[14];
        dest.values[15] = 1.0F * src.values[15];
    }

    /**
     * Unlike rotateY, this blends whole columns, the first (0-3) with the third (8-11), so src is
     * right-multiplied and its axes turn while its translation stays. dest must not be src,
     * because dest[0..3] are written before elements 8-11 read src[0..3].
     */
    public static void rotateYTranspose(Matrix4 dest, Matrix4 src, float rad) {
        final float c = (float) Math.cos(rad);
        final float s = (float) Math.sin(rad);

        // Example with rad = pi/2: the new first column equals the old third column, and the new
        // third column is minus the old first.
        dest.values[0] = c * src.values[0] + s * src.values[8];
        dest.values[1] = c * src.values[1] + s * src.values[9];
        dest.values[2] = c * src.values[2] + s * src.values[10];
        dest.values[3] = c * src.values[3] + s * src.values[11];

        dest.values[4] = 1.0F * src.values[4];
        dest.values[5] = 1.0F * src.values[5];
        dest.values[6] = 1.0F * src.values[6];
        dest.values[7] = 1.0F * src.values[7];

        dest.values[8] = -s * src.values[0] + c * src.values[8];
        dest.values[9] = -s * src.values[1] + c * src.values[9];
        dest.values[10] = -s * src.values[2] + c * src.values[10];
        dest.values[11] = -s * src.values[3] + c * src.values[11];

        // The translation column is copied, not blended, so the position is unchanged by this
        // rotation.
        dest.values[12] = 1.0F * src.values[12];
        dest.values[13] = 1.0F * src.values[13];
        dest.values[14] = 1.0F * src.values[14];
        dest.values[15] = 1.0F * src.values[15];
    }
}
