package de.lanteno.media.components.filecatalyst;

/**
 * Defines the transfer mode, AUTO, TCP or UDP, to be set on the client.
 */
public enum TransferMode {

    /**
     * sets the client and the server to negotiate a TCP/UDP transfer mode when the connect() method is called.
     */
    AUTO(2),

    /**
     * sets the client and the server to negotiate a UDP-only transfer mode when the connect() method is called.
     */
    UDP(4),

    /**
     * sets the client and the server to negotiate a TCP-only transfer mode when the connect() method is called.
     */
    TCP(1);

    /**
     * Code passed to the client's setMode. The codes are 2, 4 and 1 in declaration order, so use
     * getValue rather than ordinal().
     */
    private int value;

    TransferMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
