/*
 * Plain mutable holder, public fields, for one chat message.
 */
package nl.sellavik.receivePorts;

/**
 * A text message on the AI chat websocket: its name and its data (a JSON document as a string).
 */
public class WebSocketMessage {
    public String message;
    public String data;
}
