/*
 * Declares the callback used by download tasks; a null reason reports success.
 */
package unnamed;

public class Downloader {

    public interface Callback {
        void onFinished(String reason, String resourceId);
    }
}
