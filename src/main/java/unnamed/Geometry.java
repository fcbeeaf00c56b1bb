package unnamed;

public final class Geometry {

    /**
     * Writes into out the point of the line through origin along the unit vector dir that lies
     * nearest to a.
     */
    public static void compute(IntVec3 a, IntVec3 origin, IntVec3 dir, IntVec3 out) {
        out.assignDifference(a, origin);
        out.setScaled(dir, IntVec3.dot3(out, dir));
        out.add(origin);
    }
}
