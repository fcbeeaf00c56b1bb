/*
 * Decision logic for one AI car: `bind` attaches it to a race and a car, and then `update` runs
 * once per step. Each step first picks the point to steer toward, either the goal or a detour
 * around a nearby slow car. It then branches on `state`: `decideAction` runs the `mode` machine in
 * state 0, and `updateDriving` runs the `subMode` machine in state 1. `applyMode` and
 * `applySubMode` record the entry time, send car commands and set timers, and later steps compare
 * elapsed time against those timers. `measureDistance` both drives toward a point and reports
 * arrival, and random choices come from casting `world` to `RaceSession`. `writeState` and
 * `readState` persist the fields in one shared order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class UnitAi {

    /**
     * Velocity set in states 2 and 3 while flag 0x20 of the unit is clear. It is one static
     * mutable instance, so any change to its components is seen by every unit.
     */
    public static final IntVec3 baseSpeed = new IntVec3(256, 0, 256);

    /**
     * Scratch vectors overwritten by the methods that use them; none of their values is read back
     * in a later call.
     */
    private IntVec3 probeVec = new IntVec3();
    private IntVec3 entryVec = new IntVec3();
    private IntVec3 aimDir = new IntVec3();
    private IntVec3 aimSide = new IntVec3();
    private IntVec3 gapVec = new IntVec3();
    private IntVec3 goalVec = new IntVec3();
    private IntVec3 alignVec = new IntVec3();
    private IntVec3 escortVec = new IntVec3();
    private IntVec3 seekVec = new IntVec3();
    private IntVec3 fleeVec = new IntVec3();
    private IntVec3 wanderVec = new IntVec3();
    private IntVec3 followVec = new IntVec3();
    private IntVec3 reachVec = new IntVec3();
    private IntVec3 turnVec = new IntVec3();
    private IntVec3 passDiff = new IntVec3();
    private IntVec3 otherHeading = new IntVec3();
    private IntVec3 otherPos2d = new IntVec3();
    private IntVec3 ownHeading = new IntVec3();
    private IntVec3 ownPos2d = new IntVec3();
    private IntVec3 sideVec = new IntVec3();
    private IntVec3 fireProbeVec;
    private IntVec3 adjustVec;
    private IntVec3 engageProbeVec;
    private IntVec3 anchorDiff;
    private IntVec3 anchorVec;
    private IntVec3 blockVec;
    private IntVec3 chaseVec;
    private IntVec3 separationDiffVec;
    private IntVec3 interceptVec;
    private IntVec3 stopVec;
    private IntVec3 avoidVec;
    private IntVec3 avoidPoint;

    /**
     * Set by `bind`. Several paths cast it to `RaceSession` for its random source, so those paths
     * throw `ClassCastException` for any other `Race`.
     */
    public Race world;
    public Car unit;
    /**
     * Top-level state: 0 runs `decideAction`, 1 runs `updateDriving`, and 2, 3, 4 and 5 have their
     * own branches in `update`.
     */
    public int state;
    /**
     * Time at which `setState` last entered `state`.
     */
    public int stateArg;
    /**
     * Behaviour within state 0. `decideAction` drops any value of 8 or more back to 0 once this
     * unit no longer holds the pursuit target.
     */
    public int mode;
    /**
     * Behaviour within state 1; `applySubMode` turns 0 into 1 before storing it.
     */
    public int subMode;
    /**
     * Entry time of the current mode or sub-mode; `elapsed` in `decideAction` and `updateDriving`
     * is measured from it.
     */
    public int lastTime;
    /**
     * Fallback mark used when `lastTarget` is null. In this class only `readState` assigns it.
     */
    public Car prevTarget;
    /**
     * Mark handed to this unit by another unit's `reserveLane`. `updateDriving` clears it whenever
     * it differs from the pursuit target.
     */
    public Car lastTarget;
    /**
     * Rival found by `aimAt` that already follows the same car; mode 4 pursues it each step.
     */
    public Car secondTarget;
    /**
     * Point actually steered toward. It equals `targetVec` unless `avoidObstacles` has swapped in
     * a detour point.
     */
    public IntVec3 steerOutput;
    /**
     * Goal on the ground plane. `setGoal` writes only x and z, so y keeps whatever `readState`
     * loaded.
     */
    public IntVec3 targetVec;
    public int pendingFlags;
    /**
     * Play and entry indices into `world.animationSet`, set by `planRoute` and read by mode 8 and
     * `backOff`.
     */
    public int routeEntry;
    public int routePlay;
    /**
     * Duration compared with `time - lastTick` in mode 8 and sub-mode 1. Each expiry resets
     * `lastTick`, so the check repeats once per period.
     */
    public int timeout;
    public int lastTick;
    public int cooldown;
    /**
     * Wait used by mode 9: -1 means no wait, otherwise the time from `lastTime` after which mode 9
     * acts.
     */
    public int retryTimer;

    /**
     * Starts in state 0, mode 0, with `subMode` at 1, the value `applySubMode` uses in place of 0.
     * `world` and `unit` stay null until `bind`.
     */
    public UnitAi() {
        fireProbeVec = new IntVec3();
        adjustVec = new IntVec3();
        engageProbeVec = new IntVec3();
        anchorDiff = new IntVec3();
        anchorVec = new IntVec3();
        blockVec = new IntVec3();
        chaseVec = new IntVec3();
        separationDiffVec = new IntVec3();
        interceptVec = new IntVec3();
        stopVec = new IntVec3();
        avoidVec = new IntVec3();
        avoidPoint = new IntVec3();
        steerOutput = new IntVec3();
        targetVec = new IntVec3();
        state = 0;
        mode = 0;
        subMode = 1;
    }

    /**
     * Must be called before any other method, since nearly every one dereferences `world` or
     * `unit`.
     */
    public final void bind(Race world, Car unit) {
        this.world = world;
        this.unit = unit;
    }

    /**
     * Copies the goal into `steerOutput` at once, so the new goal is steered toward even before
     * the next `avoidObstacles` pass.
     */
    public final void setGoal(int x, int z) {
        targetVec.x = x;
        targetVec.z = z;
        steerOutput.copyFrom(targetVec);
    }

    /**
     * Acts only in state 5: moves the unit to the goal through the world and resynchronises
     * `steerOutput`. Returns false when it acted and true when nothing was done.
     */
    public final boolean resumeMove() {
        if (state == 5) {
            world.moveUnit(unit, targetVec);
            steerOutput.copyFrom(targetVec);
            return false;
        }
        return true;
    }

    /**
     * `other` equal to `unit` marks the call for this car itself. A human-controlled car then gets
     * only the brake helper in state 0 and the fire helper in state 1, with no decisions made.
     */
    public final void update(Car other, int time, int tick) {
        // Runs first, so every branch below steers toward a `steerOutput` that is either the goal
        // or a detour.
        avoidObstacles();
        if (other == unit && unit.humanControlled) {
            switch (state) {
                case 0:
                    applyBrake(time);
                    return;
                case 1:
                    fireAtBest(time);
                    return;
                default:
                    return;
            }
        }
        if (state == 0) {
            decideAction(other, time);
            return;
        }
        if (state == 1) {
            updateDriving(time);
            return;
        }
        PursuitAI group = unit.pursuit;
        switch (state) {
            case 2:
            case 3:
                // States 2 and 3 keep applying base velocity until flag 0x20 is set; after that
                // they do nothing.
                if ((unit.flags & 0x20) == 0) {
                    unit.setVelocity(baseSpeed);
                    return;
                }
                break;
            case 4:
                // State 4 falls back to the `mode` machine unless the unit has index 0 or below
                // and its facing disagrees with the chaser's side (`chaserPos.x > 0`).
                if (unit.index <= 0 && unit.facingRight != (group.chaserPos.x > 0)) {
                    break;
                }
                decideAction(other, time);
                return;
            case 5:
                // While paused, state 5 only turns command 57341 off.
                if (!world.isPaused()) {
                    // Without a target holder, state 5 drives toward the chaser and tries command
                    // 8 through `tryAttack`.
                    if (group.target == null) {
                        tryAttack(group, time);
                        return;
                    }
                    // A positive result means still travelling. 0 means arrived, and -1 means
                    // arrived with flag 0x20 set, which also releases the hold.
                    int distance = measureDistance(steerOutput, time);
                    if (distance <= 0) {
                        if (distance < 0) {
                            unit.setHeld(false);
                        }
                        // Cars on the same team as `other` raise event 3. Otherwise a hand-off to
                        // the partner needs more than 1500 since the group's reference time and
                        // approval from `Race.canHandOff`.
                        if (unit.leftTeam != other.leftTeam) {
                            if (group.elapsedSince(time) > 1500) {
                                Car partner = unit.world.findPartner(unit);
                                if (Race.canHandOff()) {
                                    unit.nextTarget = partner;
                                    unit.sendCommand(4, time, true);
                                    return;
                                }
                            }
                            break;
                        }
                        world.onEvent(3);
                        return;
                    }
                    break;
                }
                unit.sendCommand(57341, time, false);
                break;
            default:
                break;
        }
    }

    /**
     * Reads fields in exactly the order `writeState` writes them, so a change to either method
     * must be mirrored in the other. `world` must be bound first because car references resolve
     * through `world.readCar`.
     */
    public final void readState(DataInputStream in) throws IOException {
        // magic and version, not checked
        in.readInt();
        in.readInt();
        state = in.readInt();
        stateArg = in.readInt();
        mode = in.readInt();
        subMode = in.readInt();
        lastTime = in.readInt();
        prevTarget = world.readCar(in);
        lastTarget = world.readCar(in);
        secondTarget = world.readCar(in);
        targetVec.readFrom(in);
        steerOutput.readFrom(in);
        pendingFlags = in.readInt();
        routeEntry = in.readInt();
        routePlay = in.readInt();
        timeout = in.readInt();
        lastTick = in.readInt();
        cooldown = in.readInt();
        retryTimer = in.readInt();
    }

    /**
     * Two header ints precede the fields; `readState` reads and discards them.
     */
    public final void writeState(DataOutputStream out) throws IOException {
        out.writeInt(-16772556);
        out.writeInt(2);
        out.writeInt(state);
        out.writeInt(stateArg);
        out.writeInt(mode);
        out.writeInt(subMode);
        out.writeInt(lastTime);
        Race.writeCar(prevTarget, out);
        Race.writeCar(lastTarget, out);
        Race.writeCar(secondTarget, out);
        targetVec.writeTo(out);
        steerOutput.writeTo(out);
        out.writeInt(pendingFlags);
        out.writeInt(routeEntry);
        out.writeInt(routePlay);
        out.writeInt(timeout);
        out.writeInt(lastTick);
        out.writeInt(cooldown);
        out.writeInt(retryTimer);
    }

    /**
     * True only in state 1 when `t` is this unit's mark. `lastTarget` counts first, and
     * `prevTarget` counts only while `lastTarget` is null, matching the mark choice in
     * `updateDriving`.
     */
    public final boolean isFollowing(Car t) {
        if (state != 1) {
            return false;
        }
        if (lastTarget == t) return true;
        if (prevTarget == t && lastTarget == null) return true;
        return false;
    }

    /**
     * If this unit holds the pursuit target, the method returns after clearing `secondTarget` and
     * leaves goal and mode unchanged.
     */
    public final void aimAt(Car t, IntVec3 spot, int time) {
        CarList rivals = world.getRivals(unit);
        secondTarget = null;
        if (unit.pursuit.target == unit) return;
        // Takes the first of the first five rivals whose brain is following `t`; mode 4 will
        // pursue it.
        for (int i = 0; i < 5; i++) {
            Car rival = rivals.get(i);
            if (rival.brain.isFollowing(t)) {
                secondTarget = rival;
                break;
            }
        }
        if (spot != null) { setGoal(spot.x, spot.z); }
        else {
            // Without an explicit spot, the goal is `t`'s position plus its direction and a
            // perpendicular, each rotated by a fixed amount, then summed.
            aimDir.copyFrom(t.getDirection());
            aimSide.set(-aimDir.z, 0, aimDir.x);
            aimDir.rotate(99884);
            aimSide.rotate(39954);
            // The perpendicular part is reversed when the unit's facing matches the sign of
            // `t.pos.z`.
            if (unit.facingRight == (t.pos.z > 0)) {
                aimSide.x = -aimSide.x;
                aimSide.z = -aimSide.z;
            }
            aimDir.add(aimSide);
            setGoal(t.pos.x + aimDir.x, t.pos.z + aimDir.z);
        }
        // Mode 3 steers toward this goal until `measureDistance` returns -1, then switches to mode
        // 4.
        applyMode(3, time);
    }

    /**
     * Reacts only in state 1, while following `t` and within a fixed squared distance. Sub-mode 6
     * then holds for 500 before `updateDriving` restarts sub-mode 1.
     */
    public final void evade(Car t, int time) {
        if (state == 1) {
            if (!isFollowing(t)) return;
            gapVec.assignDifference(unit.pos, t.pos);
            int excess = gapVec.lengthSquared() - 152233;
            if (excess <= 0) {
                // The roll grows with reaction above 50. At reaction 50 or below, stayChance is
                // not positive, so a roll from 0 to 65535 never stays put and the unit always
                // evades.
                int stayChance = FixedMath.mul((unit.skills.reaction - 50) << 16, 1337);
                int roll = ((RaceSession) world).random.nextInt(65536);
                if (roll < stayChance) return;
                applySubMode(6, time);
            }
        }
    }

    /**
     * Always turns command 36929 off first, then records the state and its start time. Only states
     * 0, 1, 2, 4, 5 and 8 have entry actions.
     */
    public final void setState(int state, int time) {
        unit.sendCommand(36929, time, false);
        this.state = state;
        this.stateArg = time;
        switch (state) {
            case 0: applyMode(0, time); break;
            case 1: applySubMode(0, time); break;
            case 2: sendCancel(time); break;
            case 4: sendCancel(time); applyMode(0, time); break;
            case 5: applyMode(0, time); break;
            case 8: sendCancel(time); break;
        }
    }

    /**
     * Records mode and entry time; modes 0, 2, 3, 5, 6, 7 and 11 have no entry action here. A case
     * may call `applyMode` again, so the mode finally stored can differ from the one requested.
     */
    public final void applyMode(int mode, int time) {
        this.mode = mode;
        this.lastTime = time;
        switch (mode) {
            case 1: {
                sendCancel(time);
                break;
            }
            // Command 64 is turned on here, and mode 4 turns it off again after 2000 in
            // `decideAction`.
            case 4: {
                unit.sendCommand(57341, time, false);
                unit.sendCommand(64, time, true);
                break;
            }
            case 8: {
                unit.probeAhead(true, probeVec);
                timeout = 200;
                // Worked values: handling 99 gives 200, handling 50 gives 200 + 200 = 400, and
                // handling 0 gives 200 + 19800/49 = 604.
                timeout = timeout + (200 * (99 - unit.skills.handling)) / 49;
                // Cars not on the player's team get a longer timeout on difficulty 0, where it is
                // doubled, and a scaled one on difficulty 1.
                if (unit.leftTeam != world.playerCar.leftTeam) {
                    switch (world.difficulty) {
                        case 0: timeout = timeout << 1; break;
                        case 1: {
                            timeout = FixedMath.mul(timeout << 16, 98304) >> 16;
                            break;
                        }
                    }
                }
                int gap = Math.min(world.gapA, world.gapB);
                if (world.isAhead(unit)) {
                    timeout = FixedMath.mul(timeout, 32768);
                }
                lastTick = time;
                CarList cl;
                // With exactly one car reported and this not being the player car, the
                // lowest-priority car among the first five is found; ties keep the earlier index.
                // If that car is this unit, it switches straight to mode 9.
                if ((cl = world.getNeighbours(unit)).carCount == 1 && unit != world.playerCar) {
                    Car lowest = null;
                    for (int i = 0; i < 5; i++) {
                        Car car = cl.get(i);
                        if ((lowest != null) && (car.priority() >= lowest.priority())) {
                            continue;
                        }
                        lowest = car;
                    }
                    if (lowest == unit) {
                        applyMode(9, time);
                        return;
                    }
                }
                // Otherwise the order is retreat check, then fire check, then the route entry
                // point as goal.
                if (shouldRetreat(gap)) {
                    applyMode(9, time);
                    return;
                }
                if (canFireAt(gap)) {
                    applyMode(10, time);
                    return;
                }
                AnimationSet animationSet = world.animationSet;
                animationSet.getEntryPoint(routePlay, routeEntry, entryVec);
                // The entry point x is mirrored for units not facing right, the same rule used by
                // `planRoute` and `backOff`.
                if (!unit.facingRight) {
                    setGoal(-entryVec.x, entryVec.z);
                } else {
                    setGoal(entryVec.x, entryVec.z);
                }
                break;
            }
            case 9: {
                // Goal on a fixed x line on the facing side, at z 0.
                int x = 753960;
                CarList cl = world.getNeighbours(unit);
                if (!unit.facingRight) {
                    x = -x;
                }
                setGoal(x, 0);
                // When the car count is not 1, three rolls in four (below 49152 of 65536) set a
                // wait of 1000 to 2000 in steps of 100. Otherwise -1 means no wait.
                if (cl.carCount != 1 && ((RaceSession) world).random.nextInt(65536) < 49152) {
                    retryTimer = 1000 + ((RaceSession) world).random.nextInt(11) * 100;
                    return;
                }
                retryTimer = -1;
                break;
            }
            case 10: {
                int riseTime = FixedMath.mul(unit.jumpSpeed, 8916);
                // `cooldown` is derived from the unit's jump speed.
                cooldown = FixedMath.mul(riseTime, 256000 * 256) >> 16;
                unit.sendCommand(57341, time, false);
                unit.sendCommand(1, time, true);
                break;
            }
            case 12: {
                unit.sendCommand(32, time, false);
                break;
            }
            // Same fixed goal as mode 9. `decideAction` engages after 3000 or on a -1 arrival.
            case 13: {
                unit.sendCommand(32768, time, true);
                int x = 753960;
                if (!unit.facingRight) {
                    x = -x;
                }
                setGoal(x, 0);
                break;
            }
            // Callers set `unit.nextTarget` before entering this mode; `decideAction` returns to
            // mode 0 once `unit.state` is 0.
            case 14: {
                unit.sendCommand(4, time, true);
                break;
            }
        }
    }

    /**
     * Passing 0 restarts sub-mode 1 with a fresh timeout. In sub-mode 1 the timeout is 500 + 500 *
     * (99 - reaction) / 49, e.g. 500 at reaction 99 and 1000 at reaction 50.
     */
    public final void applySubMode(int subMode, int time) {
        this.subMode = subMode;
        this.lastTime = time;
        if (subMode == 0) {
            this.subMode = subMode = 1;
        }
        switch (subMode) {
            case 1: {
                lastTick = time;
                timeout = 500;
                timeout = timeout + (500 * (99 - unit.skills.reaction)) / 49;
                break;
            }
            // Sub-modes 2 and 3 send their command once and then wait in `updateDriving` for the
            // car's state to move on; sub-mode 4 turns command 4096 off.
            case 2: {
                unit.sendCommand(8, time, true);
                break;
            }
            case 3: {
                unit.sendCommand(16, time, true);
                break;
            }
            case 4: {
                unit.sendCommand(4096, time, false);
                break;
            }
            case 6: {
                sendCancel(time);
                break;
            }
        }
    }

    public final void planRoute(int play, int entry, int time) {
        // The route is tracked only in states 0 and 4. An entry index at or beyond the count for
        // play is ignored.
        if ((state == 0) || (state == 4)) {
            AnimationSet plays = world.animationSet;
            int count = plays.getEntryCount(play);
            if (count <= entry) {
                return;
            }
            // The old entry is kept so command 32768 is turned off only when the entry index
            // actually changes.
            int prevEntry = this.routeEntry;
            this.routeEntry = entry;
            this.routePlay = play;
            // The stored route updates in any mode, but the goal moves only in modes 0 and 8.
            if ((mode != 0) && (mode != 8)) {
                return;
            }
            if (entry != prevEntry) {
                unit.sendCommand(32768, time, false);
            }
            plays.getEntryPoint(play, entry, entryVec);
            if (!unit.facingRight) {
                setGoal(-entryVec.x, entryVec.z);
            } else {
                setGoal(entryVec.x, entryVec.z);
            }
        }
    }

    /**
     * Acts only in state 0, mode 8, while this unit holds the pursuit target; it engages using the
     * smaller of the two gaps.
     */
    public final void checkPath(int time) {
        if ((state != 0) || (mode != 8)) {
            return;
        }
        if (unit.pursuit.target != unit) {
            return;
        }
        engage(time, Math.min(world.gapB, world.gapA));
    }

    /**
     * Mode 2 switches to mode 1 only when `measureDistance` returns -1, that is, on arrival with
     * flag 0x20 set.
     */
    public final void moveTo(IntVec3 pos, int time) {
        setGoal(pos.x, pos.z);
        applyMode(2, time);
    }

    /**
     * Retreats only in state 0 while this unit holds the pursuit target.
     */
    public final void idle(int time) {
        if (state != 0) return;
        if (unit.pursuit.target != unit) return;
        applyMode(9, time);
    }

    /**
     * In state 0 the goal is set after the mode change, so `lastTime` is the entry time either
     * way. Mode 5 and sub-mode 4 both call `tryAttack` until the group has a target.
     */
    public final void chaseTarget(IntVec3 predicted, int time) {
        if (state == 0) {
            applyMode(5, time);
            setGoal(predicted.x, predicted.z);
        } else if (state == 1) {
            applySubMode(4, time);
            setGoal(predicted.x, predicted.z);
        }
    }

    /**
     * First keeps `mode` consistent with target ownership, then runs one step of the current mode.
     * `elapsed` is time since the mode was entered, and `gap` is the smaller of the two gaps.
     */
    private void decideAction(Car other, int time) {
        PursuitAI group = unit.pursuit;
        Race manager = unit.world;
        int elapsed = time - lastTime;
        int gap = Math.min(manager.gapB, manager.gapA);
        if (group.target == unit) {
            if (mode < 8) {
                // Entering mode 8 here means the switch below runs mode 8's step in the same call.
                applyMode(8, time);
            }
        } else if (mode >= 8) {
            applyMode(0, time);
        }
        switch (mode) {
            // Returns to mode 0 once any car holds the target; until then it keeps reasserting
            // pursuit.
            case 1: {
                if (group.target != null) {
                    applyMode(0, time);
                    return;
                }
                unit.setPursuit(unit.pursuit);
                return;
            }
            case 3: case 2: {
                int distance = measureDistance(steerOutput, time);
                if (distance < 0) {
                    // On a -1 arrival, mode 3 moves to mode 4 and mode 2 moves to mode 1.
                    applyMode((mode != 2) ? 4 : 1, time);
                    return;
                }
                break;
            }
            case 4: {
                if (secondTarget != null) {
                    unit.pursue(secondTarget);
                }
                if (elapsed >= 2000) {
                    applyMode(0, time);
                    unit.sendCommand(64, time, false);
                }
                break;
            }
            // Once a target holder exists, it returns to mode 0. The goal is set to the current
            // position through `adjustTo`, which ignores changes within the arrival radius.
            case 5: {
                tryAttack(unit.pursuit, time);
                if (unit.pursuit.target != null) {
                    applyMode(0, time);
                    adjustTo(unit.pos);
                    return;
                }
                break;
            }
            case 7: {
                // Leaves when the unit's facing matches the chaser's side; until then it steers
                // toward the goal.
                if (unit.facingRight == (unit.pursuit.chaserPos.x > 0)) {
                    applyMode(0, time);
                    return;
                } else {
                    int distance = measureDistance(steerOutput, time);
                    if (distance < 0) {
                        sendCancel(time);
                    }
                }
                break;
            }
            case 8: {
                // Each step of mode 8 returns toward the route anchor while the car is idle and
                // steers. A gap of 2000 or less engages at once.
                if (unit.state == 0) {
                    backOff();
                }
                int distance = measureDistance(steerOutput, time);
                if (distance < 0) {
                    sendCancel(time);
                }
                if (gap <= 2000) {
                    engage(time, gap);
                    return;
                }
                // On each timeout expiry the unit re-decides and resets `lastTick`. If
                // `shouldPursue` fails, only the reset happens.
                if (time - lastTick >= timeout) {
                    CarList cl = world.getNeighbours(unit);
                    // With exactly one car reported, the lowest-priority car (ties keep the
                    // earlier index) receives a hand-off through mode 14, unless it is this unit,
                    // which retreats.
                    if ((other != unit) && (cl.carCount == 1)) {
                        Car lowest = null;
                        for (int i = 0; i < 5; i++) {
                            Car car = cl.get(i);
                            if ((lowest != null) && (car.priority() >= lowest.priority())) {
                                continue;
                            }
                            lowest = car;
                        }
                        if (lowest == unit) {
                            applyMode(9, time);
                            return;
                        }
                        unit.nextTarget = lowest;
                        applyMode(14, time);
                        return;
                    }
                    // When pursuing, firing comes first, then retreating, then passing to an ally;
                    // with no ally the hold is released.
                    if (shouldPursue(gap)) {
                        if (canFireAt(gap)) {
                            engage(time, gap);
                        } else if (shouldRetreat(gap)) {
                            applyMode(9, time);
                        } else {
                            Car ally = findBestAlly();
                            if (ally != null) {
                                unit.nextTarget = ally;
                                applyMode(14, time);
                                return;
                            }
                            unit.setHeld(false);
                        }
                    }
                    lastTick = time;
                }
                break;
            }
            case 9: {
                boolean peckingOrder;
                CarList cl = world.getNeighbours(unit);
                // `above` counts neighbours before this unit's index. `peckingOrder` is true once
                // the unit is past a fixed x line on its facing side.
                int above = cl.countBefore(unit.index);
                if (unit.facingRight) {
                    if (unit.pos.x > 833867) {
                        peckingOrder = true;
                    } else {
                        peckingOrder = false;
                    }
                } else {
                    if (unit.pos.x < -833867) {
                        peckingOrder = true;
                    } else {
                        peckingOrder = false;
                    }
                }
                int distance = measureDistance(steerOutput, time);
                // The threshold is 2 << 16 = 131072, so a small positive distance counts as well
                // as arrival (0 or -1) while the unit is not past the line.
                if ((distance <= (2 << 16)) && (peckingOrder == false)) {
                    engage(time, gap);
                    return;
                } else if (peckingOrder) {
                    Car ally = findBestAlly();
                    if (ally != null) {
                        unit.nextTarget = ally;
                        applyMode(14, time);
                        return;
                    }
                    applyMode(0, time);
                    return;
                }
                // With no wait and more than two cars ahead, it hands off or re-enters mode 8
                // through mode 0. That refreshes `lastTime`, the timeout and the goal.
                if (retryTimer < 0) {
                    if (above > 2) {
                        Car ally = findBestAlly();
                        if (ally != null) {
                            unit.nextTarget = ally;
                            applyMode(14, time);
                            return;
                        }
                        applyMode(0, time);
                        applyMode(8, time);
                        return;
                    }
                } else {
                    // After the wait, a unit with no one ahead sets `retryTimer` to 0. Every later
                    // step then rechecks until someone is ahead, and then it engages.
                    if (retryTimer <= elapsed) {
                        if (above == 0) {
                            retryTimer = 0;
                        } else {
                            engage(time, gap);
                        }
                        return;
                    }
                }
                break;
            }
            case 10: {
                // Mode 10 lasts only while this unit holds the target and `unit.state` is 5.
                if ((unit.pursuit.target != unit)) {
                    applyMode(0, time);
                    return;
                }
                if (unit.state != 5) {
                    applyMode(0, time);
                    return;
                }
                break;
            }
            case 11: {
                if (unit.state == 0) {
                    applyMode(0, time);
                    return;
                }
                break;
            }
            case 12: {
                // Mode 12 waits for the car to stop and then enters mode 10.
                if (unit.speed == 0) {
                    applyMode(10, time);
                    return;
                }
                break;
            }
            case 13: {
                int distance = measureDistance(steerOutput, time);
                if (elapsed >= 3000 || distance < 0) {
                    engage(time, gap);
                }
                break;
            }
            case 14: {
                if (unit.state == 0) {
                    applyMode(0, time);
                }
                break;
            }
            // Covers modes 0 and 6 and any value not listed. With flag 0x8000, pursuit is
            // reasserted when the car is ready and `pursuit.state` is -1 or 1, otherwise command
            // 32768 is turned off.
            default: {
                if ((unit.flags & 0x8000) != 0) {
                    if (unit.isReady() && (((unit.pursuit.state == -1) || (unit.pursuit.state == 1)))) {
                        unit.setPursuit(unit.pursuit);
                    } else {
                        unit.sendCommand(32768, time, false);
                    }
                } else {
                    // Without flag 0x8000, the unit heads back to the route anchor and steers. It
                    // turns 32768 on once idle, ready and with `pursuit.state` at -1 or 1.
                    backOff();
                    int distance = measureDistance(steerOutput, time);
                    if (distance < 0) {
                        sendCancel(time);
                    }
                    boolean ready = (unit.state == 0) && (((unit.pursuit.state == -1) || (unit.pursuit.state == 1))) && unit.isReady();
                    if (ready) {
                        unit.sendCommand(32768, time, true);
                    }
                }
            }
        }
    }

    /**
     * One step of the state-1 `subMode` machine. `elapsed` is time since the sub-mode was entered.
     */
    private void updateDriving(int time) {
        int elapsed = time - lastTime;
        PursuitAI group = unit.pursuit;
        int unitState;
        switch (subMode) {
            case 1: {
                boolean shouldAttack = true;
                Car holder = group.target;
                Car mark = lastTarget;
                // `lastTarget` is kept only while it is the pursuit target.
                if (unit.pursuit.target != lastTarget) {
                    lastTarget = null;
                    mark = null;
                } else {
                    Car blocker;
                    // A high-priority mark is also dropped when another unit has it as
                    // `prevTarget`, is within range, and sits ahead of it along its direction (dot
                    // product above 0).
                    if ((mark != null) && (mark.priority() > 139837) && (blocker = findBlocker(mark)) != null) {
                        escortVec.assignDifference(blocker.pos, mark.pos);
                        if (escortVec.lengthSquared() <= 97429 && IntVec3.dot3(escortVec, mark.getDirection()) > 0) {
                            lastTarget = null;
                            mark = null;
                        }
                    }
                }
                if (mark == null) {
                    mark = prevTarget;
                }
                if (mark != null) {
                    // When the mark qualifies, `reserveLane` hands it to the nearest other unit as
                    // `lastTarget`.
                    if (isWorthSwitching(mark)) {
                        reserveLane(mark);
                    }
                    // Commands 4096 and 32768 are set on or off here on every step that has a
                    // mark.
                    fireWeapon(mark, time);
                    goalVec.copyFrom(mark.pos);
                    goalVec.y = 0;
                    if (mark.facingRight && goalVec.x < 0 || !mark.facingRight && goalVec.x > 0) {
                        // target is still on its own half: hold a fixed line by slot
                        if (unit.index > 3) {
                            goalVec.x = mark.facingRight ? 559311 : -559311;
                        } else if (unit.index > 1) {
                            goalVec.x = mark.facingRight ? 709126 : -709126;
                        } else {
                            goalVec.x = mark.facingRight ? 359452 : -359452;
                        }
                    } else {
                        // Distance to lead the mark by. The first matching override wins: the
                        // mark's brain in state 5, this unit flagged 0x8000, the mark near its own
                        // line (doubled), or the mark in state 5 or 18.
                        int directionParam = 79907 + FixedMath.mul(32768, 65536 - (unit.skills.reaction - 50) * 1337);
                        if (mark.brain.state == 5) {
                            directionParam = 159814;
                        } else if ((unit.flags & 0x8000) != 0) {
                            directionParam = unit.radius() + mark.radius();
                        } else if (mark.facingRight && goalVec.x < 196608 || !mark.facingRight && goalVec.x > -196608) {
                            directionParam = directionParam << 1;
                        } else if (mark.state == 5 || mark.state == 18) {
                            directionParam = unit.radius() + mark.radius() + 6553;
                        }
                        alignVec.copyFrom(mark.getDirection());
                        // For a non-holder mark without flag 0x8000, lane distance to the holder
                        // chooses the lead. Less than 2 lanes, or no holder at all, uses
                        // `directionParam`; otherwise half the mark's priority is used.
                        if ((holder != mark) && ((mark.flags & 0x8000) == 0)) {
                            int laneGap = 0;
                            if (holder != null) {
                                laneGap = Math.abs(holder.lane() - mark.lane());
                            }
                            if (laneGap < 2) {
                                goalVec.addScaled(alignVec, directionParam);
                            } else if (laneGap >= 2) {
                                goalVec.addScaled(alignVec, mark.priority() >> 1);
                            }
                        } else {
                            goalVec.addScaled(alignVec, directionParam);
                            seekVec.assignDifference(mark.pos, unit.pos);
                            int length;
                            // When close, with a positive probe not pointing toward the mark and
                            // the heading set against the probe, the goal becomes the unit's
                            // position minus the mark-to-line offset.
                            if (seekVec.lengthSquared() <= 97429 && (length = unit.probeAhead(false, fleeVec)) > 0
                                    && IntVec3.dot3(fleeVec, seekVec) <= 0) {
                                fleeVec.normalizeAndGetLength();
                                if (IntVec3.dot3(fleeVec, unit.heading) <= -46341) {
                                    Geometry.nearestPoint(mark.pos, unit.pos, fleeVec, wanderVec);
                                    wanderVec.subtract(mark.pos);
                                    goalVec.assignDifference(unit.pos, wanderVec);
                                    goalVec.y = 0;
                                }
                            }
                        }
                        // For the holder in state 5 or 7 while airborne, the method returns before
                        // setting any goal. Sub-mode 2 is entered only if the goal lies within the
                        // radii plus 32768.
                        if (holder == mark) {
                            switch (mark.state) {
                                case 5: {
                                    if (mark.airTime > 0) {
                                        int dz = unit.radius() + mark.radius() + 32768;
                                        seekVec.assignDifference(goalVec, unit.pos);
                                        if (seekVec.lengthSquared() <= FixedMath.mul(dz, dz)) {
                                            applySubMode(2, time);
                                        }
                                        return;
                                    }
                                    break;
                                }
                                case 7: {
                                    // State 7 first replaces the goal with a fixed x line on the
                                    // mark's side at z 0.
                                    goalVec.x = mark.facingRight ? 833867 : -833867;
                                    goalVec.y = 0;
                                    goalVec.z = 0;
                                    if (mark.airTime > 0) {
                                        int dz = unit.radius() + mark.radius() + 32768;
                                        seekVec.assignDifference(goalVec, unit.pos);
                                        if (seekVec.lengthSquared() <= FixedMath.mul(dz, dz)) {
                                            unit.sendCommand(32, time, false);
                                            applySubMode(2, time);
                                        }
                                        return;
                                    }
                                    break;
                                }
                                default: {
                                    // Once per timeout, a successful `isSafeToPass` enters
                                    // sub-mode 3. It also skips `measureDistance` for this step.
                                    if ((time - lastTick) >= timeout) {
                                        if (isSafeToPass(mark)) {
                                            shouldAttack = false;
                                            applySubMode(3, time);
                                        }
                                        lastTick = time;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // With no mark at all, the goal is the origin.
                    goalVec.set(0, 0, 0);
                }
                // The holder's goal is set directly, while other marks go through `adjustTo` so
                // small shifts leave the goal alone.
                if (mark == holder) {
                    setGoal(goalVec.x, goalVec.z);
                } else {
                    adjustTo(goalVec);
                }
                if (shouldAttack) {
                    measureDistance(steerOutput, time);
                }
                unitState = unit.state;
                // Car states 0 and 1 reassert pursuit, and state 4 pursues the mark; any other
                // state does nothing more.
                if ((unitState != 0) && (unitState != 1)) {
                    if ((unitState == 4) && (mark != null)) {
                        unit.pursue(mark);
                        return;
                    }
                    break;
                }
                unit.setPursuit(unit.pursuit);
                return;
            }
            case 2: {
                unitState = unit.state;
                // Sub-mode 2 returns to 1 once the car's state is in 0..4. Sub-mode 3 returns once
                // the state is no longer 9.
                if ((unitState >= 0) && (unitState <= 4)) {
                    applySubMode(1, time);
                }
                break;
            }
            case 3: {
                if (unit.state != 9) {
                    applySubMode(1, time);
                }
                break;
            }
            case 4: {
                // Same as mode 5: tries the attack until a holder exists, then restarts sub-mode 1
                // with the goal at the current position.
                tryAttack(unit.pursuit, time);
                if (unit.pursuit.target != null) {
                    applySubMode(0, time);
                    adjustTo(unit.pos);
                }
                break;
            }
            case 6: {
                if (elapsed >= 500) {
                    applySubMode(0, time);
                }
                break;
            }
            case 7: {
                Car receiver;
                // Falls back to sub-mode 1 as soon as a holder exists or the last holder has no
                // `nextTarget`.
                if (group.target != null) {
                    applySubMode(1, time);
                    return;
                }
                receiver = group.lastTarget.nextTarget;
                if (receiver == null) {
                    applySubMode(1, time);
                    return;
                }
                // The goal is a point next to receiver, on the side toward the chaser and turned by
                // a fixed rotation.
                followVec.assignDifference(group.chaserPos, receiver.pos);
                followVec.y = 0;
                followVec.normalizeAndGetLength();
                followVec.rotate(79907);
                followVec.add(receiver.pos);
                setGoal(followVec.x, followVec.z);
                // Reaching the point with -1 turns command 32 off; pursuit is reasserted on every
                // step.
                if (measureDistance(steerOutput, time) < 0) {
                    sendCancel(time);
                }
                unit.setPursuit(group);
                break;
            }
        }
    }

    /**
     * For a human-controlled car in state 0: holding the target while idle and ready turns 32768
     * on. Otherwise, with flag 0x8000 set, not being ready turns it off.
     */
    private void applyBrake(int time) {
        if (unit.state == 0 && unit == unit.pursuit.target) {
            if (unit.isReady()) {
                unit.sendCommand(32768, time, true);
            }
        } else if ((unit.flags & 0x8000) != 0) {
            if (!unit.isReady()) {
                unit.sendCommand(32768, time, false);
            }
        }
    }

    /**
     * Without a holder, or with one outside squared range 262144, command 4096 is turned off;
     * otherwise `fireWeapon` decides. Car states 1 and 4 also pursue the holder.
     */
    private void fireAtBest(int time) {
        Car holder = unit.pursuit.target;
        if (holder == null) {
            unit.sendCommand(4096, time, false);
            return;
        }
        reachVec.assignDifference(holder.pos, unit.pos);
        if (reachVec.lengthSquared() <= 262144) {
            fireWeapon(holder, time);
        } else {
            unit.sendCommand(4096, time, false);
        }
        int unitState = unit.state;
        if ((unitState == 1) || (unitState == 4)) {
            unit.pursue(holder);
        }
        if ((prevTarget != null) && (isWorthSwitching(prevTarget))) {
            reserveLane(prevTarget);
        }
    }

    private void tryAttack(PursuitAI group, int time) {
        // height is an estimate of the chaser's height. Both the distance and the height window
        // must pass before command 8 is sent.
        int height = group.chaserPos.y + FixedMath.mul(group.getVelocity().y, 6554)
                + (FixedMath.mul(FixedMath.mul(-481689, 6554), 6554) >> 1);
        // `measureDistance` also drives toward the chaser. An arrival (0 or -1) always passes the
        // distance limit of twice `focus`.
        int distance = measureDistance(group.chaserPos, time);
        if (distance <= (unit.skills.focus << 1) && height < 242483 && height > 150733) {
            unit.sendCommand(8, time, true);
        }
    }

    /**
     * Turns command 32 off, the same command `measureDistance` turns on while travelling.
     */
    private void sendCancel(int time) {
        unit.sendCommand(32, time, false);
    }

    /**
     * Drives toward `point` and reports progress using only x and z. Arrival, either by stop
     * distance or within squared radius 6089, returns 0, or -1 with command 32 off when flag 0x20
     * is set.
     */
    private int measureDistance(IntVec3 point, int time) {
        int excess, distSq;
        turnVec.assignDifference(point, unit.pos);
        turnVec.y = 0;
        if (isNearGoal()) {
            if ((unit.flags & 0x20) != 0) {
                unit.sendCommand(32, time, false);
                return -1;
            }
            return 0;
        }
        excess = turnVec.lengthSquared() - 6089;
        if (excess <= 0) {
            if ((unit.flags & 0x20) != 0) {
                unit.sendCommand(32, time, false);
                return -1;
            }
            return 0;
        }
        if (unit.isActive() && isDisabled()) {
        } else {
            // While travelling, the car is moved toward `point` and command 32 is turned on.
            unit.moveToward(point);
        }
        unit.sendCommand(32, time, true);
        distSq = FixedMath.mul(turnVec.x, turnVec.x) + FixedMath.mul(turnVec.z, turnVec.z);
        // A zero sum is replaced by 256, so a unit still travelling never returns 0, the arrival
        // value.
        if (distSq == 0) distSq = 256;
        return distSq;
    }

    /**
     * Needs `t` in state 0 or 2, within range, and in front inside a cone where each side
     * component is at most the forward one. It then rolls against a skill score.
     */
    private boolean isSafeToPass(Car t) {
        if (t.state != 0 && t.state != 2) return false;
        int driving = unit.skills.baseSkill + unit.skills.reaction;
        driving = driving >> 1;
        // positions and headings projected onto the ground plane (x, z) -> (x, y)
        ownPos2d.x = unit.pos.x;
        ownPos2d.y = unit.pos.z;
        otherPos2d.x = t.pos.x;
        otherPos2d.y = t.pos.z;
        passDiff.assignDifference(otherPos2d, ownPos2d);
        if (passDiff.lengthSquared() > 97429) return false;
        ownHeading.x = unit.heading.x;
        ownHeading.y = unit.heading.z;
        // Both vectors are projected to (x, z); `forward` is the component of the offset along the
        // heading.
        int forward = IntVec3.dot2(ownHeading, passDiff);
        if (forward <= 0) return false;
        sideVec.x = ownHeading.y;
        sideVec.y = -ownHeading.x;
        if (IntVec3.dot2(sideVec, passDiff) > forward) return false;
        sideVec.x = -ownHeading.y;
        sideVec.y = ownHeading.x;
        if (IntVec3.dot2(sideVec, passDiff) > forward) return false;
        // The reversed offset points from `t` to this unit, so a negative dot means `t` is heading
        // away, which costs 50.
        passDiff.x = -passDiff.x;
        passDiff.y = -passDiff.y;
        otherHeading.x = t.heading.x;
        otherHeading.y = t.heading.z;
        if (IntVec3.dot2(passDiff, otherHeading) < 0) driving = driving - 50;
        if (!t.onTrack) driving = driving - 10;
        if (unit.velocity.lengthSquared() > 0) driving = driving - 10;
        // Worked example: `baseSkill` 60 and `reaction` 80 give 70. Minus 50 gives 20, and `>> 2`
        // gives 5, so rolls 0..5 pass, 6 chances in 100.
        int score = driving >> 2;
        if (score < 0) return false;
        int roll = ((RaceSession) unit.world).random.nextInt(100);
        if (roll > score) return false;
        return true;
    }

    private static boolean isDisabled() {
        return false;
    }

    /**
     * Never fires for the player car, or when past the fixed x line, or when the probe points
     * backward beyond 3995. A gap of 2000 or less always fires.
     */
    private boolean canFireAt(int distance) {
        Race race = unit.world;
        if (race.playerCar == unit) return false;
        world.getNeighbours(unit).sortFrom(unit.index);
        boolean pastLine;
        if (unit.facingRight) {
            pastLine = unit.pos.x > 833867;
        } else {
            pastLine = unit.pos.x < -833867;
        }
        unit.probeAhead(true, fireProbeVec);
        if (pastLine) return false;
        if (unit.facingRight && fireProbeVec.x < -3995 || !unit.facingRight && fireProbeVec.x > 3995) return false;
        if (distance <= 2000) return true;
        // The percentage chance is `probeAlong` scaled to 0..100, minus 20. For example 1 << 16
        // gives 80 and 32768 gives 30.
        int chance = ((unit.probeAlong(null, true) * 100) >> 16) - 20;
        if (chance <= 0) return false;
        if (((RaceSession) race).random.nextInt(100) < chance) return true;
        return false;
    }

    /**
     * Never for the player car. A unit with no one ahead and priority at or below 139837 always
     * retreats, and a rank above `aggression` never does.
     */
    private boolean shouldRetreat(int distance) {
        if (world.playerCar == unit) return false;
        CarList cl = world.getNeighbours(unit);
        int above = cl.countBefore(unit.index);
        int priority = unit.priority();
        int rank = FixedMath.mul(FixedMath.mul(priority, 7611), 6553600);
        if ((above == 0) && (priority <= 139837)) return true;
        if ((rank >> 16) > unit.skills.aggression) return false;
        // Skill offsets from 50 are weighted and combined. The result is scaled by the gap factor
        // and by a factor from 5 - `above`, which is zero when five are ahead.
        int sum = FixedMath.mul(FixedMath.mul((unit.skills.courage - 50) << 16, 1337), 19661)
                + FixedMath.mul(FixedMath.mul((unit.skills.aggression - 50) << 16, 1337), 39321)
                + FixedMath.mul(FixedMath.mul((unit.skills.handling - 50) << 16, 1337), 6553);
        // gapFactor is 0 at a gap of 2000 and grows with the gap, so close gaps never retreat on
        // the roll.
        int gapFactor = FixedMath.div(distance - 2000, 22000);
        int chance = FixedMath.mul(FixedMath.mul(sum, gapFactor), FixedMath.mul((5 - above) << 16, 13107));
        if (chance <= 0) return false;
        int roll = ((RaceSession) world).random.nextInt(1 << 16);
        // `chance` is compared with a 16-bit roll, so a value of 1 << 16 or more always retreats.
        if (chance >= roll) return true;
        return false;
    }

    /**
     * Never for the player car; a gap of 2000 or less always pursues. Otherwise the chance is 25,
     * plus 25 below 15000, plus 25 below 10000, minus 50 when facing matches being on the negative
     * x side.
     */
    private boolean shouldPursue(int distance) {
        if (world.playerCar == unit) return false;
        if (distance <= 2000) return true;
        if (!world.getNeighbours(unit).locked) {
            int chance = 25;
            // Worked example: a gap of 8000 gives 75, or 25 on the matching side. A gap of 20000
            // on that side gives -25, which never passes.
            if (distance < 15000) chance = chance + 25;
            if (distance < 10000) chance = chance + 25;
            // Only evaluated when the neighbour list is not locked; a locked list means no pursuit
            // beyond 2000.
            if (unit.facingRight == (unit.pos.x < 0)) chance = chance - 50;
            if (((RaceSession) world).random.nextInt(100) < chance) return true;
        }
        return false;
    }

    /**
     * Moves the goal only when the new position is at least the arrival radius (squared 6089) from
     * the current goal.
     */
    private void adjustTo(IntVec3 pos) {
        adjustVec.assignDifference(pos, targetVec);
        int excess = adjustVec.lengthSquared();
        excess -= 6089;
        if (excess < 0) return;
        setGoal(pos.x, pos.z);
    }

    /**
     * Never for the player car. A gap of 1500 or less, or a short probe, enters mode 10 directly;
     * a clearance above 1558871 enters mode 12, which stops first.
     */
    private void engage(int time, int gap) {
        if (world.playerCar == unit) return;
        if (gap <= 1500) {
            applyMode(10, time);
            return;
        }
        int clearance = unit.probeAhead(true, engageProbeVec);
        if (clearance > 1558871) {
            applyMode(12, time);
            return;
        }
        applyMode(10, time);
    }

    /**
     * Returns null for the player car or when no candidate passes. Each index other than the
     * unit's own with a score above the best so far gets a random gate that favours smaller
     * `distanceTo`.
     */
    private Car findBestAlly() {
        if (world.playerCar == unit) return null;
        Race race = unit.world;
        CarList neighbours = race.getNeighbours(unit);
        CarList rivals = race.getRivals(unit);
        int bestScore = 0;
        Car best = null;
        for (int i = 0; i < 5; i++) {
            // `bestScore` starts at 0, so a rival score must be positive to be considered.
            if (i == unit.index) continue;
            int score = rivals.score(i);
            if (score > bestScore) {
                int chance = FixedMath.mul((5 - neighbours.distanceTo(i)) << 16, 13107);
                if (((RaceSession) world).random.nextInt(1 << 16) < chance) {
                    Car candidate = neighbours.get(i);
                    // The candidate must be targetable and on the positive x side when the unit
                    // faces right, or the negative side otherwise.
                    if (unit.canTarget(candidate) && (!unit.facingRight || candidate.pos.x > 0) && (unit.facingRight || candidate.pos.x < 0)) {
                        bestScore = score;
                        best = candidate;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Only for an idle car. Beyond the entry's value, compared against the squared distance, the
     * goal becomes the anchor; inside it, a unit not holding the target reasserts pursuit.
     */
    private void backOff() {
        if (unit.state == 0) {
            AnimationSet plays = world.animationSet;
            plays.getEntryPoint(routePlay, routeEntry, anchorVec);
            if (!unit.facingRight) {
                anchorVec.x = -anchorVec.x;
            }
            anchorDiff.assignDifference(anchorVec, unit.pos);
            int threshold = plays.getEntryValue(routePlay, routeEntry);
            if (anchorDiff.lengthSquared() > threshold) {
                setGoal(anchorVec.x, anchorVec.z);
            } else if (unit != unit.pursuit.target) {
                unit.setPursuit(unit.pursuit);
            }
        }
    }

    /**
     * `t` must be both `prevTarget` and the holder, and this unit must not be ahead of `t` along
     * its direction. Then any one of `t` in mode 9, distance beyond range, or a short probe from
     * `t` qualifies.
     */
    private boolean isWorthSwitching(Car t) {
        if (t != prevTarget) return false;
        if (t != unit.pursuit.target) return false;
        blockVec.assignDifference(unit.pos, t.pos);
        int along = IntVec3.dot3(t.getDirection(), blockVec);
        if (along <= 0 && (t.brain.mode == 9 || blockVec.lengthSquared() > 97429
                || t.probeAhead(true, chaseVec) <= 1370101)) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing if another non-player unit already has `t` as `lastTarget`. Otherwise the
     * nearest other non-player unit gets it.
     */
    private void reserveLane(Car t) {
        CarList cl = world.getNeighbours(unit);
        for (int j = 0; j < 5; j++) {
            Car other = cl.get(j);
            if (other == unit) continue;
            if (other == world.playerCar) continue;
            if (other.brain.lastTarget == t) return;
        }
        int bestDist = 0;
        int dist;
        Car nearest = null;
        for (int k = 0; k < 5; k++) {
            Car other = cl.get(k);
            if (other == unit) continue;
            if (other == world.playerCar) continue;
            separationDiffVec.assignDifference(other.pos, t.pos);
            // Units not ahead of `t` count double. For example, a unit behind at squared 100
            // scores 200, so a unit ahead at 150 wins.
            if (IntVec3.dot3(separationDiffVec, t.getDirection()) > 0) {
                dist = separationDiffVec.lengthSquared();
            } else {
                dist = separationDiffVec.lengthSquared() << 1;
            }
            if (nearest == null || dist < bestDist) {
                bestDist = dist;
                nearest = other;
            }
        }
        if (nearest != null) {
            nearest.brain.lastTarget = t;
        }
    }

    /**
     * Both commands are sent on every call, so they turn off as soon as their conditions fail.
     * 32768 additionally needs `t` to carry flag 0x8000.
     */
    private void fireWeapon(Car t, int time) {
        boolean on = false;
        interceptVec.assignDifference(t.pos, unit.pos);
        if ((t == unit.pursuit.target || (t.flags & 0x8000) != 0) && interceptVec.lengthSquared() <= 262144) {
            interceptVec.normalizeAndGetLength();
            // The unit-to-`t` direction is normalised so the dot with `t`'s direction can be
            // compared against the fixed threshold.
            if (IntVec3.dot3(interceptVec, t.getDirection()) < -46341) on = true;
        }
        unit.sendCommand(4096, time, on);
        if ((t.flags & 0x8000) == 0) {
            on = false;
        }
        unit.sendCommand(32768, time, on);
    }

    private boolean isNearGoal() {
        // Applies only to the pursuit target outside state 5, and only while speed is non-zero.
        if (unit == unit.pursuit.target && state != 5) {
            if (unit.speed == 0) return false;
            stopVec.assignDifference(steerOutput, unit.pos);
            // Needs the goal to lie along the facing direction: the squared projection must be at
            // least the squared length.
            int along = IntVec3.dot3(stopVec, unit.facing);
            if (FixedMath.mul(along, along) < stopVec.lengthSquared()) return false;
            int stopTime = FixedMath.mul(unit.speed, 9362);
            // `travel` is the estimated distance covered while stopping. Once it reaches the goal
            // distance, `measureDistance` reports arrival early.
            int travel = FixedMath.mul(unit.speed, stopTime) + FixedMath.mul(-229376, FixedMath.mul(stopTime, stopTime));
            if (FixedMath.mul(travel, travel) >= stopVec.lengthSquared()) return true;
        }
        return false;
    }

    /**
     * Returns the first other car among the first five neighbours whose brain has `t` as
     * `prevTarget`, or null.
     */
    private Car findBlocker(Car t) {
        CarList cl = world.getNeighbours(unit);
        for (int j = 0; j < 5; j++) {
            Car other = cl.get(j);
            if (other == unit) continue;
            if (other.brain.prevTarget != t) continue;
            return other;
        }
        return null;
    }

    /**
     * Checks the first five neighbours and then the first five rivals. The first valid car within
     * squared 65536 of the goal produces a detour, and the loop stops there.
     */
    private void avoidObstacles() {
        CarList neighbours = world.getNeighbours(unit);
        CarList rivals = world.getRivals(unit);
        Car t;
        if (unit.isActive()) {
            for (int j = 0; j < 10; j++) {
                if (j < 5) {
                    t = neighbours.get(j);
                } else {
                    t = rivals.get(j - 5);
                }
                if (!isValidAvoid(t)) {
                    continue;
                }
                // goal too close to another car: steer around it instead
                avoidVec.assignDifference(targetVec, t.pos);
                if (avoidVec.lengthSquared() < 65536) {
                    avoidVec.assignDifference(targetVec, unit.pos);
                    avoidVec.normalizeAndGetLength();
                    // `avoidPoint` is the closest point to the car on the line from the unit
                    // toward the goal. The direction is then rotated by an amount from its offset,
                    // and the detour is that point minus the rotated direction.
                    Geometry.nearestPoint(t.pos, unit.pos, avoidVec, avoidPoint);
                    steerOutput.assignDifference(avoidPoint, t.pos);
                    int factor = FixedMath.sqrt(steerOutput.lengthSquared() + 65536);
                    avoidVec.rotate(factor);
                    steerOutput.assignDifference(avoidPoint, avoidVec);
                    return;
                }
            }
        }
        // Inactive units, or units with no nearby car to avoid, steer straight at the goal.
        steerOutput.copyFrom(targetVec);
    }

    /**
     * State 1 ignores its own marks. State 0 in modes 2 and 3 avoids no cars at all; other states
     * avoid every valid car.
     */
    private boolean isValidAvoid(Car t) {
        if (t == unit) return false;
        if (!t.isActive()) return false;
        // Cars with speed above 1 << 16 are not avoided.
        if (t.speed > (1 << 16)) return false;
        boolean skip;
        if (state == 1) {
            skip = t == prevTarget;
            skip = skip || (t == lastTarget);
            if (skip) return false;
        } else if (state == 0) {
            skip = (mode == 2) || (mode == 3);
            if (skip) return false;
        }
        return true;
    }
}
