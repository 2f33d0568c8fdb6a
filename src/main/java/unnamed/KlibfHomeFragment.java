/*
 * A HomeFragment that also holds a user id, possibly null.
 */
package unnamed;

public class KlibfHomeFragment extends HomeFragment {

    public String userId;

    public KlibfHomeFragment() {
    }

    public KlibfHomeFragment(String userId) {
        this.userId = userId;
    }
}
