// Stand-in for the Firestore task that add() returns: already complete (adding in memory cannot fail),
// so success listeners are called on the main thread and failure listeners are only kept.
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class FirestoreTask {
    private final DocumentReference result;
    public final List<OnFailureListener> failureListeners = new ArrayList<>();

    public FirestoreTask(DocumentReference result) {
        this.result = result;
    }

    public FirestoreTask addOnSuccessListener(final OnSuccessListener<DocumentReference> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        return this;
    }

    public FirestoreTask addOnFailureListener(OnFailureListener listener) {
        failureListeners.add(listener);
        return this;
    }
}
