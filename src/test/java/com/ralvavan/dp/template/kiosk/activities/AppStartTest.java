/*
 * Robolectric tests that start the main tab activity with the package's own launch intent, once
 * with a linked account and once without. With an account, the test waits until a price appears,
 * then reads the screen with screen() and checks the notice and list rows. Without an account, the
 * main screen finishes and hands over to the forced login. The account, waiting and idling helpers
 * are inherited from TestHost, and tests read the shared app context through its app field.
 */
package com.ralvavan.dp.template.kiosk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavan.TestHost;
import com.ralvavan.dp.kioskkit.KioskKitController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The app started as the host starts it, from the manifest's launcher. Run on its own
 * (mvn test -Dtest=AppStartTest), it prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends TestHost {

    /** The texts on the screen, the list's lines included. */
    static List<String> screen(View view) {
        List<String> lines = new ArrayList<String>();
        // ListView is tested first because it is also a ViewGroup; its rows come from the adapter
        // rather than child views. Each row is indented by two spaces so rows can be told from
        // plain labels. A null adapter ends the loop at once and adds no rows.
        if (view instanceof ListView) {
            for (int i = 0; ((ListView) view).getAdapter() != null && i < ((ListView) view).getAdapter().getCount(); i++) {
                lines.add("  " + ((ListView) view).getAdapter().getItem(i));
            }
        } else if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            // Only visible TextViews with text are kept, so hidden or empty labels add nothing.
            lines.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            // Children are walked depth-first in order, so the lines keep the on-screen order of
            // the tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lines.addAll(screen(((ViewGroup) view).getChildAt(i)));
            }
        }
        return lines;
    }

    static Intent launcher(android.content.Context context) {
        // Asks the package manager for the launch intent, the same one the launcher uses.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    @Test
    public void launcherListsTheIssuesWithPricesAndTheDemoNotice() {
        link(startKiosk(), "reader@nailstyle.test", "secret");

        final KioskMainTabActivity main = (KioskMainTabActivity) Robolectric.buildActivity(
                KioskMainTabActivity.class, launcher(app)).setup().get();
        // Waits until the list has loaded, which shows as a price somewhere in the screen text.
        waitFor(() -> String.join("\n", screen(main.getWindow().getDecorView())).contains("$4.99"));
        idle();

        List<String> lines = screen(main.getWindow().getDecorView());
        System.out.println("Screen of " + main.getTitle() + ":\n" + String.join("\n", lines));
        assertTrue(lines.contains(app.getString(com.gelish.nailstyle.R.string.demo_version)));
        assertTrue(lines.contains("  Party Nails  $4.99"));
        assertTrue(lines.contains("  Back to Work  2.99 $"));
        assertTrue(lines.contains("  Autumn Shades  Free"));
        // Counts the list rows, the lines with the two-space indent, and expects exactly four.
        assertEquals(4, lines.stream().filter(line -> line.startsWith("  ")).count());
    }

    @Test
    public void launcherHandsOverToTheForcedLoginWhileNoAccountIsLinked() {
        KioskMainTabActivity main = Robolectric.buildActivity(KioskMainTabActivity.class, launcher(app)).setup().get();
        // With nothing linked, the main screen finishes at once and starts the forced login
        // instead.
        assertTrue(main.isFinishing());
        assertEquals(KioskForcedLoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        KioskKitController kk = KioskKitController.getInstance(app);
        // The controller is still expected to connect even though the main screen closed.
        waitFor(kk::isConnected);
    }
}
