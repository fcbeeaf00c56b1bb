/*
 * A mutable three-component integer vector. Scaling, dot products, length, normalization and
 * rotation go through FixedMath's fixed-point routines, while add and subtract work on the raw
 * ints. Most methods change this vector in place, and the assign methods overwrite it from two
 * operands. A vector is stored to and read from data streams as three ints in x, y, z order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class IntVec3 {

    // Shared output buffer for normalization
    private static int[] normalizeBuffer = new int[3];
    public int x;
    public int y;
    public int z;

    /**
     * x and y already start at 0 from Java field defaults, so this gives the zero vector.
     */
    public IntVec3() {
        this.z = 0;
    }

    public IntVec3(IntVec3 other) {
        this.x = other.x;
        this.y = other.y;
        this.z = other.z;
    }

    public IntVec3(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void setXY(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void copyFrom(IntVec3 other) {
        this.x = other.x;
        this.y = other.y;
        this.z = other.z;
    }

    public final void clear() {
        this.z = 0;
        this.y = 0;
        this.x = 0;
    }

    public final void add(IntVec3 other) {
        this.x += other.x;
        this.y += other.y;
        this.z += other.z;
    }

    /**
     * Each component depends only on the same component of a and b, so this vector may also be
     * passed as a or b.
     */
    public final void assignSum(IntVec3 a, IntVec3 b) {
        this.x = a.x + b.x;
        this.y = a.y + b.y;
        this.z = a.z + b.z;
    }

    public final void subtract(IntVec3 other) {
        this.x -= other.x;
        this.y -= other.y;
        this.z -= other.z;
    }

    /**
     * As with assignSum, passing this as a or b gives the correct result, component by component.
     */
    public final void assignDifference(IntVec3 a, IntVec3 b) {
        this.x = a.x - b.x;
        this.y = a.y - b.y;
        this.z = a.z - b.z;
    }

    /**
     * Each component goes through FixedMath.mul, so factor is a fixed-point value and not a plain
     * integer multiplier.
     */
    public final void scale(int factor) {
        this.x = FixedMath.mul(this.x, factor);
        this.y = FixedMath.mul(this.y, factor);
        this.z = FixedMath.mul(this.z, factor);
    }

    public final void setScaled(IntVec3 other, int factor) {
        this.x = FixedMath.mul(other.x, factor);
        this.y = FixedMath.mul(other.y, factor);
        this.z = FixedMath.mul(other.z, factor);
    }

    public final void addScaled(IntVec3 other, int factor) {
        this.x += FixedMath.mul(other.x, factor);
        this.y += FixedMath.mul(other.y, factor);
        this.z += FixedMath.mul(other.z, factor);
    }

    public static int dot3(IntVec3 a, IntVec3 b) {
        return FixedMath.mul(a.x, b.x) + FixedMath.mul(a.y, b.y) + FixedMath.mul(a.z, b.z);
    }

    /**
     * Leaves out z, giving the dot product of the x-y projections.
     */
    public static int dot2(IntVec3 a, IntVec3 b) {
        return FixedMath.mul(a.x, b.x) + FixedMath.mul(a.y, b.y);
    }

    public final int length() {
        return FixedMath.vectorLength(this.x, this.y, this.z);
    }

    public final int lengthSquared() {
        // The wider result is narrowed to int, so the value is only meaningful while the squared
        // length fits in an int.
        return (int) FixedMath.vectorLengthSquared(this.x, this.y, this.z);
    }

    public final int normalizeAndGetLength() {
        int length = FixedMath.normalize(this.x, this.y, this.z, normalizeBuffer);
        // These are copied out at once because normalizeBuffer is static and the next normalize on
        // any vector overwrites it.
        this.x = normalizeBuffer[0];
        this.y = normalizeBuffer[1];
        this.z = normalizeBuffer[2];
        return length;
    }

    public final int get(int index) {
        // Index 0 gives x and 1 gives y; any other value, including a negative or out-of-range
        // one, gives z.
        return index == 0 ? this.x : index == 1 ? this.y : this.z;
    }

    /**
     * Uses the same index mapping as get, so any index other than 0 or 1 writes z.
     */
    public final void setComponent(int index, int value) {
        if (index == 0) {
            this.x = value;
        } else if (index == 1) {
            this.y = value;
        } else {
            this.z = value;
        }
    }

    public final void readFrom(DataInputStream in) throws IOException {
        // Reads the 12 bytes that writeTo produces, as big-endian ints in the same x, y, z order.
        this.x = in.readInt();
        this.y = in.readInt();
        this.z = in.readInt();
    }

    public final void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(this.x);
        out.writeInt(this.y);
        out.writeInt(this.z);
    }

    /**
     * Turns the vector in the x-z plane by a 16.16 angle in radians; y is kept.
     */
    public final void rotate(int angle) {
        int c = FixedMath.cos(angle);
        int s = FixedMath.sin(angle);
        // The new x is held in a temporary because the z line below still needs the old x. With
        // cos 0 and sin one, (x, z) = (1, 0) becomes (0, 1).
        int nx = FixedMath.mul(this.x, c) - FixedMath.mul(this.z, s);
        this.z = FixedMath.mul(this.x, s) + FixedMath.mul(this.z, c);
        this.x = nx;
    }
}
