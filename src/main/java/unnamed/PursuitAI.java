package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Simulates the flight of the pursued object, its collisions with the arena
 * and its hand-over between cars.
 */
public final class PursuitAI {

    /**
     * ARENA_X_HALF is the x of the point shots aim at in steer and startLunge and of the rim
     * centre in tryIntercept. The out-of-bounds test uses the wider ±938842 instead.
     */
    private static final int ARENA_X_HALF = 833867;
    private static final int ARENA_Z_HALF = 499384;

    private IntVec3 scratchA = new IntVec3();
    private IntVec3 forceVec = new IntVec3();
    private IntVec3 relVel = new IntVec3();
    private IntVec3 relPos = new IntVec3();
    private IntVec3 deflectVec = new IntVec3();
    private IntVec3 localVel;
    private IntVec3 prevPos;
    private IntVec3 targetVel;
    private IntVec3 targetPos;
    private IntVec3 brakeVec;
    private IntVec3 tmpVel;
    private IntVec3 avoidVec;
    private IntVec3 sortTmp;
    private IntVec3 interceptPos;
    /**
     * Both arrays are rewritten by every rankAndPick call. Afterwards rivals is ordered nearest
     * first to the predicted landing point, with sortKeys holding the squared distances.
     */
    public int[] sortKeys;
    public Car[] rivals;
    private IntVec3 steerTmp;
    private static final IntVec3 UP;
    private IntVec3 dirTmp;
    private IntVec3 sideProbe;
    private IntVec3 sideBasis;
    private IntVec3 vertBasis;
    private IntVec3 aimPoint;
    private int sideBias;
    /**
     * These hold six slabs per end, set in setup. boundMin is the extent per axis, where 0 means
     * the axis is not limited. boundDir is the centre offset from sideBasis, and boundOffset is
     * the face normal of length 65536. All are mirrored in x for the negative side.
     */
    private IntVec3[] boundMin;
    private IntVec3[] boundDir;
    private IntVec3[] boundOffset;
    private IntVec3 axisTmp;
    private IntVec3 axisDir;
    private IntVec3 projTmp;
    private IntVec3 perpTmp;
    private IntVec3 clampTmp;
    private IntVec3 spinTmp;
    public Race race;
    public CarList leftRivals;
    public CarList rightRivals;
    public Car target;
    public Car prevTarget;
    public Car leftTarget;
    public Car rightTarget;
    public Car lastTarget;
    public Car lockedCar;
    public Car cutTarget;
    public IntVec3 chaserPos;
    public IntVec3 chaserVel;
    public IntVec3[] trail;
    /**
     * Values by where they are set: -1 by engage, 0 by computeSteer and startLunge, 1 by
     * startPass, 2 by disengage, the resets and ramCar, 3 by setChase, and 4 by box contact or the
     * descent check. isDone treats 2 and above alike. simulateStep moves the chaser only in states
     * 0 to 4.
     */
    public int state;
    public int stateStart;
    public int stateDuration;
    public int recoveryTime;
    public int chaseStart;
    public int lungeStart;
    public int lungeKind;
    public boolean leftAllowed;
    public boolean rightAllowed;
    public boolean following;
    public boolean aiming;
    public boolean braking;
    public boolean boxed;
    public boolean bumped;
    public boolean trailActive;

    static {
        UP = new IntVec3(0, 65536, 0);
    }

    /**
     * Creates the work vectors. Must call setup() before use.
     */
    public PursuitAI() {
        localVel = new IntVec3();
        prevPos = new IntVec3();
        targetVel = new IntVec3();
        targetPos = new IntVec3();
        brakeVec = new IntVec3();
        tmpVel = new IntVec3();
        avoidVec = new IntVec3();
        sortTmp = new IntVec3();
        interceptPos = new IntVec3();
        sortKeys = new int[10];
        rivals = new Car[10];
        steerTmp = new IntVec3();
        dirTmp = new IntVec3();
        sideProbe = new IntVec3();
        sideBasis = new IntVec3();
        vertBasis = new IntVec3();
        aimPoint = new IntVec3();
        boundMin = new IntVec3[6];
        boundDir = new IntVec3[6];
        boundOffset = new IntVec3[6];
        axisTmp = new IntVec3();
        axisDir = new IntVec3();
        projTmp = new IntVec3();
        perpTmp = new IntVec3();
        clampTmp = new IntVec3();
        spinTmp = new IntVec3();
        chaserPos = new IntVec3();
        chaserVel = new IntVec3();
        trail = new IntVec3[3];
    }

    /**
     * Initializes the state for a new race.
     * @param race   the race
     * @param allA  cars on side A (left)
     * @param allB cars on side B (right)
     */
    public final void setup(Race race, CarList allA, CarList allB) {
        this.race = race;
        leftRivals = allA;
        rightRivals = allB;
        target = null;
        prevTarget = null;
        state = 2;
        leftAllowed = true;
        rightAllowed = true;
        leftTarget = null;
        rightTarget = null;
        lockedCar = null;
        lastTarget = null;
        cutTarget = null;
        following = false;
        lungeStart = 0;
        aiming = true;
        braking = false;
        boxed = false;
        bumped = false;
        // The bound vectors are created fresh on every setup, so setup must run before the first
        // update.
        for (int i = 0; i < 6; i++) {
            boundMin[i] = new IntVec3();
            boundDir[i] = new IntVec3();
            boundOffset[i] = new IntVec3();
        }
        boundMin[0].set(0, 79901, 119852);
        boundDir[0].set(0, 0, 0);
        boundOffset[0].set(-65536, 0, 0);
        boundMin[1].set(0, 79901, 119852);
        boundDir[1].set(3278, 0, 0);
        boundOffset[1].set(65536, 0, 0);
        boundMin[2].set(3278, 0, 119852);
        boundDir[2].set(1639, 39950, 0);
        boundOffset[2].set(0, 65536, 0);
        boundMin[3].set(3278, 0, 119852);
        boundDir[3].set(1639, -39951, 0);
        boundOffset[3].set(0, -65536, 0);
        boundMin[4].set(3278, 79901, 0);
        boundDir[4].set(1639, 0, -59926);
        boundOffset[4].set(0, 0, -65536);
        boundMin[5].set(3278, 79901, 0);
        boundDir[5].set(1639, 0, 59926);
        boundOffset[5].set(0, 0, 65536);
        // This also creates the trail slots that getTrail and recordTrail use, and clears
        // trailActive.
        initTrail();
    }

    /**
     * Runs one step. Large deltas are subdivided.
     * @param time     game time
     * @param timeDelta   physics time delta
     * @throws IOException
     */
    public final void update(int time, int timeDelta) throws IOException {
        int prevState = this.state;
        // While a car holds the chaser, it is only carried and never simulated.
        if (target != null) {
            target.carry(this, chaserPos, time, timeDelta);
        } else {
            int stepSize = 1310;
            int spread = 20;
            int dx = ARENA_X_HALF - Math.abs(chaserPos.x);
            // dx is the x distance to the nearer aim point. Beyond a squared horizontal distance
            // of 389663 from that point, sub-steps are 1310 long. Closer in they are 655 with half
            // the time spread, so motion near the rim is resolved more finely.
            if (FixedMath.mul(dx, dx) + FixedMath.mul(chaserPos.z, chaserPos.z) <= 389663) {
                stepSize = 655;
                spread = 10;
            }
            if (timeDelta > stepSize) {
                int subSteps = timeDelta / stepSize;
                int shift = subSteps * spread;
                // Here ratio is spread << 16, so each sub-step advances the time by exactly
                // spread. For example, timeDelta 4000 gives 3 sub-steps of 1310 at time-40,
                // time-20 and time, then the leftover 70 runs at time.
                int ratio = (shift << 16) / subSteps;
                int accumulator = 0;
                int stepTime = time - shift;
                for (; timeDelta > stepSize; timeDelta -= stepSize) {
                    accumulator += ratio;
                    simulateStep(stepTime + (accumulator >> 16), stepSize);
                }
                // This equals the original time again.
                time = stepTime + shift;
            }
            if (timeDelta > 0) {
                simulateStep(time, timeDelta);
            }
            // This runs only on the frame that ends a shot in flight.
            if (prevState == 0 && prevState != this.state) {
                race.setShotActive(false);
            }
            // A car may have caught the chaser during the sub-steps, so it is carried once in this
            // same call.
            if (target != null) {
                target.carry(this, chaserPos, time, timeDelta);
            }
        }
        // The trail is kept only while a shot is in flight. Any other state ends it.
        if (this.state == 0) {
            predictTrail();
            return;
        }
        stopTrail();
    }

    /**
     * Hands control to a car.
     * @param car   car to engage
     * @param announce    whether the race is told about the pickup
     * @param time    game time
     * @param timeDelta        physics time delta
     * @throws IOException
     */
    public final void engage(Car car, boolean announce, int time, int timeDelta) throws IOException {
        // Possession switches only when the new car is on the other side from the last credited
        // car. lockedCar is null after the resets, so the first pickup after one never switches.
        if (lockedCar != null && lockedCar.leftTeam != car.leftTeam) {
            race.switchPossession();
            race.possessionStart = time;
        }
        cutTarget = null;
        target = car;
        // State -1 falls to the default case in simulateStep, which skips motion and collisions.
        state = -1;
        lockedCar = car;
        aiming = true;
        braking = false;
        car.ballContact(time);
        target.carry(this, chaserPos, time, timeDelta);
        following = announce;
        chaseStart = time;
        if (announce) {
            race.onPickup(this, car, time);
        }
    }

    /**
     * Releases the current target.
     * @param car   car to disengage
     * @param time    game time
     */
    public final void disengage(Car car, int time) {
        // Calls with a car that is not the current target do nothing.
        if (target != car) {
            return;
        }
        target.ballContact(time);
        target = null;
        following = false;
        prevTarget = null;
        state = 2;
    }

    /**
     * Returns elapsed time since the last engage.
     * @param time game time
     * @return elapsed ms
     */
    public final int elapsedSince(int time) {
        return time - chaseStart;
    }

    /**
     * Returns whether the state is idle or later.
     * @return true if done
     */
    private boolean isDone() {
        if (state >= 2) {
            return true;
        }
        return false;
    }

    /**
     * Returns the chaser velocity, or the target's when one is engaged.
     * @return velocity
     */
    public final IntVec3 getVelocity() {
        if (target == null) {
            return chaserVel;
        }
        return target.velocity;
    }

    /**
     * Resets chaser velocity to zero.
     */
    public final void resetChaserVel() {
        chaserVel.clear();
    }

    /**
     * Returns the trail point at the given index.
     * @param index trail slot
     * @return trail position
     */
    public final IntVec3 getTrail(int index) {
        return trail[index];
    }

    private void initTrail() {
        trailActive = false;
        for (int i = 0; i < 3; i++) {
            trail[i] = new IntVec3();
        }
    }

    /**
     * Copies the current chaser position into all 3 trail slots.
     */
    public final void recordTrail() {
        trailActive = true;
        for (int i = 0; i < 3; i++) {
            trail[i].copyFrom(chaserPos);
        }
    }

    private void stopTrail() {
        trailActive = false;
    }

    /**
     * Steps backward along the chaser's path to fill the trail.
     */
    private void predictTrail() {
        // This runs only after recordTrail. Each step goes back by 5000/65536 of the velocity, and
        // vel.y grows by gravityStep each step, so the points trace the fall in reverse.
        if (trailActive) {
            IntVec3 pos = new IntVec3(chaserPos);
            IntVec3 vel = new IntVec3(chaserVel);
            vel.scale(5000);
            // mul(5000, 5000) is 381, and mul(240844, 381) is about 1400.
            int gravityStep = FixedMath.mul(240844, FixedMath.mul(5000, 5000));
            for (int i = 0; i < 3; i++) {
                pos.subtract(vel);
                vel.y += gravityStep;
                trail[i].copyFrom(pos);
            }
        }
    }

    /**
     * Sets which sides may take over.
     * @param allowA  true if side A may take over
     * @param allowB  true if side B may take over
     * @param saveA fallback A-side car
     * @param saveB fallback B-side car
     */
    public final void setAllowed(boolean allowA, boolean allowB, Car saveA, Car saveB) {
        leftAllowed = allowA;
        rightAllowed = allowB;
        leftTarget = saveA;
        rightTarget = saveB;
    }

    /**
     * Returns whether the given side can take over.
     * @param side true for A, false for B
     * @return true if allowed
     */
    public final boolean canFollow(boolean side) {
        // A side may take over when its flag is set or a fallback car is named for it.
        if (side) {
            if (!leftAllowed && leftTarget == null) {
                return false;
            }
            return true;
        }
        if (!rightAllowed && rightTarget == null) {
            return false;
        }
        return true;
    }

    /**
     * Resets to the idle state.
     * @param catchup true to start from the raised position
     */
    public final void resetState(boolean catchup) {
        if (target != null) {
            disengage(target, 0);
        }
        state = 2;
        prevTarget = null;
        lastTarget = null;
        lockedCar = null;
        // The catch-up start is above the floor and rising. Otherwise the chaser rests at 7990,
        // the floor height tryIntercept keeps it above.
        if (catchup) {
            chaserPos.set(0, 32768, 0);
            chaserVel.set(0, 425983, 0);
            return;
        }
        chaserPos.set(0, 7990, 0);
        chaserVel.clear();
    }

    /**
     * Places the chaser at the race's restart position for the given car.
     * @param car car the position is taken for
     */
    public final void bumpCar(Car car) {
        if (target != null) {
            disengage(target, 0);
        }
        state = 2;
        prevTarget = null;
        lastTarget = null;
        lockedCar = null;
        race.getRestartPos(car, scratchA);
        setChaserPos(scratchA);
        // These limits match isOutOfBounds, which compares strictly, so a clamped point is never
        // reported out.
        chaserPos.x = FixedMath.clamp(chaserPos.x, -938842, 938842);
        chaserPos.z = FixedMath.clamp(chaserPos.z, -ARENA_Z_HALF, ARENA_Z_HALF);
        race.onInbound();
        chaserVel.set(0, 131072, 0);
    }

    /**
     * Hands the chaser straight to the given car.
     * @param car  car that takes over
     * @param time   game time
     * @throws IOException
     */
    public final void spinOut(Car car, int time) throws IOException {
        if (target != null) {
            disengage(target, time);
        }
        car.sendCommand(57341, time, false);
        car.catchBall(this, time, 0, true);
        prevTarget = null;
        lastTarget = null;
        lockedCar = null;
    }

    /**
     * Aims at the target's goal, with a random spread unless shotKind is 0.
     * @param flightTime       flight time, 0 for computed
     * @param aim   accuracy or lateral offset
     * @param offsetX   second offset
     * @param shotKind   shot kind
     * @param time     game time
     * @param unused     passed on
     */
    public final void steer(int flightTime, int aim, int offsetX, int shotKind, int time, int unused) {
        cutTarget = target;
        forceVec.x = target.attacksRight ? ARENA_X_HALF : -ARENA_X_HALF;
        forceVec.y = 199753;
        forceVec.z = 0;
        // Exact aim: offsetScale is about 79898 (1.22). Which of the two offsets is negated depends
        // on attacksRight.
        if (shotKind == 0) {
            int offsetScale = FixedMath.div(14981, 12288);
            if (!target.attacksRight) {
                aim = -aim;
            } else {
                offsetX = -offsetX;
            }
            int dz = FixedMath.mul(offsetScale, aim);
            int dx = FixedMath.mul(offsetScale, offsetX);
            forceVec.x += dx;
            forceVec.z += dz;
        } else {
            // A lower aim gives a larger base radius. The offset is baseRadius plus a random
            // part below spread, in a random direction. miss at or below 0 uses bound 1
            // and baseRadius 0, the smallest offset.
            int miss = 65536 - aim;
            int spread;
            int baseRadius;
            if (miss <= 0) {
                spread = 1;
                baseRadius = 0;
            } else if (miss <= 13107) {
                spread = 8192;
                baseRadius = 4352;
            } else if (miss <= 32768) {
                spread = 8192;
                baseRadius = 6656;
            } else if (miss <= 52429) {
                spread = 8192;
                baseRadius = 9216;
            } else {
                spread = 8192;
                baseRadius = 14981;
            }
            int radius = ((RaceSession) race).random.nextInt(spread) + baseRadius;
            // angle ranges over 0..411774. For scale, 411775/65536 is about 6.283.
            int angle = ((RaceSession) race).random.nextInt(411775);
            int sinVal = FixedMath.mul(FixedMath.sin(angle), radius);
            int cosVal = FixedMath.mul(FixedMath.cos(angle), radius);
            forceVec.x += sinVal;
            forceVec.z += cosVal;
        }
        computeSteer(forceVec, flightTime, offsetX, shotKind, time, unused);
    }

    /**
     * Releases the target and drops the chaser straight into its goal.
     * @param time       game time
     * @param unused not used
     */
    public final void startLunge(int time, int unused) {
        Car car = this.target;
        recoveryTime = time;
        lungeKind = 5;
        disengage(car, time);
        prevTarget = car;
        aiming = false;
        braking = false;
        boxed = false;
        bumped = false;
        // This is the same counter computeSteer bumps for kinds 1, 5 and 6.
        car.stats[4]++;
        race.onShot();
        // The chaser starts 7990 above the aim point with no horizontal speed, falling. The
        // descent check in simulateStep therefore finds it over the point, and tryIntercept sets
        // bumped on the way down.
        forceVec.x = car.attacksRight ? ARENA_X_HALF : -ARENA_X_HALF;
        forceVec.y = 199753;
        forceVec.z = 0;
        chaserPos.copyFrom(forceVec);
        chaserPos.y += 7990;
        chaserVel.set(0, -262144, 0);
        state = 0;
    }

    /**
     * Releases the target and sends the chaser on an arc towards a position.
     * @param passer       car the chaser leaves from
     * @param dest        destination position
     * @param flightTime flight time (16.16), or 0 for computed
     * @param time            game time
     * @param unused      not used
     */
    public final void startPass(Car passer, IntVec3 dest, int flightTime, int time, int unused) {
        Car car = this.target;
        disengage(this.target, time);
        setAllowed(true, true, null, null);
        prevTarget = car;
        lastTarget = car;
        cutTarget = car;
        lockedCar = car;
        stateStart = time;
        // This converts 16.16 to thousandths: 98304 (1.5) gives 1500. Values above 2147483
        // overflow the product.
        stateDuration = flightTime * 1000 >> 16;
        relPos.copyFrom(dest);
        relPos.y = 98304;
        relVel.assignDifference(relPos, chaserPos);
        int savedY = relVel.y;
        relVel.y = 0;
        int distance = relVel.length();
        int maxSpeed = 524288;
        int timeScale = flightTime;
        int turnScale = 131072;
        // Short passes get the flatter arc half the time, and mode-3 passers always do.
        if (distance < 393216 && ((RaceSession) race).random.nextInt(100) < 50) {
            turnScale = 262144;
        }
        if (distance >= 655360) {
            maxSpeed = 655360;
        }
        if (car.brain.mode == 3) {
            turnScale = 262144;
        }
        if (timeScale <= 0) {
            // For example, distance 1310720 at maxSpeed 655360 gives timeScale 131072 (2.0).
            timeScale = FixedMath.div(distance, maxSpeed);
        }
        int timeInv = FixedMath.div(65536, timeScale);
        chaserVel.x = FixedMath.mul(relVel.x, timeInv);
        // With turnScale 131072 this is 481689·T/2 + dy/T, which reaches relPos.y exactly at T
        // under the same 481689 pull simulateStep applies. With 262144 the lift term is halved, so
        // the arc is flatter and passes 481689·T²/4 below the target height at T.
        chaserVel.y = FixedMath.div(FixedMath.mul(481689, timeScale), turnScale) + FixedMath.mul(savedY, timeInv);
        chaserVel.z = FixedMath.mul(relVel.z, timeInv);
        state = 1;
        // Only long passes give guarding opponents a reaction roll. The first car that reacts ends
        // the loop.
        if (distance >= 655360) {
            CarList carList = race.getRivals(passer);
            for (int i = 0; i < 5; i++) {
                Car ci = carList.get(i);
                if (ci.brain.isFollowing(passer)) {
                    // 1337 is about 0.0204 in 16.16, so chance is about (reaction - 50)·1337.
                    // Reaction 90 gives 53480 out of 262144, about 20%, and reaction 50 or less
                    // never reacts.
                    int chance = FixedMath.mul(ci.skills.reaction - 50 << 16, 1337);
                    if (((RaceSession) race).random.nextInt(262144) < chance) {
                        ci.brain.applySubMode(7, time);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Lets a car try to block or take over from the current target.
     * @param holder car holding the chaser
     * @param blocker     car trying to block
     * @param time        game time
     * @param timeDelta passed to the catching car
     * @return true if the block succeeded
     * @throws IOException
     */
    public final boolean tryBlock(Car holder, Car blocker, int time, int timeDelta) throws IOException {
        if (this.target == null) {
            return false;
        }
        // A holder in one of these actions cannot be blocked.
        switch (holder.state) {
            case 5:
            case 7:
            case 17:
            case 18:
                return false;
            default:
                {
                    if (blocker.leftTeam == holder.leftTeam) {
                        return false;
                    }
                    if (blocker.leftTeam) {
                        if (!leftAllowed) {
                            return false;
                        }
                    } else if (!rightAllowed) {
                        return false;
                    }
                    boolean collision = false;
                    if (blocker.canReach(chaserPos)) {
                        // div(blocking, 950) is about blocking·69, so blocking 50 gives 3449 and a
                        // collision on roughly 47% of rolls. At 95 the threshold reaches 6553, the
                        // highest roll, so collisions stop there.
                        if (blocker.skills.blocking < 95
                                && ((RaceSession) race).random.nextInt(6554) > FixedMath.div(blocker.skills.blocking, 950)) {
                            collision = true;
                        }
                        // On a collision the blocker avoids it with a reaction roll. Otherwise the
                        // event is reported below and the block fails.
                        if (collision) {
                            if (((RaceSession) race).random.nextInt(200) < blocker.skills.reaction) {
                                return false;
                            }
                        } else {
                            int rollMax = 200;
                            // Blockers on the side the player does not control need to beat a
                            // wider roll at the lower difficulties: 400 at difficulty 0 and 300 at
                            // 1.
                            if (blocker.leftTeam != race.playerCar.leftTeam) {
                                switch (race.difficulty) {
                                    case 0:
                                        rollMax = 400;
                                        break;
                                    case 1:
                                        rollMax += 100;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (((RaceSession) race).random.nextInt(rollMax) >= blocker.skills.blocking) {
                                return false;
                            }
                            // The holder still keeps the chaser on a ball-handling roll.
                            if (((RaceSession) race).random.nextInt(200) < this.target.skills.ballHandling) {
                                return false;
                            }
                        }
                        Car loser = this.target;
                        if (!collision) {
                            // In 40% of cases the blocker takes over. Otherwise the chaser is
                            // knocked away from the blocker.
                            if (((RaceSession) race).random.nextInt(100) < 40) {
                                disengage(holder, time);
                                blocker.catchBall(this, time, timeDelta, false);
                                blocker.stats[14]++;
                                loser.stats[15]++;
                                race.signal(4, time);
                            } else {
                                // The horizontal direction from blocker to chaser is set to length
                                // 131072 with a fixed upward 32768.
                                deflectVec.assignDifference(chaserPos, blocker.pos);
                                deflectVec.normalizeAndGetLength();
                                deflectVec.scale(131072);
                                deflectVec.y = 32768;
                                setChase(this.target, blocker, deflectVec, time, timeDelta);
                                rankAndPick(deflectVec, chaserPos, time);
                                holder.onBlocked(time);
                            }
                            return true;
                        }
                        race.onEvent(10, blocker, holder, time);
                    }
                    return false;
                }
        }
    }

    /**
     * Releases the current or last cut car and sends the chaser off with the given velocity.
     * @param from       car being cut off
     * @param credited car credited with the cut
     * @param vel       new chaser velocity
     * @param time          game time
     * @param unused     not used
     */
    public final void setChase(Car from, Car credited, IntVec3 vel, int time, int unused) {
        // This goes ahead only for the current target, or for the stored cutTarget while no car
        // holds the chaser.
        if (from != target && (from != this.cutTarget || target != null)) {
            return;
        }
        this.cutTarget = from;
        this.lockedCar = credited;
        prevTarget = null;
        if (from != null) {
            disengage(from, time);
        }
        // lungeStart starts the 500-unit window in which simulateStep lets no car catch.
        state = 3;
        this.lungeStart = time;
        chaserVel.copyFrom(vel);
    }

    /**
     * Releases a car into the idle state with the given velocity.
     * @param holder   car being released
     * @param credited car credited last
     * @param vel       new chaser velocity
     * @param time           game time
     * @param unused      not used
     */
    public final void enterRecovery(Car holder, Car credited, IntVec3 vel, int time, int unused) {
        disengage(holder, time);
        state = 2;
        aiming = true;
        braking = false;
        lockedCar = credited;
        chaserVel.copyFrom(vel);
        prevTarget = null;
        rankAndPick(chaserVel, chaserPos, time);
        race.signal(3, time);
        race.setPhase(1);
    }

    /**
     * Sets chaserPos from a copy of the given vector.
     * @param src source position
     */
    public final void setChaserPos(IntVec3 src) {
        chaserPos.copyFrom(src);
    }

    /**
     * Sets chaserPos directly.
     * @param x   new X
     * @param y   new Y
     * @param z   new Z
     */
    public final void setChaserPos(int x, int y, int z) {
        chaserPos.set(x, y, z);
    }

    /**
     * Sends the nearest cars towards the chaser's landing point.
     * @param time game time
     */
    public final void settle(int time) {
        rankAndPick(chaserVel, chaserPos, time);
    }

    /**
     * Loads the state from save data.
     * @param in input stream
     * @throws IOException
     */
    public final void load(DataInputStream in) throws IOException {
        // This reads and discards the header and version that save writes. The fields follow in
        // save's order.
        in.readInt();
        in.readInt();
        target = race.readCar(in);
        prevTarget = race.readCar(in);
        leftTarget = race.readCar(in);
        rightTarget = race.readCar(in);
        lockedCar = race.readCar(in);
        chaserPos.readFrom(in);
        chaserVel.readFrom(in);
        state = in.readInt();
        stateStart = in.readInt();
        stateDuration = in.readInt();
        recoveryTime = in.readInt();
        chaseStart = in.readInt();
        lungeStart = in.readInt();
        lungeKind = in.readInt();
        leftAllowed = in.readBoolean();
        rightAllowed = in.readBoolean();
        following = in.readBoolean();
        aiming = in.readBoolean();
        braking = in.readBoolean();
        boxed = in.readBoolean();
        bumped = in.readBoolean();
    }

    /**
     * Saves the state to save data.
     * @param out output stream
     * @throws IOException
     */
    public final void save(DataOutputStream out) throws IOException {
        // The field order must stay identical to load.
        out.writeInt(-290844108);
        out.writeInt(9);
        Race.writeCar(target, out);
        Race.writeCar(prevTarget, out);
        Race.writeCar(leftTarget, out);
        Race.writeCar(rightTarget, out);
        Race.writeCar(lockedCar, out);
        chaserPos.writeTo(out);
        chaserVel.writeTo(out);
        out.writeInt(state);
        out.writeInt(stateStart);
        out.writeInt(stateDuration);
        out.writeInt(recoveryTime);
        out.writeInt(chaseStart);
        out.writeInt(lungeStart);
        out.writeInt(lungeKind);
        out.writeBoolean(leftAllowed);
        out.writeBoolean(rightAllowed);
        out.writeBoolean(following);
        out.writeBoolean(aiming);
        out.writeBoolean(braking);
        out.writeBoolean(boxed);
        out.writeBoolean(bumped);
    }

    /**
     * Releases the target and sends the chaser on an arc towards the goal point.
     * @param goal goal position
     * @param flightTime flight time, 0 for computed from the arc height
     * @param offsetX not used
     * @param shotKind shot kind
     * @param time game time
     * @param unused not used
     */
    private void computeSteer(IntVec3 goal, int flightTime, int offsetX, int shotKind, int time, int unused) {
        Car car = this.target;
        recoveryTime = time;
        lungeKind = shotKind;
        disengage(car, time);
        prevTarget = car;
        aiming = false;
        braking = false;
        boxed = false;
        bumped = false;
        lockedCar = car;
        int[] stats = car.stats;
        // Kind 2 counts in stats[6], kinds 1, 5 and 6 in stats[4], and all others in stats[8].
        if (shotKind == 2) {
            stats[6]++;
        } else if (shotKind != 1 && shotKind != 5 && shotKind != 6) {
            stats[8]++;
        } else {
            stats[4]++;
        }
        race.onShot();
        localVel.assignDifference(goal, chaserPos);
        // The 196608 (3.0) floor applies only to the flightTime path.
        int distance = Math.max(localVel.length(), 196608);
        int timeScale;
        // The rise term is sqrt(2·481689·rise)/481689: 963378 is 2·481689, and 8916 is about
        // 65536²/481689. The second term adds the drop from the apex to goal.y.
        if (flightTime == 0) {
            int velLen = FixedMath.sqrt(FixedMath.mul(localVel.x, localVel.x) + FixedMath.mul(localVel.z, localVel.z));
            int apex = arcHeight(velLen);
            int rise = apex - chaserPos.y;
            timeScale = FixedMath.mul(FixedMath.sqrt(FixedMath.mul(rise, 963378)), 8916)
                    + FixedMath.sqrt(FixedMath.mul(-(goal.y - apex), 4458));
        } else {
            timeScale = FixedMath.div(distance, flightTime);
        }
        int velScale = FixedMath.mul(timeScale, timeScale);
        int timeInv = FixedMath.div(65536, timeScale);
        boolean overshoot = false;
        // Kind 1 overshoots one time in four and kind 6 three times in four.
        if (shotKind == 1) {
            if (((RaceSession) race).random.nextInt(4) == 0) {
                overshoot = true;
            }
        } else if (shotKind == 6 && ((RaceSession) race).random.nextInt(4) != 0) {
            overshoot = true;
        }
        if (overshoot) {
            // The offset is 17084 + 34168 = 51252. It moves the aim away from x = 0, past the goal
            // point.
            int offset = 17084 + FixedMath.div(17084, 32768);
            if (goal.x > 0) {
                localVel.x += offset;
            } else {
                localVel.x -= offset;
            }
        }
        chaserVel.x = FixedMath.mul(localVel.x, timeInv);
        // 240844 is half of 481689, so the vertical speed is (dy + g·T²/2)/T, which puts the
        // chaser at goal.y after T.
        chaserVel.y = FixedMath.mul(localVel.y + FixedMath.mul(240844, velScale), timeInv);
        chaserVel.z = FixedMath.mul(localVel.z, timeInv);
        state = 0;
    }

    /**
     * One simulation sub-step: advances position and velocity, resolves
     * collisions and checks which car takes over.
     * @param time   game time of this sub-step
     * @param timeDelta   time delta for this sub-step
     */
    private void simulateStep(int time, int timeDelta) throws IOException {
        label: {
            switch (state) {
                case 0:
                case 2:
                case 3:
                case 4:
                    break;
                case 1:
                    // When a pass times out, the passer may catch again and the pending pass is
                    // cleared. Cars are sent to the landing point if nobody has caught yet.
                    if (time - stateStart >= stateDuration) {
                        if (prevTarget != null) {
                            prevTarget = null;
                        }
                        if (race.isPassPending()) {
                            race.setPassPending(false);
                        }
                        if (target == null) {
                            rankAndPick(chaserVel, chaserPos, time);
                        }
                    }
                    break;
                default:
                    break label;
            }
            // Position moves with the old velocity before the pull is applied.
            prevPos.copyFrom(chaserPos);
            chaserPos.addScaled(chaserVel, timeDelta);
            chaserVel.y += FixedMath.mul(-481689, timeDelta);
            // Collisions work on copies, which are written back at the end of the step.
            targetVel.copyFrom(chaserVel);
            targetPos.copyFrom(chaserPos);
            // The negative side is tested only when the first call finds no contact, and a floor
            // hit ends the tests for this step. The out-of-bounds event needs a contact, a
            // credited car, and either rimFlag or a pass.
            if ((tryIntercept(targetPos, targetVel, true, time) || tryIntercept(targetPos, targetVel, false, time))
                    && lockedCar != null && (race.rimFlag != 0 || state == 1) && isOutOfBounds()) {
                race.onEvent(2, lockedCar, null, time);
                lockedCar = null;
            }
            if (!aiming) {
                brakeVec.set(targetPos.x > 0 ? ARENA_X_HALF : -ARENA_X_HALF, 199753, 0);
                tmpVel.assignDifference(targetPos, brakeVec);
                tmpVel.y = 0;
                // 191763 is 199753 - 7990. The decision is made once per shot because aiming turns
                // true here.
                if (targetVel.y < 0 && targetPos.y < 191763) {
                    aiming = true;
                    // A score needs the chaser within the small horizontal radius of the aim point
                    // and bumped set by the rim test.
                    if (tmpVel.lengthSquared() < 3424 && bumped) {
                        braking = true;
                        targetVel.scale(49152);
                        targetVel.x = 0;
                        targetVel.y = FixedMath.clamp(targetVel.y, -262144, -32768);
                        targetVel.z = 0;
                        chaserPos.x = brakeVec.x;
                        chaserPos.z = brakeVec.z;
                        // The passer is credited when the shot came less than 4500 after the pass
                        // began. For example, a pass at 10000 and a shot at 13000 counts.
                        if (lastTarget != null && recoveryTime - stateStart < 4500) {
                            lastTarget.stats[12]++;
                        }
                        race.onScore(this, prevTarget, lungeKind, time);
                        state = 2;
                    } else {
                        // Cars are sent out only on the first entry to state 4.
                        if (state != 4) {
                            state = 4;
                            rankAndPick(targetVel, targetPos, time);
                        }
                        if (lungeKind == 0) {
                            race.onMiss(time);
                        }
                    }
                    prevTarget = null;
                } else if (boxed && IntVec3.dot3(targetVel, tmpVel) >= 0) {
                    boolean shouldBrake = true;
                    if (tmpVel.lengthSquared() < 3424) {
                        // apexTime is the time to the apex (vy/g) and apexY the apex height.
                        // fallTime is the fall time from the apex to rim height, so avoidVec is
                        // the horizontal spot at that moment. An apex at or below rim height never
                        // triggers this.
                        int apexTime = FixedMath.mul(targetVel.y, 8916);
                        int apexY = targetPos.y + (FixedMath.mul(targetVel.y, apexTime)
                                + FixedMath.mul(-240845, FixedMath.mul(apexTime, apexTime)));
                        int yDist = FixedMath.mul(brakeVec.y - apexY << 1, -8916);
                        if (yDist > 0) {
                            int fallTime = FixedMath.sqrt(yDist);
                            if (fallTime + apexTime >= 0) {
                                avoidVec.copyFrom(targetVel);
                                avoidVec.scale(apexTime + fallTime);
                                avoidVec.add(targetPos);
                                avoidVec.subtract(brakeVec);
                                avoidVec.y = 0;
                                if (avoidVec.lengthSquared() < 3424) {
                                    shouldBrake = false;
                                }
                            }
                        } else {
                            shouldBrake = false;
                        }
                    }
                    if (shouldBrake) {
                        state = 4;
                        rankAndPick(targetVel, targetPos, time);
                    }
                }
            }
            chaserPos.copyFrom(targetPos);
            chaserVel.copyFrom(targetVel);
        }
        // The event fires once, because lockedCar is cleared.
        if (target == null && lockedCar != null) {
            if (isOutOfBounds()) {
                race.onEvent(2, lockedCar, null, time);
                lockedCar = null;
            }
        }
        if (state == 3 && time - lungeStart < 500) {
            return;
        }
        // Side 0 uses the left list. Each list is assumed to hold 5 cars.
        if (target == null) {
            for (int i = 0; i < 2; i++) {
                CarList list = i == 0 ? leftRivals : rightRivals;
                Car fallback = i == 0 ? leftTarget : rightTarget;
                boolean allowed = i == 0 ? leftAllowed : rightAllowed;
                if (allowed) {
                    for (int idx = 0; idx < 5; idx++) {
                        Car ci = list.get(idx);
                        // The car that just released the chaser is skipped until prevTarget
                        // clears.
                        if (ci != prevTarget) {
                            boolean catchOk = false;
                            // The first check uses a wide radius of 15980 (2·7990). Catches in
                            // states 0 and 2+ need the closer 7990.
                            boolean inRange = ci.isNear(chaserPos, 15980, time);
                            if (inRange) {
                                // This branch covers a car on the other side from the last
                                // credited car.
                                if (lockedCar != null && lockedCar.leftTeam != (list == leftRivals)) {
                                    if (state == 0 && ci.state == 8) {
                                        if (ci.touchesBall(this, time)) {
                                            // ramCar, not a catch, stops the search of this list.
                                            ramCar(ci, ci.contactNormal, time);
                                            break;
                                        }
                                    } else if (state == 1) {
                                        catchOk = ci.canIntercept(chaserPos, chaserVel, lastTarget, time);
                                        if (catchOk) {
                                            if (ci.deflectsPass(chaserPos, chaserVel, lastTarget, this, time)) {
                                                rankAndPick(chaserVel, chaserPos, time);
                                                break;
                                            }
                                            // lastTarget must be set in state 1, as startPass
                                            // does.
                                            lastTarget.stats[15]++;
                                            ci.stats[14]++;
                                            race.signal(4, time);
                                        }
                                    } else if (isDone() && ci.isNear(chaserPos, 7990, time)) {
                                        catchOk = true;
                                    }
                                } else if (state == 1 && inRange) {
                                    // While a pass is pending, only the passer's passTarget may
                                    // take it.
                                    if (!race.isPassPending() || ci == lastTarget.passTarget) {
                                        catchOk = true;
                                    }
                                } else if (ci.isNear(chaserPos, 7990, time)) {
                                    catchOk = true;
                                }
                                if (catchOk) {
                                    race.setPassPending(false);
                                    prevTarget = null;
                                    ci.catchBall(this, time, timeDelta, false);
                                    if (state == 1) {
                                        race.setPhase(1);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                } else if (fallback != null && fallback.isNear(chaserPos, 7990, time)) {
                    prevTarget = null;
                    fallback.catchBall(this, time, timeDelta, false);
                    if (state == 1) {
                        race.setPhase(1);
                    }
                }
            }
        }
    }

    /**
     * Predicts the landing point and sends up to four of the nearest cars there.
     * @param vel velocity
     * @param pos position
     * @param time game time
     */
    private void rankAndPick(IntVec3 vel, IntVec3 pos, int time) {
        int factor = 0;
        // This solves y + vy·t - g·t²/2 = 0 with g = 481689, using 8916 for 1/g. The discriminant
        // is vy² + 2g·y.
        int discriminant = FixedMath.mul(vel.y, vel.y) + FixedMath.mul(481689, FixedMath.mul(131072, pos.y));
        int root = FixedMath.sqrt(discriminant);
        int tNeg = FixedMath.mul(-vel.y + root, -8916);
        int tPos = FixedMath.mul(-vel.y - root, -8916);
        int t;
        // The later root is the landing time.
        if (tNeg > tPos) {
            t = tNeg;
        } else {
            t = tPos;
        }
        interceptPos.x = pos.x + FixedMath.mul(t, vel.x);
        interceptPos.z = pos.z + FixedMath.mul(t, vel.z);
        interceptPos.y = 0;
        for (int idx = 0; idx < 10; idx++) {
            Car ci;
            if (idx < 5) {
                ci = leftRivals.get(idx);
            } else {
                ci = rightRivals.get(idx - 5);
            }
            sortTmp.assignDifference(ci.pos, interceptPos);
            sortKeys[idx] = sortTmp.lengthSquared();
            rivals[idx] = ci;
        }
        // The sort orders nearest first, keeping keys and cars paired.
        for (int i = 0; i < 9; i++) {
            for (int j = i + 1; j < 10; j++) {
                if (sortKeys[i] > sortKeys[j]) {
                    int tmpKey = sortKeys[i];
                    Car tmpCar = rivals[i];
                    sortKeys[i] = sortKeys[j];
                    rivals[i] = rivals[j];
                    sortKeys[j] = tmpKey;
                    rivals[j] = tmpCar;
                }
            }
        }
        int changed = 0;
        // At most 4 cars move. Each must pass a rebound roll for its mode.
        for (int idx = 0; idx < 10 && changed < 4; idx++) {
            Car ci = rivals[idx];
            if (ci.brain.mode == 1) {
                factor = ci.skills.attackRebound;
            } else if (ci.brain.mode == 0) {
                factor = ci.skills.defendRebound;
            }
            if (((RaceSession) race).random.nextInt(100) < factor) {
                ci.brain.moveTo(interceptPos, time);
                changed++;
            }
        }
    }

    /**
     * Resolves collisions with the floor, the goal ring and the goal boxes.
     * @param pos position, corrected in place
     * @param vel velocity, corrected in place
     * @param positiveSide true for the positive x side, also tests the floor
     * @param time   game time
     * @return true if a collision happened
     */
    private boolean tryIntercept(IntVec3 pos, IntVec3 vel, boolean positiveSide, int time) {
        // The floor test runs only in the positive-side call.
        if (positiveSide && pos.y <= 7990) {
            steerTmp.copyFrom(vel);
            // Scaling by 4 does not change the normalized direction.
            steerTmp.x <<= 2;
            steerTmp.y <<= 2;
            steerTmp.z <<= 2;
            steerTmp.normalizeAndGetLength();
            int depth = 7990 - pos.y;
            int steps = 5;
            do {
                pos.addScaled(steerTmp, -depth);
                // After 5 push-backs, y is forced above 7990 so the loop ends.
                if (--steps == 0) {
                    pos.y = 7991;
                }
            } while (pos.y <= 7990);
            // Floor bounce keeps 48496 (0.74) of the normal speed, and horizontal speed keeps
            // 50000 (0.76).
            reflectVelocity(vel, UP, 48496);
            vel.x = FixedMath.mul(vel.x, 50000);
            vel.z = FixedMath.mul(vel.z, 50000);
            return true;
        }
        // Each call handles only its own end of the arena.
        if (positiveSide) {
            if (pos.x < 812998) {
                return false;
            }
        } else if (pos.x > -812998) {
            return false;
        }
        // The rim is tested only within 7990 of its height.
        if (Math.abs(pos.y - 199753) <= 7990) {
            dirTmp.set(positiveSide ? ARENA_X_HALF : -ARENA_X_HALF, 199753, 0);
            int dist = 0;
            axisTmp.assignDifference(pos, dirTmp);
            axisTmp.y = 0;
            // Directly over the centre the direction is undefined, so only the bumped test runs,
            // with dist 0.
            if (axisTmp.x != 0 || axisTmp.z != 0) {
                dist = axisTmp.normalizeAndGetLength();
                axisDir.setScaled(axisTmp, 15502);
                axisDir.add(dirTmp);
                projTmp.assignDifference(pos, axisDir);
                projTmp.normalizeAndGetLength();
                perpTmp.setScaled(projTmp, 521);
                perpTmp.add(axisDir);
                sideProbe.assignDifference(pos, perpTmp);
                // The ring is hit only when the chaser is moving into it. The bounce keeps 0.375.
                if (sideProbe.lengthSquared() < 974 && IntVec3.dot3(vel, projTmp) < 0) {
                    reflectVelocity(vel, projTmp, 24576);
                    if (prevTarget != null) {
                        race.onRimHit(time);
                    }
                    boxed = true;
                }
            }
            if (dist < 7990 && pos.y < 199753 && vel.y < 0) {
                bumped = true;
            }
            // boxed stays true until the next shot resets it, so every later call in this band
            // returns here.
            if (boxed) {
                race.rimFlag = 0;
                return true;
            }
        }
        // This is the base point for all six slab centres.
        sideBasis.x = 858941;
        sideBasis.y = 219728;
        sideBasis.z = 0;
        steerTmp.copyFrom(vel);
        steerTmp.x <<= 2;
        steerTmp.y <<= 2;
        steerTmp.z <<= 2;
        steerTmp.normalizeAndGetLength();
        for (int bi = 0; bi < 6; bi++) {
            vertBasis.copyFrom(sideBasis);
            vertBasis.add(boundDir[bi]);
            if (!positiveSide) {
                vertBasis.x = -vertBasis.x;
            }
            boolean inRange = true;
            for (int ax = 0; ax < 3; ax++) {
                if (boundMin[bi].get(ax) != 0) {
                    int halfSize = boundMin[bi].get(ax) >> 1;
                    // The extent check allows a 7990 margin on every limited axis.
                    if (pos.get(ax) < vertBasis.get(ax) - halfSize - 7990
                            || pos.get(ax) > vertBasis.get(ax) + halfSize + 7990) {
                        inRange = false;
                        break;
                    }
                }
            }
            if (inRange) {
                aimPoint.copyFrom(boundOffset[bi]);
                if (!positiveSide) {
                    aimPoint.x = -aimPoint.x;
                }
                // With sideBias, dot3(pos, aimPoint) + sideBias is the offset from the slab face.
                sideBias = -IntVec3.dot3(aimPoint, vertBasis);
                int dot = IntVec3.dot3(pos, aimPoint) + sideBias;
                if (Math.abs(dot) <= 7990) {
                    int velAlongNormal = IntVec3.dot3(steerTmp, aimPoint);
                    // When moving across the face, the chaser backs up along its path in steps of
                    // 128 until it leaves the slab extent or is more than 7990 off the face.
                    if (Math.abs(velAlongNormal) > 512) {
                        boolean stillInside;
                        do {
                            pos.addScaled(steerTmp, -128);
                            stillInside = true;
                            for (int ax = 0; ax < 3; ax++) {
                                if (boundMin[bi].get(ax) != 0) {
                                    int halfSize = boundMin[bi].get(ax) >> 1;
                                    if (pos.get(ax) < vertBasis.get(ax) - halfSize
                                            || pos.get(ax) > vertBasis.get(ax) + halfSize) {
                                        stillInside = false;
                                        break;
                                    }
                                }
                            }
                        } while (stillInside && Math.abs(IntVec3.dot3(pos, aimPoint) + sideBias) <= 7990);
                    } else {
                        if (velAlongNormal > 512) {
                            continue;
                        }
                        // Sliding along the face pushes pos out to 7990 in front of it.
                        pos.addScaled(aimPoint, 7990 - dot);
                    }
                    // The slab bounce keeps 0.5, and only the first slab hit is resolved.
                    reflectVelocity(vel, aimPoint, 32768);
                    if (!aiming) {
                        state = 4;
                    }
                    boxed = true;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reflects the velocity component along the normal with the given restitution.
     * @param vel velocity, changed in place
     * @param normal surface normal
     * @param bounce restitution (16.16)
     */
    private void reflectVelocity(IntVec3 vel, IntVec3 normal, int bounce) {
        int velDot = IntVec3.dot3(vel, normal);
        // This computes v - (1+e)(v·n)/|n|²·n, which works with any normal length. For example, a
        // unit normal, e 48496 and a downward 131072 give about 96992 upward.
        int scale = FixedMath.div(FixedMath.mul(-(65536 + bounce), velDot), normal.lengthSquared());
        clampTmp.copyFrom(normal);
        clampTmp.scale(scale);
        vel.add(clampTmp);
    }

    /**
     * Checks if the chaser is outside the arena and moving further out.
     * @return true if out of bounds
     */
    private boolean isOutOfBounds() {
        // Out only when beyond a limit and not moving back in. A zero speed on that axis counts as
        // out.
        if (chaserVel.x <= 0 && chaserPos.x < -938842 || chaserVel.x >= 0 && chaserPos.x > 938842
                || chaserVel.z <= 0 && chaserPos.z < -ARENA_Z_HALF || chaserVel.z >= 0 && chaserPos.z > ARENA_Z_HALF) {
            return true;
        }
        return false;
    }

    /**
     * Bounces the chaser off a car while it is in flight.
     * @param car the car that was hit
     * @param normal contact normal
     * @param time game time
     */
    private void ramCar(Car car, IntVec3 normal, int time) {
        if (state == 0 || state == 4) {
            // A car touching a shot coming down at rim height or above is reported with the
            // credited car instead.
            if (race.checksGoaltending() && chaserVel.y < 0 && chaserPos.y >= 191763) {
                race.onEvent(8, car, lockedCar, time);
            } else if (!race.isStopped()) {
                car.stats[16]++;
                race.signal(3, time);
                race.setPhase(1);
            }
            prevTarget = null;
            state = 2;
            aiming = true;
            braking = false;
            // This reflection does not divide by |n|², so the normal is assumed to have length
            // 65536.
            int velDotNormal = IntVec3.dot3(normal, chaserVel);
            spinTmp.copyFrom(normal);
            spinTmp.scale(-(velDotNormal << 1));
            chaserVel.add(spinTmp);
            // The chaser keeps a quarter of the reflected speed, horizontal only.
            chaserVel.scale(16384);
            chaserVel.y = 0;
            lockedCar = car;
            rankAndPick(chaserVel, chaserPos, time);
        }
    }

    /**
     * Interpolates the arc apex height for a horizontal distance.
     * @param distance horizontal distance
     * @return apex height
     */
    private static int arcHeight(int distance) {
        int endHeight;
        int startHeight;
        int lower;
        int upper;
        // This is piecewise linear, flat up to 99877 and continuous at each boundary. Distances
        // past 1772709 extrapolate. For example, 149815 gives fraction 32768 and height about
        // 289653.
        if (distance < 99877) {
            endHeight = 259679;
            startHeight = 259679;
            lower = 0;
            upper = 99877;
        } else if (distance < 199754) {
            startHeight = 259679;
            endHeight = 319628;
            lower = 99877;
            upper = 199754;
        } else if (distance < 296681) {
            endHeight = 399506 - 19977;
            startHeight = 319628;
            lower = 199754;
            upper = 296681;
        } else if (distance < 499384) {
            endHeight = 465042 - 39954;
            startHeight = 379529;
            lower = 296681;
            upper = 499384;
        } else {
            endHeight = 519351;
            startHeight = 425088;
            lower = 499384;
            upper = 1772709;
        }
        int fraction = FixedMath.div(distance - lower, upper - lower);
        return FixedMath.mul(endHeight, fraction) + FixedMath.mul(startHeight, 65536 - fraction);
    }
}
