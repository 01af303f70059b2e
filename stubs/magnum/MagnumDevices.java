/*
 * Stand-in for the Magnum devices on a Wi-Fi network; the devices themselves are not rebuilt.
 * It joins the multicast group 224.0.0.1:1324 and answers each JSON-RPC whois request there with
 * one reply a device, built from the request's id and the device's name, IP address and supplier.
 * Run it only inside a private network namespace whose loopback carries 224.0.0.0/4:
 *   java -cp gson.jar stubs/magnum/MagnumDevices.java NAME IP SUPPLIER [NAME IP SUPPLIER ...]
 */
package magnum;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;

public class MagnumDevices implements Runnable, Closeable {
    private static final String GROUP = "224.0.0.1";
    private static final int PORT = 1324;

    /** Three strings a device: name, IP address, supplier. */
    private final String[] devices;
    private final MulticastSocket socket;

    public MagnumDevices(String... devices) throws IOException {
        this.devices = devices;
        socket = new MulticastSocket(PORT);
        socket.joinGroup(InetAddress.getByName(GROUP));
    }

    public static void main(String[] args) throws IOException {
        new MagnumDevices(args).run();
    }

    /** Answers in a background thread until closed. */
    public MagnumDevices start() {
        Thread thread = new Thread(this, "MagnumDevices");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                JsonObject request = JsonParser.parseString(new String(packet.getData(), 0,
                        packet.getLength(), StandardCharsets.UTF_8)).getAsJsonObject();
                JsonElement method = request.get("method");
                if (method == null || !method.isJsonPrimitive() || !"whois".equals(method.getAsString())) {
                    continue;
                }
                for (int i = 0; i + 2 < devices.length; i += 3) {
                    JsonObject result = new JsonObject();
                    result.addProperty("devicename", devices[i]);
                    result.addProperty("ipaddress", devices[i + 1]);
                    result.addProperty("supplier", devices[i + 2]);
                    JsonObject reply = new JsonObject();
                    reply.addProperty("jsonrpc", "2.0");
                    reply.add("id", request.get("id"));
                    reply.add("result", result);
                    byte[] data = reply.toString().getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(GROUP), PORT));
                }
            } catch (JsonParseException | IllegalStateException e) {
                // Not a JSON-RPC request: nothing to answer.
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
