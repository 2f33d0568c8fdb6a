/*
 * ArrayAdapter of saved accounts; each row shows Account.toString, which is the username.
 */
package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class AccountAdapter extends ArrayAdapter<Account> {
    public AccountAdapter(Context context, int resource, List<Account> accounts) {
        super(context, resource, accounts);
    }
}
