package android.support.v4.content;

/** Bridge for ratingdialog 1.0.8: the static methods are inherited from AndroidX. */
public class ContextCompat extends androidx.core.content.ContextCompat {
    protected ContextCompat() {
    }
}
