// Stand-in for the task library's OnFailureListener (Firestore tasks).
package unnamed;

public interface OnFailureListener {
    void onFailure(Exception e);
}
