package nl.sellavik.receivePorts;

/**
 * The browser-driver routes. Their handlers are not part of this source; WebDriverSession logs under this name.
 */
public class ReceivePorts {
}
