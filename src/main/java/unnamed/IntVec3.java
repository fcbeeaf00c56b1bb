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
     * x and y stay at their default 0, so the new vector is all zero.
     */
    public IntVec3() {
        this.z = 0;
    }

    public IntVec3(IntVec3 intVec3) {
        this.x = intVec3.x;
        this.y = intVec3.y;
        this.z = intVec3.z;
    }

    public IntVec3(int i, int i2, int i3) {
        this.x = i;
        this.y = i2;
        this.z = i3;
    }

    public final void setXY(int i, int i2) {
        this.x = i;
        this.y = i2;
    }

    public final void set(int i, int i2, int i3) {
        this.x = i;
        this.y = i2;
        this.z = i3;
    }

    public final void copyFrom(IntVec3 intVec3) {
        this.x = intVec3.x;
        this.y = intVec3.y;
        this.z = intVec3.z;
    }

    public final void clear() {
        this.z = 0;
        this.y = 0;
        this.x = 0;
    }

    public final void add(IntVec3 intVec3) {
        this.x += intVec3.x;
        this.y += intVec3.y;
        this.z += intVec3.z;
    }

    public final void assignSum(IntVec3 intVec3, IntVec3 intVec32) {
        this.x = intVec3.x + intVec32.x;
        this.y = intVec3.y + intVec32.y;
        this.z = intVec3.z + intVec32.z;
    }

    public final void subtract(IntVec3 intVec3) {
        this.x -= intVec3.x;
        this.y -= intVec3.y;
        this.z -= intVec3.z;
    }

    public final void assignDifference(IntVec3 intVec3, IntVec3 intVec32) {
        this.x = intVec3.x - intVec32.x;
        this.y = intVec3.y - intVec32.y;
        this.z = intVec3.z - intVec32.z;
    }

    /**
     * Each component goes through FixedMath.mul, so the factor must use the same fixed-point scale
     * as the components.
     */
    public final void scale(int i) {
        this.x = FixedMath.mul(this.x, i);
        this.y = FixedMath.mul(this.y, i);
        this.z = FixedMath.mul(this.z, i);
    }

    public final void setScaled(IntVec3 intVec3, int i) {
        this.x = FixedMath.mul(intVec3.x, i);
        this.y = FixedMath.mul(intVec3.y, i);
        this.z = FixedMath.mul(intVec3.z, i);
    }

    public final void addScaled(IntVec3 intVec3, int i) {
        this.x += FixedMath.mul(intVec3.x, i);
        this.y += FixedMath.mul(intVec3.y, i);
        this.z += FixedMath.mul(intVec3.z, i);
    }

    public static int dot3(IntVec3 intVec3, IntVec3 intVec32) {
        return FixedMath.mul(intVec3.x, intVec32.x) + FixedMath.mul(intVec3.y, intVec32.y) + FixedMath.mul(intVec3.z, intVec32.z);
    }

    /**
     * Ignores z, giving the dot product in the x-y plane only.
     */
    public static int dot2(IntVec3 intVec3, IntVec3 intVec32) {
        return FixedMath.mul(intVec3.x, intVec32.x) + FixedMath.mul(intVec3.y, intVec32.y);
    }

    public final int length() {
        return FixedMath.vectorLength(this.x, this.y, this.z);
    }

    public final int lengthSquared() {
        return (int) FixedMath.vectorLengthSquared(this.x, this.y, this.z);
    }

    public final int normalizeAndGetLength() {
        // FixedMath.normalize writes into one static buffer shared by every vector, so the result
        // is copied out at once; normalizations must not run on two threads together.
        int a = FixedMath.normalize(this.x, this.y, this.z, normalizeBuffer);
        this.x = normalizeBuffer[0];
        this.y = normalizeBuffer[1];
        this.z = normalizeBuffer[2];
        return a;
    }

    /**
     * Any index other than 0 or 1, including negative ones, reads z.
     */
    public final int get(int i) {
        return i == 0 ? this.x : i == 1 ? this.y : this.z;
    }

    /**
     * As in get, every index besides 0 and 1 writes z.
     */
    public final void setComponent(int i, int i2) {
        if (i == 0) {
            this.x = i2;
        } else if (i == 1) {
            this.y = i2;
        } else {
            this.z = i2;
        }
    }

    /**
     * Reads three big-endian ints, x then y then z, 12 bytes in all; this must match the order
     * writeTo uses.
     */
    public final void readFrom(DataInputStream dataInputStream) throws IOException {
        this.x = dataInputStream.readInt();
        this.y = dataInputStream.readInt();
        this.z = dataInputStream.readInt();
    }

    public final void writeTo(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeInt(this.x);
        dataOutputStream.writeInt(this.y);
        dataOutputStream.writeInt(this.z);
    }

    /**
     * Turns the vector in the x-z plane by a 16.16 angle in radians; y is kept.
     */
    public final void rotate(int angle) {
        int c = FixedMath.cos(angle);
        int s = FixedMath.sin(angle);
        int nx = FixedMath.mul(this.x, c) - FixedMath.mul(this.z, s);
        this.z = FixedMath.mul(this.x, s) + FixedMath.mul(this.z, c);
        this.x = nx;
    }
}
