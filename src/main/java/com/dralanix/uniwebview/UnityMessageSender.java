package com.dralanix.uniwebview;

/**
 * Sends plugin events to the webview's invoker, typically a unity script.
 */
public interface UnityMessageSender {
    /**
     * Sends a text event to the unity.
     *
     * @param objName object name which sends the event, typically the game object name attached to the webview.
     * @param key The key which can uniquely identify the sent message, typically the event function name.
     * @param text The text message with sent event.
     */
    public void sendEventWithMessage(String objName, UnityEventKey key, String text);

    /**
     * Sends an error event to the unity.
     *
     * @param objName object name which sends the event, typically the game object name attached to the webview.
     * @param key The key which can uniquely identify the sent message, typically the event function name.
     * @param error The error sent with the event.
     */
    public void sendEvent(String objName, UnityEventKey key, ErrorInfo error);
}
