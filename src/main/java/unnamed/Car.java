package unnamed;

import java.io.IOException;

/**
 * One player. Units are 16.16 metres, x along the court and z across it, y the height of the
 * feet above the floor. flags holds the command bits sent by the brain or the keys: 1 shoot, 2
 * hold the spot, 4 pass to nextTarget, 8 jump, 16 reach for a steal, 32 run to the goal point,
 * 64 screen, 4096 hands up, 32768 turbo. state: 0 standing, 1 running, 2 running with turbo, 4
 * hands up, 5 jump shot, 6 screening, 7 dunk, 8 jump, 9 reaching.
 */
public final class Car {

    public static final class Skills {
        public int reaction;
        public int blocking;
        public int ballHandling;
        public int attackRebound;
        public int defendRebound;
        public int baseSkill;
        public int handling;
        public int courage;
        public int aggression;
        public int focus;
    }

    private static final int RIM_X = 833867;
    private static final int GRAVITY = 481689;
    /** Standing reach of the hands. */
    private static final int REACH = 163840;
    private static final int RUN_SPEED = 327680;
    private static final int TURBO_SPEED = 458752;
    private static final int ACCELERATION = 655360;
    /** The deceleration UnitAi.isNearGoal assumes (7 m/s²). */
    private static final int DECELERATION = 458752;
    /** Beyond this distance from the rim a shot counts three points. */
    private static final int THREE_POINT = 439091;

    public IntVec3 pos = new IntVec3();
    public IntVec3 velocity = new IntVec3();
    public IntVec3 heading = new IntVec3(65536, 0, 0);
    public IntVec3 facing = new IntVec3(65536, 0, 0);
    public IntVec3 contactNormal = new IntVec3();
    public boolean facingRight;
    public boolean attacksRight;
    public boolean leftTeam;
    public int index;
    public int state;
    public int flags;
    /** Current speed. */
    public int speed;
    /** Take-off speed of a jump. */
    public int jumpSpeed;
    /** Time left in the air, or reaching, in thousandths of a second. */
    public int airTime;
    public boolean onTrack = true;
    public boolean humanControlled;
    public UnitAi brain;
    public PursuitAI pursuit;
    public Race world;
    public Car nextTarget;
    public Car passTarget;
    /**
     * Counters: 0 points, 4 and 5 two-point shots taken and made, 6 and 7 three-point shots, 8
     * and 9 other shots, 12 assists, 14 steals, 15 turnovers, 16 blocks.
     */
    public int[] stats = new int[17];
    public Skills skills = new Skills();

    private IntVec3 goal = new IntVec3();
    private IntVec3 direction = new IntVec3();
    private IntVec3 tmp = new IntVec3();

    public Car(Race world, boolean leftTeam, int index) {
        this.world = world;
        this.leftTeam = leftTeam;
        this.index = index;
        // The left team attacks the rim at positive x.
        this.attacksRight = leftTeam;
        this.facingRight = leftTeam;
        this.brain = new UnitAi();
        this.brain.bind(world, this);
    }

    private boolean holding() {
        return pursuit.target == this;
    }

    private int rimX(boolean forward) {
        return attacksRight == forward ? RIM_X : -RIM_X;
    }

    public final IntVec3 getDirection() {
        direction.set(rimX(true) - pos.x, 0, -pos.z);
        direction.normalizeAndGetLength();
        return direction;
    }

    /** Distance to the rim the car attacks. */
    public final int priority() {
        return FixedMath.vectorLength(rimX(true) - pos.x, 0, pos.z);
    }

    /** Bigger bodies block better: 0.25 m, and up to 0.1 m more with blocking. */
    public final int radius() {
        return 16384 + skills.blocking * 66;
    }

    /** One of five bands across the court, 0 to 4. */
    public final int lane() {
        return FixedMath.clamp((int) ((long) (pos.z + Race.LINE_Z) * 5 / (2 * Race.LINE_Z + 1)), 0, 4);
    }

    /** On the court. */
    public final boolean isActive() {
        return onTrack;
    }

    /** In a jump shot, a dunk or a jump. */
    public final boolean inAir() {
        return state == 5 || state == 7 || state == 8;
    }

    /** On its feet with no move under way. */
    public final boolean isReady() {
        return state <= 2;
    }

    public final boolean canTarget(Car t) {
        return t != this && t.leftTeam == leftTeam && t.isActive() && t.state != 8;
    }

    private long flatDistanceSquared(IntVec3 p) {
        long dx = p.x - pos.x;
        long dz = p.z - pos.z;
        return dx * dx + dz * dz;
    }

    /** p is within range of the body plus margin, and no higher than the hands reach. */
    public final boolean isNear(IntVec3 p, int margin, int time) {
        long r = radius() + margin;
        return flatDistanceSquared(p) <= r * r && p.y <= pos.y + REACH;
    }

    /** Within arm's length. */
    public final boolean canReach(IntVec3 p) {
        long r = radius() + 32768;
        return flatDistanceSquared(p) <= r * r;
    }

    /**
     * A jumping car's hands, within 0.1 m of its body and 2.1 to 2.6 m over its feet, meet the ball; contactNormal then
     * points from the car to the ball.
     */
    public final boolean touchesBall(PursuitAI p, int time) {
        long r = radius() + 6554;
        IntVec3 ball = p.chaserPos;
        if (flatDistanceSquared(ball) > r * r || ball.y < pos.y + 137626 || ball.y > pos.y + 170394) {
            return false;
        }
        contactNormal.set(ball.x - pos.x, 0, ball.z - pos.z);
        if (contactNormal.normalizeAndGetLength() == 0) {
            contactNormal.set(attacksRight ? -65536 : 65536, 0, 0);
        }
        return true;
    }

    private int roll(int bound) {
        return ((RaceSession) world).random.nextInt(bound);
    }

    public final boolean canIntercept(IntVec3 ball, IntVec3 vel, Car passer, int time) {
        return isNear(ball, 7990, time) && roll(800) < skills.reaction;
    }

    /**
     * Without a clean catch the pass is knocked back the way it came.
     */
    public final boolean deflectsPass(IntVec3 ball, IntVec3 vel, Car passer, PursuitAI p, int time) {
        if (roll(100) < skills.ballHandling) {
            return false;
        }
        tmp.set(-vel.x >> 2, 65536, -vel.z >> 2);
        p.setChase(null, this, tmp, time, 0);
        return true;
    }

    /** The ball sits in front of the car at hand height, high over the head while shooting. */
    public final void carry(PursuitAI p, IntVec3 ball, int time, int timeDelta) {
        ball.set(pos.x + FixedMath.mul(facing.x, 22938), pos.y + (state == 5 || state == 7 ? 157286 : 65536),
                pos.z + FixedMath.mul(facing.z, 22938));
    }

    public final void catchBall(PursuitAI p, int time, int timeDelta, boolean told) throws IOException {
        p.engage(this, told, time, timeDelta);
    }

    /** A held shot, pass, jump or reach does not carry over the moment the ball comes or goes. */
    public final void ballContact(int time) {
        flags &= ~(1 | 4 | 8 | 16);
    }

    /** The ball was knocked away: the car stops where it is. */
    public final void onBlocked(int time) {
        flags &= ~(32 | 32768);
        velocity.clear();
        speed = 0;
        state = 0;
    }

    public final void sendCommand(int bits, int time, boolean on) {
        if (!on) {
            flags &= ~bits;
            return;
        }
        if (!isReady()) {
            bits &= ~32768;
        }
        flags |= bits;
    }

    public final void setHeld(boolean held) {
        if (held) {
            flags |= 2;
        } else {
            flags &= ~2;
        }
    }

    public final void setVelocity(IntVec3 v) {
        velocity.copyFrom(v);
        tmp.set(v.x, 0, v.z);
        if ((speed = tmp.normalizeAndGetLength()) > 0) {
            heading.copyFrom(tmp);
        }
    }

    public final void moveToward(IntVec3 p) {
        goal.set(p.x, 0, p.z);
    }

    /**
     * out becomes the way to the rim the car attacks (forward) or defends; returns its squared
     * length.
     */
    public final int probeAhead(boolean forward, IntVec3 out) {
        out.set(rimX(forward) - pos.x, 0, -pos.z);
        return out.lengthSquared();
    }

    /**
     * How open the way along dir is, from 0 to 65536: the rival nearest to that line, over
     * 2.5 m. With dir null the line runs to the rim the car attacks; forward leaves out the
     * rivals behind the car.
     */
    public final int probeAlong(IntVec3 dir, boolean forward) {
        int length = 163840;
        if (dir == null) {
            dir = getDirection();
            length = priority();
        }
        int nearest = 163840;
        CarList rivals = world.getRivals(this);
        for (int i = 0; i < 5; i++) {
            Car r = rivals.get(i);
            tmp.set(r.pos.x - pos.x, 0, r.pos.z - pos.z);
            int along = IntVec3.dot3(tmp, dir);
            if (along <= length && (along > 0 || !forward)) {
                Geometry.nearestPoint(r.pos, pos, dir, tmp);
                nearest = Math.min(nearest, FixedMath.vectorLength(r.pos.x - tmp.x, 0, r.pos.z - tmp.z));
            }
        }
        return FixedMath.div(nearest, 163840);
    }

    /** Runs to the spot between c and the rim c attacks. */
    public final void pursue(Car c) {
        tmp.copyFrom(c.getDirection());
        tmp.scale(radius() + c.radius() + 13107);
        tmp.add(c.pos);
        moveToward(tmp);
        flags |= 32;
    }

    /** Keeps an eye on the ball: the car turns to face it. */
    public final void setPursuit(PursuitAI p) {
        pursuit = p;
        tmp.set(p.chaserPos.x - pos.x, 0, p.chaserPos.z - pos.z);
        if (tmp.normalizeAndGetLength() > 0) {
            facing.copyFrom(tmp);
        }
    }

    /**
     * One step of dt thousandths of a second: turns the held bits into the state, moves, and
     * lets the ball go at the top of a shot.
     */
    public final void update(int time, int dt) throws IOException {
        int step = (dt << 16) / 1000;
        if (inAir()) {
            airTime -= dt;
            pos.y += FixedMath.mul(velocity.y, step);
            velocity.y -= FixedMath.mul(GRAVITY, step);
            if (velocity.y <= 0 && holding() && (state == 5 || state == 7)) {
                release(time);
            }
            if (airTime <= 0) {
                pos.y = 0;
                velocity.y = 0;
                airTime = 0;
                state = 0;
            }
        } else if (state == 9 && (airTime -= dt) > 0) {
            // still reaching
        } else {
            airTime = 0;
            state = 0;
            if ((flags & 1) != 0 && holding()) {
                flags &= ~1;
                jump(priority() < 72089 ? 7 : 5);
            } else if ((flags & 8) != 0) {
                flags &= ~8;
                jump(8);
            } else if ((flags & 16) != 0) {
                flags &= ~16;
                state = 9;
                airTime = 300;
                Car holder = pursuit.target;
                if (holder != null && holder.leftTeam != leftTeam && canReach(pursuit.chaserPos)) {
                    pursuit.tryBlock(holder, this, time, 0);
                }
            }
        }
        if ((flags & 4) != 0 && holding() && nextTarget != null && nextTarget != this) {
            flags &= ~4;
            passTarget = nextTarget;
            world.setPassPending(true);
            // The flight time, at 8 m/s, also keeps the passer from taking the ball back.
            int flight = FixedMath.div(FixedMath.vectorLength(nextTarget.pos.x - pos.x, 0, nextTarget.pos.z - pos.z), 524288);
            pursuit.startPass(this, nextTarget.pos, Math.max(flight, 19661), time, 0);
        }
        // A pass is aimed where its receiver stood: he waits there for it.
        if (world.isPassPending() && pursuit.lastTarget != null && pursuit.lastTarget.passTarget == this) {
            flags &= ~32;
            speed = 0;
        }
        move(step);
        onTrack = Math.abs(pos.x) <= Race.LINE_X && Math.abs(pos.z) <= Race.LINE_Z;
    }

    private void jump(int kind) {
        state = kind;
        velocity.y = jumpSpeed;
        airTime = (int) (((long) jumpSpeed << 1) * 1000 / GRAVITY);
    }

    /** The shot goes at the top of the jump: a dunk straight in, else aimed by skill. */
    private void release(int time) {
        if (state == 7) {
            pursuit.startLunge(time, 0);
            return;
        }
        int distance = priority();
        int kind = distance > THREE_POINT ? 2 : distance < 163840 ? 6 : 1;
        // 65536 is a perfect aim; distance, a rival within 1.2 m and a weak shooter take from it.
        int aim = 65536 - FixedMath.mul(distance, 2200) + (skills.baseSkill - 60) * 300;
        if (probeAlong(null, false) < 31457) {
            aim -= 10000;
        }
        pursuit.steer(0, aim, 0, kind, time, 0);
    }

    private void move(int step) {
        boolean grounded = !inAir();
        int max = (flags & 32768) != 0 ? TURBO_SPEED : RUN_SPEED;
        tmp.set(goal.x - pos.x, 0, goal.z - pos.z);
        int distance = tmp.length();
        if (grounded && (flags & (2 | 64)) == 0 && (flags & 32) != 0 && distance > 0) {
            speed = Math.min(Math.min(speed + FixedMath.mul(ACCELERATION, step), max), FixedMath.div(distance, step));
            tmp.normalizeAndGetLength();
            heading.copyFrom(tmp);
            facing.copyFrom(tmp);
            state = state == 9 ? 9 : (flags & 4096) != 0 ? 4 : (flags & 32768) != 0 ? 2 : 1;
        } else {
            speed = Math.max(0, speed - FixedMath.mul(DECELERATION, step));
            if (grounded && state < 5) {
                state = (flags & 64) != 0 ? 6 : (flags & 4096) != 0 ? 4 : 0;
            }
        }
        velocity.x = FixedMath.mul(heading.x, speed);
        velocity.z = FixedMath.mul(heading.z, speed);
        pos.x += FixedMath.mul(velocity.x, step);
        pos.z += FixedMath.mul(velocity.z, step);
    }
}
