/*
 * Stand-in for an ESP device in smart-config mode (a device, not rebuilt). Made with the network
 * that it can join and its own BSSID, it listens on EsptouchTask.DEVICE_PORT on loopback and answers
 * a request that carries exactly that network with its BSSID and the address that it listens on.
 * Any other request stays unanswered, as a device that can't join.
 */
package espdevice;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.util.ByteUtil;
import com.espressif.iot.esptouch.util.TouchNetUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class EspDevice implements AutoCloseable {
    private final byte[] expected;
    private final byte[] answer;
    private final DatagramSocket socket;

    /** Starts listening at once. */
    public EspDevice(String ssid, String bssid, String password, String ownBssid) throws IOException {
        expected = EsptouchTask.request(ByteUtil.getBytesByString(ssid),
                TouchNetUtil.parseBssid2bytes(bssid), ByteUtil.getBytesByString(password));
        socket = new DatagramSocket(EsptouchTask.DEVICE_PORT, InetAddress.getLoopbackAddress());
        answer = ByteBuffer.allocate(10).put(TouchNetUtil.parseBssid2bytes(ownBssid))
                .put(socket.getLocalAddress().getAddress()).array();
        Thread thread = new Thread(this::listen, "EspDevice");
        thread.setDaemon(true);
        thread.start();
    }

    private void listen() {
        byte[] buffer = new byte[256];
        try {
            while (true) {
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                socket.receive(in);
                if (Arrays.equals(expected, Arrays.copyOf(buffer, in.getLength()))) {
                    socket.send(new DatagramPacket(answer, answer.length, in.getSocketAddress()));
                }
            }
        } catch (IOException e) {
            // The socket was closed: the device is off.
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
