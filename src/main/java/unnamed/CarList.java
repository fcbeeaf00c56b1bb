package unnamed;

/**
 * The five cars of one team, by slot, with their ranking by distance to the rim they attack.
 */
public final class CarList {
    private Car[] cars;
    /** Slots, nearest the rim first. */
    private int[] order = { 0, 1, 2, 3, 4 };
    /** How many cars stand within 4.5 m of the rim they attack. */
    public int carCount;
    /** Set while the team runs a play, which holds the ball handler to it. */
    public boolean locked;

    public CarList(Car[] cars) {
        this.cars = cars;
    }

    public final Car get(int index) {
        return cars[index];
    }

    /** How many cars rank before the car in slot index. */
    public final int countBefore(int index) {
        int i = 0;
        while (order[i] != index) {
            i++;
        }
        return i;
    }

    /** Ranks the places from rank on again, and counts the cars near the rim. */
    public final void sortFrom(int rank) {
        for (int i = rank + 1; i < 5; i++) {
            int slot = order[i];
            int j = i;
            for (; j > rank && cars[order[j - 1]].priority() > cars[slot].priority(); j--) {
                order[j] = order[j - 1];
            }
            order[j] = slot;
        }
        carCount = 0;
        for (int i = 0; i < 5; i++) {
            if (cars[i].priority() < 294912) {
                carCount++;
            }
        }
    }

    /**
     * Read on the defending list: how far the car in slot index stands from the man it marks, so
     * a larger score is a more open man.
     */
    public final int score(int index) {
        Car c = cars[index];
        Car mark = c.brain.prevTarget;
        return mark == null ? 0 : FixedMath.vectorLength(mark.pos.x - c.pos.x, 0, mark.pos.z - c.pos.z);
    }

    /** The distance from the car in slot index to the ball, in steps of 2 m. */
    public final int distanceTo(int index) {
        Car c = cars[index];
        IntVec3 ball = c.pursuit.chaserPos;
        return FixedMath.vectorLength(ball.x - c.pos.x, 0, ball.z - c.pos.z) / 131072;
    }
}
