// Stand-in for the task library's OnSuccessListener (Firestore tasks).
package unnamed;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
