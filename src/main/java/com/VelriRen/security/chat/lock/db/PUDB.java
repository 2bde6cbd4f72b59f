/*
 * Reads and writes rows of the Introders table in the private SQLite file pudata.sqlite. Each
 * method opens the file by name with openOrCreateDatabase, runs one statement and closes it, so no
 * connection lasts between calls. The db and cursor fields are only reused from call to call.
 * IsSeen is stored as the text "true" or "false" from String.valueOf, filtered with LIKE 'false'
 * and read back with Boolean.parseBoolean.
 */
package com.VelriRen.security.chat.lock.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.VelriRen.security.chat.lock.model.Intruder;

import java.util.ArrayList;
import java.util.Date;

public class PUDB {
    protected Cursor cursor;
    SQLiteDatabase db;
    MyDatabaseHelper d;
    String dbName = "pudata.sqlite";
    Context cont;

    public PUDB(Context cont) {
        d = new MyDatabaseHelper(cont);
        this.cont = cont;

    }

    public ArrayList<Intruder> getIntruders() {
        String table = "Introders";
        ArrayList<Intruder> result = new ArrayList<Intruder>();
        // Rows come back newest first by Id. A table with no rows skips the loop and yields an
        // empty list.
        String op = "select * from " + table + " ORDER BY Id DESC ;";
        db = cont.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
        cursor = db.rawQuery(op, null);

        if (cursor.getCount() != 0)
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    Intruder intr = new Intruder();

                    intr.Id = cursor.getInt(cursor
                            .getColumnIndex("Id"));
                    intr.Password = cursor
                            .getString(cursor.getColumnIndex("Password"));
                    intr.Path = cursor
                            .getString(cursor.getColumnIndex("Path"));

                    intr.Time = cursor.getString(cursor
                            .getColumnIndex("Time"));
                    try {
                        // parseBoolean returns true only for "true" in any letter case, so null or
                        // any other text gives false. An exception here is logged, and IsSeen
                        // keeps the value the Intruder object started with.
                        intr.IsSeen = Boolean
                                .parseBoolean(cursor.getString(cursor
                                        .getColumnIndex("IsSeen")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    result.add(intr);
                    cursor.moveToNext();
                }
            }
        cursor.close();
        db.close();
        return result;
    }

    public boolean isIntruderNotSeenFromTime(long time) {
        String table = "Introders";
        boolean result = false;

        Date d = new Date();
        // The cutoff is now in milliseconds minus time, written as a quoted literal. For example,
        // time 60000 at now 1000000 gives Time < '940000'. The method returns true as soon as at
        // least one unseen row matches.
        String op = "select * from " + table + " WHERE IsSeen LIKE 'false' AND Time < '" + (d.getTime() - time) + "' ;";
        db = cont.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
        cursor = db.rawQuery(op, null);


        if (cursor.getCount() != 0)
            result = true;

        cursor.close();
        db.close();
        return result;
    }

    public void addIntruder(String Path,
                            String Time, boolean IsSeen, String Password) {
        String table = "Introders";

        // The values are bound as parameters, and String.valueOf turns a null Path, Time or
        // Password into the four-character text "null".
        String op = "INSERT INTO " + table
                + " (Path,Time,IsSeen,Password) VALUES (?, ?, ?, ?);";
        db = cont.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
        db.execSQL(op, new Object[]{String.valueOf(Path), String.valueOf(Time),
                String.valueOf(IsSeen), String.valueOf(Password)});
        db.close();

    }

    public void updateIntruder(int id, boolean IsSeen) {
        String table = "Introders";

        // The boolean is concatenated into the text 'true' or 'false', the same form addIntruder
        // stores, so later LIKE 'false' checks and parseBoolean still match.
        String strSQL = "UPDATE " + table + " SET IsSeen = '" + IsSeen
                + "' WHERE Id = " + id;

        db = cont.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
        db.execSQL(strSQL);
        db.close();
        Log.d("PUDB", "DB updated");

    }

    public void addIntruder(Intruder mIntruder) {
        addIntruder(mIntruder.Path, mIntruder.Time, mIntruder.IsSeen,
                mIntruder.Password);
    }

    public void deleteIntruder(Intruder mIntruder) {
        String table = "Introders";

        // Deletion matches only on mIntruder.Id. The other fields of the object are not consulted.
        String op = "DELETE FROM " + table + " WHERE Id="
                + mIntruder.Id + " ;";
        db = cont.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
        db.execSQL(op);
        db.close();
    }

}
