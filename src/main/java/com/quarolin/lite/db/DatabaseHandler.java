/*
 * SQLite storage for the app's pictures, people models, model lookup values, categories, user
 * stats, upload attempts, push notifications and short-lived processing claims, built on
 * SQLiteOpenHelper. onCreate builds the current schema in one pass, while onUpgrade walks
 * version-guarded steps from older revisions, ending with a rebuild of the images table that makes
 * its flag columns not null. Image and model reads and writes, and user stats writes, add a
 * client_id filter taken from the app preferences, so one device can hold rows for several
 * accounts; without a client id these calls return empty results, zero or nothing, except
 * updateModel, which throws. Picture lookups are built from small where-condition helpers that
 * feed the shared getPictures, getPictureIds and count methods. Changes to images and models are
 * announced through a local broadcast that names the changed table.
 */
package com.quarolin.lite.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarolin.lite.App;
import com.quarolin.lite.entity.CategoryInfo;
import com.quarolin.lite.entity.ImageInfo;
import com.quarolin.lite.entity.ModelInfo;
import com.quarolin.lite.entity.Person;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.entity.UploadAttempt;
import com.quarolin.lite.entity.UserStats;
import com.quarolin.lite.models.PreviewCrop;
import com.quarolin.lite.notifications.PushNotification;
import com.google.gson.Gson;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Many methods are synchronized on this helper instance, so they also exclude each other across
 * threads; others, such as getImportImagesInfo, getUserStats and the push notification methods,
 * run without that lock.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 55;

    // Database Name
    private static final String DATABASE_NAME = "dreamstime.db";

    /**
     * Table names are public so that receivers of ACTION_TABLE_UPDATED can compare the
     * EXTRA_UPDATED_TABLE value against them; notifyUpdates is called with TABLE_IMAGES or
     * TABLE_MODELS.
     */
    public static final String TABLE_IMAGES = "images";
    public static final String TABLE_MODELS = "models";
    public static final String TABLE_MODELS_INFO = "models_info";
    public static final String TABLE_CATEGORIES = "categories";
    public static final String TABLE_USER_STATS = "user_stats";
    public static final String TABLE_PUSH_NOTIFICATIONS = "push_notifications";
    public static final String TABLE_UPLOAD_ATTEMPTS = "upload_attempts";
    public static final String TABLE_PROCESSING_CLAIMS = "processing_claims";

    /**
     * Primary key column shared by the images, models, user stats, categories, upload attempts and
     * push notifications tables.
     */
    public static final String KEY_ID = "_id";
    /*Image keys*/
    public static final String KEY_SERVER_ID = "server_id";
    public static final String KEY_PHOTO_ID = "photo_id";
    public static final String KEY_PHOTO_PATH = "photo_path";
    public static final String KEY_PHOTO_URL = "photo_url";
    public static final String KEY_LICENSE = "license";
    public static final String KEY_TITLE = "title";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_KEYWORDS = "keywords";
    public static final String KEY_SUGGESTED_KEYWORDS = "suggested_keywords";
    public static final String KEY_SUGGESTED_CATEGORIES = "suggested_categories";
    public static final String KEY_KEYMASTER = "keymaster";
    public static final String KEY_KEYMASTER_COMMENTS = "keymasterComments";
    public static final String KEY_STATE = "state";
    public static final String KEY_LOCAL_PATH = "local_path";
    public static final String KEY_SUBMITTED = "submitted";
    public static final String KEY_LOCAL_MODELS = "local_models";
    public static final String KEY_SERVER_MODELS = "server_models";
    public static final String KEY_INVALID_REASON = "invalid_reason";
    public static final String KEY_UPLOAD_PROGRESS = "upload_progress";
    public static final String KEY_CLIENT_ID = "client_id";
    /**
     * Same column name as KEY_UPLOAD_ATTEMPT_CREATED_AT; both are written and parsed with
     * DATE_FORMAT.
     */
    public static final String KEY_DATETIME = "created_at";
    public static final String KEY_THUMBNAIL_URL = "thumbnail_url";
    public static final String KEY_UPLOADED_FILENAME = "uploaded_filename";
    public static final String KEY_CATEGORIES = "categories";
    public static final String KEY_RESUBMITTED = "resubmitted";
    public static final String KEY_REJECTED_REASON = "rejected_reason";
    public static final String KEY_CAN_BE_CANCELLED = "can_be_cancelled";
    public static final String KEY_CAN_BE_RESUBMITTED = "can_be_resubmitted";
    /**
     * The camelCase column names must match the create SQL and the ALTER statements in onUpgrade
     * character for character, since they are used both as ContentValues keys and inside raw SQL.
     */
    public static final String KEY_PREVIEW_CROP = "previewCrop";
    public static final String KEY_SUGGESTED = "suggested";
    public static final String KEY_IMPORT_SITE = "importSite";
    public static final String KEY_IMPORT_SITE_IMAGE_ID = "importSiteImageId";
    public static final String KEY_IMPORT_SCORE = "importScore";
    public static final String KEY_IMPORT_STATUS = "importStatus";
    public static final String KEY_IMPORT_DATE = "importDate";
    public static final String KEY_IMPORT_CAN_BE_SUBMITTED = "importCanBeAutoSubmitted";
    public static final String KEY_PREVIOUSLY_IMPORTED = "previouslyImported";
    public static final String KEY_IMPORT_SUBMITTED = "importSubmitted";
    public static final String KEY_FILE_SIZE = "file_size";
    /* Models keys*/
    public static final String KEY_FIRSTNAME = "firstname";
    public static final String KEY_FIRST_NAME = "first_name";
    public static final String KEY_LAST_NAME = "last_name";
    public static final String KEY_COUNTRY = "country";
    public static final String KEY_GENDER = "gender";
    public static final String KEY_AGE_GROUP = "ageGroup";
    public static final String KEY_ETHNICS = "ethnics";

    /* Model info keys*/
    public static final String KEY_VALUE = "value";
    /**
     * Holds the ModelInfo.Type ordinal written by updateModelsInfo and compared against
     * type.ordinal() when reading back.
     */
    public static final String KEY_TYPE = "type";

    /* Category info keys*/
    public static final String KEY_CATEGORY_ID = "category_id";
    public static final String KEY_CATEGORY_NAME = "category_name";
    public static final String KEY_PARENT_CATEGORY_ID = "parent_category_id";

    /*User stats keys*/
    public static final String KEY_USERNAME = "username";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_UPLOADS = "uploads";
    public static final String KEY_SALES = "sales";
    public static final String KEY_EARNINGS = "earnings";
    public static final String KEY_SHOW_BUYER_PROMO = "show_buyer_promo";
    /* Upload attempts keys */
    public static final String KEY_UPLOAD_ATTEMPT_IMAGE_ID = "image_id";
    /**
     * Status and error code are stored as plain integers; their meaning comes from UploadAttempt,
     * not from this class.
     */
    public static final String KEY_UPLOAD_ATTEMPT_STATUS = "status";
    public static final String KEY_UPLOAD_ATTEMPT_ERROR_CODE = "error_code";
    public static final String KEY_UPLOAD_ATTEMPT_FILE_PATH = "file_path";
    public static final String KEY_UPLOAD_ATTEMPT_CREATED_AT = "created_at";

    /* Push notifications keys */
    public static final String KEY_PUSH_NOTIFICATIONS_NOTIFICATION = "notification";
    public static final String KEY_PUSH_NOTIFICATIONS_RECEIVED_AT = "received_at";

    public static final String TYPE_COUNTRY = "countries";
    public static final String TYPE_GENDER = "genders";
    public static final String TYPE_AGE_GROUP = "age_groups";
    public static final String TYPE_ETHNIC = "ethnics";

    /**
     * Broadcast action sent by notifyUpdates through LocalBroadcastManager, with the table name in
     * EXTRA_UPDATED_TABLE.
     */
    public static final String ACTION_TABLE_UPDATED = DatabaseHandler.class.getSimpleName() + "/updated";
    public static final String EXTRA_UPDATED_TABLE = "table";
    private static final String TAG = DatabaseHandler.class.getName();
    /**
     * Used for every date written to or parsed from created_at, received_at and the upload attempt
     * timestamp; SQLite's CURRENT_TIMESTAMP default produces text in this same shape, so rows
     * filled by that default can also be parsed.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Tables shared by all accounts; they have no client_id column, so count must not add a client
     * filter for them.
     */
    private final Set<String> mGeneralTables = new HashSet<>();

    {
        // Instance initializer runs for every DatabaseHandler before the constructor body, so the
        // set is filled before any count call.
        mGeneralTables.add(TABLE_MODELS_INFO);
        mGeneralTables.add(TABLE_CATEGORIES);
    }

    /**
     * Only records name and version; SQLiteOpenHelper opens the file on the first
     * getReadableDatabase or getWritableDatabase call and runs onCreate or onUpgrade then.
     */
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public synchronized void onCreate(SQLiteDatabase db) {
        // A fresh install gets the full current schema here, so none of the onUpgrade steps run
        // for it; each create method must therefore match the final schema those steps produce.
        createImagesTable(db);
        createImagesIndexes(db);
        createModelsTable(db);
        createModelsInfoTable(db);
        createUserStatsTable(db);
        createCategoriesTable(db);
        createUploadAttemptsTable(db);
        createPushNotificationsTable(db);
        createProcessingClaimsTable(db);
    }

    /**
     * The composite primary key allows one claim row per resource of a given type, which is what
     * lets claimResources detect an already-held resource through an ignored insert; "if not
     * exists" lets the revision 55 upgrade call this safely.
     */
    private void createProcessingClaimsTable(SQLiteDatabase db) {
        String createTableSQL = String.format("create table if not exists %s " +
                        "(resource_type text not null, " +
                        "resource_id integer not null, " +
                        "owner text not null, " +
                        "claimed_at integer not null, " +
                        "expires_at integer not null, " +
                        "PRIMARY KEY(resource_type, resource_id))",
                TABLE_PROCESSING_CLAIMS);
        // Failures are printed and swallowed so that one failed table does not stop onCreate from
        // creating the others.
        try {
            db.execSQL(createTableSQL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Tries to take exclusive, time-limited ownership of each id and returns only the ids it
     * actually got. Example: ids [4, 7, 9] where 7 has an unexpired claim by any owner, including
     * this one, gives [4, 9]; those claims expire at now + ttlMs.
     */
    public synchronized List<Integer> claimResources(String resourceType, List<Integer> ids, String owner, long ttlMs) {
        List<Integer> claimed = new java.util.ArrayList<>();
        // Null or empty input returns an empty list without touching the database.
        if (ids == null || ids.isEmpty()) {
            return claimed;
        }
        long now = System.currentTimeMillis();
        long expiresAt = now + ttlMs;

        // Expired claims of this resource type are deleted first, so their ids can be claimed
        // again in the loop below.
        expireStaleClaims(now, resourceType);

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Integer id : ids) {
                // Null ids are skipped and never appear in the result.
                if (id == null) continue;
                ContentValues cv = new ContentValues();
                cv.put("resource_type", resourceType);
                cv.put("resource_id", id);
                cv.put("owner", owner);
                cv.put("claimed_at", now);
                cv.put("expires_at", expiresAt);
                // CONFLICT_IGNORE turns a primary key clash into a skipped row;
                // insertWithOnConflict then returns -1 instead of throwing, which is how an
                // already-claimed id is told apart.
                long res = db.insertWithOnConflict(TABLE_PROCESSING_CLAIMS, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                if (res != -1) {
                    claimed.add(id);
                }
            }
            // All inserts commit together; if one throws, endTransaction rolls back every claim
            // from this call and the exception propagates.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return claimed;
    }

    /**
     * Deletes only claims whose owner matches, so a caller cannot release ids held by another
     * owner; ids it never held are ignored.
     */
    public synchronized void releaseClaims(String resourceType, List<Integer> ids, String owner) {
        if (ids == null || ids.isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        // One placeholder per id is generated, for example three ids give "resource_id IN
        // (?,?,?)", and the ids are bound as strings after the type and owner arguments.
        String sql = "DELETE FROM " + TABLE_PROCESSING_CLAIMS +
                " WHERE resource_type=? AND owner=? AND resource_id IN (" +
                android.text.TextUtils.join(",", java.util.Collections.nCopies(ids.size(), "?")) + ")";
        java.util.List<Object> args = new java.util.ArrayList<>();
        args.add(resourceType);
        args.add(owner);
        for (Integer id : ids) {
            args.add(String.valueOf(id));
        }
        db.execSQL(sql, args.toArray());
    }

    /**
     * Clears expired claims of every resource type; a claim whose expires_at equals now counts as
     * expired.
     */
    public synchronized void expireStaleClaims(long now) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_PROCESSING_CLAIMS + " WHERE expires_at <= ?", new Object[]{now});
    }

    /**
     * Type-scoped variant used by claimResources. Example: a claim made at 1000 with ttl 30000
     * expires at 31000 and is removed by a call with now of 31000 or later.
     */
    public synchronized void expireStaleClaims(long now, String resourceType) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_PROCESSING_CLAIMS + " WHERE resource_type = ? AND expires_at <= ?", new Object[]{resourceType, now});
    }

    /**
     * Also used by the revision 54 rebuild after the old table is renamed, so a change here
     * affects both fresh installs and that migration. The not-null flag columns have no default,
     * so every insert must supply them, which updatePicture's full write does.
     */
    private void createImagesTable(SQLiteDatabase db) {
        String createTableSQL = String.format("create table %s " +
                        "(_id INTEGER PRIMARY KEY, " +
                        "server_id text, " +
                        "photo_id INTEGER, " +
                        "photo_path text, " +
                        "uploaded_filename text, " +
                        "license text, " +
                        "title text, " +
                        "description text, " +
                        "keywords text, " +
                        "keymaster text, " +
                        "keymasterComments text, " +
                        "state text, " +
                        "local_path text, " +
                        "submitted integer not null, " +
                        "local_models text, " +
                        "server_models text, " +
                        "client_id INTEGER, " +
                        "invalid_reason INTEGER NOT NULL, " +
                        "photo_url text, " +
                        "upload_progress number, " +
                        "created_at DATETIME DEFAULT CURRENT_TIMESTAMP, " +
                        "thumbnail_url text, " +
                        "categories text, " +
                        "resubmitted integer not null, " +
                        "rejected_reason text, " +
                        "previewCrop text, " +
                        "can_be_cancelled integer not null, " +
                        "can_be_resubmitted integer not null, " +
                        "suggested integer not null, " +
                        "suggested_keywords text, " +
                        "suggested_categories text, " +
                        "importSite text, " +
                        "importSiteImageId text, " +
                        "importScore text, " +
                        "importStatus text, " +
                        "importDate text, " +
                        "importCanBeAutoSubmitted integer not null, " +
                        "previouslyImported integer not null, " +
                        "importSubmitted integer not null, " +
                        "file_size integer default 0)",
                TABLE_IMAGES);
        // Without "if not exists", a second run fails with an existing-table error that is printed
        // and ignored.
        try {
            db.execSQL(createTableSQL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each index has its own try block so that one failure, such as the index already existing
     * when the revision 50 step calls this again, does not stop the remaining indexes.
     */
    private void createImagesIndexes(SQLiteDatabase db) {
        // create index on "state"
        String indexSQL = String.format("create index idx_%s on %s(%s)", KEY_STATE, TABLE_IMAGES, KEY_STATE);
        try {
            db.execSQL(indexSQL);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // create index on "importSite" + "importSiteImageId"
        String importIndexSQL = String.format("create index idx_%s on %s(%s)", 
            KEY_IMPORT_SITE, TABLE_IMAGES, KEY_IMPORT_SITE + ", " + KEY_IMPORT_SITE_IMAGE_ID);
        try {
            db.execSQL(importIndexSQL);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // create index on "server_id"
        String serverIdIndexSQL = String.format("create index idx_%s on %s(%s)", KEY_SERVER_ID, TABLE_IMAGES, KEY_SERVER_ID);
        try {
            db.execSQL(serverIdIndexSQL);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // create index on "local_path"
        String localPathIndexSQL = String.format("create index idx_%s on %s(%s)", KEY_LOCAL_PATH, TABLE_IMAGES, KEY_LOCAL_PATH);
        try {
            db.execSQL(localPathIndexSQL);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // create index on "photo_path"
        String photoPathIndexSQL = String.format("create index idx_%s on %s(%s)", KEY_PHOTO_PATH, TABLE_IMAGES, KEY_PHOTO_PATH);
        try {
            db.execSQL(photoPathIndexSQL);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // create index on "uploaded_filename"
        String uploadedFilenameIndexSQL = String.format("create index idx_%s on %s(%s)", KEY_UPLOADED_FILENAME, TABLE_IMAGES, KEY_UPLOADED_FILENAME);
        try {
            db.execSQL(uploadedFilenameIndexSQL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The UNIQUE pair includes _id, which is already the primary key, so rows never clash on this
     * constraint alone.
     */
    private void createModelsTable(SQLiteDatabase db) {
        String createTableSQL = String.format("create table %s " +
                        "(_id INTEGER PRIMARY KEY, " +
                        "server_id text, " +
                        "first_name text, " +
                        "last_name text, " +
                        "gender text, " +
                        "country text, " +
                        "ageGroup text, " +
                        "ethnics text, " +
                        "photo_path text, " +
                        "state text, " +
                        "local_path text, " +
                        "client_id INTEGER, " +
                        "UNIQUE (_id, server_id))",
                TABLE_MODELS);
        try {
            db.execSQL(createTableSQL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No key or unique constraint, so the table can hold any number of rows per server id and
     * type; updateModelsInfo empties it before refilling.
     */
    private void createModelsInfoTable(SQLiteDatabase db) {
        String createTableSQL = String.format("create table %s " +
                        "(server_id int not null, " +
                        "type int not null, " +
                        "value text not null) ",
                TABLE_MODELS_INFO);
        try {
            db.execSQL(createTableSQL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One row per client is kept by updateUserStats, which updates when a row for the current
     * client exists and inserts otherwise.
     */
    private void createUserStatsTable(SQLiteDatabase db) {
        String createTableSQL = String.format("create table %s " +
                        "(_id INTEGER PRIMARY KEY, " +
                        "username text, " +
                        "email text, " +
                        "firstname text, " +
                        "uploads integer, " +
                        "sales integer, " +
                        "earnings real, " +
                        "client_id INTEGER, " +
                        "show_buyer_promo INTEGER)",
                TABLE_USER_STATS);
        try {
            db.execSQL(createTableSQL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * "if not exists" allows the revision 38 upgrade step to call this on databases where the
     * table may already be present.
     */
    private void createCategoriesTable(SQLiteDatabase db) {
        String createTableSQL = String.format("create table if not exists %s " +
                        "(_id INTEGER PRIMARY KEY, " +
                        "category_id text, " +
                        "category_name text, " +
                        "parent_category_id text)",
                TABLE_CATEGORIES);
        try {
            db.execSQL(createTableSQL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Has no client_id column, so upload attempt reads and counts must not add the client filter.
     */
    private void createUploadAttemptsTable(SQLiteDatabase db) {
        String createTableSQL = String.format("create table %s (_id INTEGER PRIMARY KEY, image_id INTEGER, status INTEGER, error_code INTEGER, file_path text, created_at DATETIME DEFAULT CURRENT_TIMESTAMP, UNIQUE (_id))",
                TABLE_UPLOAD_ATTEMPTS);
        try {
            db.execSQL(createTableSQL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The received_at default only applies when the column is omitted; savePushNotification always
     * supplies its own local time.
     */
    private void createPushNotificationsTable(SQLiteDatabase db) {
        String createTableSQL = String.format("create table %s (_id INTEGER PRIMARY KEY, notification text, received_at DATETIME DEFAULT CURRENT_TIMESTAMP)",
                TABLE_PUSH_NOTIFICATIONS);
        try {
            db.execSQL(createTableSQL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Steps are guarded by version ranges rather than a switch, so an upgrade from, say, 40 runs
     * every step whose revision lies above 40 in the order written, and each runs at most once per
     * upgrade.
     */
    @Override
    public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLite's ALTER TABLE ADD COLUMN does not accept a non-constant default such as
        // CURRENT_TIMESTAMP, so the column is added bare and existing rows are filled by the
        // following UPDATE.
        if (newVersion >= 28 && oldVersion <= 27) {
            try {
                db.execSQL(String.format("alter table %s add column created_at DATETIME", TABLE_IMAGES));
                db.execSQL(String.format("update %s set created_at = CURRENT_TIMESTAMP", TABLE_IMAGES));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Unlike most later steps, this ALTER is not wrapped, so a failure here propagates out of
        // onUpgrade.
        if (newVersion >= 29 && oldVersion <= 28) {
            db.execSQL(String.format("alter table %s add column thumbnail_url text", TABLE_IMAGES));
        }
        // Revision 36 moves each picture's local file into the app's DiskLruCache and stores the
        // cache key in local_path. Rows are read into memory first so the cursor is closed before
        // the updates start.
        if (newVersion >= 36 && oldVersion <= 35) {
            ArrayList<Picture> pics = new ArrayList<Picture>();
            Cursor cursor = db.rawQuery("SELECT _id, server_id, local_path FROM images", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    final int index_id = cursor.getColumnIndex(KEY_ID);
                    final int index_server_id = cursor.getColumnIndex(KEY_SERVER_ID);
                    final int index_local_path = cursor.getColumnIndex(KEY_LOCAL_PATH);
                    do {
                        Picture pic = new Picture();
                        pic.setId(cursor.getInt(index_id));
                        pic.setServerId(cursor.getInt(index_server_id));
                        pic.setLocalPath(cursor.getString(index_local_path));
                        pics.add(pic);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            // When the cache is unavailable no rows are changed, but the transaction is still
            // marked successful.
            DiskLruCache cache = App.getInstance().getLocalCache().getCache();
            db.beginTransaction();
            try {
                if (cache != null) {
                    for (Picture pic : pics) {
                        if (pic.getLocalPath() != null) {
                            try {
                                File fLocal = new File(pic.getLocalPath());
                                // The cache key is derived from the file name only, so two local
                                // files with the same name in different folders map to the same
                                // cache entry.
                                String imgKey = App.md5(fLocal.getName());
                                // A missing file or empty key leaves no usable local copy, so
                                // local_path is cleared to null instead.
                                if (fLocal.exists() && !imgKey.isEmpty()) {
                                    DiskLruCache.Editor editor = cache.edit(imgKey);
                                    // Copies the file into cache entry stream 0 in 4 KB chunks;
                                    // both streams close before the entry is committed.
                                    try (OutputStream os = editor.newOutputStream(0);
                                         FileInputStream is = new FileInputStream(pic.getLocalPath())) {
                                        byte[] buffer = new byte[4 * 1024];
                                        int read;
                                        while ((read = is.read(buffer)) > 0) {
                                            os.write(buffer, 0, read);
                                        }
                                    }
                                    // Committing publishes the cache entry; only after that is the
                                    // original file deleted and the key stored.
                                    editor.commit();
                                    fLocal.delete();
                                    pic.setLocalPath(imgKey);
                                } else {
                                    pic.setLocalPath(null);
                                }
                                ContentValues cv = new ContentValues();
                                cv.put(DatabaseHandler.KEY_LOCAL_PATH, pic.getLocalPath());
                                String key = null;
                                String value = null;
                                // The row is matched by _id when known, otherwise by server_id; a
                                // picture with neither is not updated.
                                if (pic.getId() != 0) {
                                    key = DatabaseHandler.KEY_ID;
                                    value = String.valueOf(pic.getId());
                                } else if (pic.getServerId() != 0) {
                                    key = DatabaseHandler.KEY_SERVER_ID;
                                    value = String.valueOf(pic.getServerId());
                                }
                                if (key != null && value != null) {
                                    // An IOException for one picture skips only that picture's
                                    // update; the loop continues with the rest.
                                    db.update(DatabaseHandler.TABLE_IMAGES, cv, String.format("%1$s = '%2$s'", key, value), null);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // endTransaction without setTransactionSuccessful rolls back the local_path
                // updates, but cache entries already committed and files already deleted stay as
                // they are.
                if (db.inTransaction()) {
                    db.endTransaction();
                }
            }
        }
        // Placed before the revision 37 to 54 steps, so for any upgrade from below 54 to 55 the
        // file_size column already exists when the revision 54 rebuild copies it from the old
        // table.
        if (newVersion >= 55 && oldVersion < 55) {
            // Creates the claims table used by claimResources; "if not exists" keeps this harmless
            // if the table is already there.
            createProcessingClaimsTable(db);
            String addColumnSQL = String.format("alter table %s add column %s integer default 0", TABLE_IMAGES, KEY_FILE_SIZE);
            try {
                db.execSQL(addColumnSQL);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Logging marks each revision applied, which helps trace which steps ran on a given
        // upgrade.
        if (newVersion >= 37 && oldVersion <= 36) {
            Log.d(TAG, "Database updated to revision 37");
            db.execSQL(String.format("alter table %s add column uploaded_filename text", TABLE_IMAGES));
        }
        // Adds the categories table and the per-picture categories text column together, since
        // pictures store categories as a string that getPictures reads back.
        if (newVersion >= 38 && oldVersion <= 37) {
            Log.d(TAG, "Database updated to revision 38");
            createCategoriesTable(db);
            db.execSQL(String.format("alter table %s add column categories text", TABLE_IMAGES));
        }
        // Added as a nullable integer; the revision 54 rebuild later converts its nulls to 0 and
        // makes it not null.
        if (newVersion >= 39 && oldVersion <= 38) {
            Log.d(TAG, "Database updated to revision 39");
            db.execSQL(String.format("alter table %s add column resubmitted integer", TABLE_IMAGES));
        }
        if (newVersion >= 40 && oldVersion <= 39) {
            Log.d(TAG, "Database updated to revision 40");
            db.execSQL(String.format("alter table %s add column rejected_reason text", TABLE_IMAGES));
            db.execSQL(String.format("alter table %s add column can_be_cancelled integer", TABLE_IMAGES));
        }
        // Creates the upload attempts table; created_at there defaults to the current timestamp.
        if (newVersion >= 41 && oldVersion <= 40) {
            Log.d(TAG, "Database updated to revision 41");
            createUploadAttemptsTable(db);
        }
        // From here on each ALTER is wrapped so that a duplicate-column error aborts only that
        // statement, not the whole upgrade.
        if (newVersion >= 43 && oldVersion <= 42) {
            Log.d(TAG, "Database updated to revision 43");
            String sql = String.format("alter table %s add column previewCrop text", TABLE_IMAGES);
            try {
                db.execSQL(sql);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
        // Finds client ids that own more than one user_stats row and deletes every row for them,
        // not all but one. Example: a client with three rows loses all three; a client with a
        // single row keeps it, and updateUserStats recreates the deleted ones on its next call.
        if (newVersion >= 44 && oldVersion <= 43) {
            Log.d(TAG, "Database updated to revision 44");
            String sql = String.format("select %s, count(*) c from %s group by %s having c > 1", KEY_CLIENT_ID, TABLE_USER_STATS, KEY_CLIENT_ID);
            Log.d(TAG, sql);
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    final int clientIdIndex = cursor.getColumnIndex(KEY_CLIENT_ID);
                    do {
                        sql = String.format("delete from %s where %s = '%s'", TABLE_USER_STATS, KEY_CLIENT_ID, cursor.getInt(clientIdIndex));
                        Log.d(TAG, sql);
                        db.execSQL(sql);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        // Adds the suggestion flag and the suggested keywords and categories, each in its own try
        // so one existing column does not skip the others.
        if (newVersion >= 45 && oldVersion <= 44) {
            Log.d(TAG, "Database updated to revision 45");
            String sql = String.format("alter table %s add column suggested integer", TABLE_IMAGES);
            try {
                db.execSQL(sql);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
            sql = String.format("alter table %s add column suggested_keywords text", TABLE_IMAGES);
            try {
                db.execSQL(sql);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
            sql = String.format("alter table %s add column suggested_categories text", TABLE_IMAGES);
            try {
                db.execSQL(sql);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
        if (newVersion >= 46 && oldVersion <= 45) {
            Log.d(TAG, "Database updated to revision 46");
            db.execSQL(String.format("alter table %s add column can_be_resubmitted integer", TABLE_IMAGES));
        }
        // Adds the five import columns independently; a failure on one leaves the others to be
        // attempted.
        if (newVersion >= 47 && oldVersion <= 46) {
            Log.d(TAG, "Database updated to revision 47");
            String sql = String.format("alter table %s add column importSite text", TABLE_IMAGES);
            try {
                db.execSQL(sql);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
            sql = String.format("alter table %s add column importSiteImageId text", TABLE_IMAGES);
            try {
                db.execSQL(sql);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
            sql = String.format("alter table %s add column importScore text", TABLE_IMAGES);
            try {
                db.execSQL(sql);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
            sql = String.format("alter table %s add column importStatus text", TABLE_IMAGES);
            try {
                db.execSQL(sql);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
            sql = String.format("alter table %s add column importDate text", TABLE_IMAGES);
            try {
                db.execSQL(sql);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
        if (newVersion >= 48 && oldVersion <= 47) {
            Log.d(TAG, "Database updated to revision 48");
            String sql = String.format("alter table %s add column importCanBeAutoSubmitted integer", TABLE_IMAGES);
            try {
                db.execSQL(sql);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
        if (newVersion >= 49 && oldVersion <= 48) {
            Log.d(TAG, "Database updated to revision 49");
            String sql = String.format("alter table %s add column previouslyImported integer", TABLE_IMAGES);
            try {
                db.execSQL(sql);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
        // Indexes on state, import site and id, server id, local path, photo path and uploaded
        // filename back the lookups done by the picture query helpers.
        if (newVersion >= 50 && oldVersion <= 49) {
            Log.d(TAG, "Database updated to revision 50");
            createImagesIndexes(db);
        }
        // Adds the buyer promo flag to user stats, read back by getUserStats as true only when it
        // equals 1.
        if (newVersion >= 51 && oldVersion <= 50) {
            Log.d(TAG, "Database updated to revision 51");
            String sql = String.format("alter table %s add column show_buyer_promo INTEGER", TABLE_USER_STATS);
            try {
                db.execSQL(sql);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
        if (newVersion >= 52 && oldVersion <= 51) {
            Log.d(TAG, "Database updated to revision 52");
            createPushNotificationsTable(db);
        }
        if (newVersion >= 53 && oldVersion <= 52) {
            Log.d(TAG, "Database updated to revision 53");
            String sql = String.format("alter table %s add column importSubmitted INTEGER", TABLE_IMAGES);
            try {
                db.execSQL(sql);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
        // Rebuild the images table so the flag columns get their not null constraints
        if (newVersion >= 54 && oldVersion <= 53) {
            // Revision 54 rebuilds the images table so the flag columns get their not null
            // constraints; the rename, create, fill and copy run in one transaction.
            Log.d(TAG, "Database updated to revision 54");
            try {
                db.beginTransaction();
                String originalTable = TABLE_IMAGES;
                String tempTable = originalTable + "_old";
                // The old table is renamed rather than copied, so createImagesTable can recreate
                // the name with the new constraints.
                db.execSQL(String.format("alter table %s rename to %s", originalTable, tempTable));
                createImagesTable(db);
                // Old rows may hold null in these columns;
                // set them to 0 before copying into the not null columns
                List<String> falseNullColumns = new ArrayList<>();
                falseNullColumns.add(DatabaseHandler.KEY_SUBMITTED);
                falseNullColumns.add(DatabaseHandler.KEY_INVALID_REASON);
                falseNullColumns.add(DatabaseHandler.KEY_RESUBMITTED);
                falseNullColumns.add(DatabaseHandler.KEY_CAN_BE_CANCELLED);
                falseNullColumns.add(DatabaseHandler.KEY_CAN_BE_RESUBMITTED);
                falseNullColumns.add(DatabaseHandler.KEY_SUGGESTED);
                falseNullColumns.add(DatabaseHandler.KEY_IMPORT_CAN_BE_SUBMITTED);
                falseNullColumns.add(DatabaseHandler.KEY_PREVIOUSLY_IMPORTED);
                falseNullColumns.add(DatabaseHandler.KEY_IMPORT_SUBMITTED);

                // Every column listed here is not null in the new table; a null left in the old
                // table would make the copy below fail.
                for(String col : falseNullColumns){
                    String updateColumnQuery = String.format("UPDATE %s_old SET %s = 0 WHERE %s IS NULL", TABLE_IMAGES, col, col);
                    db.execSQL(updateColumnQuery);
                }

                // Column lists are named explicitly on both sides so the copy does not depend on
                // the column order of the old table, which differs because columns were appended
                // by ALTER over time.
                String tempQuery = String.format("insert into %s(%s) select %s from %s_old",
                        originalTable,
                        KEY_ID + ", " +
                                KEY_SERVER_ID + ", " +
                                KEY_PHOTO_ID + ", " +
                                KEY_PHOTO_PATH + ", " +
                                KEY_UPLOADED_FILENAME + ", " +
                                KEY_LICENSE + ", " +
                                KEY_TITLE + ", " +
                                KEY_DESCRIPTION + ", " +
                                KEY_KEYWORDS + ", " +
                                KEY_KEYMASTER + ", " +
                                KEY_KEYMASTER_COMMENTS + ", " +
                                KEY_STATE + ", " +
                                KEY_LOCAL_PATH + ", " +
                                KEY_SUBMITTED + ", " +
                                KEY_LOCAL_MODELS + ", " +
                                KEY_SERVER_MODELS + ", " +
                                KEY_CLIENT_ID + ", " +
                                KEY_INVALID_REASON + ", " +
                                KEY_PHOTO_URL + ", " +
                                KEY_UPLOAD_PROGRESS + ", " +
                                KEY_DATETIME + ", " +
                                KEY_THUMBNAIL_URL + ", " +
                                KEY_CATEGORIES + ", " +
                                KEY_RESUBMITTED + ", " +
                                KEY_REJECTED_REASON + ", " +
                                KEY_PREVIEW_CROP + ", " +
                                KEY_CAN_BE_CANCELLED + ", " +
                                KEY_CAN_BE_RESUBMITTED + ", " +
                                KEY_SUGGESTED + ", " +
                                KEY_SUGGESTED_KEYWORDS + ", " +
                                KEY_SUGGESTED_CATEGORIES + ", " +
                                KEY_IMPORT_SITE + ", " +
                                KEY_IMPORT_SITE_IMAGE_ID + ", " +
                                KEY_IMPORT_SCORE + ", " +
                                KEY_IMPORT_STATUS + ", " +
                                KEY_IMPORT_DATE + ", " +
                                KEY_IMPORT_CAN_BE_SUBMITTED + ", " +
                                KEY_PREVIOUSLY_IMPORTED + ", " +
                                KEY_IMPORT_SUBMITTED + ", " +
                                KEY_FILE_SIZE,
                        KEY_ID + ", " +
                                KEY_SERVER_ID + ", " +
                                KEY_PHOTO_ID + ", " +
                                KEY_PHOTO_PATH + ", " +
                                KEY_UPLOADED_FILENAME + ", " +
                                KEY_LICENSE + ", " +
                                KEY_TITLE + ", " +
                                KEY_DESCRIPTION + ", " +
                                KEY_KEYWORDS + ", " +
                                KEY_KEYMASTER + ", " +
                                KEY_KEYMASTER_COMMENTS + ", " +
                                KEY_STATE + ", " +
                                KEY_LOCAL_PATH + ", " +
                                KEY_SUBMITTED + ", " +
                                KEY_LOCAL_MODELS + ", " +
                                KEY_SERVER_MODELS + ", " +
                                KEY_CLIENT_ID + ", " +
                                KEY_INVALID_REASON + ", " +
                                KEY_PHOTO_URL + ", " +
                                KEY_UPLOAD_PROGRESS + ", " +
                                KEY_DATETIME + ", " +
                                KEY_THUMBNAIL_URL + ", " +
                                KEY_CATEGORIES + ", " +
                                KEY_RESUBMITTED + ", " +
                                KEY_REJECTED_REASON + ", " +
                                KEY_PREVIEW_CROP + ", " +
                                KEY_CAN_BE_CANCELLED + ", " +
                                KEY_CAN_BE_RESUBMITTED + ", " +
                                KEY_SUGGESTED + ", " +
                                KEY_SUGGESTED_KEYWORDS + ", " +
                                KEY_SUGGESTED_CATEGORIES + ", " +
                                KEY_IMPORT_SITE + ", " +
                                KEY_IMPORT_SITE_IMAGE_ID + ", " +
                                KEY_IMPORT_SCORE + ", " +
                                KEY_IMPORT_STATUS + ", " +
                                KEY_IMPORT_DATE + ", " +
                                KEY_IMPORT_CAN_BE_SUBMITTED + ", " +
                                KEY_PREVIOUSLY_IMPORTED + ", " +
                                KEY_IMPORT_SUBMITTED + ", " +
                                KEY_FILE_SIZE);
                db.execSQL(tempQuery);
                // The old table is dropped only after the copy succeeded inside the same
                // transaction.
                db.execSQL(String.format("drop table %s_old", TABLE_IMAGES));
                db.setTransactionSuccessful();
            } catch (Exception e){
                // On failure, the new table is dropped and the old one renamed back; the
                // transaction then ends without being marked successful.
                try {
                    db.execSQL(String.format("drop table %s", TABLE_IMAGES));
                }catch (Exception e1){
                    e1.printStackTrace();
                }
                try {
                    String tempTable = TABLE_IMAGES + "_old";
                    db.execSQL(String.format("alter table %s rename to %s", tempTable, TABLE_IMAGES));
                }catch (Exception e1){
                    e1.printStackTrace();
                }
                e.printStackTrace();
            } finally {
                if(db.inTransaction()){
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Downgrades run the same steps as upgrades
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step requires oldVersion below its own revision, so a downgrade from a version
        // above 55 matches no step and leaves the schema as it is.
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Deletes all values from tables
     */
    public synchronized void reset() {
        // Deletes rows of every client, not only the current one, from the seven listed tables.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_IMAGES, null, null);
        db.delete(TABLE_MODELS, null, null);
        db.delete(TABLE_MODELS_INFO, null, null);
        db.delete(TABLE_USER_STATS, null, null);
        db.delete(TABLE_CATEGORIES, null, null);
        db.delete(TABLE_PUSH_NOTIFICATIONS, null, null);
        db.delete(TABLE_UPLOAD_ATTEMPTS, null, null);
    }

    /**
     * Wraps the value in single quotes and doubles any quote inside it, so "O'Neil" becomes
     * 'O''Neil'; a null argument becomes the four-letter text null, which matches only that
     * literal text.
     */
    private static String quote(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Counts all rows of the current client, or all rows for a general table.
     */
    public synchronized int count(String tableName){
        return count(tableName, null);
    }

    /**
     * Counts with the given condition, filtered by client for tables that have a client_id column.
     */
    public synchronized int count(String tableName, String whereClause){
        return count(tableName, whereClause, true);
    }

    /**
     * Example: table images with "state = 'NEW'" and client 42 runs "select count(*) FROM images
     * WHERE ( state = 'NEW' ) AND client_id = '42'". With filterByClient false, or for a general
     * table, the clause is used as given.
     */
    public synchronized int count(String tableName, String whereClause, boolean filterByClient){
        String clientId = App.getInstance().getPreferences().getClientId();
        int count = 0;
        // Without a client id, client-scoped tables report 0 instead of counting other accounts'
        // rows; general tables are still counted.
        if(!mGeneralTables.contains(tableName) && TextUtils.isEmpty(clientId)){
            return count;
        }
        SQLiteDatabase db = this.getReadableDatabase();
        if(filterByClient && !mGeneralTables.contains(tableName)) {
            if (whereClause == null) {
                whereClause = "1";
            }
            // The caller's clause is wrapped in parentheses so an OR inside it cannot escape the
            // client filter.
            whereClause = String.format("( %1$s ) AND %2$s = '%3$s'", whereClause, DatabaseHandler.KEY_CLIENT_ID, clientId);
        }
        // A null clause becomes "1", so every row matches.
        String query = String.format("select count(*) FROM %s WHERE %s", tableName, whereClause == null ? "1" : whereClause);
        count = (int)DatabaseUtils.longForQuery(db, query, null);
        return count;
    }

    /**
     * @param whereClause Selection on which the picture should be found
     * @return Local id of the first matching picture of the current client, otherwise 0
     */
    private synchronized int getPictureId(String whereClause) {
        // Used by updatePicture to decide between update and insert; the client filter means a row
        // owned by another client counts as not found.
        int rowId = 0;
        String clientId = App.getInstance().getPreferences().getClientId();
        if(TextUtils.isEmpty(clientId)){
            return rowId;
        }
        String query = String.format("select _id FROM %s WHERE %s limit 1", TABLE_IMAGES,
                String.format("( %1$s ) AND %2$s = '%3$s'", whereClause, KEY_CLIENT_ID, clientId));
        Cursor cursor = this.getReadableDatabase().rawQuery(query, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                rowId = cursor.getInt(0);
            }
            cursor.close();
        }
        return rowId;
    }

    /**
     *  MODELS INFO TABLE
     */
    public boolean updateModelsInfo(List<ModelInfo> list) {
        // Replaces the whole table in one transaction: on any exception the delete is rolled back
        // with the inserts, the old rows remain and false is returned.
        boolean success = false;
        synchronized (this) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                db.delete(DatabaseHandler.TABLE_MODELS_INFO, null, null);
                for (ModelInfo info : list) {
                    ContentValues cv = new ContentValues();
                    cv.put(KEY_TYPE, info.getTypeIndex());
                    cv.put(KEY_SERVER_ID, info.getServerId());
                    cv.put(KEY_VALUE, info.getValue());
                    db.insertWithOnConflict(DatabaseHandler.TABLE_MODELS_INFO, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
            }
        }
        return success;
    }

    /**
     * Distinct rows of one type, ordered by server id; the type is compared through its ordinal,
     * matching what updateModelsInfo wrote.
     */
    public synchronized ArrayList<ModelInfo> getModelsInfo(ModelInfo.Type type) {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<ModelInfo> list = new ArrayList<ModelInfo>();
        Cursor cursor = db.query(true, TABLE_MODELS_INFO, null, KEY_TYPE + " = '" + type.ordinal() + "'", null, null,
                null, KEY_SERVER_ID, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    ModelInfo info = new ModelInfo();
                    info.setServerId(cursor.getInt(cursor.getColumnIndex(KEY_SERVER_ID)));
                    info.setTypeIndex(cursor.getInt(cursor.getColumnIndex(KEY_TYPE)));
                    info.setValue(cursor.getString(cursor.getColumnIndex(KEY_VALUE)));
                    list.add(info);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Returns an empty ModelInfo, never null, when no row matches; callers must check its fields
     * to tell a miss.
     */
    public synchronized ModelInfo getModelInfo(ModelInfo.Type type, int serverId){
        SQLiteDatabase db = this.getReadableDatabase();
        ModelInfo info = new ModelInfo();
        Cursor cursor = db.query(true, TABLE_MODELS_INFO, null, KEY_TYPE + " = '" + type.ordinal() + "' AND " + KEY_SERVER_ID + " = '" + serverId + "'", null, null,
                null, KEY_SERVER_ID, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                info.setServerId(cursor.getInt(cursor.getColumnIndex(KEY_SERVER_ID)));
                info.setTypeIndex(cursor.getInt(cursor.getColumnIndex(KEY_TYPE)));
                info.setValue(cursor.getString(cursor.getColumnIndex(KEY_VALUE)));
            }
            cursor.close();
        }
        return info;
    }

    /**
     *  CATEGORIES TABLE
     */
    /** Update (delete and insert) categories table */
    public boolean updateCategoriesInfo(List<CategoryInfo> list) {
        // Same replace-all pattern as updateModelsInfo: delete then insert inside one transaction,
        // returning false and keeping the old rows if anything throws.
        boolean success = false;
        synchronized (this) {
            Log.d(TAG, "updateCategoriesInfo:");
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                db.delete(DatabaseHandler.TABLE_CATEGORIES, null, null);
                for (CategoryInfo info : list) {
                    ContentValues cv = new ContentValues();
                    cv.put(KEY_CATEGORY_ID, info.getCategoryId());
                    cv.put(KEY_CATEGORY_NAME, info.getCategoryName());
                    cv.put(KEY_PARENT_CATEGORY_ID, info.getParentCategoryId());
                    db.insertWithOnConflict(DatabaseHandler.TABLE_CATEGORIES, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
            }
        }
        return success;
    }

    /** Updates category id, category name, parent category id */
    public boolean updateCategoryInfo(CategoryInfo info) {
        // Matches on category_id and returns true even when no row was updated; the update count
        // is not checked.
        boolean success = false;
        synchronized (this) {
            Log.d(TAG, "updateCategoryInfo:");
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                Log.d(TAG, "updateCategoryInfo: try");
                ContentValues cv = new ContentValues();
                cv.put(KEY_CATEGORY_ID, info.getCategoryId());
                cv.put(KEY_CATEGORY_NAME, info.getCategoryName());
                cv.put(KEY_PARENT_CATEGORY_ID, info.getParentCategoryId());
                db.update(TABLE_CATEGORIES, cv, "category_id = ?", new String[]{String.valueOf(info.getCategoryId())});
                db.setTransactionSuccessful();
                success = true;
            } catch (Exception e) {
                Log.d(TAG, "updateCategoryInfo: catch");
                e.printStackTrace();
            } finally {
                if (db.inTransaction()) {
                    Log.d(TAG, "updateCategoryInfo: finally");
                    db.endTransaction();
                }
            }
        }
        return success;
    }

    /**
     * Builds a chain of parents by calling itself for each parent id that is not 0. Example:
     * category 12 with parent 3, and 3 with parent 0, yields 12 whose parent is 3, and the
     * recursion stops there. A miss returns an empty CategoryInfo, not null.
     */
    public synchronized CategoryInfo getCategoryInfo(String categoryId) {
        SQLiteDatabase db = this.getReadableDatabase();
        CategoryInfo info = new CategoryInfo();
        Cursor cursor = db.query(true, TABLE_CATEGORIES, null, KEY_CATEGORY_ID + " = ?", new String[]{String.valueOf(categoryId)}, null,
                null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                info.setCategoryId(categoryId);
                info.setCategoryName(cursor.getString(cursor.getColumnIndex(KEY_CATEGORY_NAME)));
                info.setParentCategoryId(cursor.getString(cursor.getColumnIndex(KEY_PARENT_CATEGORY_ID)));
                if(Integer.parseInt(info.getParentCategoryId()) != 0) {
                    info.setParentCategory(getCategoryInfo(info.getParentCategoryId()));
                }
            }
            cursor.close();
        }
        return info;
    }

    public synchronized List<CategoryInfo> getCategoriesByParent(String parentCategoryId) {
        return getCategoriesByParent(parentCategoryId, KEY_CATEGORY_NAME);
    }

    /**
     * Example: parent "5" gives the selection parent_category_id = '5'; quoting keeps parent ids
     * with quotes in them from breaking the SQL.
     */
    public synchronized List<CategoryInfo> getCategoriesByParent(String parentCategoryId, String orderBy) {
        String selection = String.format("%1$s = %2$s", KEY_PARENT_CATEGORY_ID, quote(parentCategoryId));
        return getCategories(selection, orderBy);
    }

    /**
     * Distinct query on the shared categories table, which has no client column; parent links are
     * not resolved here, unlike getCategoryInfo.
     */
    private synchronized List<CategoryInfo> getCategories(String selection, String orderBy){
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<CategoryInfo> list = new ArrayList<CategoryInfo>();
        Cursor cursor = db.query(true, TABLE_CATEGORIES, null, selection, null, null,
                null, orderBy, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final int index_category_id = cursor.getColumnIndex(KEY_CATEGORY_ID);
                final int index_category_name = cursor.getColumnIndex(KEY_CATEGORY_NAME);
                final int index_parent_category_id = cursor.getColumnIndex(KEY_PARENT_CATEGORY_ID);
                do {
                    CategoryInfo info = new CategoryInfo();
                    info.setCategoryId(cursor.getString(index_category_id));
                    info.setCategoryName(cursor.getString(index_category_name));
                    info.setParentCategoryId(cursor.getString(index_parent_category_id));
                    list.add(info);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    /**
     *  IMAGES TABLE
     */

    public synchronized int updatePicture(Picture picture, ArrayList<String> columns){
        // Converts the list to an array and notifies listeners, through the varargs overload.
        return updatePicture(picture, columns.toArray(new String[columns.size()]));
    }

    /**
     * @param picture
     * @param columns
     * @return Row id or 0 if failed
     */
    public synchronized int updatePicture(Picture picture, String... columns){
        return updatePicture(true, picture, columns);
    }

    /**
     * @param shouldNotify
     * @param picture
     * @param columns
     * @return Row id or 0 if failed
     */
    public synchronized int updatePicture(boolean shouldNotify, Picture picture, ArrayList<String> columns){
        return updatePicture(shouldNotify, picture, columns.toArray(new String[columns.size()]));
    }

    /**
     * @param shouldNotify . true if we should notify the observers
     * @param picture  . Picture to be updated
     * @param columns . Columns to be updated
     * @return Row id or 0 if failed
     */
    public synchronized int updatePicture(boolean shouldNotify, Picture picture, String... columns) {
        // Writes a picture in one transaction. Given columns write only those fields, otherwise
        // every field. The row is found by _id, else by server_id, within the current client;
        // found rows are updated, others inserted. Returns the local row id found or the id insert
        // returned, and 0 without a client id.
        int rowId = 0;
        Gson gson = new Gson();
        // Serialized up front but stored only when the preview crop column is written.
        String previewCrop = gson.toJson(picture.getPreviewCrop(), PreviewCrop.class);
        String clientId = App.getInstance().getPreferences().getClientId();
        if(TextUtils.isEmpty(clientId)){
            return rowId;
        }
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            ContentValues cv = new ContentValues();
            // Column names not handled below are silently ignored, so a column added to the schema
            // needs its own branch here and in the full write below.
            if (columns != null && columns.length > 0) { // update only the given columns
                for (String column : columns) {
                    if(column.equals(KEY_ID)){
                        cv.put(KEY_ID, picture.getId());
                    }
                    else if (column.equals(KEY_DATETIME)) {
                        // Written as local time in DATE_FORMAT so getPictures can parse it back
                        // with the same pattern.
                        SimpleDateFormat  df = new SimpleDateFormat(DATE_FORMAT);
                        cv.put(KEY_DATETIME, df.format(picture.getCreationDate()));
                    } else if (column.equals(KEY_SERVER_ID)) {
                        cv.put(KEY_SERVER_ID, picture.getServerId());
                    } else if (column.equals(KEY_PHOTO_ID)) {
                        cv.put(KEY_PHOTO_ID, picture.getGalleryId());
                    } else if (column.equals(KEY_PHOTO_PATH)) {
                        cv.put(KEY_PHOTO_PATH, picture.getPhotoPath());
                    } else if (column.equals(KEY_LICENSE)) {
                        cv.put(KEY_LICENSE, picture.getLicense().name());
                    } else if (column.equals(KEY_TITLE)) {
                        cv.put(KEY_TITLE, picture.getTitle());
                    } else if (column.equals(KEY_DESCRIPTION)) {
                        cv.put(KEY_DESCRIPTION, picture.getDescription());
                    } else if (column.equals(KEY_KEYWORDS)) {
                        cv.put(KEY_KEYWORDS, picture.getKeywords());
                    } else if (column.equals(KEY_SUGGESTED_KEYWORDS)) {
                        cv.put(KEY_SUGGESTED_KEYWORDS, picture.getSuggestedKeywords());
                    } else if (column.equals(KEY_KEYMASTER)) {
                        cv.put(KEY_KEYMASTER, picture.isKeymaster() ? 1 : 0);
                    } else if (column.equals(KEY_KEYMASTER_COMMENTS)) {
                        cv.put(KEY_KEYMASTER_COMMENTS, picture.getKeymasterComments());
                    } else if (column.equals(KEY_STATE)) {
                        cv.put(KEY_STATE, picture.getState().name());
                    } else if (column.equals(KEY_LOCAL_PATH)) {
                        cv.put(KEY_LOCAL_PATH, picture.getLocalPath());
                    } else if (column.equals(KEY_SUBMITTED)) {
                        cv.put(KEY_SUBMITTED, picture.isSubmitted() ? 1 : 0);
                    } else if (column.equals(KEY_LOCAL_MODELS)) {
                        cv.put(KEY_LOCAL_MODELS, picture.getLocalModels());
                    } else if (column.equals(KEY_SERVER_MODELS)) {
                        cv.put(KEY_SERVER_MODELS, picture.getServerModels());
                    } else if (column.equals(KEY_INVALID_REASON)) {
                        cv.put(KEY_INVALID_REASON, picture.getInvalidReason());
                    } else if (column.equals(KEY_PHOTO_URL)) {
                        cv.put(KEY_PHOTO_URL, picture.getPhotoUrl());
                    } else if (column.equals(KEY_UPLOAD_PROGRESS)) {
                        cv.put(KEY_UPLOAD_PROGRESS, picture.getUploadProgress());
                    } else if (column.equals(KEY_THUMBNAIL_URL)) {
                        cv.put(KEY_THUMBNAIL_URL, picture.getThumbnailUrl());
                    } else if (column.equals(KEY_UPLOADED_FILENAME)) {
                        cv.put(KEY_UPLOADED_FILENAME, picture.getUploadedFileName());
                    } else if (column.equals(KEY_CATEGORIES)) {
                        cv.put(KEY_CATEGORIES, picture.getCategoriesAsString());
                    } else if (column.equals(KEY_SUGGESTED_CATEGORIES)) {
                        cv.put(KEY_SUGGESTED_CATEGORIES, picture.getSuggestedCategoriesAsString());
                    } else if (column.equals(KEY_RESUBMITTED)) {
                        cv.put(KEY_RESUBMITTED, picture.isResubmitted() ? 1 : 0);
                    } else if (column.equals(KEY_REJECTED_REASON)) {
                        cv.put(KEY_REJECTED_REASON, picture.getRejectReason());
                    } else if (column.equals(KEY_CAN_BE_CANCELLED)) {
                        cv.put(KEY_CAN_BE_CANCELLED, picture.canBeCancelled() ? 1 : 0);
                    } else if (column.equals(KEY_CAN_BE_RESUBMITTED)) {
                        cv.put(KEY_CAN_BE_RESUBMITTED, picture.canBeResubmitted() ? 1 : 0);
                    } else if (column.equals(KEY_SUGGESTED)) {
                        cv.put(KEY_SUGGESTED, picture.hasSuggested() ? 1 : 0);
                    } else if (column.equals(KEY_PREVIEW_CROP)) {
                        cv.put(KEY_PREVIEW_CROP, previewCrop);
                    } else if (column.equals(KEY_IMPORT_SITE)) {
                        cv.put(KEY_IMPORT_SITE, picture.getImportSite());
                    } else if (column.equals(KEY_IMPORT_SITE_IMAGE_ID)) {
                        cv.put(KEY_IMPORT_SITE_IMAGE_ID, picture.getImportSiteImageId());
                    } else if (column.equals(KEY_IMPORT_SCORE)) {
                        cv.put(KEY_IMPORT_SCORE, picture.getImportScore());
                    } else if (column.equals(KEY_IMPORT_STATUS)) {
                        // A null import status is stored as an empty string; getPictures leaves
                        // the status unset when it reads an empty value.
                        cv.put(KEY_IMPORT_STATUS, picture.getImportStatus()==null ? "" : picture.getImportStatus().name());
                    } else if (column.equals(KEY_IMPORT_DATE)) {
                        cv.put(KEY_IMPORT_DATE, picture.getImportDate());
                    } else if (column.equals(KEY_IMPORT_CAN_BE_SUBMITTED)) {
                        cv.put(KEY_IMPORT_CAN_BE_SUBMITTED, picture.getImportCanBeAutoSubmitted() ? 1 : 0);
                    } else if (column.equals(KEY_PREVIOUSLY_IMPORTED)) {
                        cv.put(KEY_PREVIOUSLY_IMPORTED, picture.previouslyImported() ? 1 : 0);
                    } else if (column.equals(KEY_IMPORT_SUBMITTED)) {
                        cv.put(KEY_IMPORT_SUBMITTED, picture.getImportSubmitted() ? 1 : 0);
                    }
                    else if (column.equals(KEY_FILE_SIZE)) {
                        cv.put(KEY_FILE_SIZE, picture.getFileSize());
                    }
                }

            } else {
                // In the full write, _id and server_id are written only when non-zero, so a new
                // picture gets its _id from SQLite and its server_id stays null until set.
                if(picture.getId() != 0){
                    cv.put(KEY_ID, picture.getId());
                }
                if(picture.getServerId() != 0) {
                    cv.put(KEY_SERVER_ID, picture.getServerId());
                }
                cv.put(KEY_PHOTO_ID, picture.getGalleryId());
                cv.put(KEY_PHOTO_PATH, picture.getPhotoPath());
                // Null license and state are stored as empty strings; getPictures reads an unknown
                // license back as RF and an unknown state as INVALID.
                cv.put(KEY_LICENSE, picture.getLicense() == null ? "" : picture.getLicense().name());
                cv.put(KEY_TITLE, picture.getTitle());
                cv.put(KEY_DESCRIPTION, picture.getDescription());
                cv.put(KEY_KEYWORDS, picture.getKeywords());
                cv.put(KEY_SUGGESTED_KEYWORDS, picture.getSuggestedKeywords());
                cv.put(KEY_KEYMASTER, picture.isKeymaster() ? 1 : 0);
                cv.put(KEY_KEYMASTER_COMMENTS, picture.getKeymasterComments());
                cv.put(KEY_STATE, picture.getState() == null ? "" : picture.getState().name());
                cv.put(KEY_LOCAL_PATH, picture.getLocalPath());
                cv.put(KEY_SUBMITTED, picture.isSubmitted() ? 1 : 0);
                cv.put(KEY_LOCAL_MODELS, picture.getLocalModels());
                cv.put(KEY_SERVER_MODELS, picture.getServerModels());
                cv.put(KEY_INVALID_REASON, picture.getInvalidReason());
                cv.put(KEY_PHOTO_URL, picture.getPhotoUrl());
                cv.put(KEY_UPLOAD_PROGRESS, picture.getUploadProgress());
                cv.put(KEY_THUMBNAIL_URL, picture.getThumbnailUrl());
                cv.put(KEY_UPLOADED_FILENAME, picture.getUploadedFileName());
                cv.put(KEY_CATEGORIES, picture.getCategoriesAsString());
                cv.put(KEY_SUGGESTED_CATEGORIES, picture.getSuggestedCategoriesAsString());
                cv.put(KEY_RESUBMITTED, picture.isResubmitted() ? 1 : 0);
                cv.put(KEY_REJECTED_REASON, picture.getRejectReason());
                // These three flags are stored as Booleans; SQLite binding turns them into 1 or 0,
                // the same values the other flags get from the ternaries.
                cv.put(KEY_CAN_BE_CANCELLED, picture.canBeCancelled());
                cv.put(KEY_CAN_BE_RESUBMITTED, picture.canBeResubmitted());
                cv.put(KEY_SUGGESTED, picture.hasSuggested());
                cv.put(KEY_PREVIEW_CROP, previewCrop);
                cv.put(KEY_IMPORT_SITE, picture.getImportSite());
                cv.put(KEY_IMPORT_SITE_IMAGE_ID, picture.getImportSiteImageId());
                cv.put(KEY_IMPORT_SCORE, picture.getImportScore());
                cv.put(KEY_IMPORT_STATUS, picture.getImportStatus() == null ? "" : picture.getImportStatus().name());
                cv.put(KEY_IMPORT_DATE, picture.getImportDate());
                cv.put(KEY_IMPORT_CAN_BE_SUBMITTED, picture.getImportCanBeAutoSubmitted() ? 1 : 0);
                cv.put(KEY_PREVIOUSLY_IMPORTED, picture.previouslyImported() ? 1 : 0);
                cv.put(KEY_IMPORT_SUBMITTED, picture.getImportSubmitted() ? 1 : 0);
                cv.put(KEY_FILE_SIZE, picture.getFileSize());
            }

            String columnWhereKey = null;
            String id = null;

            // _id takes precedence: a picture with both ids is matched by _id only.
            if (picture.getId() != 0) {
                columnWhereKey = KEY_ID;
                id = String.valueOf(picture.getId());
            } else if (picture.getServerId() != 0) {
                columnWhereKey = KEY_SERVER_ID;
                id = String.valueOf(picture.getServerId());
            }

            if (columnWhereKey != null && id != null) {
                String whereClause = String.format("%1$s = '%2$s' AND %3$s = '%4$s'", columnWhereKey, id, KEY_CLIENT_ID, clientId);
                // getPictureId adds the client filter itself, so it receives only the id
                // condition, while the update below needs the full clause.
                rowId = getPictureId(String.format("%1$s = '%2$s'", columnWhereKey, id));
                if (rowId > 0) { // if found, update
                    db.update(TABLE_IMAGES, cv, whereClause, null);
                } else { // if not found, insert
                    // On insert the lookup key is written too, so a picture known only by server
                    // id keeps that server id, and created_at is stamped with the current time.
                    cv.put(KEY_CLIENT_ID, clientId);
                    cv.put(columnWhereKey, id);
                    SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
                    cv.put(KEY_DATETIME, df.format(new Date()));
                    rowId = (int) db.insert(TABLE_IMAGES, null, cv);
                }
            } else {    // _id and server_id are empty
                // With neither id set there is nothing to match, so a new row is always inserted
                // for the current client.
                cv.put(KEY_CLIENT_ID, clientId);
                SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
                cv.put(KEY_DATETIME, df.format(new Date()));
                rowId = (int) db.insert(TABLE_IMAGES, null, cv);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
        // Runs after the transaction has ended, so listeners that re-query see the committed data;
        // it is sent even when the write failed.
        if(shouldNotify) {
            notifyUpdates(TABLE_IMAGES);
        }
        if(rowId == 1){
            Log.d("IMPORT", "[1] state: " + picture.getState() + ", sub: " + picture.isSubmitted() + ", imp sub: " + picture.getImportSubmitted() + ", icbs: " + picture.getImportCanBeAutoSubmitted());
        }
        return rowId;
    }

    /**
     * Cleanup images imported from a site that weren't submitted
     * @param site
     */
    public synchronized void cleanupImportImages(final String site){
        // Removes import-site rows of the current client that are still in IMPORT state and not
        // submitted; used or submitted rows from the same site are kept.
        String clientId = App.getInstance().getPreferences().getClientId();
        if(TextUtils.isEmpty(clientId)) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_IMAGES, String.format("%1$s = '%2$s' AND %3$s = 0 AND %4$s = '%5$s' AND %6$s = ?", KEY_CLIENT_ID, clientId, KEY_SUBMITTED, KEY_STATE, Picture.State.IMPORT, KEY_IMPORT_SITE), new String[]{String.valueOf(site)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        notifyUpdates(TABLE_IMAGES);
    }

    /**
     * Delete picture by Id. It will be permanently deleted,
     * unless it comes from an import site, in which case it is reset to the import state
     * @param id Picture's local Id
     */
    public synchronized void deletePicture(final int id){
        // Import-site pictures are returned to IMPORT state, clearing photo path, uploaded
        // filename, server id and submission flags, so the import can offer them again; other
        // pictures are deleted from the table.
        String clientId = App.getInstance().getPreferences().getClientId();
        if(TextUtils.isEmpty(clientId)){
            return;
        }
        // getPicture is client-filtered, so an id that belongs to another client returns early
        // here.
        Picture pic = getPicture(id);
        if(pic == null){
            return;
        }
        if(pic.getImportSite() != null){
            Log.d("IMPORT", "deletePicture: ["+pic.getId()+"]: set state IMPORT");
            pic.setState(Picture.State.IMPORT);
            pic.setPhotoPath(null);
            pic.setUploadedFilename(null);
            pic.setPreviewCrop(null);
            pic.setServerId(0);
            Log.d("IMPORT", "deletePicture: ["+pic.getId()+"]: set import status NEW");
            pic.setImportStatus(Picture.ImportStatus.NEW);
            Log.d("IMPORT", "deletePicture: ["+pic.getId()+"]: set submitted false");
            pic.setImportSubmitted(false);
            pic.setSubmitted(false);
            // This updatePicture call also notifies listeners, so the reset path sends two
            // broadcasts.
            updatePicture(pic, DatabaseHandler.KEY_STATE, DatabaseHandler.KEY_PHOTO_PATH, DatabaseHandler.KEY_UPLOADED_FILENAME, DatabaseHandler.KEY_SERVER_ID, KEY_IMPORT_STATUS, DatabaseHandler.KEY_IMPORT_SUBMITTED, DatabaseHandler.KEY_SUBMITTED);
        } else {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                // The client condition keeps the delete within the current account even though the
                // id was already checked through getPicture.
                db.delete(TABLE_IMAGES, String.format("%1$s = '%2$s' AND %3$s = '%4$s'", KEY_ID, id, KEY_CLIENT_ID, clientId), null);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
        // Upload attempts are removed in both branches, since they are keyed by the local id,
        // which stays the same for reset import pictures.
        deletePictureUploadAttempts(id);
        notifyUpdates(TABLE_IMAGES);
    }

    /**
     * Flag the picture is locally deleted
     * @param picture picture to be flagged for local deletion
     */

    public synchronized void deletePictureLocally(Picture picture){
        // A picture already locally deleted and not submitted is left alone; one that is locally
        // deleted but still submitted passes through and gets its submission flags cleared.
        if(picture.isLocallyDeleted() && !picture.isSubmitted()) {
            Log.d("IMPORT", "deletePictureLocally: ["+picture.getId()+"]: already locally deleted");
            return;
        }
        Log.d("IMPORT", "deletePictureLocally: ["+picture.getId()+"]: set state LOCALLY_DELETED");
        picture.setState(Picture.State.LOCALLY_DELETED);
        Log.d("IMPORT", "deletePictureLocally: ["+picture.getId()+"]: set submitted false");
        picture.setImportSubmitted(false);
        picture.setSubmitted(false);
        // Only the state and both submission flags are written; updatePicture notifies listeners.
        updatePicture(picture, KEY_STATE, KEY_IMPORT_SUBMITTED, KEY_SUBMITTED);
        Log.d(TAG, "Deleted locally: " + picture.getId());
    }

    /**
     * Batch set pictures as deleted locally
     * @param ids List of pictures IDs that are set as deleted
     */

    public synchronized void deletePicturesLocallyByIds(List<Integer> ids){
        // Matches by local id without the client filter and sends no update broadcast. Example:
        // ids [3, 5] become "_id IN (3,5)".
        if(ids == null || ids.size() == 0){
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put(KEY_STATE, Picture.State.LOCALLY_DELETED.name());
            cv.put(KEY_SUBMITTED, false);
            cv.put(KEY_IMPORT_SUBMITTED, false);
            db.update(TABLE_IMAGES, cv, KEY_ID + " IN (" + StringUtils.join(ids, ",") + ")", null);
            db.setTransactionSuccessful();
        } catch (
                Exception e) {
            e.printStackTrace();
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * Batch set pictures as deleted locally
     * @param ids List of server pictures IDs that are set as deleted
     */

    public synchronized void deletePicturesLocallyByServerIds(List<Integer> ids){
        // Same batch update as deletePicturesLocallyByIds, matched on server ids instead of local
        // ids.
        if(ids == null || ids.size() == 0){
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put(KEY_STATE, Picture.State.LOCALLY_DELETED.name());
            cv.put(KEY_SUBMITTED, false);
            cv.put(KEY_IMPORT_SUBMITTED, false);
            db.update(TABLE_IMAGES, cv, KEY_SERVER_ID + " IN (" + StringUtils.join(ids, ",") + ")", null);
            db.setTransactionSuccessful();
        } catch (
                Exception e) {
            e.printStackTrace();
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * Delete picture with the given server id. It will be permanently deleted
     * @param serverId Picture's server Id
     */
    public synchronized void deletePictureByServerId(int serverId){
        // Deletes by server id within the current client, then removes the upload attempts of the
        // picture found before the delete.
        String clientId = App.getInstance().getPreferences().getClientId();
        if(TextUtils.isEmpty(clientId)){
            return;
        }
        // Looked up before the delete because afterwards the local id needed for upload attempts
        // cleanup can no longer be read.
        Picture pic = getPictureByServerId(serverId);

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_IMAGES, String.format("%1$s = '%2$s' AND %3$s = '%4$s'", KEY_SERVER_ID, serverId, KEY_CLIENT_ID, clientId), null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        if(pic != null) {
            deletePictureUploadAttempts(pic.getId());
        }
        notifyUpdates(TABLE_IMAGES);
    }

    public synchronized List<Picture> getPictures() {
        // The cast selects the where-clause overload, giving every picture of the current client
        // ordered by state.
        return getPictures((String)null);
    }

    /**
     * Lists the current client's pictures from one import site, highest import score first. used
     * is true only when the state is set and not IMPORT, so a null state counts as unused here.
     */
    public List<ImageInfo> getImportImagesInfo(String importSite) {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<ImageInfo> list = new ArrayList<>();
        String clientId = App.getInstance().getPreferences().getClientId();
        if(TextUtils.isEmpty(clientId)){
            return list;
        }
        String where = String.format("%1$s = '%2$s' AND %3$s = ?", KEY_CLIENT_ID, clientId, KEY_IMPORT_SITE);
        Cursor cursor = db.query(true, TABLE_IMAGES, null, where, new String[]{String.valueOf(importSite)}, null, null, KEY_IMPORT_SCORE + " DESC", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    ImageInfo imageInfo = new ImageInfo();
                    imageInfo.setPhotoId(cursor.getLong(cursor.getColumnIndex(DatabaseHandler.KEY_ID)));
                    String state = cursor.getString(cursor.getColumnIndex(DatabaseHandler.KEY_STATE));
                    imageInfo.setUsed(state != null && !state.equals(Picture.State.IMPORT.toString()));
                    imageInfo.setInvalidReason(cursor.getInt(cursor.getColumnIndex(DatabaseHandler.KEY_INVALID_REASON)));
                    list.add(imageInfo);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Lists the current client's pictures that have a gallery photo id, ordered by local id. Here
     * a null state counts as used, unlike in getImportImagesInfo.
     */
    public List<ImageInfo> getAlbumPicturesInfo() {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<ImageInfo> list = new ArrayList<>();
        String clientId = App.getInstance().getPreferences().getClientId();
        if(TextUtils.isEmpty(clientId)){
            return list;
        }
        String where = String.format("%1$s = '%2$s' AND %3$s IS NOT NULL", KEY_CLIENT_ID, clientId, DatabaseHandler.KEY_PHOTO_ID);
        Cursor cursor = db.query(true, TABLE_IMAGES, null, where, null, null, null, DatabaseHandler.KEY_ID, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    ImageInfo imageInfo = new ImageInfo();
                    imageInfo.setPhotoId(cursor.getLong(cursor.getColumnIndex(DatabaseHandler.KEY_PHOTO_ID)));
                    imageInfo.setUsed(!Picture.State.IMPORT.toString().equals(cursor.getString(cursor.getColumnIndex(DatabaseHandler.KEY_STATE))));
                    imageInfo.setInvalidReason(cursor.getInt(cursor.getColumnIndex(DatabaseHandler.KEY_INVALID_REASON)));
                    list.add(imageInfo);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Matches NEW, UPLOADED or PROCESSED pictures that came from no import site and have suggested
     * equal to 0.
     */
    private String getPicturesForSuggestCondition() {
        String whereClause = String.format("%1$s IN ('%2$s', '%3$s', '%4$s') AND %5$s IS NULL AND %6$s = %7$s",
                KEY_STATE, Picture.State.NEW.name(), Picture.State.UPLOADED.name(), Picture.State.PROCESSED.name(), KEY_IMPORT_SITE, KEY_SUGGESTED, 0);
        return whereClause;
    }

    /**
     *
     * @return Pictures that are new, uploaded or processed and didn't have a suggestion yet
     */
    public List<Picture> getPicturesForSuggest(){
        // Oldest first by creation time, since the order column is given without a direction.
        String orderBy = KEY_DATETIME;
        return getPictures(getPicturesForSuggestCondition(), orderBy);
    }

    /**
     * Matches NEW or UPLOADED pictures marked auto-submittable whose submitted and
     * import-submitted flags are both 0.
     */
    private String getAutoSubmittablePicturesCondition(){
        return String.format("((%1$s = '%2$s') OR (%1$s = '%3$s')) AND %4$s = %5$s AND %6$s = %7$s AND %8$s = %9$s",
                KEY_STATE, Picture.State.NEW.name(), Picture.State.UPLOADED.name(), KEY_IMPORT_CAN_BE_SUBMITTED, 1, KEY_SUBMITTED, 0, KEY_IMPORT_SUBMITTED, 0);
    }

    /**
     *
     * @return Pictures that can be auto submitted with a score
     */
    public List<Picture> getAutoSubmittablePictures(){
        // Highest import score first.
        String orderBy = KEY_IMPORT_SCORE + " DESC";
        return getPictures(getAutoSubmittablePicturesCondition(), orderBy);
    }

    /**
     * Same condition and order as getAutoSubmittablePictures, returning only local ids, with an
     * optional SQL limit such as "10".
     */
    public List<Integer> getAutoSubmittablePictureIds(String limit){
        String orderBy = KEY_IMPORT_SCORE + " DESC";
        return getPictureIds(getAutoSubmittablePicturesCondition(), orderBy, limit);
    }

    /**
     * Expands to: state NEW, or UPLOADED, or IMPORT with import status ERRORED; and not
     * auto-submittable; and (submitted = 0 OR submitted = 1 AND server_id > 0). SQL binds AND
     * tighter than OR, so the last part reads as not submitted, or submitted with a server id.
     */
    private String getUnprocessedPicturesCondition() {
        String whereClause = String.format("((%1$s = '%2$s') OR (%1$s = '%3$s') OR (%1$s = '%4$s' AND %5$s = '%6$s')) " +
                        "AND %7$s = %8$s AND (%9$s = %10$s OR %9$s = %11$s AND %12$s > %13$s)",
                KEY_STATE, Picture.State.NEW.name(), Picture.State.UPLOADED.name(), Picture.State.IMPORT.name(),
                KEY_IMPORT_STATUS, Picture.ImportStatus.ERRORED, KEY_IMPORT_CAN_BE_SUBMITTED, 0,
                KEY_SUBMITTED, 0, 1, KEY_SERVER_ID, 0);
        return whereClause;
    }

    /**
     *
     * @return Pictures that are new, uploaded or failed to import, can't be auto submitted
     * and are either not submitted or submitted with a server id
     */
    public List<Picture> getUnprocessedPictures(String limit){
        // Newest first, with import score breaking ties between equal creation times.
        String orderBy = KEY_DATETIME + " DESC, " + KEY_IMPORT_SCORE + " DESC";
        return getPictures(getUnprocessedPicturesCondition(), orderBy, limit);
    }

    public List<Integer> getUnprocessedPictureIds(String limit){
        String orderBy = KEY_DATETIME + " DESC, " + KEY_IMPORT_SCORE + " DESC";
        return getPictureIds(getUnprocessedPicturesCondition(), orderBy, limit);
    }

    public int getUnprocessedPicturesCount(){
        return count(TABLE_IMAGES, getUnprocessedPicturesCondition());
    }

    public boolean hasUnprocessedPictures(){
        return getUnprocessedPicturesCount() > 0;
    }

    /**
     * Matches pictures that are not locally deleted and either submitted, or not submitted but
     * both auto-submittable and import-submitted.
     */
    private String getSubmittedPicturesCondition(){
        String whereClause = String.format("(%1$s != '%2$s') AND (" +
                        "(%3$s = %4$s) OR " +
                        "(%5$s = %6$s AND %7$s = %8$s AND %9$s = %10$s))",
                KEY_STATE, Picture.State.LOCALLY_DELETED.name(),

                KEY_SUBMITTED, 1,

                KEY_SUBMITTED, 0,
                KEY_IMPORT_CAN_BE_SUBMITTED, 1,
                KEY_IMPORT_SUBMITTED, 1);
        return whereClause;
    }

    /**
     * @return Pictures which are submitted, and not locally deleted
     */
    public List<Picture> getSubmittedPictures() {
        String orderBy = DatabaseHandler.KEY_DATETIME + " DESC";
        return getPictures(getSubmittedPicturesCondition(), orderBy);
    }

    public List<Integer> getSubmittedPictureIds(String limit) {
        String orderBy = DatabaseHandler.KEY_DATETIME + " DESC";
        return getPictureIds(getSubmittedPicturesCondition(), orderBy, limit);
    }

    public int getSubmittedPicturesCount(){
        return count(TABLE_IMAGES, getSubmittedPicturesCondition());
    }

    /**
     * Import pictures marked submitted whose import submission is still 0.
     */
    private String getImportPicturesToSubmitCondition(){
        return String.format("%1$s IS NOT NULL AND %2$s = %3$s AND %4$s = %5$s",
                KEY_IMPORT_SITE, KEY_SUBMITTED, 1, KEY_IMPORT_SUBMITTED, 0);
    }

    public List<Picture> getImportPicturesToSubmit(){
        return getPictures(getImportPicturesToSubmitCondition(), null);
    }

    public int getImportPicturesToSubmitCount(){
        return count(TABLE_IMAGES, getImportPicturesToSubmitCondition());
    }

    public boolean hasImportImagesToSubmit(){
        return getImportPicturesToSubmitCount() > 0;
    }

    /**
     * Processed pictures with the submitted flag set.
     */
    private String getPicturesToSendInReviewCondition(){
        return String.format("%1$s = '%2$s' AND %3$s = %4$s", KEY_STATE, Picture.State.PROCESSED.name(), KEY_SUBMITTED, 1);
    }

    public List<Picture> getPicturesToSendInReview(){
        return getPictures(getPicturesToSendInReviewCondition(), null);
    }

    public int getPicturesToSendInReviewCount(){
        return count(TABLE_IMAGES, getPicturesToSendInReviewCondition());
    }

    public boolean hasImagesToSendInReview(){
        return getPicturesToSendInReviewCount() > 0;
    }

    /**
     * Used by the list, id and count methods below, all limited to the current client by the
     * shared query methods.
     */
    private String getLocallyDeletedPicturesCondition(){
        return String.format("%1$s = '%2$s'", KEY_STATE, Picture.State.LOCALLY_DELETED.name());
    }

    public List<Picture> getLocallyDeletedPictures(){
        String orderBy = DatabaseHandler.KEY_DATETIME + " DESC";
        return getPictures(getLocallyDeletedPicturesCondition(), orderBy);
    }

    public List<Integer> getLocallyDeletedPictureIds(){
        String orderBy = DatabaseHandler.KEY_DATETIME + " DESC";
        return getPictureIds(getLocallyDeletedPicturesCondition(), orderBy);
    }

    public int getLocallyDeletedPicturesCount(){
        return count(TABLE_IMAGES, getLocallyDeletedPicturesCondition());
    }

    public boolean hasLocallyDeletedPictures(){
        return getLocallyDeletedPicturesCount() > 0;
    }


    /**
     * Uploaded pictures count as ones to sync.
     */
    public boolean hasImagesToSync(){
        return getPicturesCount(Picture.State.UPLOADED) > 0;
    }

    public boolean hasImagesInReview(){
        return getPicturesCount(Picture.State.IN_REVIEW) > 0;
    }

    /**
     * The site is quoted, so names with quotes are matched literally.
     */
    private String getImportPicturesCondition(String site) {
        return String.format("%1$s = %2$s", KEY_IMPORT_SITE, quote(site));
    }

    public List<Picture> getImportPictures(String site) {
        String selection = getImportPicturesCondition(site);
        String orderBy = KEY_IMPORT_SCORE + " DESC";
        return getPictures(selection, orderBy);
    }

    private String getImportPicturesCondition() {
        return String.format("%1$s IS NOT NULL", KEY_IMPORT_SITE);
    }

    public int getImportPicturesCount() {
        return count(TABLE_IMAGES, getImportPicturesCondition());
    }

    /**
     * Returns the highest scored picture for the corresponding import site.
     * @param site Import site name
     */
    public Picture getOneImportPicture(String site) {
        // The limit "1" with score descending keeps only the top scored picture; null when the
        // site has none for this client.
        List<Picture> list = getPictures(String.format("%1$s = %2$s", KEY_IMPORT_SITE, quote(site)), KEY_IMPORT_SCORE + " DESC", "1");
        if(list.size() == 0) return null;
        return list.get(0);
    }

    /**
     * Shared by the id list, the count and the has-check below.
     */
    private String getUploadedPicturesCondition() {
        return String.format("%1$s = '%2$s'", KEY_STATE, Picture.State.UPLOADED.name());
    }

    public List<Integer> getUploadedPictureIds() {
        String orderBy = DatabaseHandler.KEY_DATETIME + " DESC";
        return getPictureIds(getUploadedPicturesCondition(), orderBy);
    }

    public int getUploadedPicturesCount(){
        return count(TABLE_IMAGES, getUploadedPicturesCondition());
    }

    public boolean hasUploadedPictures(){
        return count(TABLE_IMAGES, getUploadedPicturesCondition()) > 0;
    }

    /**
     * Get pictures which are not submitted, and don't have server id
     * @return Number of pictures which are not sent to server
     */
    public int getUnSubmittedPicturesWithoutServerIdCount(){
        // An absent server id can be stored as NULL, 0 or an empty string, so all three are
        // treated as missing; only NEW and UPLOADED pictures are counted.
        return count(TABLE_IMAGES, String.format("(%1$s IS NULL OR %1$s = 0 OR %1$s = '') AND %2$s IN ('%3$s', '%4$s')", KEY_SERVER_ID, KEY_STATE, Picture.State.NEW.name(), Picture.State.UPLOADED.name()));
    }
    /**
     * Get picture which has the given ID
     *
     * @param id Picture ID
     * @return The picture otherwise null if the id was not found
     */

    public Picture getPicture(int id) {
        // The id is compared as a quoted string; SQLite converts it for the integer _id column, so
        // the lookup still matches.
        List<Picture> list = getPictures(String.format("%1$s = '%2$s'", DatabaseHandler.KEY_ID, id));
        if (list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }

    /**
     * Get picture which has the given server ID
     *
     * @param serverId Picture server ID
     * @return The picture otherwise null if the server id was not found
     */
    public Picture getPictureByServerId(int serverId) {
        // Returns the first match in state order when several rows share the server id.
        List<Picture> list = getPictures(String.format("%1$s = '%2$s'", DatabaseHandler.KEY_SERVER_ID, serverId));
        if (list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }

    /**
     * Matches on the gallery photo id stored in photo_id.
     */
    public Picture getPictureByPhotoId(long photoId) {
        List<Picture> list = getPictures(String.format("%1$s = '%2$s'", DatabaseHandler.KEY_PHOTO_ID, photoId));
        if (list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }

    public List<Picture> getPicturesByIds(List<Integer> ids, boolean preserveOrder) {
        // Builds a comma list, for example [3, 8, 11] becomes "3,8,11".
        StringBuilder ids_sb = new StringBuilder();
        String selection = "";

        int i = 0;
        for(int id: ids) {
            ids_sb.append(id);
            if (i < ids.size()-1) ids_sb.append(",");
            i++;
        }

        // The query itself returns rows in state order, so the order is restored in memory.
        if(preserveOrder) {
            selection = String.format("%1$s IN (%2$s)", DatabaseHandler.KEY_ID, ids_sb.toString());
            List<Picture> pictures = getPictures(selection, null);
            final List<Integer> order = ids;
            Collections.sort(pictures, new Comparator<Picture>() {
                @Override
                public int compare(Picture a, Picture b) {
                    // Sorts by each picture's position in the given list. Example: ids [9, 2, 5]
                    // arriving as 2, 5, 9 are returned as 9, 2, 5. Ids with no matching row are
                    // simply absent.
                    return order.indexOf(a.getId()) - order.indexOf(b.getId());
                }
            });
            return pictures;
        }
        else {
            selection = String.format("%1$s IN (%2$s)", DatabaseHandler.KEY_ID, ids_sb.toString());
            return getPictures(selection);
        }
    }

    public List<Picture> getPicturesByServerIds(List<Integer> serverIds, boolean preserveOrder) {
        // Joins the server ids into a comma list the same way as getPicturesByIds.
        StringBuilder ids_sb = new StringBuilder();
        String selection = "";

        int i = 0;
        for(int id: serverIds) {
            ids_sb.append(id);
            if (i < serverIds.size()-1) ids_sb.append(",");
            i++;
        }

        if(preserveOrder) {
            selection = String.format("%1$s IN (%2$s)", DatabaseHandler.KEY_SERVER_ID, ids_sb.toString());
            return getPictures(selection, null);
        }
        else {
            selection = String.format("%1$s IN (%2$s)", DatabaseHandler.KEY_SERVER_ID, ids_sb.toString());
            return getPictures(selection);
        }
    }

    /**
     * Get picture which has the given local path
     *
     * @param localPath Picture local path
     * @return The picture otherwise null if local path does not exist
     */
    public Picture getPictureByLocalPath(String localPath) {
        // Local path values are quoted, so paths with quotes are matched literally.
        List<Picture> list = getPictures(String.format("%1$s = %2$s", DatabaseHandler.KEY_LOCAL_PATH, quote(localPath)));
        if (list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }

    /**
     * Get picture which has the given photo_path
     *
     * @param realPath Picture path
     * @return The picture otherwise null if it does not exist
     */
    public Picture getPictureByRealPath(String realPath) {
        List<Picture> list = getPictures(String.format("%1$s = %2$s", DatabaseHandler.KEY_PHOTO_PATH, quote(realPath)));
        if (list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }

    public Picture getPictureByUploadedFilename(String uploadedFilename) {
        List<Picture> list = getPictures(String.format("%1$s = %2$s", DatabaseHandler.KEY_UPLOADED_FILENAME, quote(uploadedFilename)));
        if (list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }

    public Picture getPictureByImportSiteAndId(String importSite, String id) {
        // Both site and site image id must match; the first row in state order is returned.
        List<Picture> list = getPictures(String.format("%1$s = %2$s AND %3$s = %4$s", DatabaseHandler.KEY_IMPORT_SITE, quote(importSite), DatabaseHandler.KEY_IMPORT_SITE_IMAGE_ID, quote(id)));
        if (list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }

    /**
     * Get picture which has the given file path
     * @param filePath Picture upload file path
     * @return The picture otherwise null if it does not exist
     */
    public Picture getPictureByPhotoPath(String filePath) {
        // A null path returns null at once instead of being quoted into the literal text null.
        if (filePath == null) return null;
        List<Picture> list = getPictures(String.format("%1$s = %2$s", DatabaseHandler.KEY_PHOTO_PATH, quote(filePath)));
        if (list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }

    /**
     * NEW pictures with no invalid reason and a photo path present; the import condition below
     * requires the photo path to be null, so the two sets never overlap.
     */
    private String getPicturesEligibleForUploadCondition(){
        return String.format("%1$s = '%2$s' AND %3$s = %4$s AND %5$s IS NOT NULL",
                KEY_STATE, Picture.State.NEW, KEY_INVALID_REASON, 0, KEY_PHOTO_PATH);
    }

    public List<Picture> getPicturesEligibleForUpload() {
        // Oldest first, with import score ascending as the tie-breaker.
        String orderBy = DatabaseHandler.KEY_DATETIME + " ASC, " + KEY_IMPORT_SCORE + " ASC";
        return getPictures(getPicturesEligibleForUploadCondition(), orderBy);
    }

    public List<Integer> getPicturesEligibleForUploadIds() {
        String orderBy = DatabaseHandler.KEY_DATETIME + " ASC, " + KEY_IMPORT_SCORE + " ASC";
        return getPictureIds(getPicturesEligibleForUploadCondition(), orderBy);
    }

    public int getPicturesEligibleForUploadCount(){
        return count(TABLE_IMAGES, getPicturesEligibleForUploadCondition());
    }

    public boolean hasPicturesEligibleForUpload(){
        return getPicturesEligibleForUploadCount() > 0;
    }

    /**
     * NEW import-site pictures with no invalid reason whose photo path is still null.
     */
    private String getPicturesEligibleForImportCondition(){
        return String.format("%1$s IS NOT NULL AND %2$s = '%3$s' AND %4$s = %5$s AND %6$s IS NULL",
                KEY_IMPORT_SITE, KEY_STATE, Picture.State.NEW, KEY_INVALID_REASON, 0, KEY_PHOTO_PATH);
    }

    public List<Integer> getPicturesEligibleForImportIds(){
        String orderBy = KEY_DATETIME + " ASC, " + KEY_IMPORT_SCORE + " ASC";
        return getPictureIds(getPicturesEligibleForImportCondition(), orderBy);
    }

    public int getPicturesEligibleForImportCount(){
        return count(TABLE_IMAGES, getPicturesEligibleForImportCondition());
    }

    public boolean hasPicturesEligibleForImport(){
        return getPicturesEligibleForImportCount() > 0;
    }

    /**
     * Adds a site filter and an age check: SQLite's date('now', '-75 days') yields a YYYY-MM-DD
     * text, and the comparison with importDate is textual, so it orders correctly only for dates
     * stored in a form that sorts like YYYY-MM-DD.
     */
    private String getOldPicturesEligibleForImportCondition(String site){
        String condition = getPicturesEligibleForImportCondition();
        condition += String.format(" AND %1$s = %2$s AND %3$s < date('now', '-75 days')", KEY_IMPORT_SITE, quote(site), KEY_IMPORT_DATE);
        return condition;
    }

    private int getOldPicturesEligibleForImportCount(String site){
        return count(TABLE_IMAGES, getOldPicturesEligibleForImportCondition(site));
    }

    public boolean hasOldPicturesEligibleForImport(String site){
        return getOldPicturesEligibleForImportCount(site) > 0;
    }

    private String getPicturesCondition(Picture.State state) {
        String whereClause = String.format("%1$s = '%2$s'", KEY_STATE, state.name());
        return whereClause;
    }

    /**
     * @param state State of the picture that is searched.
     * @return List of Users newest images by state
     */
    public List<Picture> getPictures(Picture.State state) {
        String selection = getPicturesCondition(state);
        // Example: NEW gives "created_at DESC, importScore DESC"; any other state gives
        // "created_at DESC" alone.
        String orderBy = DatabaseHandler.KEY_DATETIME + " DESC" + (Picture.State.NEW.equals(state) ? ", " + KEY_IMPORT_SCORE + " DESC" : "");
        return getPictures(selection, orderBy);
    }

    public int getPicturesCount(Picture.State state){
        return count(TABLE_IMAGES, getPicturesCondition(state));
    }


    /**
     * Generic method to return a list of pictures. You can set your own where clause and order by
     *
     * @param whereClause Selection on which pictures should be retrieved
     * @return List of pictures
     */
    private synchronized List<Picture> getPictures(String whereClause) {
        // Null where and order select every picture of the current client in state order.
        return getPictures(whereClause, null);
    }

    /**
     * Generic method to return a list of pictures. You can set your own where clause and order by
     *
     * @param whereClause Selection on which pictures should be retrieved
     * @param orderBy     Condition about the way the pictures will be ordered (ASC, DESC,... )
     * @return List of pictures
     */
    private synchronized List<Picture> getPictures(String whereClause, String orderBy) {
        return getPictures(whereClause, orderBy, null);
    }

    /**
     * Generic method to return a list of pictures. You can set your own where clause and order by
     *
     * @param whereClause Selection on which pictures should be retrieved
     * @param orderBy     Condition about the way the pictures will be ordered (ASC, DESC,... )
     * @param limit       Limit condition, e.g. 10 or 5,5
     * @return List of pictures
     */
    private synchronized List<Picture> getPictures(String whereClause, String orderBy, String limit) {
        // Central reader behind the picture lookups: appends the client filter, runs a distinct
        // query with an optional order and limit, and maps each row to a Picture.
        final SQLiteDatabase db = this.getReadableDatabase();
        final ArrayList<Picture> list = new ArrayList<Picture>();
        final Gson gson = new Gson();
        final String clientId = App.getInstance().getPreferences().getClientId();
        // Without a client id an empty list is returned instead of rows from every account.
        if(TextUtils.isEmpty(clientId)){
            return list;
        }
        // A null order falls back to state order; the limit is passed as SQL text, for example
        // "10" or "5,5".
        Cursor cursor = db.query(true, TABLE_IMAGES, null,
                String.format("( %1$s ) AND %2$s = '%3$s'", whereClause == null ? "1" : whereClause, KEY_CLIENT_ID, clientId), null, null, null,
                orderBy == null ? KEY_STATE : orderBy, limit);
        if (cursor != null) {
            try {
                // Column indexes are resolved once before the loop; getColumnIndex gives -1 for a
                // missing column.
                if (cursor.moveToFirst()) {
                    final int index_id = cursor.getColumnIndex(DatabaseHandler.KEY_ID);
                    final int index_photo_id = cursor.getColumnIndex(DatabaseHandler.KEY_PHOTO_ID);
                    final int index_photo_url = cursor.getColumnIndex(DatabaseHandler.KEY_PHOTO_URL);
                    final int index_title = cursor.getColumnIndex(DatabaseHandler.KEY_TITLE);
                    final int index_description = cursor.getColumnIndex(DatabaseHandler.KEY_DESCRIPTION);
                    final int index_keywords = cursor.getColumnIndex(DatabaseHandler.KEY_KEYWORDS);
                    final int index_suggested_keywords = cursor.getColumnIndex(DatabaseHandler.KEY_SUGGESTED_KEYWORDS);
                    final int index_license = cursor.getColumnIndex(DatabaseHandler.KEY_LICENSE);
                    final int index_keymaster = cursor.getColumnIndex(DatabaseHandler.KEY_KEYMASTER);
                    final int index_keymaster_comments = cursor.getColumnIndex(DatabaseHandler.KEY_KEYMASTER_COMMENTS);
                    final int index_server_id = cursor.getColumnIndex(DatabaseHandler.KEY_SERVER_ID);
                    final int index_photo_path = cursor.getColumnIndex(DatabaseHandler.KEY_PHOTO_PATH);
                    final int index_state = cursor.getColumnIndex(DatabaseHandler.KEY_STATE);
                    final int index_local_path = cursor.getColumnIndex(DatabaseHandler.KEY_LOCAL_PATH);
                    final int index_submitted = cursor.getColumnIndex(DatabaseHandler.KEY_SUBMITTED);
                    final int index_local_models = cursor.getColumnIndex(DatabaseHandler.KEY_LOCAL_MODELS);
                    final int index_server_models = cursor.getColumnIndex(DatabaseHandler.KEY_SERVER_MODELS);
                    final int index_invalid_reason = cursor.getColumnIndex(DatabaseHandler.KEY_INVALID_REASON);
                    final int index_upload_progress = cursor.getColumnIndex(DatabaseHandler.KEY_UPLOAD_PROGRESS);
                    final int index_thumbnail_url = cursor.getColumnIndex(DatabaseHandler.KEY_THUMBNAIL_URL);
                    final int index_uploaded_filename = cursor.getColumnIndex(DatabaseHandler.KEY_UPLOADED_FILENAME);
                    final int index_creation_date = cursor.getColumnIndex(DatabaseHandler.KEY_DATETIME);
                    final SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
                    final int index_categories = cursor.getColumnIndex(DatabaseHandler.KEY_CATEGORIES);
                    final int index_suggested_categories = cursor.getColumnIndex(DatabaseHandler.KEY_SUGGESTED_CATEGORIES);
                    final int index_resubmitted = cursor.getColumnIndex(DatabaseHandler.KEY_RESUBMITTED);
                    final int index_rejected_reason = cursor.getColumnIndex(DatabaseHandler.KEY_REJECTED_REASON);
                    final int index_can_be_cancelled = cursor.getColumnIndex(DatabaseHandler.KEY_CAN_BE_CANCELLED);
                    final int index_can_be_resubmitted = cursor.getColumnIndex(KEY_CAN_BE_RESUBMITTED);
                    final int index_suggested = cursor.getColumnIndex(KEY_SUGGESTED);
                    final int index_preview_crop = cursor.getColumnIndex(KEY_PREVIEW_CROP);
                    final int index_import_site = cursor.getColumnIndex(KEY_IMPORT_SITE);
                    final int index_import_site_image_id = cursor.getColumnIndex(KEY_IMPORT_SITE_IMAGE_ID);
                    final int index_import_score = cursor.getColumnIndex(KEY_IMPORT_SCORE);
                    final int index_import_status = cursor.getColumnIndex(KEY_IMPORT_STATUS);
                    final int index_import_date = cursor.getColumnIndex(KEY_IMPORT_DATE);
                    final int index_import_can_be_submitted = cursor.getColumnIndex(KEY_IMPORT_CAN_BE_SUBMITTED);
                    final int index_previously_imported = cursor.getColumnIndex(KEY_PREVIOUSLY_IMPORTED);
                    final int index_import_submitted = cursor.getColumnIndex(KEY_IMPORT_SUBMITTED);
                    final int index_file_size = cursor.getColumnIndex(KEY_FILE_SIZE);

                    do {
                        Picture picture = new Picture();

                        picture.setId(cursor.getInt(index_id));
                        picture.setGalleryId(cursor.getInt(index_photo_id));
                        picture.setPhotoUrl(cursor.getString(index_photo_url));
                        if(cursor.getString(index_photo_url) != null && !"".equals(cursor.getString(index_photo_url))){
                        } else {
                        }

                        picture.setPhotoPath(cursor.getString(index_photo_path));
                        picture.setTitle(cursor.getString(index_title));
                        picture.setDescription(cursor.getString(index_description));
                        // An unknown or empty license name falls back to RF without logging.
                        Picture.License currentLicense = Picture.License.RF;
                        try {
                            currentLicense = Picture.License.valueOf(cursor.getString(index_license));
                        } catch (Exception exception) {
                        }

                        picture.setLicense(currentLicense);
                        picture.setKeywords(cursor.getString(index_keywords));
                        picture.setSuggestedKeywords(cursor.getString(index_suggested_keywords));
                        picture.setKeymaster(cursor.getInt(index_keymaster) == 1);
                        picture.setKeymasterComments(cursor.getString(index_keymaster_comments));
                        // An unknown or empty state string falls back to INVALID and logs a
                        // warning.
                        Picture.State state = Picture.State.INVALID;
                        try {
                            state = Picture.State.valueOf(cursor.getString(index_state));
                        } catch (Exception exception) {
                            Log.w(TAG, "State value not found: " + exception.getMessage());
                        }
                        picture.setState(state);

                        picture.setServerId(cursor.getInt(index_server_id));
                        picture.setLocalPath(cursor.getString(index_local_path));
                        // Flags are read as greater than 0, except keymaster and resubmitted,
                        // which are true only when exactly 1.
                        picture.setSubmitted(cursor.getInt(index_submitted) > 0);
                        picture.setLocalModels(cursor.getString(index_local_models));
                        picture.setServerModels(cursor.getString(index_server_models));
                        picture.setInvalidReason(cursor.getInt(index_invalid_reason));
                        picture.setUploadProgress(cursor.getFloat(index_upload_progress));
                        picture.setThumbnailUrl(cursor.getString(index_thumbnail_url));
                        picture.setUploadedFilename(cursor.getString(index_uploaded_filename));
                        picture.setCategories(cursor.getString(index_categories));
                        picture.setSuggestedCategories(cursor.getString(index_suggested_categories));
                        picture.setResubmitted(cursor.getInt(index_resubmitted) == 1);
                        picture.setRejectReason(cursor.getString(index_rejected_reason));
                        picture.setCanBeCancelled(cursor.getInt(index_can_be_cancelled) > 0);
                        picture.setCanBeResubmitted(cursor.getInt(index_can_be_resubmitted) > 0);
                        picture.setSuggested(cursor.getInt(index_suggested) > 0);
                        // The index check lets rows from tables without a preview crop column skip
                        // this field.
                        if(index_preview_crop > -1) {
                            picture.setPreviewCrop(gson.fromJson(cursor.getString(index_preview_crop), PreviewCrop.class));
                        }
                        picture.setImportSite(cursor.getString(index_import_site));
                        picture.setImportSiteImageId(cursor.getString(index_import_site_image_id));
                        picture.setImportScore(cursor.getString(index_import_score));
                        // An empty import status leaves it unset; an unknown name logs a warning
                        // and also leaves it unset.
                        try {
                            String strImportStatus = cursor.getString(index_import_status);
                            if(!com.quarolin.lite.utils.StringUtils.isEmpty(strImportStatus)) {
                                picture.setImportStatus(Picture.ImportStatus.valueOf(strImportStatus));
                            }
                        } catch (Exception exception){
                            Log.w(TAG, "Import status value not found: " + exception.getMessage());
                        }
                        picture.setImportDate(cursor.getString(index_import_date));
                        picture.setImportCanBeAutoSubmitted(cursor.getInt(index_import_can_be_submitted) > 0);
                        picture.setPreviouslyImported(cursor.getInt(index_previously_imported) > 0);
                        picture.setImportSubmitted(cursor.getInt(index_import_submitted) > 0);
                        // A missing file_size column yields 0 rather than an exception.
                        picture.setFileSize(index_file_size >= 0 ? cursor.getLong(index_file_size) : 0);

                        // A creation date that does not match DATE_FORMAT leaves the picture's
                        // date unset; the row is still returned.
                        try {
                            String dataInString = cursor.getString(index_creation_date);
                            Date creation_date = df.parse(dataInString);
                            picture.setCreationDate(creation_date);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        list.add(picture);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return list;
    }

    private synchronized List<Integer> getPictureIds(String whereClause, String orderBy) {
        return getPictureIds(whereClause, orderBy, null);
    }

    /**
     * Same filtering, default order and limit rules as getPictures, but reads only _id, which is
     * cheaper for large result sets.
     */
    private synchronized List<Integer> getPictureIds(String whereClause, String orderBy, String limit) {
        final SQLiteDatabase db = this.getReadableDatabase();
        final ArrayList<Integer> list = new ArrayList<Integer>();
        final String clientId = App.getInstance().getPreferences().getClientId();
        if(TextUtils.isEmpty(clientId)){
            return list;
        }
        // The caller's clause is parenthesized before the client filter is appended, as in
        // getPictures.
        whereClause = String.format("( %1$s ) AND %2$s = '%3$s'", whereClause == null ? "1" : whereClause, KEY_CLIENT_ID, clientId);
        orderBy = orderBy == null ? KEY_STATE : orderBy;
        Cursor cursor = db.query(true, TABLE_IMAGES, new String[] {KEY_ID},
                whereClause, null, null, null,
                orderBy, limit);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    final int index_id = cursor.getColumnIndex(DatabaseHandler.KEY_ID);
                    do {
                        list.add(cursor.getInt(index_id));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * MODELS TABLE
     */

    /** Retrieve all local models from current picture */
    public synchronized List<Person> getLocalModels(Picture picture) {
        // local models is used as a comma-separated id list inside IN. Example: "3,8" selects "_id
        // IN ( 3,8 )". An empty or null value returns an empty list.
        ArrayList<Person> list = new ArrayList<Person>();
        if (!TextUtils.isEmpty(picture.getLocalModels())) {
            String selection = String.format("%s IN ( %s )", KEY_ID, picture.getLocalModels());
            list.addAll(getModels(selection));
        }
        return list;
    }

    /**
     * Add new model or update an existing model
     * @param model
     * @param columns
     */
    public void updateModel(Person model, String... columns){
        // Passes no match column or value, so the model's local id is used for matching, and
        // creating a new row is allowed.
        updateModel(null, null, model, columns);
    }

    /**
     * Same call as updateModel(Person, String...): both end in the five-argument overload with
     * createNewIfNoExistent true.
     */
    public void matchAndUpdateModel(Person model, String... columns){
        updateModel(null, null, model, columns, true);
    }

    /**
     * Always passes true for createNewIfNoExistent.
     */
    public void updateModel(String column, String value, Person model, String[] columns){
        synchronized(this){
            updateModel(column, value, model, columns, true);
        }
    }

    /**
     * Add new model or update an existing model
     * @param column Column that will be used to match a Model
     * @param value Value of the column that will be used to match a Model
     * @param model Model that will be used to update / insert
     * @param columns Columns that will change using the values from the Model
     * @param createNewIfNoExistent   Create a new model if no match was found
     */
    public synchronized void updateModel(String column, String value, Person model, String[] columns, boolean createNewIfNoExistent){
        // Unlike the picture methods, a missing client id throws DatabaseException instead of
        // returning quietly.
        String clientId = App.getInstance().getPreferences().getClientId();
        if(TextUtils.isEmpty(clientId)){
            throw new DatabaseException("Missing or empty Client Id");
        }
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            // A model without a positive local id is always inserted as a new row.
            boolean shouldCreateNew = model.getLocalId() <= 0;
            ContentValues cv = new ContentValues();
            // As with pictures, only the named columns are written; unhandled names are ignored.
            if (columns != null && columns.length > 0) { // update only the given columns
                for (String column_name : columns) {
                    if (column_name.equals(KEY_SERVER_ID)) {
                        cv.put(KEY_SERVER_ID, model.getServerId());
                    } else if (column_name.equals(KEY_PHOTO_PATH)) {
                        cv.put(KEY_PHOTO_PATH, model.getFilePath());
                    } else if (column_name.equals(KEY_FIRST_NAME)) {
                        cv.put(KEY_FIRST_NAME, model.getFirstName());
                    } else if (column_name.equals(KEY_LAST_NAME)) {
                        cv.put(KEY_LAST_NAME, model.getLastName());
                    } else if (column_name.equals(KEY_GENDER)) {
                        cv.put(KEY_GENDER, model.getGender());
                    } else if (column_name.equals(KEY_AGE_GROUP)) {
                        cv.put(KEY_AGE_GROUP, model.getAgeGroups());
                    } else if (column_name.equals(KEY_ETHNICS)) {
                        cv.put(KEY_ETHNICS, model.getEthnics());
                    } else if (column_name.equals(KEY_COUNTRY)) {
                        cv.put(KEY_COUNTRY, model.getCountry());
                    } else if (column_name.equals(KEY_LOCAL_PATH)) {
                        cv.put(KEY_LOCAL_PATH, model.getLocalPath());
                    } else if (column_name.equals(KEY_STATE)) {
                        cv.put(KEY_STATE, model.getState().name());
                    } else if (column_name.equals(KEY_ID) && !shouldCreateNew) {
                        cv.put(KEY_ID, model.getLocalId());
                    }
                }

            } else {
                cv.put(KEY_SERVER_ID, model.getServerId());
                cv.put(KEY_PHOTO_PATH, model.getFilePath());
                cv.put(KEY_FIRST_NAME, model.getFirstName());
                cv.put(KEY_LAST_NAME, model.getLastName());
                cv.put(KEY_GENDER, model.getGender());
                cv.put(KEY_AGE_GROUP, model.getAgeGroups());
                cv.put(KEY_ETHNICS, model.getEthnics());
                cv.put(KEY_COUNTRY, model.getCountry());
                cv.put(KEY_LOCAL_PATH, model.getLocalPath());
                cv.put(KEY_STATE, model.getState().name());
            }
            // Without an explicit match column and value, the row is matched by local id.
            if(TextUtils.isEmpty(column) || TextUtils.isEmpty(value)){
                column = KEY_ID;
                value = String.valueOf(model.getLocalId());
            }
            // The value is quoted, so a column such as server_id can be matched by text.
            String whereClause = String.format("%1$s = %2$s AND %3$s = '%4$s'", column, quote(value), KEY_CLIENT_ID, clientId);
            // An existing model that matches in the current client is updated in place.
            if(!shouldCreateNew && count(TABLE_MODELS, whereClause) > 0){
                db.update(TABLE_MODELS, cv, whereClause, null);
            }else if(shouldCreateNew){
                cv.put(KEY_CLIENT_ID, clientId);
                db.insert(TABLE_MODELS, null, cv);
            }else if(createNewIfNoExistent){ // try to match an existing model before inserting
                Person temp = getModelByServerId(model.getServerId());
                if(temp == null) {
                    boolean modelFound = false;
                    List<Person> list = getModels(Person.State.UPLOADED);
                    for (Person person : list) {
                        if (person.getServerId() == 0
                                && person.getLastName().contains(model.getLastName())
                                && person.getFirstName().contains(model.getFirstName())) {
                            modelFound = true;
                            break;
                        }
                    }
                    // none existing model was found, lets create a new one
                    if(!modelFound){
                        cv.put(KEY_CLIENT_ID, clientId);
                        db.insert(TABLE_MODELS, null, cv);
                    }
                } else if (model.getServerId() > 0) {
                    db.update(TABLE_MODELS, cv, KEY_ID + " = ? AND " + KEY_CLIENT_ID + " = ?",
                            new String[]{String.valueOf(temp.getLocalId()), clientId});
                }
            } else {
                // insert without matching
                cv.put(KEY_CLIENT_ID, clientId);
                db.insert(TABLE_MODELS, null, cv);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        notifyUpdates(DatabaseHandler.TABLE_MODELS);
    }

    /**
     * Get model by the given server ID
     *
     * @param serverId Model's server ID
     * @return Model otherwise null
     */
    public Person getModelByServerId(int serverId) {
        // Client-filtered; returns the newest matching model when several share the server id.
        List<Person> list = getModels(String.format("%1$s = '%2$s'", KEY_SERVER_ID, serverId));
        if (list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }

    private String getModelsCondition(Person.State state) {
        return String.format("%1$s = '%2$s'", KEY_STATE, state.name());
    }

    /**
     * Returns local model ids for the current client; an empty selection matches every model.
     */
    public List<Integer> getModelIds(String selection) {
        final SQLiteDatabase db = this.getReadableDatabase();
        final ArrayList<Integer> list = new ArrayList<Integer>();
        String clientId = App.getInstance().getPreferences().getClientId();
        if(TextUtils.isEmpty(clientId)){
            return list;
        }
        // Example: "state = 'NEW'" becomes "state = 'NEW' AND client_id = '42'".
        selection = (TextUtils.isEmpty(selection) ? "" : selection + " AND ") + KEY_CLIENT_ID + " = '" + clientId + "'";
        Cursor cursor = db.query(true, TABLE_MODELS, new String[] {KEY_ID}, selection, null, null, null,
                null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    final int index_id = cursor.getColumnIndex(DatabaseHandler.KEY_ID);
                    list.add(cursor.getInt(index_id));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    public List<Person> getModels(Person.State state) {
        String selection = getModelsCondition(state);
        return getModels(selection);
    }

    public int getModelsCount(Person.State state){
        return count(TABLE_MODELS, getModelsCondition(state));
    }

    /**
     * Get models list based on the given selection / where clause
     *
     * @param selection Selection condition
     * @return List of models
     */

    public synchronized List<Person> getModels(String selection) {
        // Reads the current client's models, newest local id first, and maps each row to a Person.
        final SQLiteDatabase db = this.getReadableDatabase();
        final ArrayList<Person> list = new ArrayList<Person>();
        String clientId = App.getInstance().getPreferences().getClientId();
        if(TextUtils.isEmpty(clientId)){
            return list;
        }
        Cursor cursor = db.query(true, TABLE_MODELS, null,
                String.format("( %s ) AND %s = '%s'", selection == null ? "1" : selection, KEY_CLIENT_ID, clientId), null, null, null,
                DatabaseHandler.KEY_ID + " DESC", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final int serverId_index = cursor.getColumnIndex(DatabaseHandler.KEY_SERVER_ID);
                final int photoPath_index = cursor.getColumnIndex(DatabaseHandler.KEY_PHOTO_PATH);
                final int localPath_index = cursor.getColumnIndex(DatabaseHandler.KEY_LOCAL_PATH);
                final int firstname_index = cursor.getColumnIndex(DatabaseHandler.KEY_FIRST_NAME);
                final int lastname_index = cursor.getColumnIndex(DatabaseHandler.KEY_LAST_NAME);
                final int country_index = cursor.getColumnIndex(DatabaseHandler.KEY_COUNTRY);
                final int gender_index = cursor.getColumnIndex(DatabaseHandler.KEY_GENDER);
                final int ageGroup_index = cursor.getColumnIndex(DatabaseHandler.KEY_AGE_GROUP);
                final int ethnics_index = cursor.getColumnIndex(DatabaseHandler.KEY_ETHNICS);
                final int state_index = cursor.getColumnIndex(DatabaseHandler.KEY_STATE);
                final int local_id_index = cursor.getColumnIndex(DatabaseHandler.KEY_ID);
                do {
                    Person person = new Person();
                    person.setServerId(cursor.getInt(serverId_index));
                    person.setFilePath(cursor.getString(photoPath_index));
                    person.setLocalPath(cursor.getString(localPath_index));
                    person.setFirstName(cursor.getString(firstname_index));
                    person.setLastName(cursor.getString(lastname_index));
                    person.setCountry(cursor.getInt(country_index));
                    person.setGender(cursor.getInt(gender_index));
                    person.setAgeGroups(cursor.getInt(ageGroup_index));
                    person.setEthnics(cursor.getInt(ethnics_index));
                    person.setLocalId(cursor.getInt(local_id_index));
                    Person.State state;
                    // An unknown or empty state falls back to INVALID with a warning, as for
                    // pictures.
                    try {
                        state = Person.State.valueOf(cursor.getString(state_index));
                    } catch (Exception exception) {
                        Log.w(TAG, "State value not found: " + exception.getMessage());
                        state = Person.State.INVALID;
                    }
                    person.setState(state);
                    list.add(person);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    /** Retrieve all models that are not yet uploaded */
    public List<Person> getModelsToUpload() {
        // NEW models are the ones not yet uploaded.
        return getModels(Person.State.NEW);
    }

    public List<Integer> getModelsToUploadIds() {
        return getModelIds(getModelsCondition(Person.State.NEW));
    }

    /**
     * The id is compared without quotes, which matches the integer _id column directly.
     */
    public Person getModel(int id){
        List<Person> list = getModels(KEY_ID + " = " + id);
        if (list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }

    /**
     * Counts NEW models of the current client.
     */
    public boolean hasModelsToUpload(){
        return getModelsCount(Person.State.NEW) > 0;
    }

    public boolean hasModelsToSync(){
        return getModelsCount(Person.State.UPLOADED) > 0;
    }

    /**
     * USER STATS TABLE
     */

    public UserStats getUserStats(String username) {
        // Matches username or email case-insensitively and is not client-filtered; the same string
        // is bound to both placeholders.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(true, TABLE_USER_STATS, null, "username=? COLLATE NOCASE OR email=? COLLATE NOCASE",
                new String[]{String.valueOf(username), String.valueOf(username)}, null, null, null, null);
        // An empty UserStats comes back when nothing matches, never null.
        UserStats userStats = new UserStats();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final int index_username = cursor.getColumnIndex(DatabaseHandler.KEY_USERNAME);
                final int index_email = cursor.getColumnIndex(DatabaseHandler.KEY_EMAIL);
                final int index_firstname = cursor.getColumnIndex(DatabaseHandler.KEY_FIRSTNAME);
                final int index_uploads = cursor.getColumnIndex(DatabaseHandler.KEY_UPLOADS);
                final int index_sales = cursor.getColumnIndex(DatabaseHandler.KEY_SALES);
                final int index_earnings = cursor.getColumnIndex(DatabaseHandler.KEY_EARNINGS);
                final int index_show_buyer_promo = cursor.getColumnIndex(DatabaseHandler.KEY_SHOW_BUYER_PROMO);
                userStats.setUsername(cursor.getString(index_username));
                userStats.setEmail(cursor.getString(index_email));
                userStats.setFirstname(cursor.getString(index_firstname));
                userStats.setUploads(cursor.getInt(index_uploads));
                userStats.setSales(cursor.getInt(index_sales));
                userStats.setEarnings(cursor.getFloat(index_earnings));
                userStats.setShowBuyerPromo(cursor.getInt(index_show_buyer_promo) == 1);
            }
            cursor.close();
        }
        return userStats;
    }

    /**
     * Keeps one row per client: counts the client's rows and updates them when any exist,
     * otherwise inserts a row tagged with the client id.
     */
    public synchronized void updateUserStats(String username, String email, String firstname, int uploads, int sales, float earnings, boolean showBuyerPromo) {
        String clientId = App.getInstance().getPreferences().getClientId();
        if(TextUtils.isEmpty(clientId)){
            return;
        }
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put(KEY_USERNAME, username);
            cv.put(KEY_EMAIL, email);
            cv.put(KEY_FIRSTNAME, firstname);
            cv.put(KEY_UPLOADS, uploads);
            cv.put(KEY_SALES, sales);
            cv.put(KEY_EARNINGS, earnings);
            cv.put(KEY_SHOW_BUYER_PROMO, showBuyerPromo ? 1 : 0);
            String whereClause = String.format("%1$s = '%2$s'", KEY_CLIENT_ID, clientId);
            if(count(TABLE_USER_STATS, whereClause) > 0){
                db.update(TABLE_USER_STATS, cv, whereClause, null);
            }else {
                cv.put(KEY_CLIENT_ID, clientId);
                db.insert(TABLE_USER_STATS, null, cv);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * LocalBroadcastManager delivers only within this app's process; receivers read the table name
     * from EXTRA_UPDATED_TABLE.
     */
    public void notifyUpdates(String table){
        Intent intent = new Intent(ACTION_TABLE_UPDATED);
        intent.putExtra(EXTRA_UPDATED_TABLE, table);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
    }

    /**
     * UPLOAD ATTEMPTS
     */
    public List<UploadAttempt> getPictureUploadAttempts(Picture picture) {
        // Pictures without a positive local id have no stored attempts, so an empty list is
        // returned without querying.
        List<UploadAttempt> list = new ArrayList<UploadAttempt>();
        if (picture.getId() > 0) {
            SQLiteDatabase db = this.getReadableDatabase();
            // Not client-filtered, since the attempts table has no client column; newest attempts
            // come first.
            Cursor cursor = db.query(true, TABLE_UPLOAD_ATTEMPTS, null, KEY_UPLOAD_ATTEMPT_IMAGE_ID + "='" + picture.getId() + "'", null, null, null, KEY_UPLOAD_ATTEMPT_CREATED_AT + " DESC", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    final int index_id = cursor.getColumnIndex(KEY_ID);
                    final int index_status = cursor.getColumnIndex(KEY_UPLOAD_ATTEMPT_STATUS);
                    final int index_error_code = cursor.getColumnIndex(KEY_UPLOAD_ATTEMPT_ERROR_CODE);
                    final int index_file_path = cursor.getColumnIndex(KEY_UPLOAD_ATTEMPT_FILE_PATH);
                    final int index_created_at = cursor.getColumnIndex(KEY_UPLOAD_ATTEMPT_CREATED_AT);
                    final SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
                    do {
                        UploadAttempt attempt = new UploadAttempt();
                        attempt.setPicture(picture);
                        attempt.setId(cursor.getInt(index_id));
                        attempt.setStatus(cursor.getInt(index_status));
                        attempt.setErrorCode(cursor.getInt(index_error_code));
                        attempt.setFilePath(cursor.getString(index_file_path));
                        try {
                            Date createdAt = df.parse(cursor.getString(index_created_at));
                            attempt.setCreatedAt(createdAt);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        list.add(attempt);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        return list;
    }


    /**
     * Inserts when the attempt has no id, stamping the creation time and setting the new id and
     * date on the same object. With an id, it updates only if that row exists. Returns the passed
     * object, or null without a client id.
     */
    public synchronized UploadAttempt updateUploadAttempt(UploadAttempt attempt, String... columns) {
        String clientId = App.getInstance().getPreferences().getClientId();
        if(TextUtils.isEmpty(clientId)){
            return null;
        }
        // No columns means all four writable fields are stored.
        if(columns == null || columns.length == 0){
            columns = new String[] {
                    KEY_UPLOAD_ATTEMPT_IMAGE_ID,
                    KEY_UPLOAD_ATTEMPT_STATUS,
                    KEY_UPLOAD_ATTEMPT_ERROR_CODE,
                    KEY_UPLOAD_ATTEMPT_FILE_PATH
            };
        }
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            if (columns != null && columns.length > 0) { // update only the given columns
                for (String column_name : columns) {
                    if (column_name.equals(KEY_UPLOAD_ATTEMPT_IMAGE_ID)) {
                        cv.put(KEY_UPLOAD_ATTEMPT_IMAGE_ID, attempt.getPicture() != null ? attempt.getPicture().getId() : 0);
                    } else if (column_name.equals(KEY_UPLOAD_ATTEMPT_STATUS)) {
                        cv.put(KEY_UPLOAD_ATTEMPT_STATUS, attempt.getStatus());
                    } else if (column_name.equals(KEY_UPLOAD_ATTEMPT_ERROR_CODE)) {
                        cv.put(KEY_UPLOAD_ATTEMPT_ERROR_CODE, attempt.getErrorCode());
                    } else if (column_name.equals(KEY_UPLOAD_ATTEMPT_FILE_PATH)) {
                        cv.put(KEY_UPLOAD_ATTEMPT_FILE_PATH, attempt.getFilePath());
                    }
                }
            }
            // When the id is non-zero but no row has it, nothing is written and the transaction
            // still commits.
            if(attempt.getId() != 0) {
                String whereClause = String.format("%1$s = '%2$s'", KEY_ID, String.valueOf(attempt.getId()));
                // filterByClient is false because the attempts table has no client_id column to
                // filter on.
                if(count(TABLE_UPLOAD_ATTEMPTS, whereClause, false) > 0) { // update
                    db.update(TABLE_UPLOAD_ATTEMPTS, cv, whereClause, null);
                }
            } else { // create new
                // created_at is set here rather than left to the column default so the same Date
                // can be stored on the object.
                SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
                Date createdAt = new Date();
                cv.put(KEY_UPLOAD_ATTEMPT_CREATED_AT, df.format(createdAt));
                long id = db.insert(TABLE_UPLOAD_ATTEMPTS, null, cv);
                attempt.setId(id);
                attempt.setCreatedAt(createdAt);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return attempt;
    }

    /**
     * Removes every attempt of one picture; called when pictures are deleted or reset.
     */
    public void deletePictureUploadAttempts(int pictureId) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_UPLOAD_ATTEMPTS, String.format("%1$s = '%2$s'", KEY_UPLOAD_ATTEMPT_IMAGE_ID, pictureId), null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Counts the current client's pictures; 0 when no client id is set.
     */
    public boolean userHasLocalActivity(){
        return count(TABLE_IMAGES) > 0;
    }

    //region Push notifications

    public List<PushNotification> getPushNotifications() {
        List<PushNotification> notifications = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Oldest first by id, across all clients.
        Cursor cursor = db.query(true, TABLE_PUSH_NOTIFICATIONS, null, null, null, null, null, DatabaseHandler.KEY_ID + " ASC", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final int indexId = cursor.getColumnIndex(KEY_ID);
                final int indexNotification = cursor.getColumnIndex(KEY_PUSH_NOTIFICATIONS_NOTIFICATION);
                final int indexReceivedAt = cursor.getColumnIndex(KEY_PUSH_NOTIFICATIONS_RECEIVED_AT);
                final SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
                do {
                    // A row whose received_at does not parse is skipped; the loop continues with
                    // the next one.
                    try {
                        PushNotification notification = new PushNotification(cursor.getInt(indexId), cursor.getString(indexNotification), df.parse(cursor.getString(indexReceivedAt)));
                        notifications.add(notification);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return notifications;
    }

    /**
     * Stores the notification text with the current local time in DATE_FORMAT so
     * getPushNotifications can parse it back.
     */
    public void savePushNotification(String notification) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put(KEY_PUSH_NOTIFICATIONS_NOTIFICATION, notification);
            SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
            cv.put(KEY_PUSH_NOTIFICATIONS_RECEIVED_AT, df.format(new Date()));
            db.insert(TABLE_PUSH_NOTIFICATIONS, null, cv);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes one notification by local id; an unknown id deletes nothing.
     */
    public void deletePushNotification(int id) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_PUSH_NOTIFICATIONS, String.format("%1$s = '%2$s'", KEY_ID, id), null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    //endregion Push notifications
}
