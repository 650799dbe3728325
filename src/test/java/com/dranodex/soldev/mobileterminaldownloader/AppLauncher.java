/*
 * Starts the app as the launcher would and prints its first screen as text: the activity's class
 * name, every text on screen in layout order with buttons in brackets, and the latest toast.
 */
package com.dranodex.soldev.mobileterminaldownloader;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command (mvn test -Dtest=AppLauncher): Robolectric plays Android, the
 * manifest's launcher activity is started and what its screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Activity activity = AppMainActivityTest.launch();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(activity.findViewById(android.R.id.content));
        System.out.println("토스트: " + ShadowToast.getTextOfLatestToast());
    }

    /**
     * Walks the view tree depth first; Button is tested inside the TextView branch because a
     * Button is a TextView, and views that are neither are skipped.
     */
    private static void print(View view) {
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            System.out.println(view instanceof Button ? "[" + text + "]" : text);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
