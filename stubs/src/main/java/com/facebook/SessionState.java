// Stand-in for the Facebook SDK 3.x SessionState (a sign-in service that is not rebuilt here).
package com.facebook;

public enum SessionState {
    CREATED, OPENED, CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }

    public boolean isClosed() {
        return this == CLOSED;
    }
}
