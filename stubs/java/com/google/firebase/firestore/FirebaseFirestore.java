// Stand-in for Cloud Firestore: keeps the added documents in memory, by collection name.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
    private static final FirebaseFirestore instance = new FirebaseFirestore();

    public final Map<String, List<Map<String, Object>>> collections = new HashMap<>();

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(this, name);
    }
}
