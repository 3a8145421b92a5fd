/*
 * Static helpers turn an animation time and a position along the belt axis into step phase, step
 * starts and surface heights, and ClientClock supplies that time on the client. Heights climb from
 * zero near axis 1 to (floors - 1) * RAMP_RISE near axis floors, with both bends smoothed.
 * ClientClock.advance must run once per game tick, and time() is read between ticks.
 */
package cn.dordarel.em;

/** Geometry and timing for the escalator belt. */
final class EscalatorTrack {

    static final double PITCH = 0.7D;
    static final double SPEED = 0.027D;
    static final double COMB = 0.21D;
    static final double VALIDATION_LEAD = 0.081D;
    static final double VALIDATION_CLEARANCE = 0.082D;
    static final double SIDE = 0.094D;
    static final double GAP = 0.005D;
    static final double TREAD_LIP = 0.027D;
    static final double TREAD_DEPTH = 0.385D;
    static final double RISER_HEIGHT = 0.368D;
    private static final double BLEND = 0.38D;
    static final int RAMP_SLICES = 64;
    static final double RAMP_RISE = 0.5D;

    private EscalatorTrack() {
    }

    static double phase(double time) {
        // Time modulo PITCH, in [0, PITCH) for finite input; e.g. 1.5 gives 1.5 - 2 * 0.7 = 0.1.
        return time - Math.floor(time / PITCH) * PITCH;
    }

    static double elevation(int axis, int floors) {
        return Math.max(0, Math.min(axis - 1, floors - 1)) * RAMP_RISE;
    }

    static double height(double distance, int floors) {
        return join(distance - 1.0D) - join(distance - floors);
    }

    /**
     * Zero below -BLEND and slope RAMP_RISE above BLEND, with a parabola between whose value and
     * slope match both ends, so heights from height() have no kink.
     */
    private static double join(double t) {
        if (t <= -BLEND) {
            return 0.0D;
        }
        if (t >= BLEND) {
            return t * RAMP_RISE;
        }
        double r = t + BLEND;
        return r * r / (4.0D * BLEND / RAMP_RISE);
    }

    static double start(double axis, double phase) {
        // Largest value not above axis that is congruent to phase modulo PITCH; e.g. axis 1.0 with
        // phase 0.1 gives floor(0.9 / 0.7) * 0.7 + 0.1 = 0.8.
        return Math.floor((axis - phase) / PITCH) * PITCH + phase;
    }

    static double stepTop(double start, int floors) {
        return height(start + PITCH / 2.0D, floors);
    }

    static double beltStart(int axis) {
        return axis == 0 ? COMB : axis;
    }

    static double beltEnd(int axis, int floors) {
        return axis + (axis == floors ? 1.0D - COMB : 1.0D);
    }

    static double surface(double front, double phase, int floors) {
        if (front <= COMB) {
            return 0.0D;
        }
        if (front >= beltEnd(floors, floors)) {
            return (floors - 1) * RAMP_RISE;
        }
        return stepTop(start(front, phase), floors);
    }

    static double rampHeight(double axis, int floors) {
        return Math.max(0.0D, Math.min(axis - 1.0D, floors - 1)) * RAMP_RISE;
    }

    static double rampFooting(double axis, int floors) {
        // Reads the height at the uphill edge of the 1/RAMP_SLICES slice holding axis; e.g. axis
        // 1.01 gives 65/64, so (65/64 - 1) * 0.5 = 0.0078125.
        double uphill = Math.floor(axis * RAMP_SLICES) + 1.0D;
        return rampHeight(uphill / RAMP_SLICES, floors);
    }

    static boolean inBoardingRange(double axis, int floors, int direction) {
        return direction > 0
                ? axis >= COMB && axis < floors + 1
                : axis >= 0.0D && axis < beltEnd(floors, floors);
    }

    /**
     * Converts render partial ticks into a bounded, game-tick-anchored
     * animation time.
     */
    static final class ClientClock {

        private long ticks;
        private double time;
        private double nextStep = 1.0D;
        private double lastStep = 1.0D;

        ClientClock(long initialTick) {
            this.time = initialTick;
        }

        long ticks() {
            return ticks;
        }

        double time(double partial) {
            return time + partial * (partial < 0.0D ? lastStep : nextStep);
        }

        double nextStep() {
            return nextStep;
        }

        void advance(long serverTick) {
            time += nextStep;
            lastStep = nextStep;
            // Period of one pitch in ticks (PITCH / SPEED)
            double offset = Math.IEEEremainder(serverTick - time, 25.925925925925924D);
            // The remainder folds the lag into half a period either way, and the clamp keeps each
            // step between 0.875 and 1.125 ticks; e.g. a lag of 0.2 gives a step of 1.05.
            nextStep = 1.0D + Math.max(-0.125D, Math.min(0.125D, offset * 0.25D));
            ticks++;
        }
    }
}
