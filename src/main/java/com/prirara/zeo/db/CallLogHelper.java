/*
 * Reads the contact_id of the newest row in the contacts_log table, using ContactsDb to open the
 * database and run the raw query.
 */
package com.prirara.zeo.db;

import android.content.Context;
import android.database.Cursor;

public final class CallLogHelper extends ContactsDb {

    Context context = null;

    final String tag = "CallLogHelper";

    public String query;

    public CallLogHelper(Context context) {
        super(context);
        context = context;
    }

    /**
     * Opens the database first because query() relies on the database field set there. Ordering by
     * the autoincrement _id descending with LIMIT 1 picks the last inserted row. Returns an empty
     * string when the table is empty, the cursor is null or reading the column throws.
     */
    public final String getLastContactId() {

        String last_phone_number = "";
        query = "select * from contacts_log ORDER BY _id DESC LIMIT 1";
        openDatabase();
        Cursor cursor = query(query);

        if (null != cursor) {
            if (cursor.moveToFirst()) {
                try {
                    last_phone_number = cursor.getString(cursor
                            .getColumnIndex("contact_id"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
        }
        return last_phone_number;
    }
}
