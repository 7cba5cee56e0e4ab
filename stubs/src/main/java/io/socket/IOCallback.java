// Stand-in for IOCallback of the old socket.io-java-client 0.x API (not served by any registry).
package io.socket;

import org.json.JSONObject;

public interface IOCallback {
    void onMessage(JSONObject json, IOAcknowledge ack);

    void onMessage(String data, IOAcknowledge ack);

    void onError(SocketIOException socketIOException);

    void onDisconnect();

    void onConnect();

    void on(String event, IOAcknowledge ack, Object... args);
}
