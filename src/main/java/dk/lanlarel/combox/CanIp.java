/*
 * Builds and checks CanIP frames. A frame is [type, command, check high, check low, payload...],
 * where the 16-bit check covers type, command and payload: a plain sum in the basic form, and a
 * CRC-16/CCITT (polynomial 0x1021, start 0xFFFF) in the extended form. On the SPP stream each
 * frame stands between two 0x7E flags, with 0x7E and 0x7D inside sent as 0x7D, byte ^ 0x20.
 */
package dk.lanlarel.combox;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

final class CanIp {
    static final int FLAG = 0x7E;
    static final int ESCAPE = 0x7D;

    private CanIp() {
    }

    static int unsigned(byte value) {
        return value & 0xFF;
    }

    /**
     * The status request (type 4, command 0) with no payload.
     */
    static byte[] status(boolean extended) {
        return frame(4, 0, extended);
    }

    static byte[] frame(int type, int command, boolean extended, int... payload) {
        byte[] frame = new byte[4 + payload.length];
        frame[0] = (byte) type;
        frame[1] = (byte) command;
        for (int i = 0; i < payload.length; i++) {
            frame[4 + i] = (byte) payload[i];
        }
        int check = check(frame, extended);
        frame[2] = (byte) (check >> 8);
        frame[3] = (byte) check;
        return frame;
    }

    /**
     * The payload when the frame's check matches the given form, else null.
     */
    static byte[] payload(byte[] frame, boolean extended) {
        if (frame.length < 4 || ((unsigned(frame[2]) << 8) | unsigned(frame[3])) != check(frame, extended)) {
            return null;
        }
        return Arrays.copyOfRange(frame, 4, frame.length);
    }

    private static int check(byte[] frame, boolean extended) {
        int check = extended ? 0xFFFF : 0;
        for (int i = 0; i < frame.length; i++) {
            if (i == 2 || i == 3) {
                continue;
            }
            if (!extended) {
                check += unsigned(frame[i]);
                continue;
            }
            check ^= unsigned(frame[i]) << 8;
            for (int bit = 0; bit < 8; bit++) {
                check = (check & 0x8000) != 0 ? (check << 1) ^ 0x1021 : check << 1;
            }
        }
        return check & 0xFFFF;
    }

    static byte[] encode(byte[] frame) {
        ByteArrayOutputStream output = new ByteArrayOutputStream(frame.length + 4);
        output.write(FLAG);
        for (byte value : frame) {
            if (unsigned(value) == FLAG || unsigned(value) == ESCAPE) {
                output.write(ESCAPE);
                output.write(unsigned(value) ^ 0x20);
            } else {
                output.write(value);
            }
        }
        output.write(FLAG);
        return output.toByteArray();
    }
}
