package com.bramelia.android.booklist.Activties;

import android.os.Bundle;

import unnamed.R;
import unnamed.h0;

public class ListActivity extends h0 {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

    }
}
