// Stand-in for Firestore's FieldValue.serverTimestamp(): the in-memory store's "server" time is now.
package unnamed;

import java.util.Date;

public class ServerTime {
    public static Object serverTimestamp() {
        return new Date();
    }
}
