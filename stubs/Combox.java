/*
 * Stand-in for the car's Combox, a device that can't be had here. It sits on the other end of the
 * SPP socket that Robolectric's Bluetooth shadows hand to ComboxLink: it reads the CanIP frames
 * that the app writes and answers each status request with its own line state and protocol
 * variant, or stays silent when its line state is null. Variant 1 answers the basic form only,
 * variants 2 and 3 the extended form only.
 */
package dk.lanlarel.combox;

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

final class Combox {
    final String name;
    final String address;
    final Boolean lineUp;
    final int variant;
    private OutputStream toApp;

    Combox(String name, String address, Boolean lineUp, int variant) {
        this.name = name;
        this.address = address;
        this.lineUp = lineUp;
        this.variant = variant;
    }

    /**
     * Starts answering on the socket's streams, on a thread of its own.
     */
    void attach(ShadowBluetoothSocket socket) throws IOException {
        toApp = socket.getInputStreamFeeder();
        InputStream fromApp = socket.getOutputStreamSink();
        Thread thread = new Thread(() -> {
            ByteArrayOutputStream partial = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            try {
                for (int read; (read = fromApp.read(buffer)) != -1; ) {
                    ArrayList<byte[]> frames = new ArrayList<>();
                    ComboxLink.split(partial, java.util.Arrays.copyOf(buffer, read), frames);
                    for (byte[] frame : frames) answer(frame);
                }
            } catch (IOException ended) {
                // The app closed its end.
            }
        }, "Combox " + name);
        thread.setDaemon(true);
        thread.start();
    }

    private void answer(byte[] request) throws IOException {
        boolean extended = CanIp.payload(request, true) != null;
        if (request[0] != 4 || lineUp == null || extended != (variant >= 2)
                || CanIp.payload(request, extended) == null) {
            return;
        }
        byte[] frame = lineUp ? CanIp.frame(4, 1, extended, 0, variant) : CanIp.frame(4, 0, extended);
        toApp.write(CanIp.encode(frame));
        toApp.flush();
    }

    /**
     * Closes the link from the Combox's side.
     */
    void hangUp() throws IOException {
        toApp.close();
    }
}
