// Stand-in for Parse's ParseInstallation (a push service that is not rebuilt here). The values
// are kept in memory only; saving marks them saved, deleting drops this installation.
package com.parse;

import java.util.HashMap;
import java.util.Map;

public class ParseInstallation {

    private static ParseInstallation current;

    public final Map<String, Object> values = new HashMap<String, Object>();
    public boolean saved;

    private ParseInstallation() {
    }

    public static synchronized ParseInstallation getCurrentInstallation() {
        if (current == null) {
            current = new ParseInstallation();
        }
        return current;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public void saveInBackground() {
        saved = true;
    }

    public void deleteInBackground() {
        synchronized (ParseInstallation.class) {
            if (current == this) {
                current = null;
            }
        }
        values.clear();
        saved = false;
    }
}
