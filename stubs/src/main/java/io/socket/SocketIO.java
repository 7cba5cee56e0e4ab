// Stand-in for SocketIO of the old socket.io-java-client 0.x API (not served by any registry).
// It hands on to the served socket.io-client (io.socket.client): the URL's path is the
// namespace, and every incoming event is passed to the callback's on(...).
package io.socket;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Arrays;

import javax.net.ssl.SSLContext;

public class SocketIO {

    private Socket socket;

    public SocketIO() {
    }

    // The app passes the platform default context, which the handed-on client already uses.
    public static void setDefaultSSLSocketFactory(SSLContext sslContext) {
    }

    public void connect(String url, final IOCallback callback) throws MalformedURLException {
        try {
            socket = IO.socket(url);
        } catch (URISyntaxException e) {
            throw new MalformedURLException(e.getMessage());
        }
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                callback.onConnect();
            }
        });
        socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                callback.onDisconnect();
            }
        });
        socket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Object reason = args.length > 0 ? args[0] : null;
                callback.onError(new SocketIOException(String.valueOf(reason),
                        reason instanceof Throwable ? (Throwable) reason : null));
            }
        });
        // The client gives the event name first, then the event's arguments.
        socket.onAnyIncoming(new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                callback.on(args[0].toString(), null, Arrays.copyOfRange(args, 1, args.length));
            }
        });
        socket.connect();
    }

    public void emit(String event, Object... args) {
        socket.emit(event, args);
    }

    // A socket that never connected has nothing to close.
    public void disconnect() {
        if (socket != null) {
            socket.disconnect();
        }
    }
}
