// Stand-in for IOAcknowledge of the old socket.io-java-client 0.x API (not served by any
// registry). The app only passes it through its callbacks.
package io.socket;

public interface IOAcknowledge {
}
