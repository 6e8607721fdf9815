/*
 * Stores analytics log entries in an on-device SQLite database and hands them out in upload
 * batches. Each log row belongs to a log key in log_common_info, which holds that group's base
 * time. A row's absolute time is its own passing time plus that base time. loadNxLogInfo fills
 * three shared buffers, which getBulkLog, getLogIds and getBulkNxLogType then read, and deleteLog
 * removes rows by those ids. Separate tables keep per-type summary events, one summary begin time
 * and funnel names. The singleton must be obtained with getInstance and then connect must be
 * called before any query method, because every query runs on the connection that connect stores.
 */
package com.callalin.nexonanalyticssdk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.callalin.nexonanalyticssdk.exception.NxDatabaseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Singleton SQLiteOpenHelper holding one writable connection plus reusable buffers. The buffers
 * are instance fields, so the output of one load stays in them until it is drained by the getters.
 */
class NxDatabase extends SQLiteOpenHelper {
    /**
     * Used as the database file name given to SQLiteOpenHelper.
     */
    public static final String DATABASE_NAME = "nxlog";

    private static final String TABLE_NAME_LOG = "log";
    /**
     * The schema version passed to SQLiteOpenHelper; onUpgrade migrates from versions 1 and 2 to
     * this one.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String TABLE_NAME_LOG_COMMON_INFO = "log_common_info";
    private static final String TABLE_NAME_SUMMARY_INFO = "summary_info";
    private static final String TABLE_NAME_SUMMARY_SUB_INFO = "summary_sub_info";
    private static final String TABLE_NAME_FUNNELS = "funnels";

    private static final String COLUMN_CONTENTS = "contents";
    private static final String COLUMN_PASSINGTIME = "passing_time";
    private static final String COLUMN_LOGID = "log_id";
    private static final String COLUMN_BASETIME = "base_time";
    private static final String COLUMN_LOG_KEY = "log_key";
    private static final String COLUMN_TIMESYNC = "time_sync";
    private static final String COLUMN_LOG_TYPE = "log_type";
    private static final String COLUMN_SUMMARY_TYPE = "summary_type";
    private static final String COLUMN_IS_NXLOG_TYPE = "is_nxlog_type";
    private static final String COLUMN_SUMMARY_BEGIN_TIME = "summary_begin_time";
    private static final String COLUMN_FUNNEL_ID = "funnel_id";
    private static final String COLUMN_FUNNEL_NAME = "funnel_name";

    /**
     * Created lazily by getInstance; the Context from the first call is the one kept.
     */
    private static NxDatabase instance = null;

    interface JournalMode {
        String WAL = "WAL";
        String OFF = "OFF";
        String PERSIST = "PERSIST";
        String TRUNCATE = "TRUNCATE";

    }

    interface SyncLevel {
        int OFF = 0;
        int NORMAL = 1;
        int FULL = 2;
        int EXTRA = 3;
    }


    private final String QUERY_PRAGMA_SYNC = "PRAGMA " + "synchronous" + "=";
    private final String QUERY_PRAGMA_JOURNA = "PRAGMA " + "journal_mode" + "=";

    /**
     * Each log row points at a log_common_info row through log_key; passing_time is an offset that
     * is added to that key's base_time when the row is loaded.
     */
    private final String QUERY_CREATE_LOG_TABLE =
            "CREATE TABLE " + TABLE_NAME_LOG + "(" + COLUMN_LOGID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_CONTENTS + " TEXT, " + COLUMN_PASSINGTIME + " INTEGER, " + COLUMN_LOG_KEY + " INTEGER, " +
                    COLUMN_LOG_TYPE + " TEXT, " + COLUMN_IS_NXLOG_TYPE + " INTEGER, FOREIGN KEY(" + COLUMN_LOG_KEY + ") REFERENCES " + TABLE_NAME_LOG_COMMON_INFO + " (" + COLUMN_LOG_KEY + "));";

    /**
     * One row per log key, with an autoincremented key; time_sync starts at 0 until
     * updateBaseTimeAndTimeSync sets it.
     */
    private final String QUERY_CREATE_LOG_COMMON_INFO_TABLE =
            "CREATE TABLE " + TABLE_NAME_LOG_COMMON_INFO + "(" + COLUMN_LOG_KEY + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_BASETIME + " INTEGER, " + COLUMN_TIMESYNC + " INTEGER DEFAULT 0)";

    /**
     * One row per summary event with no key of its own; popSummaryInfo counts the rows by type and
     * then deletes them.
     */
    private final String QUERY_CREATE_SUMMARY_INFO_TABLE = "CREATE TABLE " + TABLE_NAME_SUMMARY_INFO + "(" +
            COLUMN_LOG_TYPE + " TEXT, " + COLUMN_SUMMARY_TYPE + " INTEGER );";

    /**
     * Holds a single begin time, which is read and updated through rowid 1.
     */
    private final String QUERY_CREATE_SUMMARY_SUB_INFO_TABLE = "CREATE TABLE " + TABLE_NAME_SUMMARY_SUB_INFO + "(" +
            COLUMN_SUMMARY_BEGIN_TIME + " INTEGER );";

    private final String QUERY_CREATE_FUNNELS_TABLE = "CREATE TABLE " + TABLE_NAME_FUNNELS + " ( "
            + COLUMN_FUNNEL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_FUNNEL_NAME + " TEXT  );";

    /**
     * The %d placeholders in these templates are filled with String.format(Locale.US, ...) so
     * digits are always ASCII.
     */
    private final String QUERY_SELECT_BASETIME = "SELECT base_time FROM log_common_info WHERE log_key = %d ";

    private final String QUERY_SELECT_FUNNEL_NAMES =
            "SELECT " + COLUMN_FUNNEL_NAME + " FROM " + TABLE_NAME_FUNNELS;
    private final String QUERY_SELECT_COUNT = "SELECT COUNT(" + COLUMN_LOGID + ") FROM log";
    /**
     * Lowest log key (oldest group).
     */
    private final String QUERY_SELECT_LOG_KEY =
            "SELECT " + COLUMN_LOG_KEY + " FROM " + TABLE_NAME_LOG_COMMON_INFO + " ORDER BY " + COLUMN_LOG_KEY + " ASC LIMIT 1;";
    /**
     * Highest log key (most recently created group).
     */
    private final String QUERY_SELECT_LAST_LOG_KEY =
            "SELECT " + COLUMN_LOG_KEY + " FROM " + TABLE_NAME_LOG_COMMON_INFO + " ORDER BY " + COLUMN_LOG_KEY + " DESC LIMIT 1";

    /**
     * Used by getLogToDelete to fetch up to %d rows with their id, type and NxLog flag.
     */
    private final String QUERY_SELECT_LOG_INFO_WITH_LIMIT =
            "SELECT " + COLUMN_LOGID + ", " + COLUMN_LOG_TYPE + ", " + COLUMN_IS_NXLOG_TYPE + " FROM " + TABLE_NAME_LOG + " LIMIT %d;";

    /**
     * Joins each log row of a single key to its common info, ordered by log_id ascending and
     * capped by %d rows; loadNxLogInfo reads columns 0 to 6 in exactly this select order.
     */
    private final String QUERY_SELECT_LOG =
            "SELECT " + TABLE_NAME_LOG + "." + COLUMN_LOGID + ", " + TABLE_NAME_LOG + "." + COLUMN_CONTENTS + ", " + TABLE_NAME_LOG + "." + COLUMN_PASSINGTIME + ", " +
                    TABLE_NAME_LOG + "." + COLUMN_LOG_TYPE + ", " + TABLE_NAME_LOG + "." + COLUMN_IS_NXLOG_TYPE + ", " + TABLE_NAME_LOG_COMMON_INFO + "." + COLUMN_BASETIME + ", " + TABLE_NAME_LOG_COMMON_INFO + "." + COLUMN_TIMESYNC + " FROM " + TABLE_NAME_LOG +
                    " INNER JOIN " + TABLE_NAME_LOG_COMMON_INFO + " ON " + TABLE_NAME_LOG + "." + COLUMN_LOG_KEY + " = " +
                    TABLE_NAME_LOG_COMMON_INFO + "." + COLUMN_LOG_KEY + " WHERE " + TABLE_NAME_LOG_COMMON_INFO + "." + COLUMN_LOG_KEY + " = %d ORDER BY " + TABLE_NAME_LOG + "." + COLUMN_LOGID + " ASC LIMIT %d ;";

    private final String QUERY_SELECT_SUMMARY_INFO = "SELECT " + COLUMN_LOG_TYPE + ", " + COLUMN_SUMMARY_TYPE + " FROM " + TABLE_NAME_SUMMARY_INFO;

    /**
     * Reads the single begin-time row kept at rowid 1.
     */
    private final String QUERY_SELECT_SUMMARY_BEGIN_TIME = "SELECT " + COLUMN_SUMMARY_BEGIN_TIME + " FROM " + TABLE_NAME_SUMMARY_SUB_INFO + " WHERE ROWID = 1";

    /**
     * String values go inside '%s' literals, so every caller passes them through escapeQuote
     * first.
     */
    private final String QUERY_INSERT_FUNNEL_NAME =
            "INSERT INTO " + TABLE_NAME_FUNNELS + " ( " + COLUMN_FUNNEL_NAME + " ) VALUES ( '%s' )";

    private final String QUERY_INSERT_COMMON_BASE_TIME_VALUE =
            "INSERT INTO " + TABLE_NAME_LOG_COMMON_INFO + " ( " + COLUMN_BASETIME + ") VALUES ( %d );";

    private final String QUERY_INSERT_LOG =
            "INSERT INTO " + TABLE_NAME_LOG + " ( " + COLUMN_CONTENTS + ", " + COLUMN_PASSINGTIME + ", " + COLUMN_LOG_KEY
                    + ", " + COLUMN_LOG_TYPE + ", " + COLUMN_IS_NXLOG_TYPE + ") VALUES ( '%s', %d, %d, '%s', %d );";

    private final String QUERY_INSERT_SUMMARY_INFO = "INSERT INTO " + TABLE_NAME_SUMMARY_INFO + " ( " +
            COLUMN_LOG_TYPE + ", " + COLUMN_SUMMARY_TYPE + " ) VALUES ( '%s', %d )";

    private final String QUERY_INSERT_SUMMARY_BEGIN_TIME = "INSERT INTO " + TABLE_NAME_SUMMARY_SUB_INFO + " ( " +
            COLUMN_SUMMARY_BEGIN_TIME + " ) VALUES ( %d )";

    /**
     * %s receives comma-separated tuples such as ('a',2),('b',2). No column list is given, so the
     * tuple order must match summary_info's column order: log_type, then summary_type.
     */
    private final String QUERY_INSERT_BULK_SUMMARY_INFO = "INSERT INTO " + TABLE_NAME_SUMMARY_INFO + " VALUES %s;";


    private final String QUERY_UPDATE_BASETIME_TIMESYNC
            = "UPDATE " + TABLE_NAME_LOG_COMMON_INFO
            + " SET " + COLUMN_BASETIME + " = %d, " + COLUMN_TIMESYNC + " = %d  WHERE " + COLUMN_LOG_KEY + " = %d;";

    private final String QUERY_UPDATE_SUMMARY_BEGIN_TIME = "UPDATE " + TABLE_NAME_SUMMARY_SUB_INFO + " SET " +
            COLUMN_SUMMARY_BEGIN_TIME + " = %d WHERE rowid = 1";

    private final String QUERY_DELETE_SUMMARY_INFO =
            "DELETE FROM " + TABLE_NAME_SUMMARY_INFO;

    /**
     * Bare WHERE clauses handed to SQLiteDatabase.delete with no bind arguments.
     */
    private final String QUERY_DELETE_LOG_COMMON_WHERE_LOG_KEY = COLUMN_LOG_KEY + " = %d";

    /**
     * The %s is filled with a comma-separated id list such as "5,6,7 ", which produces log_id IN (
     * 5,6,7  ).
     */
    private final String QUERY_DELETE_LOG_WHERE_SELECTED_LOGID = COLUMN_LOGID + " IN ( %s )";

    /**
     * Comma-separated log ids of the last load; getLogIds drains it.
     */
    private StringBuilder logIdCounterBuilder = new StringBuilder(2048);
    /**
     * Array text built from loaded log contents; getBulkLog drains it.
     */
    private StringBuilder logContentBuilder = new StringBuilder(40960);
    /**
     * Type entries of loaded rows whose NxLog flag is 1; it is replaced on the next non-empty
     * load.
     */
    private ArrayList<NxDatabaseLogData> loadedNxLogType = new ArrayList<>();

    private SQLiteDatabase dbConnection = null;

    /**
     * Defaults to 1000; this class only stores it and returns it.
     */
    private int storageLimitCount = 1000;


    private NxDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Not synchronized; it creates the instance on first use and returns the same object
     * afterwards.
     */
    public static NxDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new NxDatabase(context);
        }

        return instance;
    }

    public int getStorageLimitCount() {
        return storageLimitCount;
    }

    /**
     * Zero or negative values are ignored, so the limit is always positive.
     */
    public void setStorageLimitCount(int storageLimitCount) {
        if (storageLimitCount > 0) {
            this.storageLimitCount = storageLimitCount;
        }
    }

    /**
     * getWritableDatabase opens the file and, as needed, runs onConfigure, then onCreate or
     * onUpgrade. The connection it returns is kept for every later query; any failure is logged
     * and rethrown as NxDatabaseException.
     */
    public void connect() throws NxDatabaseException {
        try {
            dbConnection = getWritableDatabase();
        } catch (Exception exception) {
            NxLogcat.e("DB connection Exception :" + exception.toString());
            throw new NxExceptionManager().createNxDatabaseException(exception);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite
     * .SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // log_common_info is created before log because log declares a foreign key that references
        // it.
        db.execSQL(QUERY_CREATE_LOG_COMMON_INFO_TABLE);
        db.execSQL(QUERY_CREATE_LOG_TABLE);
        db.execSQL(QUERY_CREATE_SUMMARY_INFO_TABLE);
        db.execSQL(QUERY_CREATE_SUMMARY_SUB_INFO_TABLE);
        db.execSQL(QUERY_CREATE_FUNNELS_TABLE);
    }


    /* (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onConfigure(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        // The default journal mode for SQLite is DELETE
        setJournalMode(db, JournalMode.OFF);
        // Synchronous OFF lets SQLite continue without waiting for writes to reach storage;
        // onConfigure runs on every open, before onCreate or onUpgrade.
        setSynchronous(db, SyncLevel.OFF);
    }


    /**
     * @param db
     * @param oldVersion Older version DB.
     * @param newVersion Current version DB.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Migrations run without any transaction handling of their own here.
        NxLogcat.d("Old DB Version : " + oldVersion + ", Current DB version : " + DATABASE_VERSION);

        // The cases do not fall through, so each case calls every later migration step itself.
        // From 1 it runs addSummaryDB then addFunnelDB; from 2 it runs only addFunnelDB.
        if (oldVersion < DATABASE_VERSION) {
            switch (oldVersion) {
                case 1:
                    addSummaryDB(db);
                    addFunnelDB(db);
                    break;
                case 2:
                    addFunnelDB(db);
                    break;
            }
        }
    }


    /**
     * Add columns and tables for making summary log.
     *
     * @param db
     */
    public void addSummaryDB(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            // Looks up summary_info in sqlite_master to find out whether the summary migration has
            // already been applied.
            String query = String.format("SELECT name FROM sqlite_master WHERE type='table' AND name ='%s'", TABLE_NAME_SUMMARY_INFO);
            cursor = db.rawQuery(query, null);
            cursor.moveToFirst();
            // A row exists, so the table is already present; returning here keeps the ALTER
            // statements from adding duplicate columns.
            if (cursor.isAfterLast() == false) {
                return;
            }

            // Adds the two columns a version-1 log table lacks; the inserts and QUERY_SELECT_LOG
            // both reference them.
            db.execSQL("ALTER TABLE " + TABLE_NAME_LOG + " ADD COLUMN " + COLUMN_LOG_TYPE + " TEXT ");
            db.execSQL("ALTER TABLE " + TABLE_NAME_LOG + " ADD COLUMN " + COLUMN_IS_NXLOG_TYPE + " INTEGER ");

            db.execSQL(QUERY_CREATE_SUMMARY_INFO_TABLE);
            db.execSQL(QUERY_CREATE_SUMMARY_SUB_INFO_TABLE);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Add a table for the funnel feature.
     *
     * @param db
     */
    public void addFunnelDB(SQLiteDatabase db) {
        // Plain CREATE TABLE without IF NOT EXISTS, so this throws if the funnels table already
        // exists.
        db.execSQL(QUERY_CREATE_FUNNELS_TABLE);
    }

    /**
     * Set journal mode in database
     *
     * @param db
     * @param mode {@link JournalMode}
     */
    public void setJournalMode(SQLiteDatabase db, String mode) {
        Cursor cursor = null;
        String query = QUERY_PRAGMA_JOURNA + mode;

        try {
            cursor = db.rawQuery(query, null);
            cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Set synchronous mode in database
     *
     * @param db
     * @param syncLevel Sqlite synchronous level >= SyncLevel.OFF && <= SyncLevel.EXTRA.
     */
    public void setSynchronous(SQLiteDatabase db, int syncLevel) {
        // Out-of-range levels are logged and skipped rather than sent to SQLite.
        if (syncLevel < SyncLevel.OFF || syncLevel > SyncLevel.EXTRA) {
            NxLogcat.w("Sqlite Sync level Out of range.");
            return;
        }

        String query = QUERY_PRAGMA_SYNC + syncLevel;
        db.execSQL(query);
    }


    /**
     * Execute Sql Query
     *
     * @param formattedQuery
     */
    private void executeSqlQuery(String formattedQuery) throws NxDatabaseException {
        // Runs a statement on the stored connection. On any failure it logs the query text and
        // rethrows the error wrapped as NxDatabaseException.
        try {
            dbConnection.execSQL(formattedQuery);
        } catch (Exception exception) {
            NxLogcat.e("Exception " + exception.toString() + ", Query : " + formattedQuery);
            throw new NxExceptionManager().createNxDatabaseException(exception);
        }

    }

    /**
     * @param formattedQuery
     * @return Cursor queried
     * @throws Exception
     */
    private Cursor executeSqlQueryForCursor(String formattedQuery) throws Exception {
        // Returns an open cursor that the caller must close; every caller here closes it in a
        // finally block.
        return dbConnection.rawQuery(formattedQuery, null);
    }

    /**
     * Escape single quotes so the value can be placed inside a quoted SQL literal.
     *
     * @param value
     * @return escaped value, or null when value is null
     */
    private static String escapeQuote(String value) {
        // Doubles each single quote so the value stays inside its SQL literal, for example it's
        // becomes it''s; null passes through and is formatted as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Query base time by log key
     *
     * @param currentLogKey
     * @return base time
     */
    public long getBaseTime(long currentLogKey) throws NxDatabaseException {
        // Returns the base_time stored for the key, or 0 when no row has that key.
        long baseTime = 0L;
        Cursor cursor = null;
        String formattedQuery = String.format(Locale.US, QUERY_SELECT_BASETIME, currentLogKey);
        try {
            cursor = executeSqlQueryForCursor(formattedQuery);
            cursor.moveToFirst();
            baseTime = (cursor.isAfterLast()) ? 0 : cursor.getLong(0);
        } catch (Exception exception) {
            NxLogcat.e("Exception : " + exception.toString() + ", Query : " + formattedQuery);
            throw new NxExceptionManager().createNxDatabaseException(exception);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return baseTime;
    }

    /**
     * Query latest log key
     *
     * @return latest log key
     */
    public long getLatestLogKey() throws NxDatabaseException {
        // Returns the highest log key, or 0 when log_common_info is empty; the local named
        // baseTime holds that key.
        String formattedQuery = QUERY_SELECT_LAST_LOG_KEY;
        long baseTime = 0L;
        Cursor cursor = null;
        try {
            cursor = executeSqlQueryForCursor(formattedQuery);
            cursor.moveToFirst();
            baseTime = (cursor.isAfterLast()) ? 0 : cursor.getLong(0);
        } catch (Exception exception) {
            NxLogcat.e("Exception : " + exception.toString() + ", Query : " + formattedQuery);
            throw new NxExceptionManager().createNxDatabaseException(exception);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return baseTime;
    }

    /**
     * Query oldest log key
     *
     * @return log key
     */
    public long getOldestLogKey() throws NxDatabaseException {
        // Returns the lowest log key, or 0 when the table is empty.
        long oldestLogKey = 0L;
        Cursor cursor = null;
        String formattedQuery = QUERY_SELECT_LOG_KEY;
        try {
            cursor = executeSqlQueryForCursor(formattedQuery);
            cursor.moveToFirst();
            oldestLogKey = (cursor.isAfterLast()) ? 0 : cursor.getInt(0);
        } catch (Exception exception) {
            throw new NxExceptionManager().createNxDatabaseException(exception);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return oldestLogKey;
    }

    /**
     * Query log count
     *
     * @return number of log
     */
    public int getLogCount() throws NxDatabaseException {
        // Returns the number of rows in log; COUNT always yields one row, so the 0 branch only
        // guards an empty cursor.
        Cursor cursor = null;
        String formattedQuery = QUERY_SELECT_COUNT;
        int logCounter = 0;
        try {
            cursor = executeSqlQueryForCursor(formattedQuery);
            cursor.moveToFirst();
            logCounter = (cursor.isAfterLast()) ? 0 : cursor.getInt(0);
        } catch (Exception exception) {
            throw new NxExceptionManager().createNxDatabaseException(exception);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return logCounter;
    }

    /**
     * Get the queried log. It can be NxLog Message or Device Info.
     * It doesn't matter.
     *
     * @return All collected log
     */
    public String getBulkLog() {
        // Returns the accumulated array text and empties the buffer, so a second call returns an
        // empty string.
        String bulkLog = logContentBuilder.toString();
        logContentBuilder.setLength(0);
        return bulkLog;
    }

    /**
     * Get the queried log's NxLog Type. if it's Device Info, it will be excluded
     *
     * @return All collected log' NxLog Type {@link NxDatabaseLogData}
     */
    public List<NxDatabaseLogData> getBulkNxLogType() {
        // Returns the live list rather than a copy, so its contents change when the next non-empty
        // load clears and refills it.
        return loadedNxLogType;
    }

    /**
     * Final SQL-updated log id factor
     *
     * @return All log Ids
     */
    public String getLogIds() {
        // Returns the id list, whose last character is a space, and empties the buffer.
        String logIds = logIdCounterBuilder.toString();
        logIdCounterBuilder.setLength(0);
        return logIds;
    }

    /**
     * Insert a base time value via query
     *
     * @param baseTime
     */
    public void insertBaseTimeAndCreateLogKey(long baseTime) throws NxDatabaseException {
        // Inserting only base_time makes SQLite assign a new autoincremented log_key, which
        // callers can then read with getLatestLogKey.
        String formattedQuery = String.format(Locale.US, QUERY_INSERT_COMMON_BASE_TIME_VALUE, baseTime);
        executeSqlQuery(formattedQuery);
    }

    /**
     * Insert generated log via query
     *
     * @param logContents
     * @param currentLogKey
     * @param passingTime
     * @param isNxLogType
     * @throws NxDatabaseException
     */
    public void insertLog(String logContents, long currentLogKey, long passingTime, String type, boolean isNxLogType) throws NxDatabaseException {
        // passingTime is stored as an offset from the key's base time, and the boolean flag is
        // stored as 1 or 0.
        String formattedQuery = String.format(Locale.US, QUERY_INSERT_LOG, escapeQuote(logContents), passingTime, currentLogKey, escapeQuote(type), isNxLogType ? 1 : 0);
        executeSqlQuery(formattedQuery);
    }

    /**
     * Update basetime & time sync with log key
     *
     * @param baseTime
     * @param timeSync
     * @param currentLogKey
     * @throws NxDatabaseException
     */
    public void updateBaseTimeAndTimeSync(long baseTime, boolean timeSync, long currentLogKey) throws NxDatabaseException {
        // Rewrites the base time for one key, so every row under that key shifts on its next load;
        // the flag is stored as 1 or 0.
        String query = String.format(Locale.US, QUERY_UPDATE_BASETIME_TIMESYNC, baseTime, timeSync ? 1 : 0, currentLogKey);
        executeSqlQuery(query);
    }

    /**
     * Load Nx Logs and fill the specific blank, contents and specific log ids via query selection
     *
     * @param seekLogKey
     * @param perUploadSize
     * @return Total number of log
     */
    public int loadNxLogInfo(long seekLogKey, int perUploadSize) throws NxDatabaseException {

        // Loads up to perUploadSize rows of a single key into the shared buffers and returns how
        // many rows were read.
        String formattedQuery = String.format(Locale.US, QUERY_SELECT_LOG, seekLogKey, perUploadSize);
        Cursor cursor = null;
        try {
            cursor = executeSqlQueryForCursor(formattedQuery);
            cursor.moveToFirst();


            // With no rows it returns 0 before touching any buffer, so earlier loaded ids and
            // types stay as they were.
            int count = cursor.getCount();
            if (count == 0) {
                return 0;
            }

            // Ids and types are reset here, but logContentBuilder is not. Any text not yet drained
            // by getBulkLog stays in front of the new '['.
            loadedNxLogType.clear();
            logIdCounterBuilder.setLength(0);

            logContentBuilder.append("[");

            while (cursor.isAfterLast() == false) {
                long logId = cursor.getLong(0);
                String logContents = cursor.getString(1);
                long passingTime = cursor.getLong(2);
                String logType = cursor.getString(3);
                int isNxLog = cursor.getInt(4);
                long baseTime = cursor.getLong(5);
                boolean timeSync = false;
                int valTimeSync = cursor.getInt(6);
                if (valTimeSync == 1) {
                    timeSync = true;
                }


                // Records where this entry begins so fillInLogContents receives only its offset.
                // The time it passes is passingTime plus baseTime: with base 1000 and passing 250,
                // it passes 1250.
                int startPos = logContentBuilder.length();

                logContentBuilder.append(logContents);
                NxLogCreator.fillInLogContents(startPos, logContentBuilder, passingTime + baseTime, timeSync);

                logContentBuilder.append(",");
                // The ids build up as "5,6,7," across iterations.
                logIdCounterBuilder.append(logId + ",");

                // Only rows flagged 1 are recorded for getBulkNxLogType; other rows are still
                // included in the content and id buffers.
                if (isNxLog == 1) {
                    NxDatabaseLogData logData = new NxDatabaseLogData();
                    logData.setNxlogFlag(isNxLog);
                    logData.setLogType(logType);
                    loadedNxLogType.add(logData);
                }

                cursor.moveToNext();
            }

            // Replaces the trailing comma: "5,6,7," becomes "5,6,7 ", which fits the IN ( %s )
            // clause used by deleteLog.
            logIdCounterBuilder.setCharAt(logIdCounterBuilder.length() - 1, ' ');

            // Closes the array over the last comma: "[a,b," becomes "[a,b]". Because count is
            // greater than 0, at least one comma is always there.
            logContentBuilder.setCharAt(logContentBuilder.length() - 1, ']');

            return count;
        } catch (Exception exception) {
            throw new NxExceptionManager().createNxDatabaseException(exception);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Delete sql query
     *
     * @param tableName
     * @return number of deleted rows
     */
    public int deleteSqlQuery(String tableName, String deleteQuery) throws NxDatabaseException {
        // Passes the clause with no bind arguments and returns the number of rows SQLite reports
        // deleted.
        int affectedRow;
        try {
            affectedRow = dbConnection.delete(tableName, deleteQuery, null);
        } catch (Exception exception) {
            NxLogcat.e("Exception " + exception.toString());
            throw new NxExceptionManager().createNxDatabaseException(exception);
        }
        return affectedRow;
    }

    /**
     * Delete a specific log key in `log_common_info` table by log key <br>
     *
     * @param logKey
     * @return true if exactly one row was deleted
     */
    public boolean deleteLogKey(long logKey) throws NxDatabaseException {
        // Reports true only when exactly one common-info row was removed; the log rows under that
        // key are not touched here.
        String formattedQuery = String.format(Locale.US, QUERY_DELETE_LOG_COMMON_WHERE_LOG_KEY, logKey);
        return (deleteSqlQuery(TABLE_NAME_LOG_COMMON_INFO, formattedQuery) == 1);
    }

    /**
     * Delete specific logs in `log` table by query selection
     *
     * @param logDelete
     * @return {@link NxDatabase#deleteLog(String)}
     */
    public int deleteLog(List<NxDatabaseLogData> logDelete) throws NxDatabaseException {
        // Builds an id list from the entries' log ids and deletes those rows. The list must hold
        // at least one entry, because the last character is overwritten.
        Iterator<NxDatabaseLogData> itr = logDelete.iterator();
        StringBuilder builder = new StringBuilder();

        while (itr.hasNext()) {
            NxDatabaseLogData logData = itr.next();
            long logId = logData.getLogId();
            builder.append(logId + ",");
        }

        // Trailing comma becomes a space, for example "3,4," becomes "3,4 ".
        builder.setCharAt(builder.length() - 1, ' ');

        return deleteLog(builder.toString());
    }

    /**
     * Delete specified id of log in `log` table by query selection
     *
     * @param logIds
     */
    public int deleteLog(String logIds) throws NxDatabaseException {

        // The ids are inserted as text, so the argument must already be a comma-separated list of
        // numbers.
        String formattedQuery = String.format(QUERY_DELETE_LOG_WHERE_SELECTED_LOGID, logIds);
        return deleteSqlQuery(TABLE_NAME_LOG, formattedQuery);
    }

    /**
     * Insert a summary record for a log type
     *
     * @param logType
     * @param summaryType
     */
    public void insertSummaryInfo(String logType, int summaryType) throws NxDatabaseException {
        // Records one summary event for a log type; summaryType follows the 1 to 4 coding that
        // popSummaryInfo counts.
        String query = String.format(Locale.US, QUERY_INSERT_SUMMARY_INFO, escapeQuote(logType), summaryType);
        executeSqlQuery(query);
    }


    /**
     * Get logs that should be considered as deleting
     *
     * @param maxDeleteNow
     */
    public List<NxDatabaseLogData> getLogToDelete(int maxDeleteNow) throws NxDatabaseException {
        // Returns up to maxDeleteNow rows with their id, type and flag, or an empty list when log
        // is empty.
        String formattedQuery = String.format(Locale.US, QUERY_SELECT_LOG_INFO_WITH_LIMIT, maxDeleteNow);
        Cursor cursor = null;
        try {
            cursor = executeSqlQueryForCursor(formattedQuery);
            cursor.moveToFirst();

            List<NxDatabaseLogData> deleteList = new ArrayList<NxDatabaseLogData>();

            while (cursor.isAfterLast() == false) {
                NxDatabaseLogData logData = new NxDatabaseLogData();
                logData.setLogId(cursor.getLong(0));
                logData.setLogType(cursor.getString(1));
                logData.setNxlogFlag(cursor.getInt(2));

                deleteList.add(logData);
                cursor.moveToNext();
            }

            return deleteList;

        } catch (Exception exception) {
            NxLogcat.e("Exception : " + exception.toString() + ", Query : " + formattedQuery);
            throw new NxExceptionManager().createNxDatabaseException(exception);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the stored begin time, or 0 when the rowid 1 row does not exist yet.
     */
    public long getSummaryBeginTime() throws NxDatabaseException {
        Cursor cursor = null;
        long summaryBeginTime = 0L;

        String query = QUERY_SELECT_SUMMARY_BEGIN_TIME;

        try {
            cursor = executeSqlQueryForCursor(query);
            cursor.moveToFirst();
            summaryBeginTime = (cursor.isAfterLast()) ? 0 : cursor.getLong(0);
        } catch (Exception exception) {
            NxLogcat.e("Exception : " + exception.toString() + query);
            throw new NxExceptionManager().createNxDatabaseException(exception);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return summaryBeginTime;
    }

    /**
     * Returns every stored funnel name in the order the query yields them, or an empty list when
     * there are none.
     */
    public List<String> loadFunnelNames() throws NxDatabaseException {
        Cursor cursor = null;
        String formattedQuery = QUERY_SELECT_FUNNEL_NAMES;

        try {
            cursor = executeSqlQueryForCursor(formattedQuery);
            cursor.moveToFirst();

            List<String> list = new ArrayList<>();

            while (cursor.isAfterLast() == false) {
                String funnelName = cursor.getString(0);
                list.add(funnelName);
                cursor.moveToNext();
            }

            return list;
        } catch (Exception exception) {
            NxLogcat.e("Exception : " + exception.toString() + ", Query : " + formattedQuery);
            throw new NxExceptionManager().createNxDatabaseException(exception);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Updates only rowid 1, so nothing changes until insertSummaryBeginTime has created that row.
     */
    public void updateSummaryBeginTime(long newBeginTime) throws NxDatabaseException {
        String query = String.format(Locale.US, QUERY_UPDATE_SUMMARY_BEGIN_TIME, newBeginTime);
        executeSqlQuery(query);
    }

    /**
     * The name is escaped before being placed inside the quoted literal.
     */
    public void insertFunnelName(String funnelName) throws NxDatabaseException {
        String insertQuery = String.format(QUERY_INSERT_FUNNEL_NAME, escapeQuote(funnelName));
        executeSqlQuery(insertQuery);
    }

    /**
     * Creates the single begin-time row that getSummaryBeginTime and updateSummaryBeginTime
     * address as rowid 1.
     */
    public void insertSummaryBeginTime(long currentTime) throws NxDatabaseException {
        String query = String.format(Locale.US, QUERY_INSERT_SUMMARY_BEGIN_TIME, currentTime);
        executeSqlQuery(query);
    }

    /**
     * Writes one summary row per entry flagged 1, batching at most 500 tuples into each INSERT
     * statement; entries with other flags are skipped.
     */
    public void insertBulkSummaryInfo(List<NxDatabaseLogData> insertList, int summaryType) throws NxDatabaseException {
        if (insertList.size() == 0) {
            return;
        }

        final int BULK_INSERT_LOG_COUNT = 500;
        int count = 0;
        StringBuilder insertQueryBuilder = new StringBuilder();

        for (Iterator<NxDatabaseLogData> iter = insertList.iterator(); iter.hasNext(); ) {
            NxDatabaseLogData logData = iter.next();

            if (logData.getNxlogFlag() == 1) {
                String insertMaterial = escapeQuote(logData.getLogType());
                insertQueryBuilder.append("('" + insertMaterial + "'," + summaryType + "),");

                count++;

                // Flushes a full batch and restarts the count. For 1200 flagged entries this runs
                // statements of 500 and 500, then the final 200 below.
                if (count >= BULK_INSERT_LOG_COUNT) {
                    insertQueryBuilder.setCharAt(insertQueryBuilder.length() - 1, ' ');

                    String formattedQuery = String.format(QUERY_INSERT_BULK_SUMMARY_INFO, insertQueryBuilder.toString());

                    executeSqlQuery(formattedQuery);

                    insertQueryBuilder.setLength(0);
                    NxLogcat.i("Do insert Bulk Summary Log .. " + BULK_INSERT_LOG_COUNT + " count upper, dataCnt : " + count);

                    count = 0;
                }
            }
        }

        NxLogcat.i("Bulk insert dataCnt : " + count);

        // Sends the remaining partial batch; when no entry is flagged, count stays 0 and no
        // statement runs.
        if (count != 0) {
            insertQueryBuilder.setCharAt(insertQueryBuilder.length() - 1, ' ');
            String formattedQuery = String.format(QUERY_INSERT_BULK_SUMMARY_INFO, insertQueryBuilder.toString());
            executeSqlQuery(formattedQuery);
        }
    }

    /**
     * Counts summary rows per type and status, then deletes them all. Both steps run in one
     * transaction, so only the counted rows are removed.
     */
    public Map<String, Object> popSummaryInfo() throws NxDatabaseException {
        Map<String, Integer> failedSummary = new HashMap<>();
        Map<String, Integer> requestSummary = new HashMap<>();
        Map<String, Integer> sentSummary = new HashMap<>();
        Map<String, Integer> deletedSummary = new HashMap<>();

        int failedTotalValue = 0;
        int requestedTotalValue = 0;
        int sentTotalValue = 0;
        int deletedTotalValue = 0;
        String queryToGetSummaryInfo = QUERY_SELECT_SUMMARY_INFO;

        Cursor cursor = null;

        try {
            dbConnection.beginTransaction();

            cursor = executeSqlQueryForCursor(queryToGetSummaryInfo);
            cursor.moveToFirst();

            while (cursor.isAfterLast() == false) {
                String logType = cursor.getString(0);
                int summaryType = cursor.getInt(1);
                // 1: failed, 2: requested, 3: sent, 4: deleted
                switch (summaryType) {
                    case 1:
                        // Increments the type's count and the status total. Three rows ("a", 1)
                        // give failedSummary {a=3} and a failed total of 3. Rows with a code
                        // outside 1 to 4 are not counted but are still deleted below.
                        failedSummary.put(logType, (failedSummary.containsKey(logType) ? failedSummary.get(logType) : 0) + 1);
                        failedTotalValue++;
                        break;
                    case 2:
                        requestSummary.put(logType, (requestSummary.containsKey(logType) ? requestSummary.get(logType) : 0) + 1);
                        requestedTotalValue++;
                        break;
                    case 3:
                        sentSummary.put(logType, (sentSummary.containsKey(logType) ? sentSummary.get(logType) : 0) + 1);
                        sentTotalValue++;
                        break;
                    case 4:
                        deletedSummary.put(logType, (deletedSummary.containsKey(logType) ? deletedSummary.get(logType) : 0) + 1);
                        deletedTotalValue++;
                        break;
                }
                cursor.moveToNext();
            }

            // The delete runs on the same connection inside the open transaction, so if it fails
            // the transaction is rolled back and the counted rows remain.
            executeSqlQuery(QUERY_DELETE_SUMMARY_INFO);

            dbConnection.setTransactionSuccessful();
        } catch (Exception exception) {
            NxLogcat.e("Exception : " + exception.getMessage());
            throw new NxExceptionManager().createNxDatabaseException(exception);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            // Without a preceding setTransactionSuccessful, endTransaction rolls back; errors here
            // are only logged, so the original exception still propagates.
            try {
                dbConnection.endTransaction();
            } catch (Exception exception) {
                NxLogcat.e("Transaction Exception : " + exception.toString());
            }
        }

        Map<String, Object> entitySummary = new HashMap<>();
        checkAndSetSummary(failedSummary, entitySummary, "failed_messages", failedTotalValue);
        checkAndSetSummary(requestSummary, entitySummary, "requested_messages", requestedTotalValue);
        checkAndSetSummary(sentSummary, entitySummary, "sent_messages", sentTotalValue);
        checkAndSetSummary(deletedSummary, entitySummary, "deleted_messages", deletedTotalValue);

        // Returns null rather than an empty map when no status had any rows.
        entitySummary = (entitySummary.isEmpty()) ? null : entitySummary;
        return entitySummary;
    }

    /**
     * For a non-empty map, it adds a list of {typename, count} entries plus a closing {typename
     * "total", count typeTotalValue} under summaryMessage. With {a=2, b=1} and total 3 it yields
     * three entries; an empty map adds nothing.
     */
    public void checkAndSetSummary(Map<String, Integer> checkSummary, Map<String, Object> entitySummary, String summaryMessage, int typeTotalValue) {
        if (!checkSummary.isEmpty()) {
            ArrayList<Map<String, Object>> summaryArray = new ArrayList<>();
            Set<String> keys = checkSummary.keySet();

            for (String typeName : keys) {
                int count = checkSummary.get(typeName);
                Map<String, Object> body = new HashMap<String, Object>();
                body.put("typename", typeName);
                body.put("count", count);
                summaryArray.add(body);
            }

            Map<String, Object> body = new HashMap<String, Object>();
            body.put("typename", "total");
            body.put("count", typeTotalValue);
            summaryArray.add(body);

            entitySummary.put(summaryMessage, summaryArray);
        }
    }


}
