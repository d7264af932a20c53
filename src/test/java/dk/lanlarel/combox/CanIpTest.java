package dk.lanlarel.combox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class CanIpTest {
    @Test
    public void eachFormTakesOnlyItsOwnCheck() {
        byte[] basic = CanIp.status(false);
        byte[] extended = CanIp.status(true);
        assertEquals(0, CanIp.payload(basic, false).length);
        assertNull(CanIp.payload(basic, true));
        assertEquals(0, CanIp.payload(extended, true).length);
        assertNull(CanIp.payload(extended, false));
        byte[] answer = CanIp.frame(4, 1, true, 0, 3);
        assertArrayEquals(new byte[] { 0, 3 }, CanIp.payload(answer, true));
    }

    @Test
    public void damagedOrShortFramesHaveNoPayload() {
        byte[] answer = CanIp.frame(4, 1, false, 0, 2);
        answer[5] = 3;
        assertNull(CanIp.payload(answer, false));
        assertNull(CanIp.payload(answer, true));
        assertNull(CanIp.payload(new byte[] { 4, 0, 0 }, false));
    }

    @Test
    public void framesSurviveEscapingSplitAndJoinedReads() {
        byte[] first = CanIp.frame(4, 1, false, 0x7E, 0x7D);
        byte[] second = CanIp.frame(4, 0, true);
        byte[] one = CanIp.encode(first);
        byte[] two = CanIp.encode(second);
        assertEquals(first.length + 4, one.length);
        byte[] stream = new byte[one.length + two.length];
        System.arraycopy(one, 0, stream, 0, one.length);
        System.arraycopy(two, 0, stream, one.length, two.length);
        ByteArrayOutputStream partial = new ByteArrayOutputStream();
        ArrayList<byte[]> frames = new ArrayList<>();
        // The first read ends inside an escape, the second completes both frames.
        ComboxLink.split(partial, java.util.Arrays.copyOf(stream, 6), frames);
        assertEquals(0, frames.size());
        ComboxLink.split(partial, java.util.Arrays.copyOfRange(stream, 6, stream.length), frames);
        assertEquals(2, frames.size());
        assertArrayEquals(first, frames.get(0));
        assertArrayEquals(second, frames.get(1));
        assertNotNull(CanIp.payload(frames.get(1), true));
    }
}
