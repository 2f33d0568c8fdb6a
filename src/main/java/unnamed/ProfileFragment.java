/*
 * Shows the signed-in user's profile and a beacon-scanning switch. On view creation it styles the
 * toolbar through the host BooklistActivity, hands the switch to that activity, binds the text
 * fields, then starts loadProfile. The background request in loadProfile fills those fields when
 * it returns. The user id and login key come from the UID and LOGIN_KEY fragment arguments.
 */
package unnamed;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.bramelia.android.booklist.Services.BeaconService;

import org.json.JSONObject;

public class ProfileFragment extends Fragment {

    public TextView name, username, email, books;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.booklist_profile_fragment, container, false);
        Toolbar toolbar = view.findViewById(R.id.booklist_toolbar);
        toolbar.setTitle(R.string.booklist_profile_title);
        BooklistActivity activity = (BooklistActivity) getActivity();
        activity.styleToolbar(toolbar);
        // The switch is stored on the activity and starts from BeaconService's saved state.
        // Toggling it turns scanning on or off.
        activity.beaconSwitch = view.findViewById(R.id.booklist_profile_beacon_switch);
        activity.beaconSwitch.setChecked(BeaconService.isEnabled(activity));
        activity.beaconSwitch.setOnCheckedChangeListener((button, checked) -> BeaconService.setScanning(activity, checked));
        name = view.findViewById(R.id.booklist_profile_name);
        username = view.findViewById(R.id.booklist_profile_username);
        email = view.findViewById(R.id.booklist_profile_email);
        books = view.findViewById(R.id.booklist_profile_books);
        loadProfile();
        return view;
    }

    public void loadProfile() {
        // Builds a form-encoded string such as user_id=7&login_key=abc from the fragment arguments
        // and passes it as the request data.
        String data = new Uri.Builder()
                .appendQueryParameter("user_id", String.valueOf(getArguments().getInt("UID")))
                .appendQueryParameter("login_key", getArguments().getString("LOGIN_KEY"))
                .build().getEncodedQuery();
        new HttpRequestTask(data, (result, contentType) -> {
            // The response can arrive after the view is destroyed. The bound TextViews are then
            // stale, so nothing is updated.
            if (getView() == null) return;
            try {
                JSONObject json = new JSONObject(result);
                name.setText(json.getString("name"));
                username.setText(json.getString("username"));
                email.setText(json.getString("email"));
                books.setText(getString(R.string.booklist_profile_books, json.getInt("books")));
            } catch (Exception e) {
                name.setText(R.string.booklist_profile_error);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ApiClient.baseUrl + "api/profile");
    }
}
