// Stand-in for Firebase's Timestamp: a point in time stored in a Firestore document.
package com.google.firebase;

import java.util.Date;

public class Timestamp {
    private final Date date;

    public Timestamp(Date date) {
        this.date = date;
    }
}
