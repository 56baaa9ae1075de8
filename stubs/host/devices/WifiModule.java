/*
 * Stand-in for a printer's Wi-Fi module (a device, not here), reached over BLE (service fff0,
 * notify fff1, write fff2). It answers the login with the answer derived from the app's key,
 * opens its AT engine on "$OpenFscAtEngine$", and answers the AT commands the library sends:
 * AT+RAP joins a network (and gives the module its IP), AT+LIP reports the IP (0.0.0.0 before any
 * network), the settings are kept, and AT+OTA runs an update.
 */
package devices;

import com.brinovia.encrypted.controler.FscEncryptApiImp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class WifiModule extends Device {
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    /** The PIN the module logs in with; empty for none. */
    public String pin = "";
    /** The module's address once it has joined a network: this machine. */
    public String networkIp = "127.0.0.1";
    public final Map<String, String> settings = new HashMap<>();
    public volatile String ssid;
    private boolean loggedIn;

    public WifiModule(String name) {
        super(name);
        settings.put("MAC", "DC:0D:30:6A:01:02");
        settings.put("VER", "FSC-BW236 3.2.1");
        settings.put("DHCP", "1");
    }

    @Override
    protected void command(int first) throws IOException {
        if (!loggedIn) {
            // The first packet is the 16-byte key of the login.
            byte[] key = new byte[16];
            key[0] = (byte) first;
            System.arraycopy(read(15), 0, key, 1, 15);
            loggedIn = true;
            reply(FscEncryptApiImp.answer(key, pin));
            return;
        }
        StringBuilder text = new StringBuilder().append((char) first);
        if (first == '$') {
            int b;
            while ((b = read()) != '$') {
                text.append((char) b);
            }
            if (text.toString().equals("$OpenFscAtEngine")) {
                answer("$OK,Opened$");
            }
            return;
        }
        int b;
        while ((b = read()) != '\n') {
            text.append((char) b);
        }
        at(new String(text.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).trim());
    }

    private void at(String command) throws IOException {
        log(command);
        String name = command.substring(3).split("=")[0];
        String value = command.contains("=") ? command.substring(command.indexOf('=') + 1) : null;
        if (name.equals("RAP")) {
            ssid = value.split(",")[0];
            answer("OK\r\n");
        } else if (name.equals("LIP")) {
            answer("+LIP=" + (ssid == null ? "0.0.0.0" : networkIp) + "\r\n");
        } else if (name.equals("OTA")) {
            answer("OK\r\n");
            answer("$PROGRESS=50\r\n");
            answer("$PROGRESS=100\r\n");
            answer("$OTA=1\r\n");
        } else if (name.equals("RESTORE")) {
            ssid = null;
            answer("OK\r\n");
        } else if (name.equals("REBOOT")) {
            answer("OK\r\n");
        } else if (value == null) {
            answer("+" + name + "=" + settings.getOrDefault(name, "") + "\r\n");
        } else {
            settings.put(name, value);
            answer("OK\r\n");
        }
    }

    /** Sends text unasked, as a module does when its state changes. */
    public void report(String text) throws IOException {
        answer(text);
    }

    private void answer(String text) throws IOException {
        reply(text.getBytes(StandardCharsets.UTF_8));
    }
}
