/*
 * Runs one status request at a time over a Port that writes frames, schedules delayed actions and
 * reports changes. request sends a query and arms a 6-second timeout, plus a 650 ms resend while
 * variant is 0. accept takes matching replies, records the line state and variant, and ends the
 * wait. A generation counter makes late callbacks from an earlier request, or from after close, do
 * nothing.
 */
package dk.lanlarel.combox;

final class StatusPoll {
    interface Port {
        void write(byte[] frame);
        void after(int milliseconds, Runnable action);
        void changed();
    }

    private final Port port;
    boolean waiting;
    private boolean closed;
    private int generation;

    int variant;
    boolean timedOut;
    Boolean lineUp;
    byte[] lastFrame;
    long receivedAt;

    StatusPoll(Port port) {
        this.port = port;
    }

    void request() {
        if (closed || waiting) {
            return;
        }
        // Each request gets a new generation, so its delayed callbacks can tell whether they are
        // still current.
        final int active = ++generation;
        waiting = true;
        timedOut = false;
        port.write(CanIp.encode(CanIp.status(variant >= 2)));
        if (variant == 0) {
            port.after(650, () -> {
                if (active(active)) {
                    port.write(CanIp.encode(CanIp.status(true)));
                }
            });
        }
        port.after(6000, () -> {
            if (!active(active)) {
                return;
            }
            waiting = false;
            timedOut = true;
            port.changed();
        });
        port.changed();
    }

    private boolean active(int identity) {
        return !closed && waiting && generation == identity;
    }

    boolean accept(byte[] frame, long now) {
        if (closed || frame.length < 4 || frame[0] != 4) {
            return false;
        }
        int command = CanIp.unsigned(frame[1]);
        if (command != 0 && command != 1) {
            return false;
        }
        if (CanIp.payload(frame, false) == null && CanIp.payload(frame, true) == null) {
            return false;
        }
        lastFrame = frame.clone();
        receivedAt = now;
        lineUp = command == 1;
        if (command == 1 && frame.length >= 6) {
            int detected = CanIp.unsigned(frame[5]);
            // A value in byte 5 outside 1..3 resets variant to 0 (for example, 7 gives 0), which
            // brings back the 650 ms resend on the next request.
            variant = detected >= 1 && detected <= 3 ? detected : 0;
        }
        waiting = false;
        timedOut = false;
        port.changed();
        return true;
    }

    void close() {
        closed = true;
        waiting = false;
        // Incrementing generation invalidates any pending timeout or resend.
        generation++;
    }
}
