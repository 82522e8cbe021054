/*
 * Builds StartActivity with SipService bound inside Robolectric and prints the visible view tree,
 * one line per view, with children indented by two more spaces.
 */
package com.prirara.zeo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirara.zeo.service.SipService;
import com.prirara.zeo.ui.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's example: starts the launcher screen in its host, Robolectric, and prints it. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenExample {

    @Test
    public void printStartScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SipService.class);
        SipService service = Robolectric.buildService(SipService.class).create().get();
        // Maps the service intent to this instance's binder, so the bindService call in
        // StartActivity.onCreate connects to it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, SipService.class), service.onBind(intent));
        // setup runs create, start and resume and makes the window visible.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        System.out.println("Screen: " + start.getClass().getSimpleName());
        print(start.getWindow().getDecorView().findViewById(android.R.id.content), "");
    }

    static void print(View view, String indent) {
        // Skips a hidden view together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id print an empty name.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        // Any TextView subclass, including EditText and Button, prints its text and hint; a null
        // hint prints as "null".
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\" hint \""
                + ((TextView) view).getHint() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
