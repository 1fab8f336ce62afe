// Stands in for the device's MediaProvider (authority "media"): the Video, Audio, Images and Files
// tables of the external volume, kept in an in-memory SQLite table in step with the real files under
// Environment.getExternalStorageDirectory(), as the media scanner keeps them on a device. Every volume
// name in a uri (external, external_primary, ...) reads that one table.
package com.bellatra.magicvfly.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaProviderStandIn extends ContentProvider {
    /** call(...) method: scans one path (arg) and answers the row's uri under "uri", or none if gone. */
    static final String SCAN_FILE = "scan_file";

    private static final String[] TYPES = {"file", "images", "audio", "video"}; // index = media_type
    /**
     * Static, so it survives into the next Robolectric run in the same JVM; onCreate closes it
     * there.
     */
    private static SQLiteDatabase previous; // the last run's table, closed when the next run starts
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        synchronized (MediaProviderStandIn.class) {
            if (previous != null) previous.close();
            previous = db = SQLiteDatabase.create(null);
        }
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE NOT NULL,"
                + " _display_name TEXT, title TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER,"
                + " datetaken INTEGER, mime_type TEXT, media_type INTEGER, duration INTEGER, width INTEGER,"
                + " height INTEGER, orientation INTEGER, is_music INTEGER, is_ringtone INTEGER,"
                + " is_notification INTEGER, is_alarm INTEGER, is_podcast INTEGER)");
        return true;
    }

    // ---- uris: content://media/<volume>/{video,audio,images}/media[/<id>] and .../file[/<id>]

    /** media_type the uri is limited to (0 = all files), or an exception for a uri the provider lacks. */
    private static int mediaTypeOf(Uri uri) {
        List<String> s = uri.getPathSegments();
        // Only file uris and video/audio/images media uris are served, whereas MediaProvider also
        // answers paths such as audio albums. For example, external/file gives 0 and
        // external/video/media/5 gives 3.
        if (s.size() >= 2 && s.get(1).equals("file") && s.size() <= 3) return 0;
        if (s.size() >= 3 && s.size() <= 4 && s.get(2).equals("media")) {
            for (int t = 1; t < TYPES.length; t++) if (TYPES[t].equals(s.get(1))) return t;
        }
        throw new IllegalArgumentException("Unknown URL " + uri);
    }

    private static Long idOf(Uri uri) {
        List<String> s = uri.getPathSegments();
        String last = s.get(s.size() - 1);
        return last.matches("\\d+") ? Long.valueOf(last) : null;
    }

    private static Uri rowUri(String volume, int mediaType, long id) {
        Uri.Builder b = MediaStore.AUTHORITY_URI.buildUpon().appendPath(volume).appendPath(TYPES[mediaType]);
        if (mediaType != 0) b.appendPath("media");
        return ContentUris.withAppendedId(b.build(), id);
    }

    private static String where(Uri uri, String selection) {
        int type = mediaTypeOf(uri);
        Long id = idOf(uri);
        List<String> w = new ArrayList<>();
        if (type != 0) w.add("media_type=" + type);
        if (id != null) w.add("_id=" + id);
        if (!TextUtils.isEmpty(selection)) w.add("(" + selection + ")");
        // For video/media/5 with selection "x", this gives "media_type=3 AND _id=5 AND (x)".
        return w.isEmpty() ? null : TextUtils.join(" AND ", w);
    }

    // ---- the ContentProvider calls

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        String w = where(uri, selection);
        // Every query first rescans the whole external storage directory, so a file written
        // directly shows up at once, with no scan request as a device would need.
        sync();
        Cursor c = db.query("files", projection, w, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        int type = mediaTypeOf(uri);
        String path = values == null ? null : values.getAsString(MediaStore.MediaColumns.DATA);
        if (path == null) throw new IllegalArgumentException("insert needs " + MediaStore.MediaColumns.DATA);
        ContentValues v = describe(new File(path));
        v.put("date_added", System.currentTimeMillis() / 1000);
        if (type != 0) v.put("media_type", type);
        // The caller's values override the scanned ones; a path already in the table updates its
        // row, because _data is UNIQUE.
        v.putAll(values);
        v.remove("_id");
        long id = rowId(path);
        if (id < 0) id = db.insertOrThrow("files", null, v);
        else db.update("files", v, "_id=" + id, null);
        Uri row = rowUri(uri.getPathSegments().get(0), v.getAsInteger("media_type"), id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    /** Deletes the matching rows and their files, as MediaProvider does. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        String w = where(uri, selection);
        sync();
        List<Long> ids = new ArrayList<>();
        try (Cursor c = db.query("files", new String[]{"_id", "_data"}, w, selectionArgs, null, null, null)) {
            while (c.moveToNext()) {
                new File(c.getString(1)).delete();
                ids.add(c.getLong(0));
            }
        }
        for (long id : ids) db.delete("files", "_id=" + id, null);
        if (!ids.isEmpty()) getContext().getContentResolver().notifyChange(uri, null);
        return ids.size();
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String w = where(uri, selection);
        sync();
        ContentValues v = new ContentValues(values);
        v.remove("_id");
        int n = db.update("files", v, w, selectionArgs);
        if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public synchronized String getType(Uri uri) {
        int type = mediaTypeOf(uri);
        Long id = idOf(uri);
        if (id == null) return "vnd.android.cursor.dir/" + (type == 0 ? "file" : TYPES[type]);
        try (Cursor c = db.query("files", new String[]{"mime_type"}, "_id=" + id, null, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** SCAN_FILE: what MediaScannerConnection asks of the provider for one path. */
    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        // ContentProvider.call returns null for any other method.
        if (!SCAN_FILE.equals(method)) return super.call(method, arg, extras);
        File f = new File(arg);
        long id = rowId(f.getAbsolutePath());
        Bundle out = new Bundle();
        // For a vanished file, the row is dropped and the bundle carries no uri.
        if (!f.isFile()) {
            if (id >= 0) db.delete("files", "_id=" + id, null);
        } else {
            ContentValues v = describe(f);
            if (id < 0) {
                v.put("date_added", System.currentTimeMillis() / 1000);
                id = db.insertOrThrow("files", null, v);
            } else {
                db.update("files", v, "_id=" + id, null);
            }
            out.putParcelable("uri", rowUri(MediaStore.VOLUME_EXTERNAL, v.getAsInteger("media_type"), id));
        }
        getContext().getContentResolver().notifyChange(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL), null);
        return out;
    }

    // ---- keeping the table in step with the disk

    private long rowId(String path) {
        try (Cursor c = db.query("files", new String[]{"_id"}, "_data=?", new String[]{path}, null, null, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /** Drops rows whose file is gone, refreshes changed ones, adds files not yet known. */
    private void sync() {
        Map<String, long[]> known = new HashMap<>();
        try (Cursor c = db.query("files", new String[]{"_id", "_data", "_size", "date_modified"},
                null, null, null, null, null)) {
            while (c.moveToNext()) known.put(c.getString(1), new long[]{c.getLong(0), c.getLong(2), c.getLong(3)});
        }
        for (Map.Entry<String, long[]> e : known.entrySet()) {
            File f = new File(e.getKey());
            long[] row = e.getValue();
            if (!f.isFile()) db.delete("files", "_id=" + row[0], null);
            else if (f.length() != row[1] || f.lastModified() / 1000 != row[2]) {
                ContentValues v = describe(f);
                // These three columns are kept on refresh, so values given at insert survive a
                // later size or time change.
                v.remove("title");
                v.remove("mime_type");
                v.remove("media_type");
                db.update("files", v, "_id=" + row[0], null);
            }
        }
        List<File> found = new ArrayList<>();
        walk(Environment.getExternalStorageDirectory(), found);
        long now = System.currentTimeMillis() / 1000;
        for (File f : found) {
            if (known.containsKey(f.getAbsolutePath())) continue;
            ContentValues v = describe(f);
            v.put("date_added", now);
            db.insertOrThrow("files", null, v);
        }
    }

    private static void walk(File dir, List<File> out) {
        File[] list = dir == null ? null : dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            if (f.isDirectory()) walk(f, out);
            else if (f.isFile()) out.add(f);
        }
    }

    /** The columns the scanner reads from a file itself. */
    private static ContentValues describe(File f) {
        String path = f.getAbsolutePath(), name = f.getName();
        int type = MediaProbe.mediaType(path);
        ContentValues v = new ContentValues();
        v.put("_data", path);
        v.put("_display_name", name);
        // "clip.mp4" gives "clip"; a name whose only dot is first, such as ".nomedia", keeps the
        // whole name.
        v.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
        v.put("_size", f.length());
        v.put("date_modified", f.lastModified() / 1000);
        v.put("datetaken", f.lastModified());
        v.put("mime_type", MediaProbe.mimeType(path));
        v.put("media_type", type);
        v.put("is_music", type == 2 ? 1 : 0);
        MediaProbe.Info i = type == 0 || !f.isFile() ? null : MediaProbe.probe(f);
        if (i != null) {
            if (type != 1) v.put("duration", i.durationMs);
            v.put("width", i.width);
            v.put("height", i.height);
            v.put("orientation", i.rotation);
        }
        return v;
    }
}
