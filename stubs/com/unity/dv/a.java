// Stand-in for com.unity.dv.a, an outside library that no registry serves. Nothing is known of
// what r(Activity) does, so it does nothing and lets MainActivity's start go on.
package com.unity.dv;

import android.app.Activity;

public class a {
    public static void r(Activity activity) {
    }
}
