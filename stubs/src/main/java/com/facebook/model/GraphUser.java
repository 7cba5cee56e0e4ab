// Stand-in for the Facebook SDK 3.x GraphUser (a sign-in service that is not rebuilt here):
// the profile fields of the stand-in account.
package com.facebook.model;

import java.util.Map;

public class GraphUser {
    private final Map<String, Object> fields;

    public GraphUser(Map<String, Object> fields) {
        this.fields = fields;
    }

    public String getId() {
        return (String) fields.get("id");
    }

    public Map<String, Object> asMap() {
        return fields;
    }
}
