package com.esri.android.geotrigger.internal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's database: the "fixes" table queues location fixes until they are uploaded. Its
 * columns are the keys of LocationFix.toContentValues, plus _id and fix_sent (0 until sent).
 */
public class GeotriggerDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "geotrigger.db";
    private static final int DATABASE_VERSION = 1;

    private static final String CREATE_FIXES = "CREATE TABLE fixes ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "provider TEXT, "
            + "altitude REAL, "
            + "battery INTEGER, "
            + "batteryState TEXT, "
            + "bearing REAL, "
            + "timestamp INTEGER, "
            + "accuracy REAL, "
            + "latitude REAL, "
            + "longitude REAL, "
            + "minTime INTEGER, "
            + "trackingProfile TEXT, "
            + "speed REAL, "
            + "verticalAccuracy REAL, "
            + "properties TEXT, "
            + "fix_sent INTEGER DEFAULT 0)";

    public GeotriggerDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_FIXES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Queued fixes are only a buffer for uploads, so an upgrade starts the queue afresh.
        db.execSQL("DROP TABLE IF EXISTS fixes");
        onCreate(db);
    }
}
