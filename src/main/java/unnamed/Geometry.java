package unnamed;

public final class Geometry {

    /**
     * Writes into out the point of the line through origin along the unit vector dir that lies
     * nearest to point.
     */
    public static void nearestPoint(IntVec3 point, IntVec3 origin, IntVec3 dir, IntVec3 out) {
        out.assignDifference(point, origin);
        out.setScaled(dir, IntVec3.dot3(out, dir));
        out.add(origin);
    }
}
