/*
 * Robolectric tests of the main screen, using AppTestBase's local operator server. The first test
 * launches as a logged-in user through StartActivity. It checks that each listed view id resolves
 * in MainActivity, then opens and closes the drawer with the toolbar's navigation button. The
 * second test presses back while no service interface is set and expects an alert dialog.
 */
package com.prirara.zeo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;

import com.prirara.zeo.service.AppTestBase;
import com.prirara.zeo.ui.MainActivity;
import com.prirara.zeo.ui.generic.AppState;
import com.rubymax.app.dial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    @Test
    public void opensWithEveryViewAndTheToolbarTogglesTheDrawer() throws Exception {
        // Goes through StartActivity's settings fetch, as a real logged-in launch does.
        MainActivity main = launchLoggedIn();
        int[] ids = {R.id.statusTxt, R.id.balanceTxt, R.id.dailedNumber, R.id.backDelete, R.id.num_zero,
                R.id.phone_dial, R.id.tool_bar, R.id.drawer_layout, R.id.navigation, R.id.num_one, R.id.num_star,
                R.id.num_hash, R.id.navCalllog, R.id.navSubMenuQRscanner, R.id.navSubMenuPaymentsVoucher,
                R.id.navSubMenuPaymentsFundTransfer, R.id.navMenuMyaccount, R.id.navMenuAbout, R.id.navMenuReset,
                R.id.navMenuLogout, R.id.navMenuBalanceTxt, R.id.phonenumber_navigation};
        for (int id : ids) {
            // The failure message is the id's entry name, so a missing view is named.
            assertNotNull(main.getResources().getResourceEntryName(id), main.findViewById(id));
        }
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.tool_bar);
        View navigation = null;
        // The toolbar's navigation icon is an ImageButton child; the last ImageButton found is
        // kept.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            navigation = toolbar.getChildAt(i) instanceof ImageButton ? toolbar.getChildAt(i) : navigation;
        }
        // Robolectric does not draw, so the drawer's slide is stepped here as drawing steps it.
        navigation.performClick();
        // waitFor idles the main looper between checks, so each computeScroll moves the slide one
        // step further.
        waitFor("the drawer to open", () -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.START);
        });
        navigation.performClick();
        waitFor("the drawer to close", () -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(Gravity.START);
        });
        assertFalse(drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void backBeforeTheServiceConnectsAsksToExit() {
        // The field is static and shared across tests, so it is cleared here to look as if the
        // service has not connected.
        AppState.sipService = null;
        // Only create runs, with no setup, so back is pressed before any connection.
        Robolectric.buildActivity(MainActivity.class).create().get().onBackPressed();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
