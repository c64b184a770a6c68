/*
 * Keeps the SDK's state in one SQLite file, abx.db, through a single process-wide helper. The
 * properties table holds string key/value pairs, with Long values stored as their decimal text.
 * The events table has an autoincrement event_id that gives the upload order. insertEvent appends
 * events, getEvents reads them back in id order, getEventIdAt finds one by position and
 * deleteEventsUntil removes a prefix, so a batch can be read, sent and then deleted by its last
 * id.
 */
package com.igaworks.v2.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's storage: named values, and the events waiting for upload in the order they came.
 */
public class AbxDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "abx.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Created on the first getInstance call; later calls ignore their arguments, the factory
     * included.
     */
    private static AbxDatabase instance;

    private AbxDatabase(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
    }

    public static synchronized AbxDatabase getInstance(Context context, SQLiteDatabase.CursorFactory factory) {
        if (instance == null) {
            // The application context is kept, so the singleton does not hold whichever Activity
            // or receiver first asked for it.
            instance = new AbxDatabase(context.getApplicationContext(), factory);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE properties (key TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("CREATE TABLE events (event_id INTEGER PRIMARY KEY AUTOINCREMENT, body TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops both tables, so stored properties and pending events are lost when
        // DATABASE_VERSION rises.
        db.execSQL("DROP TABLE IF EXISTS properties");
        db.execSQL("DROP TABLE IF EXISTS events");
        onCreate(db);
    }

    public String getString(String key) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT value FROM properties WHERE key = ?", new String[] {key})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (SQLException e) {
            throw new AbxDatabaseException("Can not read " + key, e);
        }
    }

    public void putString(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // CONFLICT_REPLACE turns this into an upsert on the key primary key: a second put for the
        // same key overwrites the first value.
        getWritableDatabase().insertWithOnConflict("properties", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Null when the key is missing.
     */
    public Long getLong(String key) {
        String value = getString(key);
        // The stored decimal text is parsed back, e.g. "1700000000000" becomes 1700000000000L.
        return value == null ? null : Long.valueOf(value);
    }

    public void putLong(String key, Long value) {
        putString(key, String.valueOf(value));
    }

    /**
     * Returns the new event's id.
     */
    public long insertEvent(String event) {
        ContentValues values = new ContentValues();
        values.put("body", event);
        // SQLiteDatabase.insert returns -1 instead of throwing when the row cannot be written.
        return getWritableDatabase().insert("events", null, values);
    }

    public long getEventCount() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "events");
    }

    public long getStoredEventCount() {
        return getEventCount();
    }

    /**
     * The id of the event at this index, oldest first; -1 past the end.
     */
    public long getEventIdAt(int index) {
        // OFFSET counts rows in id order, so index 0 is the oldest event. With ids 3, 7 and 9
        // stored, index 1 gives 7 and index 3 gives -1.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT event_id FROM events ORDER BY event_id LIMIT 1 OFFSET ?", new String[] {String.valueOf(index)})) {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        }
    }

    /**
     * Deletes the events up to this id, the id included.
     */
    public void deleteEventsUntil(long eventId) {
        // AUTOINCREMENT ids only grow and are not reused, so deleting by <= removes a prefix of
        // the queue. Events inserted after a batch was read have larger ids and stay.
        getWritableDatabase().delete("events", "event_id <= ?", new String[] {String.valueOf(eventId)});
    }

    /**
     * At most limit events, oldest first, each with its "event_id"; upToId below 0 means no bound.
     */
    public List<JSONObject> getEvents(long upToId, long limit) throws JSONException {
        List<JSONObject> events = new ArrayList<JSONObject>();
        // A negative upToId becomes Long.MAX_VALUE, so every stored event passes the bound and
        // only limit caps the result.
        String bound = String.valueOf(upToId < 0 ? Long.MAX_VALUE : upToId);
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT event_id, body FROM events WHERE event_id <= ? ORDER BY event_id LIMIT ?", new String[] {bound, String.valueOf(limit)})) {
            while (cursor.moveToNext()) {
                JSONObject event = new JSONObject(cursor.getString(1));
                // The row id is put into each returned object, replacing any event_id already in
                // the stored body.
                event.put("event_id", cursor.getLong(0));
                events.add(event);
            }
        } catch (SQLException e) {
            throw new AbxDatabaseException("Can not read events", e);
        }
        return events;
    }
}
