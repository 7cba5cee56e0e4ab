// Stand-in for SocketIOException of the old socket.io-java-client 0.x API (not served by any
// registry).
package io.socket;

public class SocketIOException extends Exception {

    public SocketIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
