package com.melrerel.label_hd.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import devices.JcPrinter;
import devices.Printer;
import devices.WifiModule;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The program's start: Robolectric, as Android would, creates LabelApplication and MainActivity
 * from the manifest; then this plays Flutter's Dart side from the calls file that the system
 * property "calls" names, printing each reply and event as it comes.
 * <p>
 * A calls file has one step a line ('#' starts a comment):
 * <pre>
 * listen CHANNEL                  listen to an event channel
 * call CHANNEL METHOD [JSON]      call a method and wait for its answer (up to 20 s)
 * send CHANNEL METHOD [JSON]      call a method without waiting (for methods that don't answer)
 * wait MS                         let the device run for MS milliseconds
 * printer bt|ble ADDRESS NAME     put a label printer in range at ADDRESS over classic Bluetooth or BLE
 * printer tcp PORT NAME           put a label printer on the network at 127.0.0.1:PORT
 * printer unpaired ADDRESS NAME   a classic Bluetooth printer the phone has not paired with yet
 * jc-printer ADDRESS NAME MODEL   a JC printer (model 1 or 2) over classic Bluetooth
 * responder MFG MODEL CMD PORT    a Wi-Fi printer at 127.0.0.1:PORT answers discovery
 * module ADDRESS NAME             a printer's Wi-Fi module in range over BLE
 * wifi SSID                       the phone joins the Wi-Fi network SSID
 * open FILE...                    another app opens FILE (or shares several) with the app
 * pick FILE                       the user picks FILE in the file picker the app opened
 * storage FILE...                 external storage is mounted, holding copies of the FILEs
 * bt-found ADDRESS NAME CLASS     the running Bluetooth discovery finds a device (CLASS in hex)
 * bt-finished                     the running Bluetooth discovery ends
 * bt-acl up|down ADDRESS          a Bluetooth link to ADDRESS comes up or goes down
 * ble-advert ADDRESS NAME RSSI    a BLE device advertises to running LE scans
 * </pre>
 * After each step it prints the activities the app started and the toasts it showed.
 * FILEs are relative to the calls file.
 * In JSON arguments a string "@PATH" passes that file's bytes, as Dart passes a Uint8List.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null || calls.isEmpty()) {
            throw new IllegalArgumentException("name a calls file: -Dcalls=examples/app.calls");
        }
        Path file = Paths.get(calls);
        PrintStream out = System.out;
        Host host = Host.start(null, out);
        out.println("started " + host.application().getClass().getSimpleName() + " and " + host.activity.getClass().getSimpleName());
        int toastsShown = 0;
        for (String raw : Files.readAllLines(file)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            String[] words = line.split("\\s+");
            switch (words[0]) {
                case "listen":
                    host.listen(words[1]);
                    break;
                case "call":
                case "send":
                    String[] call = line.split("\\s+", 4);
                    Object arguments = call.length > 3 ? toJava(new JSONObject(call[3]), file) : null;
                    Host.Reply reply = words[0].equals("call") ? host.call(words[1], words[2], arguments) : host.send(words[1], words[2], arguments);
                    if (words[0].equals("call") && !reply.done) {
                        out.println("reply " + reply.call + ": none in time");
                    }
                    break;
                case "jc-printer":
                    host.bluetoothDevice(new JcPrinter(words[2], Integer.parseInt(words[3])), words[1], words[2], true);
                    break;
                case "printer":
                    Printer printer = new Printer(words[3]);
                    if (words[1].equals("bt") || words[1].equals("unpaired")) {
                        host.bluetoothDevice(printer, words[2], words[3], words[1].equals("bt"));
                    } else if (words[1].equals("ble")) {
                        host.bleDevice(printer, words[2], words[3], UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"),
                                UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"));
                    } else {
                        host.networkDevice(printer, Integer.parseInt(words[2]));
                    }
                    break;
                case "responder":
                    host.discoveryResponder(words[1], words[2], words[3], Integer.parseInt(words[4]));
                    break;
                case "module":
                    host.bleDevice(new WifiModule(words[2]), words[1], words[2], WifiModule.SERVICE, WifiModule.NOTIFY, WifiModule.WRITE);
                    break;
                case "wifi":
                    host.joinWifi(words[1]);
                    break;
                case "open":
                    List<Uri> uris = new ArrayList<>();
                    for (String name : Arrays.copyOfRange(words, 1, words.length)) {
                        uris.add(Host.offeredFile(name, Files.readAllBytes(resolve(file, name))));
                    }
                    host.open(uris.toArray(new Uri[0]));
                    break;
                case "pick":
                    host.pick(Host.offeredFile(words[1], Files.readAllBytes(resolve(file, words[1]))));
                    break;
                case "storage":
                    Map<String, byte[]> files = new HashMap<>();
                    for (String name : Arrays.copyOfRange(words, 1, words.length)) {
                        files.put(name, Files.readAllBytes(resolve(file, name)));
                    }
                    out.println("android: external storage at " + host.externalStorage(files));
                    break;
                case "bt-found":
                    host.found(words[1], words[2], Integer.parseInt(words[3], 16));
                    break;
                case "bt-finished":
                    host.discoveryFinished();
                    break;
                case "bt-acl":
                    host.acl(words[2], words[1].equals("up"));
                    break;
                case "ble-advert":
                    host.advertise(words[1], words[2], Integer.parseInt(words[3]), new byte[0]);
                    break;
                case "wait":
                    host.idle(Long.parseLong(words[1]));
                    break;
                default:
                    throw new IllegalArgumentException("unknown step: " + line);
            }
            Intent started;
            while ((started = shadowOf(host.activity).getNextStartedActivity()) != null) {
                out.println("android: the app starts an activity: " + started.toUri(0));
            }
            List<Toast> toasts = shadowOf(host.application()).getShownToasts();
            for (; toastsShown < toasts.size(); toastsShown++) {
                out.println("android: the app shows a toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsShown)), "text"));
            }
        }
        host.idle(200);
    }

    private static Path resolve(Path callsFile, String name) {
        Path path = Paths.get(name);
        Path base = callsFile.getParent();
        return path.isAbsolute() || base == null ? path : base.resolve(path);
    }

    /** JSON as the Dart side's values: maps, lists, ints, strings, and bytes for "@PATH". */
    static Object toJava(Object json, Path callsFile) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key), callsFile));
            }
            return map;
        } else if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i), callsFile));
            }
            return list;
        } else if (json instanceof String && ((String) json).startsWith("@")) {
            return Files.readAllBytes(resolve(callsFile, ((String) json).substring(1)));
        } else if (json == JSONObject.NULL) {
            return null;
        }
        return json;
    }
}
