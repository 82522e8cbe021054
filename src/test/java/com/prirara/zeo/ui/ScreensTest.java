/*
 * Checks screens reached from the main screen: the call history list, picking a phone contact, and
 * the drawer's entries. Each test starts from a logged-in main screen. Where a screen returns a
 * result, the test hands it back with receiveResult itself, because Robolectric does not pass
 * results between activities built separately. The Contacts provider answers the two contact
 * queries that a pick needs, and has a number for contact 7 only. For drawer entries that should
 * close the drawer, the test steps the drawer's slide until it is open or shut.
 */
package com.prirara.zeo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.prirara.zeo.db.CallLogHelper;
import com.prirara.zeo.service.AppTestBase;
import com.prirara.zeo.ui.Fragment.CallHistoryFragment;
import com.prirara.zeo.ui.payment.FundTransferActivity;
import com.prirara.zeo.ui.payment.VoucherPaymentActivity;
import com.rubymax.app.dial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTestBase {

    /** The phone's contacts: contact 7 has the number +1 (555) 010-7. */
    public static class Contacts extends ContentProvider {
        /**
         * Answers a phone query with one number row only when its first selection argument is "7".
         * Any other URI gets one contact row whose _ID is the URI's last segment and which has a
         * phone number. A phone query with no arguments throws, because args[0] is read.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor;
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
                if ("7".equals(args[0])) {
                    cursor.addRow(new Object[] {"+1 (555) 010-7"});
                }
            } else {
                cursor = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                cursor.addRow(new Object[] {uri.getLastPathSegment(), "1"});
            }
            return cursor;
        }

        /**
         * Returning true from onCreate marks the provider as loaded; the write methods below
         * change nothing.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Reads the main screen's number field, the one a pick or a redial fills in.
     */
    String dialed(MainActivity main) {
        return ((TextView) main.findViewById(R.id.dailedNumber)).getText().toString();
    }

    @Test
    public void historyListsNewestFirstAndPicks() throws Exception {
        MainActivity main = launchLoggedIn();
        // The history opens as its own activity. started gives back its intent, which is used
        // below both to build that activity and to match its result.
        main.onCallHistoryClick(null);
        Intent request = started(CallHistoryFragment.class);
        // The activity's content view is its list, so the first child of android.R.id.content is
        // the ListView; with no logged calls it holds no rows.
        ListView empty = (ListView) ((ViewGroup) Robolectric.buildActivity(CallHistoryFragment.class, request).setup()
                .get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(0, empty.getCount());

        for (String number : new String[] {"111", "222"}) {
            ContentValues row = new ContentValues();
            row.put("contact_id", number);
            // Rows go straight into contacts_log, 111 first and then 222, so newest first puts 222
            // at the top and 111 at position 1.
            new CallLogHelper(app).openDatabase().database.insert("contacts_log", null, row);
        }
        // The activity is built again so that its setup reads the rows just inserted.
        CallHistoryFragment history = Robolectric.buildActivity(CallHistoryFragment.class, request).setup().get();
        ListView list = (ListView) ((ViewGroup) history.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("222", list.getItemAtPosition(0));
        // Clicking position 1 picks 111. The result code and intent the history set are then
        // handed to the main screen as if it had returned.
        list.performItemClick(null, 1, 1);
        shadowOf(main).receiveResult(request, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
        assertEquals("111", dialed(main));
    }

    @Test
    public void aPickedContactsNumberIsDialedDigitsOnly() throws Exception {
        // Registered under the contacts authority, so both the contact URI of the pick and the
        // phone number query resolve to the Contacts provider above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        MainActivity main = launchLoggedIn();
        main.onContactClick(null);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        // Contact 7 resolves to +1 (555) 010-7. Keeping only the digits drops the plus, the
        // spaces, the parentheses and the dash, so 1, 555, 010 and 7 give 15550107.
        assertEquals("15550107", dialed(main));
    }

    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception {
        MainActivity main = launchLoggedIn();
        // The header's entries are waited for before any click, since they may not be in the view
        // tree right after launch.
        waitFor("the drawer's header", () -> main.findViewById(R.id.navMenuMyaccount) != null);
        // entries and screens are parallel arrays: clicking entries[i] must start screens[i].
        // asSubclass lets startedActivity take each class as an Activity type.
        int[] entries = {R.id.navSubMenuPaymentsVoucher, R.id.navSubMenuPaymentsFundTransfer, R.id.navMenuMyaccount,
                R.id.navMenuAbout};
        Class<?>[] screens = {VoucherPaymentActivity.class, FundTransferActivity.class, myaccount.class,
                AboutActivity.class};
        Activity[] opened = new Activity[entries.length];
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            opened[i] = startedActivity(screens[i].asSubclass(Activity.class));
        }
        // opened[2] is the account screen, which is expected to show 1001 as the account number.
        assertEquals("1001", ((TextView) opened[2].findViewById(R.id.accountNumber)).getText().toString());
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // Settings is a menu item of the NavigationView rather than a view, so it is run through
        // the menu above, and it must start the settings screen.
        startedActivity(SettingsPreferenceActivity.class);

        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // These two entries are expected to close the drawer, so each pass opens it first and
        // checks that it shuts after the click.
        for (int entry : new int[] {R.id.navCalllog, R.id.navSubMenuQRscanner}) {
            drawer.openDrawer(Gravity.START);
            // Robolectric does not draw, so the drawer's slide is stepped here as drawing steps it.
            waitFor("the drawer to open", () -> { drawer.computeScroll(); return drawer.isDrawerOpen(Gravity.START); });
            main.findViewById(entry).performClick();
            waitFor("the drawer to close", () -> { drawer.computeScroll(); return !drawer.isDrawerOpen(Gravity.START); });
        }
    }
}
