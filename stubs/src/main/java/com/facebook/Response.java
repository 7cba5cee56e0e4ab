// Stand-in for the Facebook SDK 3.x Response (a sign-in service that is not rebuilt here).
package com.facebook;

public class Response {

    Response() {
    }

    // The stand-in request cannot fail, so there is never an error.
    public Object getError() {
        return null;
    }
}
