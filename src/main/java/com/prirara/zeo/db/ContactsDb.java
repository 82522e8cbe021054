/*
 * Manages a SQLite database file with four call-logging tables: contacts_log, master_contacts_log,
 * child_contacts_log and opcode. The nested helper creates this schema at version 2. Any version
 * change in either direction drops all four tables and recreates them empty, so stored rows are
 * lost. Callers must call openDatabase() before deleteFrom() or query(), because both use the
 * database field that only openDatabase() assigns.
 */
package com.prirara.zeo.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ContactsDb {

    private final class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            // SQLiteOpenHelper compares version 2 with the stored version; changing it makes
            // existing installs run onUpgrade or onDowngrade.
            super(context, "zeo_m.db", null, 2);
        }

        /**
         * Runs only when the database file does not exist yet. Every table gets an autoincrement
         * _id, so newer rows always receive larger ids.
         */
        public final void onCreate(SQLiteDatabase db) {
            db.execSQL("create table contacts_log ("
                    + "_id integer primary key autoincrement,"
                    + "contact_id text, "
                    + "lastCalledTime long,"
                    + "totalTime text, "
                    + "noOfTimes integer, "
                    + "contactName text, "
                    + "flag integer" + ");");
            db.execSQL("create table master_contacts_log"
                    + " (" + "_id"
                    + " integer primary key autoincrement,"
                    + "contact_id text, "
                    + "lastCalledTime long, "
                    + "noOfTimes integer, "
                    + "contactName text, "
                    + "flag integer" + ");");

            db.execSQL("create table child_contacts_log"
                    + " (" + "_id"
                    + " integer primary key autoincrement,"
                    + "contact_id text, "
                    + "time long, "
                    + "totalTime text, "
                    + "typeOfCall integer, "
                    + "loggedHost text" + ");");

            db.execSQL("create table opcode"
                    + "(" + "_id" + " integer "
                    + "primary key autoincrement, "
                    + "opcode text,"
                    + "userName text, "
                    + "serverSent text, "
                    + "time long" + ")");
        }

        public final void onDowngrade(SQLiteDatabase db, int oldVersion,
                int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS contacts_log");
            db.execSQL("DROP TABLE IF EXISTS master_contacts_log");
            db.execSQL("DROP TABLE IF EXISTS child_contacts_log");
            db.execSQL("DROP TABLE IF EXISTS opcode");
            // Recreating through onCreate gives a downgraded install the same empty schema as a
            // fresh one.
            onCreate(db);
        }

        public final void onUpgrade(SQLiteDatabase db, int oldVersion,
                int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS contacts_log");
            db.execSQL("DROP TABLE IF EXISTS master_contacts_log");
            db.execSQL("DROP TABLE IF EXISTS child_contacts_log");
            db.execSQL("DROP TABLE IF EXISTS opcode");
            onCreate(db);
        }
    }

    private final Context context;
    public final OpenHelper openHelper;
    public SQLiteDatabase database;

    public ContactsDb(Context context) {
        this.context = context;
        openHelper = new OpenHelper(this.context);
    }

    /**
     * A null where clause removes every row of the named table; the return value is the number of
     * rows deleted.
     */
    public final int deleteFrom(String name) {
        return database.delete(name, null, null);
    }

    /**
     * Runs the SQL with no bound arguments. The caller owns the returned Cursor and must close it.
     */
    public final Cursor query (String query_string) {
        return database.rawQuery(query_string, null);
    }

    /**
     * getWritableDatabase may create or migrate the file on its first call, so onCreate or
     * onUpgrade can run here. Returns this so calls can be chained.
     */
    public final ContactsDb openDatabase() {
        database = openHelper.getWritableDatabase();
        return this;
    }
}
