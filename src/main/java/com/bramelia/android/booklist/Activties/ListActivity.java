/*
 * Only inflates the activity_list layout and adds no behaviour of its own.
 */
package com.bramelia.android.booklist.Activties;

import android.os.Bundle;

import unnamed.R;
import androidx.appcompat.app.AppCompatActivity;

public class ListActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

    }
}
