/*
 * Content provider that stores timer ids and their step numbers in a SQLite table named Timers.
 * The static helpers getTimers, addTimer and removeTimer are the app-side entry points; they reach
 * the provider through the ContentResolver, which calls query, insert and delete here. Every path
 * the URI matcher accepts is treated as the whole table, and each change notifies observers of the
 * URI that was used. The database is opened once in onCreate and shared by all operations.
 */
package com.zenverel.appk.common;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

public class TimerServiceProvider extends ContentProvider {
    static final String PROVIDER_NAME = "com.zenverel.appk.common.TimerServiceProvider";
    static final String URL = "content://" + PROVIDER_NAME + "/Timers";
    static final Uri CONTENT_URI = Uri.parse(URL);
    static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(PROVIDER_NAME, "Timers", 1);
        // Both patterns map to code 1, so a path segment after Timers selects nothing; the
        // helpers' URI ending in Timers/Timers is matched by the wildcard.
        URI_MATCHER.addURI(PROVIDER_NAME, "Timers/*", 1);
    }

    private SQLiteDatabase database;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context){
            super(context, "TimersDB", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            // id is not unique, so the same timer id can be stored more than once; step is stored
            // as text even though callers pass an int.
            sqLiteDatabase.execSQL(" CREATE TABLE Timers (" +
                    "id_primary INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    " id TEXT NOT NULL, " +
                    " step TEXT NOT NULL);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
            // Upgrading drops the table, losing every stored timer.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Timers");
            onCreate(sqLiteDatabase);
        }
    }

    public static ArrayList<TimerEntry> getTimers(Context context){
        ArrayList<TimerEntry> allTimerEntries = new ArrayList<>();

        // A null projection, selection and sort order give all columns of all rows in step order;
        // step is then read back as an int from the text column.
        Cursor cursor = context.getContentResolver().query(CONTENT_URI, null, null, null, null);
        if(cursor == null){
            return allTimerEntries;
        }

        if(cursor.moveToFirst()){
            while (!cursor.isAfterLast()){
                allTimerEntries.add(new TimerEntry(
                        cursor.getString(cursor.getColumnIndex("id")),
                        cursor.getInt(cursor.getColumnIndex("step"))
                ));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return allTimerEntries;
    }

    public static void addTimer(String timerId, int step, Context context) {
        // Ids starting with custom_timer are not stored.
        if(timerId.startsWith("custom_timer"))
            return;

        ContentValues values = new ContentValues();
        values.put("id", timerId);
        values.put("step", step);
        Uri uri = Uri.withAppendedPath(CONTENT_URI, "Timers");
        context.getContentResolver().insert(uri, values);
    }

    public static void removeTimer(String timerId, Context context) {
        String whereClause = "id=?";
        String [] whereArgs = {timerId};
        Uri uri = Uri.withAppendedPath(CONTENT_URI, "Timers");
        // Deletes every row with this id, including duplicates from repeated addTimer calls.
        context.getContentResolver().delete(uri, whereClause, whereArgs);
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        int count;
        ContentResolver resolver;
        switch (URI_MATCHER.match(uri)){
            case 1:
                // A null selection deletes all rows.
                count = database.delete("Timers", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        resolver = getContext() == null ? null : getContext().getContentResolver();
        if(resolver != null)
            resolver.notifyChange(uri, null);

        return count;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        switch (URI_MATCHER.match(uri)){
            case 1:
                // Both matched forms report a directory type, as for a collection of rows.
                return "vnd.android.cursor.dir/timers";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues contentValues) {

        // Unlike the other operations, insert does not consult the URI matcher; a failed insert
        // returns -1, so it falls through to the exception below.
        long row = database.insert("Timers", "", contentValues);

        if(row > 0){
            // The returned URI is CONTENT_URI with the new row id appended, not the URI passed in,
            // which is the one notified.
            Uri _uri = ContentUris.withAppendedId(CONTENT_URI, row);
            ContentResolver resolver = getContext() == null ? null : getContext().getContentResolver();
            if(resolver != null)
                resolver.notifyChange(uri, null);
            return _uri;
        }
        throw new SQLiteException("Failed to add a record into " + uri);
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        DatabaseHelper helper = new DatabaseHelper(context);
        this.database = helper.getWritableDatabase();
        // Returns false only if getWritableDatabase gave no database, which tells the platform the
        // provider failed to start.
        return this.database != null;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] strings, @Nullable String s, @Nullable String[] strings1, @Nullable String s1) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("Timers");

        switch (URI_MATCHER.match(uri)){
            case 1:
                qb.setProjectionMap(null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        String sortOrder;
        // Sorts by step as a number (the column is text) when the caller gives no sort order or an
        // empty one.
        if(s1 == null || s1.isEmpty())
            sortOrder = "CAST(step AS INTEGER)";
        else
            sortOrder = s1;

        // E.g. steps "2" and "10" come back as 2, then 10; plain text order would put 10 first.
        Cursor cursor = qb.query(database, strings, s, strings1, null, null, sortOrder);

        ContentResolver resolver = getContext() == null ? null : getContext().getContentResolver();
        if(resolver != null){
            // Ties the cursor to the queried URI, so its observers can be told when the data
            // changes.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues contentValues, @Nullable String s, @Nullable String[] strings) {
        int count;

        ContentResolver resolver;
        switch (URI_MATCHER.match(uri)){
            case 1:
                // Updates the rows matching the caller's selection; a null selection updates all
                // rows.
                count = database.update("Timers", contentValues, s, strings);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        resolver = getContext() == null ? null : getContext().getContentResolver();
        if(resolver != null)
            resolver.notifyChange(uri, null);

        return count;
    }
}
