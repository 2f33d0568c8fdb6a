// Stand-in for the app-store update checker's listener.
package unnamed;

public interface UpdateListener {
    boolean onUpdateResult(boolean isNetwork, boolean needUpdate, String version);
}
