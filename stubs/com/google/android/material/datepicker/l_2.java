package com.google.android.material.datepicker;

import android.view.View;

/** Stand-in for a shrunk view offset helper: view a, laid-out top b and left c. */
public class l_2 {
    public final Object a;
    public int b;
    public int c;

    public l_2(View view) {
        a = view;
    }
}
