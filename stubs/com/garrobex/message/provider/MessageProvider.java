package com.garrobex.message.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the Hub, the message store app whose provider {@code com.garrobex.message.provider}
 * the keyboard reads to learn from sent messages: tables {@code message} (_id, timestamp, state
 * bits) and {@code messagebody} (message_id, message_body_uri, type) in an in-memory SQLite
 * database, queried as asked (a sort order may carry a LIMIT). Registered by tests only.
 */
public class MessageProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE message (_id INTEGER PRIMARY KEY, timestamp INTEGER, state INTEGER)");
        db.execSQL("CREATE TABLE messagebody (_id INTEGER PRIMARY KEY, message_id INTEGER,"
                + " message_body_uri TEXT, type INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return db.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(uri.getLastPathSegment(), null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(uri.getLastPathSegment(), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(uri.getLastPathSegment(), values, selection, selectionArgs);
    }
}
