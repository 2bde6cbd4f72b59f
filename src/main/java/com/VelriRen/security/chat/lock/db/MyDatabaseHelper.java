/*
 * Opens the private database file, creates the Introders table if it is absent and closes the file
 * again at once, so building an instance is all that is needed.
 */
package com.VelriRen.security.chat.lock.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Makes sure the Introders table exists in the file PUDB opens.
 */
public class MyDatabaseHelper {
    static final String DB_NAME = "pudata.sqlite";

    public MyDatabaseHelper(Context context) {
        SQLiteDatabase db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
        try {
            // IF NOT EXISTS means repeated construction leaves the existing table and its rows
            // alone.
            db.execSQL("CREATE TABLE IF NOT EXISTS Introders (Id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "Path TEXT, Time TEXT, IsSeen TEXT, Password TEXT);");
        } finally {
            db.close();
        }
    }
}
