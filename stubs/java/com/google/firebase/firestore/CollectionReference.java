// Stand-in for Cloud Firestore's CollectionReference: add() stores a copy of the document in memory;
// its generated id is its position in the collection.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.DocumentReference;
import unnamed.FirestoreTask;

public class CollectionReference {
    private final FirebaseFirestore firestore;
    private final String name;

    public CollectionReference(FirebaseFirestore firestore, String name) {
        this.firestore = firestore;
        this.name = name;
    }

    public FirestoreTask add(Map<String, Object> data) {
        synchronized (firestore.collections) {
            List<Map<String, Object>> documents = firestore.collections.get(name);
            if (documents == null) {
                documents = new ArrayList<>();
                firestore.collections.put(name, documents);
            }
            documents.add(new HashMap<>(data));
            return new FirestoreTask(new DocumentReference(String.valueOf(documents.size() - 1)));
        }
    }
}
