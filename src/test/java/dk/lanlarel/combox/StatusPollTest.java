/*
 * Tests StatusPoll without a device or real time: a fake Port records each frame StatusPoll writes
 * and files each scheduled callback under its delay, and run() fires those callbacks when a test
 * chooses. Each test drives request(), accept() and close() by hand, then checks the written
 * frames and the poll's variant, lineUp, waiting and timedOut fields.
 */
package dk.lanlarel.combox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class StatusPollTest {
    final List<byte[]> written = new ArrayList<>();
    /**
     * Callbacks keyed by delay in milliseconds, so several actions with the same delay share one
     * list.
     */
    final TreeMap<Integer, List<Runnable>> timers = new TreeMap<>();
    final StatusPoll poll = new StatusPoll(new StatusPoll.Port() {
        @Override public void write(byte[] frame) { written.add(frame); }
        @Override public void after(int milliseconds, Runnable action) {
            timers.computeIfAbsent(milliseconds, key -> new ArrayList<>()).add(action);
        }
        @Override public void changed() { }
    });

    /**
     * Fires and removes every callback filed under exactly this delay, so each runs at most once;
     * a delay with nothing filed does nothing.
     */
    void run(int milliseconds) {
        List<Runnable> due = timers.remove(milliseconds);
        if (due != null) due.forEach(Runnable::run);
    }

    @Test
    public void unknownVariantResendsExtendedThenAnswerStopsTimers() {
        poll.request();
        assertArrayEquals(CanIp.encode(CanIp.status(false)), written.get(0));
        // With no variant known yet, firing the 650 ms callback must resend the request in the
        // extended form.
        run(650);
        assertArrayEquals(CanIp.encode(CanIp.status(true)), written.get(1));
        assertTrue(poll.accept(CanIp.frame(4, 1, true, 0, 2), 5));
        assertEquals(2, poll.variant);
        assertTrue(poll.lineUp);
        // Once an answer has arrived, the 6000 ms callback must not mark the poll as timed out.
        run(6000);
        assertFalse(poll.timedOut);
        // A known variant 2 asks in the extended form at once, with no resend.
        poll.request();
        assertArrayEquals(CanIp.encode(CanIp.status(true)), written.get(2));
        assertFalse(timers.containsKey(650));
        // A basic-form answer must leave variant at 0, even though this frame carries 7.
        assertTrue(poll.accept(CanIp.frame(4, 1, false, 0, 7), 6));
        assertEquals(0, poll.variant);
    }

    @Test
    public void silenceTimesOutAndFramesOtherThanStatusAnswersAreDropped() {
        poll.request();
        // A frame with a different first value, a different second value, or one altered byte must
        // each be refused.
        assertFalse(poll.accept(CanIp.frame(5, 1, false), 1));
        assertFalse(poll.accept(CanIp.frame(4, 2, false), 1));
        byte[] damaged = CanIp.frame(4, 0, false);
        damaged[3]++;
        assertFalse(poll.accept(damaged, 1));
        run(650);
        run(6000);
        assertTrue(poll.timedOut);
        assertFalse(poll.waiting);
        // An answer that comes after the time-out is still accepted, and it clears timedOut again.
        assertTrue(poll.accept(CanIp.frame(4, 0, false), 2));
        assertFalse(poll.lineUp);
        assertFalse(poll.timedOut);
    }

    @Test
    public void closeMakesLateCallbacksAndFramesDoNothing() {
        poll.request();
        // After close(), timer callbacks, incoming frames and new requests must write nothing and
        // change no state.
        poll.close();
        run(650);
        run(6000);
        assertEquals(1, written.size());
        assertFalse(poll.timedOut);
        assertFalse(poll.accept(CanIp.frame(4, 1, false, 0, 1), 1));
        poll.request();
        assertEquals(1, written.size());
    }
}
