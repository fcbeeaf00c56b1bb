package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The match: two teams of five, the ball, the score, the shot clock (gapA) and the game clock
 * (gapB) in thousandths of a second. Phase 0 is a dead ball or an inbound, phase 1 live play.
 */
public class Race {
    public static final int SHOT_CLOCK = 24000;
    public static final int GAME_CLOCK = 120000;
    /** How long play stands still after a score or a whistle. */
    private static final int DEAD_BALL = 1200;
    /** The court's half length and half width; beyond them the ball is out. */
    public static final int LINE_X = 938842;
    public static final int LINE_Z = 499384;

    /** The match being played, for the static hand-off rule. */
    private static Race current;

    public Car playerCar;
    public int difficulty;
    public int gapA = SHOT_CLOCK;
    public int gapB = GAME_CLOCK;
    public int possessionStart;
    public int rimFlag;
    public AnimationSet animationSet = new AnimationSet();

    public PursuitAI pursuit = new PursuitAI();
    public CarList left;
    public CarList right;
    /** Points of the left and the right team. */
    public int[] score = new int[2];
    public int time;
    public int phase;
    public boolean leftOffence;
    public boolean passPending;
    public boolean shotActive;
    public boolean over;
    /** The play the offence runs, and when it began. */
    public int play;
    public int playStart;
    private int playLength;
    /** While time is below resumeAt play stands still; then inboundLeft's team inbounds. */
    public int resumeAt = -1;
    public boolean inboundLeft;
    public IntVec3 restart = new IntVec3();
    /** A string id the screen shows until messageEnd. */
    public int message;
    public int messageEnd;
    /** The way the keys push the human's car, a unit vector or zero. */
    public IntVec3 humanMove = new IntVec3();

    private IntVec3 tmp = new IntVec3();

    /**
     * Two teams at their ends, the human in the left team's slot 0, the ball tossed up at
     * centre court.
     */
    public final void start(int difficulty) throws IOException {
        current = this;
        this.difficulty = difficulty;
        animationSet.load(null);
        left = new CarList(team(true));
        right = new CarList(team(false));
        playerCar = left.get(0);
        playerCar.humanControlled = true;
        pursuit.setup(this, left, right);
        pursuit.resetState(true);
        for (int i = 0; i < 10; i++) {
            car(i).brain.setState(0, 0);
        }
        pursuit.settle(0);
        chase(0);
    }

    private Car[] team(boolean leftTeam) {
        java.util.Random random = ((RaceSession) this).random;
        Car[] cars = new Car[5];
        for (int i = 0; i < 5; i++) {
            Car c = cars[i] = new Car(this, leftTeam, i);
            c.pursuit = pursuit;
            c.pos.set(leftTeam ? -98304 - i * 65536 : 98304 + i * 65536, 0, (i - 2) * 98304);
            Car.Skills s = c.skills;
            s.reaction = 50 + random.nextInt(40);
            s.blocking = 30 + random.nextInt(50);
            s.ballHandling = 40 + random.nextInt(50);
            s.attackRebound = 30 + random.nextInt(40);
            s.defendRebound = 40 + random.nextInt(40);
            s.baseSkill = 50 + random.nextInt(40);
            s.handling = 50 + random.nextInt(50);
            s.courage = 40 + random.nextInt(50);
            s.aggression = 40 + random.nextInt(50);
            s.focus = 50 + random.nextInt(40);
            c.jumpSpeed = 196608 + random.nextInt(65536);
        }
        return cars;
    }

    /** Cars 0 to 4 are the left team's, 5 to 9 the right team's. */
    public final Car car(int i) {
        return i < 5 ? left.get(i) : right.get(i - 5);
    }

    /**
     * One step of dt thousandths of a second: clocks, plays, brains, cars, then the ball.
     */
    public final void tick(int dt) throws IOException {
        if (over) {
            return;
        }
        int prev = time;
        time += dt;
        if (phase == 1) {
            gapA -= dt;
            gapB -= dt;
            if (gapB <= 0) {
                gapB = 0;
                finish();
                return;
            }
            if (gapA <= 0 && !shotActive) {
                gapA = 0;
                deadBall(!leftOffence, 0, leftOffence ? -LINE_Z - 30000 : LINE_Z + 30000, 183);
            }
        }
        if (resumeAt >= 0 && time >= resumeAt) {
            resumeAt = -1;
            inbound();
        }
        Car holder = pursuit.target;
        // The play's clock waits while the ball is still in the offence's own half.
        if (holder != null && holder.attacksRight == holder.pos.x < 0) {
            playStart += dt;
        }
        firePlay(prev - playStart, time - playStart);
        for (int i = 0; i < 10; i++) {
            car(i).brain.update(playerCar, time, dt);
        }
        if (humanMove.x != 0 || humanMove.z != 0) {
            tmp.copyFrom(humanMove);
            tmp.scale(262144);
            tmp.add(playerCar.pos);
            playerCar.moveToward(tmp);
            playerCar.sendCommand(32, time, true);
        }
        for (int i = 0; i < 10; i++) {
            car(i).update(time, dt);
        }
        left.sortFrom(0);
        right.sortFrom(0);
        holder = pursuit.target;
        // Play goes live at the first catch that is not the inbounder's hand-over.
        if (phase == 0 && !isPaused() && holder != null && !pursuit.following) {
            leftOffence = holder.leftTeam;
            setPhase(1);
        }
        // A ball handler who steps out of the court drops the ball there.
        if (holder != null && phase == 1 && !holder.onTrack) {
            tmp.clear();
            pursuit.enterRecovery(holder, holder, tmp, time, 0);
        }
        pursuit.update(time, (dt << 16) / 1000);
    }

    /** Sends each entry of the play's timelines that falls in [from, to) to its slot's brain. */
    private void firePlay(int from, int to) {
        if (phase != 1) {
            return;
        }
        CarList offence = leftOffence ? left : right;
        for (int k = 0; k < animationSet.getTimelineCount(play); k++) {
            Timeline timeline = animationSet.getTimeline(play, k);
            int n = timeline.countInRange(from, to);
            for (int i = 0; i < n; i++) {
                Timeline.TimelineEntry e = timeline.getEntry(i);
                Car c = offence.get(k);
                switch (e.kind) {
                    case 0:
                        c.brain.planRoute(play, e.data, time);
                        break;
                    case 1:
                        c.brain.aimAt(offence.get(e.data), null, time);
                        break;
                    case 2:
                        // A cut: the man guarding this car may lose him.
                        CarList defence = getRivals(c);
                        for (int j = 0; j < 5; j++) {
                            defence.get(j).brain.evade(c, time);
                        }
                        break;
                    case 3:
                        c.brain.checkPath(time);
                        break;
                    default:
                        c.brain.idle(time);
                        break;
                }
            }
        }
        offence.locked = to < playLength;
    }

    /** The offence takes its spots for one of the two plays, chosen at random. */
    private void startPlay() {
        play = ((RaceSession) this).random.nextInt(2);
        playStart = time;
        playLength = 0;
        for (int k = 0; k < animationSet.getTimelineCount(play); k++) {
            Timeline timeline = animationSet.getTimeline(play, k);
            for (int i = 0; i < timeline.entryCount; i++) {
                playLength = Math.max(playLength, timeline.entries[i].time + 1);
            }
        }
        CarList offence = leftOffence ? left : right;
        offence.locked = true;
        for (int k = 0; k < 5; k++) {
            offence.get(k).brain.planRoute(play, animationSet.getValue(play, k), time);
        }
    }

    /** The offence plays its routes, the defence marks man to man by slot. */
    private void assignRoles() {
        for (int i = 0; i < 5; i++) {
            Car attacker = (leftOffence ? left : right).get(i);
            Car defender = (leftOffence ? right : left).get(i);
            attacker.brain.setState(0, time);
            defender.brain.setState(1, time);
            defender.brain.prevTarget = attacker;
            defender.brain.lastTarget = null;
        }
    }

    /**
     * Play stops: nobody may take the ball, and after a moment the given team inbounds from the
     * given spot.
     */
    private void deadBall(boolean leftTeam, int x, int z, int text) {
        phase = 0;
        shotActive = false;
        passPending = false;
        inboundLeft = leftTeam;
        restart.set(x, 0, z);
        resumeAt = time + DEAD_BALL;
        pursuit.setAllowed(false, false, null, null);
        for (int i = 0; i < 10; i++) {
            car(i).brain.setState(2, time);
        }
        say(text);
    }

    private void say(int text) {
        message = text;
        messageEnd = time + 2000;
    }

    /**
     * The inbounder, a car other than the human's, takes the ball at the restart spot; the rest
     * run to their places.
     */
    private void inbound() throws IOException {
        CarList team = inboundLeft ? left : right;
        Car in = team.get(team.get(4) == playerCar ? 3 : 4);
        leftOffence = inboundLeft;
        pursuit.bumpCar(in);
        in.brain.setState(5, time);
        in.brain.setGoal(restart.x, restart.z);
        in.brain.resumeMove();
        pursuit.spinOut(in, time);
    }

    private void finish() {
        over = true;
        phase = 0;
        gapB = 0;
        pursuit.setAllowed(false, false, null, null);
        for (int i = 0; i < 10; i++) {
            car(i).brain.setState(8, time);
        }
        say(174);
    }

    public final CarList getNeighbours(Car c) {
        return c.leftTeam ? left : right;
    }

    public final CarList getRivals(Car c) {
        return c.leftTeam ? right : left;
    }

    /** The car's team leads. */
    public final boolean isAhead(Car c) {
        return c.leftTeam ? score[0] > score[1] : score[1] > score[0];
    }

    /** Play stands still after a score or a whistle. */
    public final boolean isPaused() {
        return resumeAt >= 0;
    }

    /** The game clock has run out. */
    public final boolean isStopped() {
        return over;
    }

    /** Goaltending is called from the normal difficulty up. */
    public final boolean checksGoaltending() {
        return difficulty > 0;
    }

    /** The nearest team-mate on the court. */
    public final Car findPartner(Car c) {
        CarList team = getNeighbours(c);
        Car best = null;
        int bestDistance = 0;
        for (int i = 0; i < 5; i++) {
            Car t = team.get(i);
            int d = FixedMath.vectorLength(t.pos.x - c.pos.x, 0, t.pos.z - c.pos.z);
            if (c.canTarget(t) && (best == null || d < bestDistance)) {
                best = t;
                bestDistance = d;
            }
        }
        return best;
    }

    /** The ball may be passed in: the match is at its inbound. */
    public static boolean canHandOff() {
        return current != null && current.phase == 0 && !current.isPaused() && !current.passPending;
    }

    public final void moveUnit(Car c, IntVec3 v) {
        c.pos.set(v.x, 0, v.z);
        c.velocity.clear();
        c.speed = 0;
    }

    public final void getRestartPos(Car c, IntVec3 out) {
        out.copyFrom(restart);
    }

    public final void switchPossession() {
        leftOffence = !leftOffence;
        gapA = SHOT_CLOCK;
        if (phase == 1) {
            assignRoles();
            startPlay();
        }
    }

    /**
     * The inbounder has the ball: the others take the spots of the first play in their own half,
     * each marked from the side of the rim its man attacks.
     */
    public final void onPickup(PursuitAI p, Car c, int time) {
        CarList offence = getNeighbours(c);
        CarList defence = getRivals(c);
        for (int i = 0; i < 5; i++) {
            Car o = offence.get(i);
            if (o != c) {
                o.brain.setState(5, time);
                animationSet.getEntryPoint(0, animationSet.getValue(0, i), tmp);
                o.brain.setGoal(o.facingRight ? -tmp.x : tmp.x, tmp.z);
            }
            Car d = defence.get(i);
            d.brain.setState(5, time);
            d.brain.setGoal(o.brain.targetVec.x + (d.attacksRight ? -98304 : 98304), o.brain.targetVec.z);
        }
    }

    public final void setShotActive(boolean active) {
        shotActive = active;
        if (!active && phase == 1 && pursuit.target == null) {
            chase(time);
        }
    }

    public final void onShot() {
        shotActive = true;
        rimFlag = 1;
        pursuit.recordTrail();
    }

    /**
     * A made shot: two points, three from beyond the arc; then the other team inbounds from
     * under this rim.
     */
    public final void onScore(PursuitAI p, Car shooter, int kind, int time) {
        basket(shooter, kind, kind == 2 ? 176 : 175);
    }

    private void basket(Car shooter, int kind, int text) {
        int points = kind == 2 ? 3 : 2;
        score[shooter.leftTeam ? 0 : 1] += points;
        shooter.stats[0] += points;
        shooter.stats[kind == 2 ? 7 : kind == 0 ? 9 : 5]++;
        deadBall(!shooter.leftTeam, shooter.attacksRight ? LINE_X + 30000 : -LINE_X - 30000, 65536, text);
    }

    public final void onMiss(int time) {
        gapA = SHOT_CLOCK;
        chase(time);
    }

    /** The rim resets the shot clock, and the rebound is anyone's. */
    public final void onRimHit(int time) {
        gapA = SHOT_CLOCK;
        chase(time);
    }

    public final void onInbound() {
        phase = 0;
        gapA = SHOT_CLOCK;
        passPending = false;
        shotActive = false;
    }

    /**
     * 2 out of bounds off car a; 8 goaltending by a on b's shot, which counts; 10 a foul by a
     * on the ball handler b.
     */
    public final void onEvent(int event, Car a, Car b, int time) {
        if (isPaused() || over) {
            return;
        }
        switch (event) {
            case 2:
                deadBall(!a.leftTeam, FixedMath.clamp(pursuit.chaserPos.x, -LINE_X, LINE_X),
                        pursuit.chaserPos.z < 0 ? -LINE_Z - 30000 : LINE_Z + 30000, 177);
                break;
            case 8:
                basket(b, pursuit.lungeKind, 178);
                break;
            default:
                deadBall(b.leftTeam, b.pos.x, b.pos.z < 0 ? -LINE_Z - 30000 : LINE_Z + 30000, 179);
                break;
        }
    }

    /**
     * 3, from the brains of the human's team at an inbound: once they stand at their places
     * the inbounder passes to the nearest of them, as the other team's brains do themselves.
     */
    public final void onEvent(int event) {
        Car holder = pursuit.target;
        if (holder != null && holder != playerCar && holder.leftTeam == playerCar.leftTeam
                && pursuit.elapsedSince(time) > 1500 && canHandOff()) {
            holder.nextTarget = findPartner(holder);
            holder.sendCommand(4, time, true);
        }
    }

    /** 3 the ball is loose, 4 a steal. */
    public final void signal(int kind, int time) {
        if (kind == 3) {
            chase(time);
        } else {
            say(180);
        }
    }

    /** The nearest car of each side that may take the ball goes for it. */
    private void chase(int time) {
        for (int side = 0; side < 2; side++) {
            if (!pursuit.canFollow(side == 0)) {
                continue;
            }
            CarList team = side == 0 ? left : right;
            Car best = null;
            int bestDistance = 0;
            for (int i = 0; i < 5; i++) {
                Car c = team.get(i);
                int d = FixedMath.vectorLength(pursuit.chaserPos.x - c.pos.x, 0, pursuit.chaserPos.z - c.pos.z);
                if (c != playerCar && (best == null || d < bestDistance)) {
                    best = c;
                    bestDistance = d;
                }
            }
            best.brain.chaseTarget(pursuit.chaserPos, time);
        }
    }

    /** Phase 1 starts live play: the offence runs a play against the defence. */
    public final void setPhase(int phase) {
        if (phase == 1 && this.phase == 0 && !over) {
            this.phase = 1;
            assignRoles();
            startPlay();
        }
        this.phase = phase;
    }

    public final boolean isPassPending() {
        return passPending;
    }

    public final void setPassPending(boolean pending) {
        passPending = pending;
    }

    /** A car is saved as its number, 0 to 9, or -1 for none. */
    public final Car readCar(DataInputStream in) throws IOException {
        int i = in.readByte();
        return i < 0 ? null : car(i);
    }

    public static void writeCar(Car c, DataOutputStream out) throws IOException {
        out.writeByte(c == null ? -1 : c.index + (c.leftTeam ? 0 : 5));
    }

    /**
     * Writes the match: the Race's own fields and each car's, then each brain, then the ball.
     * load reads them back in the same order.
     */
    public final void save(DataOutputStream out) throws IOException {
        int[] fields = { difficulty, gapA, gapB, possessionStart, rimFlag, score[0], score[1], time, phase,
                leftOffence ? 1 : 0, passPending ? 1 : 0, shotActive ? 1 : 0, play, playStart, playLength, resumeAt,
                inboundLeft ? 1 : 0, message, messageEnd };
        for (int i = 0; i < fields.length; i++) {
            out.writeInt(fields[i]);
        }
        restart.writeTo(out);
        for (int i = 0; i < 10; i++) {
            Car c = car(i);
            c.pos.writeTo(out);
            c.velocity.writeTo(out);
            c.heading.writeTo(out);
            c.facing.writeTo(out);
            int[] values = { c.state, c.flags, c.speed, c.jumpSpeed, c.airTime, c.onTrack ? 1 : 0, c.skills.reaction,
                    c.skills.blocking, c.skills.ballHandling, c.skills.attackRebound, c.skills.defendRebound,
                    c.skills.baseSkill, c.skills.handling, c.skills.courage, c.skills.aggression, c.skills.focus };
            for (int k = 0; k < values.length; k++) {
                out.writeInt(values[k]);
            }
            for (int k = 0; k < c.stats.length; k++) {
                out.writeInt(c.stats[k]);
            }
            writeCar(c.nextTarget, out);
            writeCar(c.passTarget, out);
        }
        for (int i = 0; i < 10; i++) {
            car(i).brain.writeState(out);
        }
        pursuit.save(out);
    }

    public final void load(DataInputStream in) throws IOException {
        difficulty = in.readInt();
        gapA = in.readInt();
        gapB = in.readInt();
        possessionStart = in.readInt();
        rimFlag = in.readInt();
        score[0] = in.readInt();
        score[1] = in.readInt();
        time = in.readInt();
        phase = in.readInt();
        leftOffence = in.readInt() != 0;
        passPending = in.readInt() != 0;
        shotActive = in.readInt() != 0;
        play = in.readInt();
        playStart = in.readInt();
        playLength = in.readInt();
        resumeAt = in.readInt();
        inboundLeft = in.readInt() != 0;
        message = in.readInt();
        messageEnd = in.readInt();
        restart.readFrom(in);
        for (int i = 0; i < 10; i++) {
            Car c = car(i);
            c.pos.readFrom(in);
            c.velocity.readFrom(in);
            c.heading.readFrom(in);
            c.facing.readFrom(in);
            c.state = in.readInt();
            c.flags = in.readInt();
            c.speed = in.readInt();
            c.jumpSpeed = in.readInt();
            c.airTime = in.readInt();
            c.onTrack = in.readInt() != 0;
            Car.Skills s = c.skills;
            s.reaction = in.readInt();
            s.blocking = in.readInt();
            s.ballHandling = in.readInt();
            s.attackRebound = in.readInt();
            s.defendRebound = in.readInt();
            s.baseSkill = in.readInt();
            s.handling = in.readInt();
            s.courage = in.readInt();
            s.aggression = in.readInt();
            s.focus = in.readInt();
            for (int k = 0; k < c.stats.length; k++) {
                c.stats[k] = in.readInt();
            }
            c.nextTarget = readCar(in);
            c.passTarget = readCar(in);
        }
        for (int i = 0; i < 10; i++) {
            car(i).brain.readState(in);
        }
        pursuit.load(in);
    }
}
