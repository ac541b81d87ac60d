// Stand-in for the watch's accessory link: the provider service that, on a phone, talks to the
// paired watch app over the watch maker's accessory framework. No watch exists here: a test (or an
// example) connects a fake watch with connectWatch(), reads what the app sent to it with
// takeSent(), feeds what the watch sends with watchSends(String), and ends the link with
// disconnectWatch(). Messages from the watch reach the app through MSVGearAppService.received, as
// the real link delivers them.
package com.calranor.dance.JustDance.gear;

import java.util.ArrayList;
import java.util.List;

public class MSVGearProviderService {

    private static boolean connected = false;
    private static final List<String> sent = new ArrayList<String>();

    /**
     * The app's bound client (if any) hears of the watch as action 1, the watch-connected message.
     */
    public static void connectWatch() {
        synchronized (MSVGearProviderService.class) {
            connected = true;
        }
        MSVGearAppService.received("{\"action\":1}");
    }

    /**
     * The app's client hears action 2, the watch-disconnected message.
     */
    public static void disconnectWatch() {
        synchronized (MSVGearProviderService.class) {
            connected = false;
        }
        MSVGearAppService.received("{\"action\":2}");
    }

    /**
     * Delivers one message from the watch (a JSON text, e.g. {"action":"motion","x":0,"y":-1000,"z":0})
     * to the app. Nothing arrives while no watch is connected.
     */
    public static void watchSends(String message) {
        if (isConnected()) {
            MSVGearAppService.received(message);
        }
    }

    public static synchronized boolean isConnected() {
        return connected;
    }

    /**
     * Called by the app to send a message to the watch; it is dropped when no watch is connected.
     */
    public static synchronized void send(String message) {
        if (connected && message != null) {
            sent.add(message);
        }
    }

    /**
     * Returns what the watch received since the last call, oldest first.
     */
    public static synchronized List<String> takeSent() {
        List<String> messages = new ArrayList<String>(sent);
        sent.clear();
        return messages;
    }
}
