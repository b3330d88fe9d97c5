/*
 * Replacement for the ESP-Touch v1 library's task (not served by any registry here). It sends the
 * network's SSID, BSSID and password in one UDP datagram to DEVICE_PORT on loopback, again every
 * INTERVAL_MS, and takes the answers that come back to its own port: a device's BSSID (6 bytes) and
 * IPv4 address (4 bytes). The real library broadcasts or multicasts; here both modes send to
 * loopback, this machine only.
 */
package com.espressif.iot.esptouch;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EsptouchTask implements IEsptouchTask {
    public static final int DEVICE_PORT = 47001;
    static final int INTERVAL_MS = 200;
    static final int TIMEOUT_MS = 3000;

    private final byte[] request;
    private boolean broadcast;
    private IEsptouchListener listener;
    private volatile boolean interrupted;
    private volatile DatagramSocket socket;

    public EsptouchTask(byte[] apSsid, byte[] apBssid, byte[] apPassword, Context context) {
        request = request(apSsid, apBssid, apPassword);
    }

    /** The datagram: SSID length and bytes, the 6 BSSID bytes, password length and bytes. */
    public static byte[] request(byte[] ssid, byte[] bssid, byte[] password) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ssid.length);
        out.writeBytes(ssid);
        out.writeBytes(bssid);
        out.write(password.length);
        out.writeBytes(password);
        return out.toByteArray();
    }

    @Override
    public void setPackageBroadcast(boolean broadcast) {
        this.broadcast = broadcast;
    }

    @Override
    public void setEsptouchListener(IEsptouchListener listener) {
        this.listener = listener;
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectCount) {
        List<IEsptouchResult> results = new ArrayList<>();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (DatagramSocket socket = new DatagramSocket(0, loopback)) {
            this.socket = socket;
            socket.setSoTimeout(INTERVAL_MS);
            DatagramPacket out = new DatagramPacket(request, request.length, loopback, DEVICE_PORT);
            byte[] buffer = new byte[10];
            long end = System.currentTimeMillis() + TIMEOUT_MS;
            while (!interrupted && results.size() < expectCount && System.currentTimeMillis() < end) {
                socket.send(out);
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(in);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (in.getLength() != buffer.length) {
                    continue;
                }
                StringBuilder hex = new StringBuilder();
                for (int i = 0; i < 6; i++) {
                    hex.append(String.format("%02x", buffer[i]));
                }
                String bssid = hex.toString();
                if (results.stream().anyMatch(answer -> answer.getBssid().equals(bssid))) {
                    continue;
                }
                InetAddress address = InetAddress.getByAddress(Arrays.copyOfRange(buffer, 6, 10));
                IEsptouchResult result = new EsptouchResult(true, bssid, address, false);
                results.add(result);
                if (listener != null) {
                    listener.onDeviceAnswered(result);
                }
            }
        } catch (IOException e) {
            // A socket closed by interrupt() ends the run; any other failure ends it as well.
        }
        if (interrupted || Thread.currentThread().isInterrupted()) {
            return Collections.singletonList(new EsptouchResult(false, null, null, true));
        }
        if (results.isEmpty()) {
            results.add(new EsptouchResult(false, null, null, false));
        }
        return results;
    }

    @Override
    public void interrupt() {
        interrupted = true;
        DatagramSocket current = socket;
        if (current != null) {
            current.close();
        }
    }
}
