/*
 * Serves the app's training data (equipment, tests and their samples, paths and points, sessions
 * with their subsessions, samples and models, statistics, weather forecasts, circuit laps and
 * nearby users) from one SQLite database through the ContentProvider API, and answers only calls
 * made from its own process. The UriMatcher maps each URI to a UrlType, and each CRUD method
 * switches on that type to pick a table. Inserts go through insertContentValues to one validating
 * helper per table. Writes run in a transaction on the single db handle opened in onCreate, then
 * notify the ContentResolver for the request URI, so cursors returned by query, which watch their
 * URI, can reload. DatabaseHelper creates the fifteen tables and, on a version change, rebuilds
 * them while carrying the old rows across.
 */
package ch.bribedex.sphmtb.content;

import android.content.ContentProvider;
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
import android.os.Binder;
import android.os.Environment;
import android.text.TextUtils;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.util.PrefUtils;

import java.io.File;

/**
 * Each public entry point first checks canAccess, then resolves the URI with getUrlType and
 * switches on the result. The shared db field is set once in onCreate(Context), so every later
 * call depends on that open having succeeded.
 */
public class TDTrainerProvider extends ContentProvider
{

    /**
     * Produces the tag "SPH.TDTrainerProvider", used by the log calls here and in DatabaseHelper.
     */
    private static final String                         TAG    =
                                                                       "SPH." + TDTrainerProvider.class.getSimpleName();
    /**
     * Passed to SQLiteOpenHelper. A stored database with a lower version makes the next open run
     * DatabaseHelper.onUpgrade, which rebuilds every table. Any edit to the CREATE TABLE
     * statements therefore needs this number raised before existing installs get the new schema. A
     * stored version higher than this one goes to SQLiteOpenHelper's default onDowngrade, which
     * throws.
     */
    public static final int                             DATABASE_VERSION   = 79;

    /**
     * File name of the database in the app's database directory; only the one-argument
     * DatabaseHelper constructor uses it.
     */
    static final String                                 DATABASE_NAME      = "tdtrainer.db";
    /**
     * Per-instance matcher that the constructor fills. Each registered pattern's code is the
     * ordinal of a UrlType, so getUrlType can index the enum directly with the match result. URIs
     * that were never registered produce NO_MATCH.
     */
    private final UriMatcher                            uriMatcher         = new UriMatcher(
                                                                                   UriMatcher.NO_MATCH);
    /**
     * Single handle shared by delete, insert, bulkInsert, query and update and by every insert
     * helper. It is assigned only in onCreate(Context) and stays null when the caller check fails
     * or the open throws.
     */
    private SQLiteDatabase                              db;
    /**
     * getType joins one of the two cursor prefixes with a per-table subtype. For example, the
     * equipments collection becomes "vnd.tda.cursor.dir/vnd.tda.equipment" and a single equipment
     * becomes "vnd.tda.cursor.item/vnd.tda.equipment".
     */
    private static final String                         MIME_TYPE_DIR      =
                                                                                   "vnd.tda.cursor.dir";
    private static final String                         MIME_TYPE_ITEM     =
                                                                                   "vnd.tda.cursor.item";
    /**
     * Per-table subtypes placed after the slash. Each one serves both the dir form and the item
     * form of its table.
     */
    private static final String                         MIME_TYPE_EQUIPMENT=
                                                                                   "vnd.tda.equipment";
    private static final String                         MIME_TYPE_TEST     =
                                                                                   "vnd.tda.test";
    private static final String                         MIME_TYPE_TEST_SAMPLE=
                                                                                   "vnd.tda.testsample";
    private static final String                         MIME_TYPE_PATH     =
                                                                                   "vnd.tda.path";
    private static final String                         MIME_TYPE_PATH_POINT=
                                                                                   "vnd.tda.pathpoint";
    private static final String                         MIME_TYPE_SESSION  =
                                                                                   "vnd.tda.session";
    private static final String                         MIME_TYPE_SESSION_SUBSESSION=
                                                                                   "vnd.tda.sessionsubsession";
    private static final String                         MIME_TYPE_SESSION_SAMPLE=
                                                                                   "vnd.tda.sessionsample";
    private static final String                         MIME_TYPE_SESSION_MODEL=
                                                                                   "vnd.tda.sessionmodel";
    private static final String                         MIME_TYPE_SESSION_MODEL_SUBSESSION=
                                                                                   "vnd.tda.sessionmodelsubsession";
    private static final String                         MIME_TYPE_SESSION_SUBSESSION_MODEL=
                                                                                   "vnd.tda.sessionsubsessionmodel";
    private static final String                         MIME_TYPE_STATISTIC=
                                                                                   "vnd.tda.statistic";
    private static final String                         MIME_TYPE_WEATHERFORECASTS=
                                                                                   "vnd.tda.weatherforecasts";
    private static final String                         MIME_TYPE_CIRCUITLAPS=
                                                                                   "vnd.tda.circuitlaps";
    private static final String                         MIME_TYPE_NEARBYUSER=
                                                                                   "vnd.tda.nearbyuser";

    /**
     * Returns the table's column names in declaration order, joined by commas. For circuitlaps
     * that is "_id,lap_counter,lap_time,session_id_fk". onUpgrade uses the list to name the target
     * columns when it copies saved rows into the recreated tables. tableName is placed straight
     * into the SQL, so it must be a plain table name.
     */
    private static String retrieveTableColumns(SQLiteDatabase db, String tableName) {
        String result = "";
        // WHERE 0 matches no row, so nothing is read, but the cursor still reports every column of
        // the result.
        String query="SELECT * FROM "+tableName+" WHERE 0";
        Cursor c=db.rawQuery(query, null);
        try{
            String names[]=c.getColumnNames();
            for (String string : names) {
                // The first name starts the string and each later name is preceded by a comma, so
                // the result has no leading or trailing comma.
                if (!result.isEmpty()) {
                    result+=","+string;
                } else {
                    result=string;
                }
            }
        }finally{
            // Closed in finally so the cursor is released even if reading the names throws.
            c.close();
        }
        return result;
    }

    /**
     * Registers two patterns per table under the app's authority: the bare path for the whole
     * table and path/# for one row. UriMatcher lets # match only a segment made of digits. Each
     * code is the ordinal of the matching UrlType, so adding a table means adding both its enum
     * constants and both addURI calls here.
     */
    public TDTrainerProvider()
    {
        uriMatcher.addURI("ch.bribedex.sphmtb", "equipments",
        		UrlType.EQUIPMENTS.ordinal());
        uriMatcher.addURI("ch.bribedex.sphmtb", "equipments/#",
        		UrlType.EQUIPMENTS_ID.ordinal());
        uriMatcher.addURI("ch.bribedex.sphmtb", "tests",
        		UrlType.TESTS.ordinal());
        uriMatcher.addURI("ch.bribedex.sphmtb", "tests/#",
        		UrlType.TESTS_ID.ordinal());
        uriMatcher.addURI("ch.bribedex.sphmtb", "testsamples",
        		UrlType.TESTSAMPLES.ordinal());
        uriMatcher.addURI("ch.bribedex.sphmtb", "testsamples/#",
        		UrlType.TESTSAMPLES_ID.ordinal());
        uriMatcher.addURI("ch.bribedex.sphmtb", "paths",
        		UrlType.PATHS.ordinal());
        uriMatcher.addURI("ch.bribedex.sphmtb", "paths/#",
        		UrlType.PATHS_ID.ordinal());
        uriMatcher.addURI("ch.bribedex.sphmtb", "pathpoints",
        		UrlType.PATHPOINTS.ordinal());
        uriMatcher.addURI("ch.bribedex.sphmtb", "pathpoints/#",
        		UrlType.PATHPOINTS_ID.ordinal());
        uriMatcher.addURI("ch.bribedex.sphmtb", "sessions",
        		UrlType.SESSIONS.ordinal());
        uriMatcher.addURI("ch.bribedex.sphmtb", "sessions/#",
        		UrlType.SESSIONS_ID.ordinal());
        uriMatcher.addURI("ch.bribedex.sphmtb", "sessionsubsessions",
        		UrlType.SESSIONSUBSESSIONS.ordinal());
        uriMatcher.addURI("ch.bribedex.sphmtb", "sessionsubsessions/#",
        		UrlType.SESSIONSUBSESSIONS_ID.ordinal());
        uriMatcher.addURI("ch.bribedex.sphmtb", "sessionsamples",
        		UrlType.SESSIONSAMPLES.ordinal());
        uriMatcher.addURI("ch.bribedex.sphmtb", "sessionsamples/#",
        		UrlType.SESSIONSAMPLES_ID.ordinal());
        uriMatcher.addURI("ch.bribedex.sphmtb", "sessionmodels",
        		UrlType.SESSIONMODELS.ordinal());
        uriMatcher.addURI("ch.bribedex.sphmtb", "sessionmodels/#",
        		UrlType.SESSIONMODELS_ID.ordinal());
        uriMatcher.addURI("ch.bribedex.sphmtb", "sessionmodelsubsessions",
        		UrlType.SESSIONMODELSUBSESSIONS.ordinal());
        uriMatcher.addURI("ch.bribedex.sphmtb", "sessionmodelsubsessions/#",
        		UrlType.SESSIONMODELSUBSESSIONS_ID.ordinal());
        uriMatcher.addURI("ch.bribedex.sphmtb", "sessionsubsessionmodels",
        		UrlType.SESSIONSUBSESSIONMODELS.ordinal());
        uriMatcher.addURI("ch.bribedex.sphmtb", "sessionsubsessionmodels/#",
        		UrlType.SESSIONSUBSESSIONMODELS_ID.ordinal());
        uriMatcher.addURI("ch.bribedex.sphmtb", "statistics",
        		UrlType.STATISTICS.ordinal());
        uriMatcher.addURI("ch.bribedex.sphmtb", "statistics/#",
        		UrlType.STATISTICS_ID.ordinal());
        uriMatcher.addURI("ch.bribedex.sphmtb", "weatherforecasts",
                UrlType.WEATHERFORECASTS.ordinal());
        uriMatcher.addURI("ch.bribedex.sphmtb", "weatherforecasts/#",
                UrlType.WEATHERFORECASTS_ID.ordinal());
        uriMatcher.addURI("ch.bribedex.sphmtb", "circuitlaps",
                UrlType.CIRCUITLAPS.ordinal());
        uriMatcher.addURI("ch.bribedex.sphmtb", "circuitlaps/#",
                UrlType.CIRCUITLAPS_ID.ordinal());
        uriMatcher.addURI("ch.bribedex.sphmtb", "nearbyusers",
                UrlType.NEARBYUSERS.ordinal());
        uriMatcher.addURI("ch.bribedex.sphmtb", "nearbyusers/#",
                UrlType.NEARBYUSERS_ID.ordinal());
    }

    /**
     * The system calls this when it creates the provider; it passes the provider's own context to
     * onCreate(Context). Returning false leaves db unset.
     */
    @Override
    public boolean onCreate()
    {
        return this.onCreate(this.getContext());
    }

    /**
     * Opens the database only when the caller check passes, and reports success only if a handle
     * was obtained. On first use getWritableDatabase creates the file through
     * DatabaseHelper.onCreate. When the stored version is older than DATABASE_VERSION, it runs
     * DatabaseHelper.onUpgrade before returning.
     */
    boolean onCreate(Context context)
    {
        boolean success = false;

        // When the system creates the provider no binder call is in progress, so
        // Binder.getCallingPid returns this process's own pid and the check passes.
        if (this.canAccess())
        {
            // Use the DatabaseHelper to make sure the database is opened.
            DatabaseHelper dbHelper = new DatabaseHelper(context);
            try
            {
                // A failure here, including one thrown by onUpgrade, is caught and logged, and db
                // stays null, which makes this method return false.
                this.db = dbHelper.getWritableDatabase();
            } catch (SQLiteException e)
            {
                e.printStackTrace();
                Log.e(TAG, "Unable to open database for writing.");
            }
            success = (this.db != null);
        }

        return success;
    }

    /**
     * Deletes the rows that match where and selectionArgs from the table named by a collection
     * URI, and returns how many were removed. A caller from another process gets 0 and nothing is
     * changed. A null where removes every row of the table, and the returned count is then the
     * number of rows the table held.
     */
    @Override
    public int delete(Uri url, String where, String[] selectionArgs)
    {
        int count = 0;

        if (this.canAccess())
        {
            // Set only for the three sample-like tables: testsamples, pathpoints and
            // sessionsamples.
            boolean isVacuumNeeded = false;
            String table;
            switch (this.getUrlType(url))
            {
                case EQUIPMENTS:
                    table = "equipments";
                    break;
                case TESTS:
                    table = "tests";
                    break;
                case TESTSAMPLES:
                    table = "testsamples";
                    isVacuumNeeded = true;
                    break;
                case PATHS:
                    table = "paths";
                    break;
                case PATHPOINTS:
                    table = "pathpoints";
                    isVacuumNeeded = true;
                    break;
                case SESSIONS:
                    table = "sessions";
                    break;
                case SESSIONSUBSESSIONS:
                    table = "sessionsubsessions";
                    break;
                case SESSIONSAMPLES:
                    table = "sessionsamples";
                    isVacuumNeeded = true;
                    break;
                case SESSIONMODELS:
                    table = "sessionmodels";
                    break;
                case SESSIONMODELSUBSESSIONS:
                    table = "sessionmodelsubsessions";
                    break;
                case SESSIONSUBSESSIONMODELS:
                    table = "sessionsubsessionmodels";
                    break;
                case STATISTICS:
                    table = "statistics";
                    break;
                case WEATHERFORECASTS:
                    table = "weatherforecasts";
                    break;
                case CIRCUITLAPS:
                    table = "circuitlaps";
                    break;
                case NEARBYUSERS:
                    table = "nearbyusers";
                    break;
                default:
                    // Item URIs such as testsamples/9 land here, because this switch lists no *_ID
                    // case. To delete a single row, pass its _id in the where clause of the
                    // collection URI.
                    throw new IllegalArgumentException("Unknown URI: " + url);
            }

            try
            {
                // The delete runs in its own transaction. If db.delete throws,
                // setTransactionSuccessful is skipped and endTransaction in finally rolls the
                // change back.
                this.db.beginTransaction();

                count = this.db.delete(table, where, selectionArgs);

                this.db.setTransactionSuccessful();
            }
            finally
            {
                this.db.endTransaction();
            }

            // Sent only after endTransaction, so an observer that re-queries already sees the rows
            // removed. The request URI is used, so observers of that collection URI are told.
            this.notifyAllListeners(url);

            // The sample tables are vacuumed after a delete.
            if (isVacuumNeeded)
            {
                Log.i(TAG, "Vacuuming the database.");
                // Issued after endTransaction because SQLite refuses VACUUM inside an open
                // transaction. It rewrites the whole database file to return the space freed by
                // the deleted sample rows, so its cost grows with the total size of the database,
                // not just with the number of rows removed.
                this.db.execSQL("VACUUM");
            }
        }

        return count;
    }

    /**
     * Returns "<dir or item prefix>/<table subtype>" for every registered URI. For example,
     * sessions gives "vnd.tda.cursor.dir/vnd.tda.session" and sessions/3 gives
     * "vnd.tda.cursor.item/vnd.tda.session". Callers from another process get null.
     */
    @Override
    public String getType(Uri url)
    {
        // Stays null when the caller check fails.
        String mimeType = null;

        if (this.canAccess())
        {
            switch (this.getUrlType(url))
            {
                case EQUIPMENTS:
                    mimeType = MIME_TYPE_DIR + "/" + MIME_TYPE_EQUIPMENT;
                    break;
                case EQUIPMENTS_ID:
                    mimeType = MIME_TYPE_ITEM + "/" + MIME_TYPE_EQUIPMENT;
                    break;
                case TESTS:
                    mimeType = MIME_TYPE_DIR + "/" + MIME_TYPE_TEST;
                    break;
                case TESTS_ID:
                    mimeType = MIME_TYPE_ITEM + "/" + MIME_TYPE_TEST;
                    break;
                case TESTSAMPLES:
                    mimeType = MIME_TYPE_DIR + "/" + MIME_TYPE_TEST_SAMPLE;
                    break;
                case TESTSAMPLES_ID:
                    mimeType = MIME_TYPE_ITEM + "/" + MIME_TYPE_TEST_SAMPLE;
                    break;
                case PATHS:
                    mimeType = MIME_TYPE_DIR + "/" + MIME_TYPE_PATH;
                    break;
                case PATHS_ID:
                    mimeType = MIME_TYPE_ITEM + "/" + MIME_TYPE_PATH;
                    break;
                case PATHPOINTS:
                    mimeType = MIME_TYPE_DIR + "/" + MIME_TYPE_PATH_POINT;
                    break;
                case PATHPOINTS_ID:
                    mimeType = MIME_TYPE_ITEM + "/" + MIME_TYPE_PATH_POINT;
                    break;
                case SESSIONS:
                    mimeType = MIME_TYPE_DIR + "/" + MIME_TYPE_SESSION;
                    break;
                case SESSIONS_ID:
                    mimeType = MIME_TYPE_ITEM + "/" + MIME_TYPE_SESSION;
                    break;
                case SESSIONSUBSESSIONS:
                    mimeType = MIME_TYPE_DIR + "/" + MIME_TYPE_SESSION_SUBSESSION;
                    break;
                case SESSIONSUBSESSIONS_ID:
                    mimeType = MIME_TYPE_ITEM + "/" + MIME_TYPE_SESSION_SUBSESSION;
                    break;
                case SESSIONSAMPLES:
                    mimeType = MIME_TYPE_DIR + "/" + MIME_TYPE_SESSION_SAMPLE;
                    break;
                case SESSIONSAMPLES_ID:
                    mimeType = MIME_TYPE_ITEM + "/" + MIME_TYPE_SESSION_SAMPLE;
                    break;
                case SESSIONMODELS:
                    mimeType = MIME_TYPE_DIR + "/" + MIME_TYPE_SESSION_MODEL;
                    break;
                case SESSIONMODELS_ID:
                    mimeType = MIME_TYPE_ITEM + "/" + MIME_TYPE_SESSION_MODEL;
                    break;
                case SESSIONMODELSUBSESSIONS:
                    mimeType = MIME_TYPE_DIR + "/" + MIME_TYPE_SESSION_MODEL_SUBSESSION;
                    break;
                case SESSIONMODELSUBSESSIONS_ID:
                    mimeType = MIME_TYPE_ITEM + "/" + MIME_TYPE_SESSION_MODEL_SUBSESSION;
                    break;
                case SESSIONSUBSESSIONMODELS:
                    mimeType = MIME_TYPE_DIR + "/" + MIME_TYPE_SESSION_SUBSESSION_MODEL;
                    break;
                case SESSIONSUBSESSIONMODELS_ID:
                    mimeType = MIME_TYPE_ITEM + "/" + MIME_TYPE_SESSION_SUBSESSION_MODEL;
                    break;
                case STATISTICS:
                    mimeType = MIME_TYPE_DIR + "/" + MIME_TYPE_STATISTIC;
                    break;
                case STATISTICS_ID:
                    mimeType = MIME_TYPE_ITEM + "/" + MIME_TYPE_STATISTIC;
                    break;
                case WEATHERFORECASTS:
                    mimeType = MIME_TYPE_DIR + "/" + MIME_TYPE_WEATHERFORECASTS;
                    break;
                case WEATHERFORECASTS_ID:
                    mimeType = MIME_TYPE_ITEM + "/" + MIME_TYPE_WEATHERFORECASTS;
                    break;
                case CIRCUITLAPS:
                    mimeType = MIME_TYPE_DIR + "/" + MIME_TYPE_CIRCUITLAPS;
                    break;
                case CIRCUITLAPS_ID:
                    mimeType = MIME_TYPE_ITEM + "/" + MIME_TYPE_CIRCUITLAPS;
                    break;
                case NEARBYUSERS:
                    mimeType = MIME_TYPE_DIR + "/" + MIME_TYPE_NEARBYUSER;
                    break;
                case NEARBYUSERS_ID:
                    mimeType = MIME_TYPE_ITEM + "/" + MIME_TYPE_NEARBYUSER;
                    break;

                default:
                    throw new IllegalArgumentException("Unknown URI: " + url);
            }
        }

        return mimeType;
    }

    /**
     * Inserts one row into the table of a collection URI and returns the URI of the new row, or
     * null for a caller from another process. Passing null values is treated as an empty
     * ContentValues. That empty set then fails the helper's required-key check with
     * IllegalArgumentException.
     */
    @Override
    public Uri insert(Uri url, ContentValues initialValues)
    {
        Uri newUrl = null;

        if (this.canAccess())
        {
            ContentValues values;
            // The caller's ContentValues object is passed on as is; only a null is replaced by a
            // new empty set.
            if (initialValues != null)
            {
                values = initialValues;
            }
            else
            {
                values = new ContentValues();
            }

            try
            {
                // If the helper throws, because keys are missing or the insert failed, the
                // transaction ends without being marked successful and nothing is written.
                this.db.beginTransaction();

                // getUrlType is evaluated inside the try, so an unregistered URI throws after
                // beginTransaction and the finally block still ends the transaction.
                newUrl = this.insertContentValues(url, this.getUrlType(url), values);

                this.db.setTransactionSuccessful();
            }
            finally
            {
                this.db.endTransaction();
            }
        }

        return newUrl;
    }

    /**
     * Inserts every element of valuesBulk into one table inside a single transaction. Either all
     * rows are stored or, if any helper throws, none are. The return value is the loop counter,
     * which equals valuesBulk.length once the loop finishes; for example, three ContentValues
     * return 3. Callers from another process get 0.
     */
    @Override
    public int bulkInsert(Uri url, ContentValues[] valuesBulk)
    {
        int count = 0;

        if (this.canAccess())
        {
            try
            {
                this.db.beginTransaction();

                // The URI is matched once, and the resulting type is reused for every row in the
                // batch.
                UrlType urlType = this.getUrlType(url);

                for (count = 0; count < valuesBulk.length; count++)
                {
                    ContentValues values = valuesBulk[count];

                    // A null element becomes an empty set, which every helper rejects, so one null
                    // entry rolls back the whole batch.
                    if (values == null)
                    {
                        values = new ContentValues();
                    }

                    // Each helper sends its own change notification, so a batch of n rows produces
                    // n notifications for the same URI while the transaction is still open.
                    this.insertContentValues(url, urlType, values);
                }

                this.db.setTransactionSuccessful();
            }
            finally
            {
                this.db.endTransaction();
            }
        }

        return count;
    }

    /**
     * Builds a SELECT on the table named by the URI. A collection URI returns the rows matching
     * selection, ordered by sort, or by _id when sort is null. An item URI adds an _id condition
     * and leaves the order unset. Callers from another process get null.
     */
    @Override
    public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs,
            String sort)
    {
        Cursor cursor = null;

        if (this.canAccess())
        {
            // A new builder on each call; setTables names a single table, so no join is ever
            // built.
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            String orderBy = null;
            switch (this.getUrlType(url))
            {
                case EQUIPMENTS:
                    qb.setTables("equipments");
                    // The default order is ascending _id, which for AUTOINCREMENT keys is the
                    // order in which rows received their ids.
                    orderBy = (sort == null) ? "_id" : sort;
                    break;
                case EQUIPMENTS_ID:
                    qb.setTables("equipments");
                    // The id segment is the # part of the pattern, which UriMatcher accepts only
                    // when it is all digits, so equipments/42 yields the condition _id=42.
                    // SQLiteQueryBuilder combines this with any caller selection as (_id=42) AND
                    // (selection).
                    qb.appendWhere("_id="
                            + url.getPathSegments().get(1));
                    break;
                case TESTS:
                    qb.setTables("tests");
                    orderBy = (sort == null) ? "_id" : sort;
                    break;
                case TESTS_ID:
                    qb.setTables("tests");
                    qb.appendWhere("_id="
                            + url.getPathSegments().get(1));
                    break;
                case TESTSAMPLES:
                    qb.setTables("testsamples");
                    orderBy = (sort == null) ? "_id" : sort;
                    break;
                case TESTSAMPLES_ID:
                    qb.setTables("testsamples");
                    qb.appendWhere("_id="
                            + url.getPathSegments().get(1));
                    break;
                case PATHS:
                    qb.setTables("paths");
                    orderBy = (sort == null) ? "_id" : sort;
                    break;
                case PATHS_ID:
                    qb.setTables("paths");
                    qb.appendWhere("_id="
                    + url.getPathSegments().get(1));
                    break;
                case PATHPOINTS:
                    qb.setTables("pathpoints");
                    orderBy = (sort == null) ? "_id" : sort;
                    break;
                case PATHPOINTS_ID:
                    qb.setTables("pathpoints");
                    qb.appendWhere("_id="
                            + url.getPathSegments().get(1));
                    break;
                case SESSIONS:
                    qb.setTables("sessions");
                    orderBy = (sort == null) ? "_id" : sort;
                    break;
                case SESSIONS_ID:
                    qb.setTables("sessions");
                    qb.appendWhere("_id="
                            + url.getPathSegments().get(1));
                    break;
                case SESSIONSUBSESSIONS:
                    qb.setTables("sessionsubsessions");
                    orderBy = (sort == null) ? "_id" : sort;
                    break;
                case SESSIONSUBSESSIONS_ID:
                    qb.setTables("sessionsubsessions");
                    qb.appendWhere("_id="
                            + url.getPathSegments().get(1));
                    break;
                case SESSIONSAMPLES:
                    qb.setTables("sessionsamples");
                    orderBy = (sort == null) ? "_id" : sort;
                    break;
                case SESSIONSAMPLES_ID:
                    qb.setTables("sessionsamples");
                    qb.appendWhere("_id="
                            + url.getPathSegments().get(1));
                    break;
                case SESSIONMODELS:
                    qb.setTables("sessionmodels");
                    orderBy = (sort == null) ? "_id" : sort;
                    break;
                case SESSIONMODELS_ID:
                    qb.setTables("sessionmodels");
                    qb.appendWhere("_id="
                            + url.getPathSegments().get(1));
                    break;
                case SESSIONMODELSUBSESSIONS:
                    qb.setTables("sessionmodelsubsessions");
                    orderBy = (sort == null) ? "_id" : sort;
                    break;
                case SESSIONMODELSUBSESSIONS_ID:
                    qb.setTables("sessionmodelsubsessions");
                    qb.appendWhere("_id="
                            + url.getPathSegments().get(1));
                    break;
                case SESSIONSUBSESSIONMODELS:
                    qb.setTables("sessionsubsessionmodels");
                    orderBy = (sort == null) ? "_id" : sort;
                    break;
                case SESSIONSUBSESSIONMODELS_ID:
                    qb.setTables("sessionsubsessionmodels");
                    qb.appendWhere("_id="
                            + url.getPathSegments().get(1));
                    break;
                case STATISTICS:
                    qb.setTables("statistics");
                    orderBy = (sort == null) ? "_id" : sort;
                    break;
                case STATISTICS_ID:
                    qb.setTables("statistics");
                    qb.appendWhere("_id="
                            + url.getPathSegments().get(1));
                    break;
                case WEATHERFORECASTS:
                    qb.setTables("weatherforecasts");
                    orderBy = (sort == null) ? "_id" : sort;
                    break;
                case WEATHERFORECASTS_ID:
                    qb.setTables("weatherforecasts");
                    qb.appendWhere("_id="
                            + url.getPathSegments().get(1));
                    break;
                case CIRCUITLAPS:
                    qb.setTables("circuitlaps");
                    orderBy = (sort == null) ? "_id" : sort;
                    break;
                case CIRCUITLAPS_ID:
                    qb.setTables("circuitlaps");
                    qb.appendWhere("_id="
                            + url.getPathSegments().get(1));
                    break;
                case NEARBYUSERS:
                    qb.setTables("nearbyusers");
                    orderBy = (sort == null) ? "_id" : sort;
                    break;
                case NEARBYUSERS_ID:
                    qb.setTables("nearbyusers");
                    qb.appendWhere("_id="
                            + url.getPathSegments().get(1));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown url " + url);
            }

            // groupBy and having are always null. For item URIs orderBy is also null, which is
            // harmless because _id is the primary key and at most one row can match.
            cursor = qb.query(this.db, projection, selection, selectionArgs, null, null, orderBy);
            // Tell the cursor what URI to watch, so it knows when its source
            // data changes.
            cursor.setNotificationUri(this.getContext().getContentResolver(), url);
        }

        return cursor;
    }

    /**
     * Updates rows in the URI's table and returns how many changed. For an item URI, the id from
     * the path becomes the base condition and any caller where clause is appended in parentheses:
     * tests/8 with "readonly=0" becomes _id=8 AND (readonly=0). For a collection URI, where is
     * used as given, and a null where updates every row.
     */
    @Override
    public int update(Uri url, ContentValues values, String where, String[] selectionArgs)
    {
        int count = 0;

        if (this.canAccess())
        {
            String table;
            String finalWhere;
            switch (this.getUrlType(url))
            {
                case EQUIPMENTS:
                    table = "equipments";
                    finalWhere = where;
                    break;
                case EQUIPMENTS_ID:
                    table = "equipments";
                    finalWhere = "_id=" + url.getPathSegments().get(1);
                    // TextUtils.isEmpty treats null and "" alike, so either one leaves only the id
                    // condition.
                    if (!TextUtils.isEmpty(where))
                    {
                        finalWhere = finalWhere + " AND (" + where + ")";
                    }
                    break;
                case TESTS:
                    table = "tests";
                    finalWhere = where;
                    break;
                case TESTS_ID:
                    table = "tests";
                    finalWhere = "_id=" + url.getPathSegments().get(1);
                    if (!TextUtils.isEmpty(where))
                    {
                        finalWhere = finalWhere + " AND (" + where + ")";
                    }
                    break;
                case TESTSAMPLES:
                    table = "testsamples";
                    finalWhere = where;
                    break;
                case TESTSAMPLES_ID:
                    table = "testsamples";
                    finalWhere = "_id=" + url.getPathSegments().get(1);
                    if (!TextUtils.isEmpty(where))
                    {
                        finalWhere = finalWhere + " AND (" + where + ")";
                    }
                    break;
                case PATHS:
                    table = "paths";
                    finalWhere = where;
                    break;
                case PATHS_ID:
                    table = "paths";
                    finalWhere = "_id=" + url.getPathSegments().get(1);
                    if (!TextUtils.isEmpty(where))
                    {
                        finalWhere = finalWhere + " AND (" + where + ")";
                    }
                    break;
                case PATHPOINTS:
                    table = "pathpoints";
                    finalWhere = where;
                    break;
                case PATHPOINTS_ID:
                    table = "pathpoints";
                    finalWhere = "_id=" + url.getPathSegments().get(1);
                    if (!TextUtils.isEmpty(where))
                    {
                        finalWhere = finalWhere + " AND (" + where + ")";
                    }
                    break;
                case SESSIONS:
                    table = "sessions";
                    finalWhere = where;
                    break;
                case SESSIONS_ID:
                    table = "sessions";
                    finalWhere = "_id=" + url.getPathSegments().get(1);
                    if (!TextUtils.isEmpty(where))
                    {
                        finalWhere = finalWhere + " AND (" + where + ")";
                    }
                    break;
                case SESSIONSUBSESSIONS:
                    table = "sessionsubsessions";
                    finalWhere = where;
                    break;
                case SESSIONSUBSESSIONS_ID:
                    table = "sessionsubsessions";
                    finalWhere = "_id=" + url.getPathSegments().get(1);
                    if (!TextUtils.isEmpty(where))
                    {
                        finalWhere = finalWhere + " AND (" + where + ")";
                    }
                    break;
                case SESSIONSAMPLES:
                    table = "sessionsamples";
                    finalWhere = where;
                    break;
                case SESSIONSAMPLES_ID:
                    table = "sessionsamples";
                    finalWhere = "_id=" + url.getPathSegments().get(1);
                    if (!TextUtils.isEmpty(where))
                    {
                        finalWhere = finalWhere + " AND (" + where + ")";
                    }
                    break;
                case SESSIONMODELS:
                    table = "sessionmodels";
                    finalWhere = where;
                    break;
                case SESSIONMODELS_ID:
                    table = "sessionmodels";
                    finalWhere = "_id=" + url.getPathSegments().get(1);
                    if (!TextUtils.isEmpty(where))
                    {
                        finalWhere = finalWhere + " AND (" + where + ")";
                    }
                    break;
                case SESSIONMODELSUBSESSIONS:
                    table = "sessionmodelsubsessions";
                    finalWhere = where;
                    break;
                case SESSIONMODELSUBSESSIONS_ID:
                    table = "sessionmodelsubsessions";
                    finalWhere = "_id=" + url.getPathSegments().get(1);
                    if (!TextUtils.isEmpty(where))
                    {
                        finalWhere = finalWhere + " AND (" + where + ")";
                    }
                    break;
                case SESSIONSUBSESSIONMODELS:
                    table = "sessionsubsessionmodels";
                    finalWhere = where;
                    break;
                case SESSIONSUBSESSIONMODELS_ID:
                    table = "sessionsubsessionmodels";
                    finalWhere = "_id=" + url.getPathSegments().get(1);
                    if (!TextUtils.isEmpty(where))
                    {
                        finalWhere = finalWhere + " AND (" + where + ")";
                    }
                    break;
                case STATISTICS:
                    table = "statistics";
                    finalWhere = where;
                    break;
                case STATISTICS_ID:
                    table = "statistics";
                    finalWhere = "_id=" + url.getPathSegments().get(1);
                    if (!TextUtils.isEmpty(where))
                    {
                        finalWhere = finalWhere + " AND (" + where + ")";
                    }
                    break;
                case WEATHERFORECASTS:
                    table = "weatherforecasts";
                    finalWhere = where;
                    break;
                case WEATHERFORECASTS_ID:
                    table = "weatherforecasts";
                    finalWhere = "_id=" + url.getPathSegments().get(1);
                    if (!TextUtils.isEmpty(where))
                    {
                        finalWhere = finalWhere + " AND (" + where + ")";
                    }
                    break;
                case CIRCUITLAPS:
                    table = "circuitlaps";
                    finalWhere = where;
                    break;
                case CIRCUITLAPS_ID:
                    table = "circuitlaps";
                    finalWhere = "_id=" + url.getPathSegments().get(1);
                    if (!TextUtils.isEmpty(where))
                    {
                        finalWhere = finalWhere + " AND (" + where + ")";
                    }
                    break;
                case NEARBYUSERS:
                    table = "nearbyusers";
                    finalWhere = where;
                    break;
                case NEARBYUSERS_ID:
                    table = "nearbyusers";
                    finalWhere = "_id=" + url.getPathSegments().get(1);
                    if (!TextUtils.isEmpty(where))
                    {
                        finalWhere = finalWhere + " AND (" + where + ")";
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown url " + url);
            }

            try
            {
                // As in delete, an exception from db.update skips setTransactionSuccessful, so
                // endTransaction rolls the change back.
                this.db.beginTransaction();
                count = this.db.update(table, values, finalWhere, selectionArgs);
                this.db.setTransactionSuccessful();
            }
            finally
            {
                this.db.endTransaction();
            }

            // Listeners are notified with the request URI, so an item update notifies the item URI
            // itself rather than its collection.
            this.notifyAllListeners(url);
        }

        return count;
    }

    /**
     * Gate used by every public entry point. When it fails, the methods return their neutral
     * result (false, null or 0) without touching db. Inside a binder call getCallingPid gives the
     * caller's pid; outside one it gives this process's own pid.
     */
    private boolean canAccess()
    {
        // Only calls coming from this application's own process are allowed.
        return (Binder.getCallingPid() == android.os.Process.myPid());
    }

    /**
     * One constant per registered pattern: a collection form and an item form for each of the
     * fifteen tables. The constructor and getUrlType both rely on ordinal(), so reordering
     * constants is fine as long as every addURI keeps passing the constant's own ordinal.
     */
    enum UrlType
    {
        EQUIPMENTS, EQUIPMENTS_ID, TESTS, TESTS_ID, TESTSAMPLES, TESTSAMPLES_ID, PATHS, PATHS_ID, PATHPOINTS, PATHPOINTS_ID, SESSIONS, SESSIONS_ID, SESSIONSUBSESSIONS, SESSIONSUBSESSIONS_ID, SESSIONSAMPLES, SESSIONSAMPLES_ID, SESSIONMODELS, SESSIONMODELS_ID, SESSIONMODELSUBSESSIONS, SESSIONMODELSUBSESSIONS_ID, SESSIONSUBSESSIONMODELS, SESSIONSUBSESSIONMODELS_ID, STATISTICS, STATISTICS_ID, WEATHERFORECASTS, WEATHERFORECASTS_ID, CIRCUITLAPS, CIRCUITLAPS_ID, NEARBYUSERS, NEARBYUSERS_ID
    }

    /**
     * Turns the matcher's integer code back into the enum by indexing values(). For an
     * unregistered URI, UriMatcher returns NO_MATCH, which is -1, and values()[-1] throws
     * ArrayIndexOutOfBoundsException.
     */
    private UrlType getUrlType(Uri url)
    {
        return UrlType.values()[this.uriMatcher.match(url)];
    }

    /**
     * Routes one row to the helper for its table and returns the helper's URI. Only collection
     * types are listed, so inserting through an item URI such as sessions/4 throws
     * IllegalArgumentException. Both insert and bulkInsert call it after opening a transaction, so
     * any exception here rolls back everything written in that transaction.
     */
    private Uri insertContentValues(Uri url, UrlType urlType, ContentValues values)
    {
        Uri newUrl;

        // Validate the requested URI
        switch (urlType)
        {
            case EQUIPMENTS:
                newUrl = this.insertEquipment(url, values);
                break;
            case TESTS:
                newUrl = this.insertTest(url, values);
                break;
            case TESTSAMPLES:
                newUrl = this.insertTestSample(url, values);
                break;
            case PATHS:
                newUrl = this.insertPath(url, values);
                break;
            case PATHPOINTS:
                newUrl = this.insertPathPoint(url, values);
                break;
            case SESSIONS:
                newUrl = this.insertSession(url, values);
                break;
            case SESSIONSUBSESSIONS:
                newUrl = this.insertSessionSubsession(url, values);
                break;
            case SESSIONSAMPLES:
                newUrl = this.insertSessionSample(url, values);
                break;
            case SESSIONMODELS:
                newUrl = this.insertSessionModel(url, values);
                break;
            case SESSIONMODELSUBSESSIONS:
                newUrl = this.insertSessionModelSubsession(url, values);
                break;
            case SESSIONSUBSESSIONMODELS:
                newUrl = this.insertSessionSubsessionModel(url, values);
                break;
            case STATISTICS:
                newUrl = this.insertStatistic(url, values);
                break;
            case WEATHERFORECASTS:
                newUrl = this.insertWeatherForecast(url, values);
                break;
            case CIRCUITLAPS:
                newUrl = this.insertCircuitLap(url, values);
                break;
            case NEARBYUSERS:
                newUrl = this.insertNearbyUser(url, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown url " + url);
        }

        return newUrl;
    }

    /**
     * Requires the five keys checked below, inserts into equipments, and returns
     * EquipmentsColumns.CONTENT_URI with the new row id appended, for example ending in /17. Keys
     * only need to be present: a key explicitly mapped to null still passes containsKey and is
     * stored as NULL.
     */
    private Uri insertEquipment(Uri url, ContentValues values)
    {
        // Make sure that the fields are all set
        if (!values.containsKey("id_test_indoor")
                || !values.containsKey("id_test_outdoor")
                || !values.containsKey("name")
                || !values.containsKey("power_ka")
                || !values.containsKey("power_cr"))
        {
            throw new IllegalArgumentException("Missing required values.");
        }

        // Insert the row into the table
        long rowId = this.db.insert("equipments", "_id", values);

        Uri newUrl;

        // SQLiteDatabase.insert reports a rejected row by returning -1 instead of throwing, so
        // this check turns that into an SQLiteException that aborts the caller's transaction. The
        // "_id" null-column hack only matters for an empty value set, which the key check already
        // rules out.
        if (rowId >= 0)
        {
            // Append the id to the end of the URI, then return it
            newUrl = ContentUris.appendId(EquipmentsColumns.CONTENT_URI.buildUpon(), rowId)
                    .build();
            // The notification uses the request URI with syncToNetwork true, the same call that
            // notifyAllListeners makes.
            this.getContext().getContentResolver().notifyChange(url, null, true);
        }
        else
        {
            throw new SQLiteException("Failed to insert an equipment " + url);
        }

        return newUrl;
    }

    /**
     * Requires test_mode, test_type_id_fk and the three samples_* keys. The returned URI is built
     * on TestsColumns.CONTENT_URI with the new id, not on the request URI.
     */
    private Uri insertTest(Uri url, ContentValues values)
    {
        // Make sure that the fields are all set
        if (!values.containsKey("test_mode")
                || !values.containsKey("test_type_id_fk")
                || !values.containsKey("samples_count")
                || !values.containsKey("samples_duration")
                || !values.containsKey("samples_increment"))
        {
            throw new IllegalArgumentException("Missing required values.");
        }

        // Insert the row into the table
        long rowId = this.db.insert("tests", "_id", values);

        Uri newUrl;

        // A -1 from the insert, meaning SQLite rejected the row, becomes the SQLiteException
        // below.
        if (rowId >= 0)
        {
            // Append the id to the end of the URI, then return it
            newUrl = ContentUris.appendId(TestsColumns.CONTENT_URI.buildUpon(), rowId)
                    .build();
            this.getContext().getContentResolver().notifyChange(url, null, true);
        }
        else
        {
            throw new SQLiteException("Failed to insert a test " + url);
        }

        return newUrl;
    }

    /**
     * Requires the sample's parent test_id_fk plus sample_step, heart_rate and lactic_acid.
     * sample_index, sample_interval and sample_value may be left out and are then stored as NULL.
     */
    private Uri insertTestSample(Uri url, ContentValues values)
    {
        // Make sure that the fields are all set
        if (!values.containsKey("test_id_fk")
                || !values.containsKey("sample_step")
                || !values.containsKey("heart_rate")
                || !values.containsKey("lactic_acid"))
        {
            throw new IllegalArgumentException("Missing required values.");
        }

        // Insert the row into the table
        long rowId = this.db.insert("testsamples", "_id", values);

        Uri newUrl;

        if (rowId >= 0)
        {
            // Append the id to the end of the URI, then return it
            newUrl = ContentUris.appendId(TestSamplesColumns.CONTENT_URI.buildUpon(), rowId)
                    .build();
            this.getContext().getContentResolver().notifyChange(url, null, true);
        }
        else
        {
            throw new SQLiteException("Failed to insert a test sample " + url);
        }

        return newUrl;
    }

    /**
     * Requires session_id, data_ins, name and description. Every statistics column of paths, such
     * as time_min or distance_total, may be omitted and starts as NULL.
     */
    private Uri insertPath(Uri url, ContentValues values)
    {
        // Make sure that the fields are all set
        if (!values.containsKey("session_id")
                || !values.containsKey("data_ins")
                || !values.containsKey("name")
                || !values.containsKey("description"))
        {
            throw new IllegalArgumentException("Missing required values.");
        }

        // Insert the row into the table
        long rowId = this.db.insert("paths", "_id", values);

        Uri newUrl;

        if (rowId >= 0)
        {
            // Append the id to the end of the URI, then return it
            newUrl = ContentUris.appendId(PathsColumns.CONTENT_URI.buildUpon(), rowId)
                    .build();
            this.getContext().getContentResolver().notifyChange(url, null, true);
        }
        else
        {
            throw new SQLiteException("Failed to insert a path " + url);
        }

        return newUrl;
    }

    /**
     * Requires path_id and the three coordinates; position is optional. Deleting from pathpoints
     * later triggers a VACUUM in delete.
     */
    private Uri insertPathPoint(Uri url, ContentValues values)
    {
        // Make sure that the fields are all set
        if (!values.containsKey("path_id")
                || !values.containsKey("latitude")
                || !values.containsKey("longitude")
                || !values.containsKey("altitude"))
        {
            throw new IllegalArgumentException("Missing required values.");
        }

        // Insert the row into the table
        long rowId = this.db.insert("pathpoints", "_id", values);

        Uri newUrl;

        if (rowId >= 0)
        {
            // Append the id to the end of the URI, then return it
            newUrl = ContentUris.appendId(PathPointsColumns.CONTENT_URI.buildUpon(), rowId)
                    .build();
            this.getContext().getContentResolver().notifyChange(url, null, true);
        }
        else
        {
            throw new SQLiteException("Failed to insert a path point " + url);
        }

        return newUrl;
    }

    /**
     * Only training_id and start_real are required; every other sessions column, including all the
     * aggregates, may be left out and is stored as NULL.
     */
    private Uri insertSession(Uri url, ContentValues values)
    {
        // Make sure that the fields are all set
        if (!values.containsKey("training_id")
                || !values.containsKey("start_real"))
        {
            throw new IllegalArgumentException("Missing required values.");
        }

        // Insert the row into the table
        long rowId = this.db.insert("sessions", "_id", values);

        Uri newUrl;

        if (rowId >= 0)
        {
            // Append the id to the end of the URI, then return it
            newUrl = ContentUris.appendId(SessionsColumns.CONTENT_URI.buildUpon(), rowId)
                    .build();
            // Uses notifyAllListeners, which makes the same notifyChange call the earlier helpers
            // write inline.
            this.notifyAllListeners(url);
        }
        else
        {
            throw new SQLiteException("Failed to insert a session " + url);
        }

        return newUrl;
    }

    /**
     * Requires subsession_type, both value bounds and duration_expected. session_id, position and
     * the bis_* bounds are optional.
     */
    private Uri insertSessionSubsession(Uri url, ContentValues values)
    {
        // Make sure that the fields are all set
        if (!values.containsKey("subsession_type")
                || !values.containsKey("subsession_value_min")
                || !values.containsKey("subsession_value_max")
                || !values.containsKey("duration_expected"))
        {
            throw new IllegalArgumentException("Missing required values.");
        }

        // Insert the row into the table
        long rowId = this.db.insert("sessionsubsessions", "_id", values);

        Uri newUrl;

        if (rowId >= 0)
        {
            // Append the id to the end of the URI, then return it
            newUrl = ContentUris.appendId(SubsessionsColumns.CONTENT_URI.buildUpon(), rowId)
                    .build();
            this.notifyAllListeners(url);
        }
        else
        {
            throw new SQLiteException("Failed to insert a session's subsession " + url);
        }

        return newUrl;
    }

    /**
     * Checks only latitude, longitude and timestamp. session_id_fk is also needed in practice: the
     * column is NOT NULL, so a row without it makes SQLiteDatabase.insert return -1, and this
     * method then throws SQLiteException.
     */
    private Uri insertSessionSample(Uri url, ContentValues values)
    {
        // Make sure that the fields are all set
        if (!values.containsKey("latitude")
                || !values.containsKey("longitude")
                || !values.containsKey("timestamp"))
        {
            throw new IllegalArgumentException("Missing required values.");
        }

        // Insert the row into the table
        long rowId = this.db.insert("sessionsamples", "_id", values);

        Uri newUrl;

        if (rowId >= 0)
        {
            // Append the id to the end of the URI, then return it
            newUrl = ContentUris.appendId(SessionSamplesColumns.CONTENT_URI.buildUpon(), rowId)
                    .build();
            this.notifyAllListeners(url);
        }
        else
        {
            throw new SQLiteException("Failed to insert a session sample " + url);
        }

        return newUrl;
    }

    /**
     * Only name is required. duration, subsessions_count and the other columns may be supplied or
     * left NULL.
     */
    private Uri insertSessionModel(Uri url, ContentValues values)
    {
        // Make sure that the fields are all set
        if (!values.containsKey("name"))
        {
            throw new IllegalArgumentException("Missing required values.");
        }

        // Insert the row into the table
        long rowId = this.db.insert("sessionmodels", "_id", values);

        Uri newUrl;

        if (rowId >= 0)
        {
            // Append the id to the end of the URI, then return it
            newUrl = ContentUris.appendId(SessionModelsColumns.CONTENT_URI.buildUpon(), rowId)
                    .build();
            this.notifyAllListeners(url);
        }
        else
        {
            throw new SQLiteException("Failed to insert a session model " + url);
        }

        return newUrl;
    }

    /**
     * Requires subsession_model_id, name, subsession_type, both value bounds and duration. The
     * returned URI is built on SessionModelSubsessionsColumns.CONTENT_URI.
     */
    private Uri insertSessionModelSubsession(Uri url, ContentValues values)
    {
        // Make sure that the fields are all set
        if (!values.containsKey("subsession_model_id")
                || !values.containsKey("name")
                || !values.containsKey("subsession_type")
                || !values.containsKey("subsession_value_min")
                || !values.containsKey("subsession_value_max")
                || !values.containsKey("duration"))
        {
            throw new IllegalArgumentException("Missing required values.");
        }

        // Insert the row into the table
        long rowId = this.db.insert("sessionmodelsubsessions",
                "_id", values);

        Uri newUrl;

        if (rowId >= 0)
        {
            // Append the id to the end of the URI, then return it
            newUrl = ContentUris.appendId(SessionModelSubsessionsColumns.CONTENT_URI.buildUpon(),
                    rowId).build();
            this.notifyAllListeners(url);
        }
        else
        {
            throw new SQLiteException("Failed to insert a session model's subsession " + url);
        }

        return newUrl;
    }

    /**
     * Same required keys as the model-subsession helper except subsession_model_id, which this
     * table does not have. The URI base is SubsessionModelsColumns.CONTENT_URI.
     */
    private Uri insertSessionSubsessionModel(Uri url, ContentValues values)
    {
        // Make sure that the fields are all set
        if (!values.containsKey("name")
                || !values.containsKey("subsession_type")
                || !values.containsKey("subsession_value_min")
                || !values.containsKey("subsession_value_max")
                || !values.containsKey("duration"))
        {
            throw new IllegalArgumentException("Missing required values.");
        }

        // Insert the row into the table
        long rowId = this.db.insert("sessionsubsessionmodels",
                "_id", values);

        Uri newUrl;

        if (rowId >= 0)
        {
            // Append the id to the end of the URI, then return it
            newUrl = ContentUris.appendId(SubsessionModelsColumns.CONTENT_URI.buildUpon(),
                    rowId).build();
            this.notifyAllListeners(url);
        }
        else
        {
            throw new SQLiteException("Failed to insert a session's subsession model " + url);
        }

        return newUrl;
    }

    /**
     * Requires all eight value columns. synctime is the only other column besides _id and may be
     * omitted.
     */
    private Uri insertStatistic(Uri url, ContentValues values)
    {
        // Make sure that the fields are all set
        if (!values.containsKey("type")
                || !values.containsKey("session_count")
                || !values.containsKey("time_total")
                || !values.containsKey("distance_total")
                || !values.containsKey("calories_total")
                || !values.containsKey("energy_total")
                || !values.containsKey("time_max")
                || !values.containsKey("distance_max"))
        {
            throw new IllegalArgumentException("Missing required values.");
        }

        // Insert the row into the table
        long rowId = this.db.insert("statistics", "_id", values);

        Uri newUrl;

        if (rowId >= 0)
        {
            // Append the id to the end of the URI, then return it
            newUrl = ContentUris.appendId(StatisticsColumns.CONTENT_URI.buildUpon(), rowId)
                    .build();
            this.getContext().getContentResolver().notifyChange(url, null, true);
        }
        else
        {
            throw new SQLiteException("Failed to insert a statistic " + url);
        }

        return newUrl;
    }

    /**
     * Requires every column of weatherforecasts except _id, including session_id_fk.
     */
    private Uri insertWeatherForecast(Uri url, ContentValues values)
    {
        // Make sure that the fields are all set
        if (!values.containsKey("timestamp")
                || !values.containsKey("summary")
                || !values.containsKey("temperature")
                || !values.containsKey("wind_speed")
                || !values.containsKey("wind_bearing")
                || !values.containsKey("session_id_fk"))
        {
            throw new IllegalArgumentException("Missing required values.");
        }

        // Insert the row into the table
        long rowId = this.db.insert("weatherforecasts", "_id", values);

        Uri newUrl;

        if (rowId >= 0)
        {
            // Append the id to the end of the URI, then return it
            newUrl = ContentUris.appendId(WeatherForecastColumns.CONTENT_URI.buildUpon(), rowId)
                    .build();
            this.getContext().getContentResolver().notifyChange(url, null, true);
        }
        else
        {
            throw new SQLiteException("Failed to insert a WeatherForecast " + url);
        }

        return newUrl;
    }

    /**
     * Requires all three data columns of circuitlaps: lap_counter, lap_time and session_id_fk.
     */
    private Uri insertCircuitLap(Uri url, ContentValues values)
    {
        // Make sure that the fields are all set
        if (!values.containsKey("lap_counter")
                || !values.containsKey("lap_time")
                || !values.containsKey("session_id_fk"))
        {
            throw new IllegalArgumentException("Missing required values.");
        }

        // Insert the row into the table
        long rowId = this.db.insert("circuitlaps", "_id", values);

        Uri newUrl;

        if (rowId >= 0)
        {
            // Append the id to the end of the URI, then return it
            newUrl = ContentUris.appendId(CircuitLapsColumns.CONTENT_URI.buildUpon(), rowId)
                    .build();
            this.getContext().getContentResolver().notifyChange(url, null, true);
        }
        else
        {
            throw new SQLiteException("Failed to insert a CircuitLap " + url);
        }

        return newUrl;
    }

	/**
	 * Requires every nearbyusers column except _id and rid; rid may be left NULL.
	 */
	private Uri insertNearbyUser(Uri url, ContentValues values) {
        // Make sure that the fields are all set
        if (!values.containsKey("name")
                || !values.containsKey("surname")
                || !values.containsKey("sport_ids")
                || !values.containsKey("user_level")
                || !values.containsKey("last_usage"))
        {
            throw new IllegalArgumentException("Missing required values.");
        }

        // Insert the row into the table
        long rowId = this.db.insert("nearbyusers", "_id", values);

        Uri newUrl;

        if (rowId >= 0)
        {
            // Append the id to the end of the URI, then return it
            newUrl = ContentUris.appendId(NearbyUsersColumns.CONTENT_URI.buildUpon(), rowId)
                    .build();
            this.getContext().getContentResolver().notifyChange(url, null, true);
        }
        else
        {
            throw new SQLiteException("Failed to insert a NearbyUser " + url);
        }

        return newUrl;
	}

    /**
     * Tells the ContentResolver that data under url changed, passing no originating observer and
     * syncToNetwork true. Observers of that URI, including cursors from query that called
     * setNotificationUri with it, receive the change.
     */
    private void notifyAllListeners(Uri url)
    {
        this.getContext().getContentResolver().notifyChange(url, null, true);
    }

    /**
     * Opens or creates the database file and manages its version. onCreate writes the full schema,
     * and onUpgrade rebuilds it while keeping rows. The context kept by the one-argument
     * constructor is used in onUpgrade for preferences.
     */
    static class DatabaseHelper extends SQLiteOpenHelper
    {
        /**
         * Assigned only by the one-argument constructor; onUpgrade passes it to PrefUtils.
         */
        private Context context;
        
        public DatabaseHelper(Context context)
        {
            // Delegates to the two-argument constructor with DATABASE_NAME and then keeps the
            // context.
            this(context, DATABASE_NAME);
            this.context = context;
        }

        public DatabaseHelper(Context context, String databaseName)
        {
            // A null CursorFactory gives the default cursors; DATABASE_VERSION is the version that
            // SQLiteOpenHelper compares against the stored one.
            super(context, databaseName, null, DATABASE_VERSION);
        }

        /**
         * SQLiteOpenHelper runs this inside its own transaction when the file has no schema yet,
         * and onUpgrade calls it again after dropping the old tables. It must therefore create
         * exactly the tables that onUpgrade backs up, drops and restores. Every _id is INTEGER
         * PRIMARY KEY AUTOINCREMENT, so ids removed by deletes are not handed out again.
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // @formatter:off
            db.execSQL("CREATE TABLE equipments ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "rid INTEGER, "
                    + "synctime INTEGER, "
                    + "id_test_indoor INTEGER, "
                    + "id_test_outdoor INTEGER, "
                    + "data_ins INTEGER, "
                    + "data_calc INTEGER, "
                    + "name STRING, "
                    + "id_clothing INTEGER, "
                    + "id_tool_category INTEGER, "
                    + "tool_weight FLOAT, "
                    + "power_ka FLOAT, "
                    + "power_cr FLOAT, "
                    + "available INTEGER, "
                    + "default_choice INTEGER, "
                    + "wheel_circ FLOAT"
                    + ");"
            );
            // The tests columns; insertTest requires only five of them, and the rest start as NULL
            // unless supplied.
            db.execSQL("CREATE TABLE tests ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "rid INTEGER, "
                    + "synctime INTEGER, "
                    + "samples_count INTEGER, "
                    + "samples_duration INTEGER, "
                    + "samples_increment FLOAT, "
                    + "test_type_id_fk INTEGER, "
                    + "test_mode INTEGER, "
                    + "start_timestamp INTEGER, "
                    + "stop_timestamp INTEGER, "
                    + "samples_offset FLOAT, "
                    + "create_timestamp INTEGER, "
                    + "pause_duration INTEGER, "
                    + "test_location INTEGER, "
                    + "equipment_id INTEGER, "
                    + "readonly INTEGER, "
                    + "to_be_deleted INTEGER, "
                    + "first_id INTEGER, "
                    + "last_id INTEGER"
                    + ");"
            );
            // Rows refer to their test through test_id_fk; unlike tests, this table has no rid or
            // synctime column.
            db.execSQL("CREATE TABLE testsamples ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "heart_rate INTEGER, "
                    + "lactic_acid FLOAT, "
                    + "sample_index INTEGER, "
                    + "sample_interval FLOAT, "
                    + "sample_value FLOAT, "
                    + "test_id_fk INTEGER, "
                    + "sample_step FLOAT"
                    + ");"
            );
            db.execSQL("CREATE TABLE paths ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "rid INTEGER, "
                    + "synctime INTEGER, "
                    + "session_id INTEGER, "
                    + "data_ins INTEGER, "
                    + "data_upd INTEGER, "
                    + "name STRING, "
                    + "description STRING, "
                    + "elevation_gain INTEGER, "
                    + "executions_count INTEGER, "
                    + "time_min INTEGER, "
                    + "time_average INTEGER, "
                    + "time_max INTEGER, "
                    + "distance_total FLOAT, "
                    + "speed_average FLOAT, "
                    + "power_average FLOAT, "
                    + "vote INTEGER, "
                    + "sport_id_source INTEGER, "
                    + "privacy INTEGER, "
                    + "imported INTEGER, "
                    + "to_be_deleted INTEGER, "
                    + "first_id INTEGER, "
                    + "last_id INTEGER"
                    + ");"
            );
            // Each point refers to its path through path_id, and position carries its place in the
            // path.
            db.execSQL("CREATE TABLE pathpoints ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "path_id INTEGER, "
                    + "latitude FLOAT, "
                    + "longitude FLOAT, "
                    + "altitude INTEGER, "
                    + "position INTEGER"
                    + ");"
            );
            // The widest table. insertSession requires only training_id and start_real, so every
            // other column here starts as NULL unless supplied.
            db.execSQL("CREATE TABLE sessions ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "rid INTEGER, "
                    + "synctime INTEGER, "
                    + "start_real INTEGER, "
                    + "start_scheduled INTEGER, "
                    + "stop_real INTEGER, "
                    + "executed INTEGER, "
                    + "weight_after FLOAT, "
                    + "weight_before FLOAT, "
                    + "effort_estimation INTEGER, "
                    + "effort_real INTEGER, "
                    + "training_load FLOAT, "
                    + "training_id INTEGER, "
                    + "training_clone_time INTEGER, "
                    + "training_relative_distance INTEGER, "
                    + "session_name STRING, "
                    + "session_type INTEGER, "
                    + "session_target FLOAT, "
                    + "session_model_id INTEGER, "
                    + "automatic INTEGER, "
                    + "equipment_id INTEGER, "
                    + "time_moving INTEGER, "
                    + "time_total INTEGER, "
                    + "distance_total FLOAT, "
                    + "latitude_min FLOAT, "
                    + "latitude_max FLOAT, "
                    + "longitude_min FLOAT, "
                    + "longitude_max FLOAT, "
                    + "speed_average FLOAT, "
                    + "speed_max FLOAT, "
                    + "cadence_average FLOAT, "
                    + "calories_total FLOAT, "
                    + "heartrate_min INTEGER, "
                    + "heartrate_max INTEGER, "
                    + "heartrate_average FLOAT, "
                    + "power_min FLOAT, "
                    + "power_max FLOAT, "
                    + "power_average FLOAT, "
                    + "energy_total FLOAT, "
                    + "elevation_min INTEGER, "
                    + "elevation_max INTEGER, "
                    + "elevation_total INTEGER, "
                    + "slope_min FLOAT, "
                    + "slope_max FLOAT, "
                    + "temperature_avg FLOAT, "
                    + "wind_power_avg FLOAT, "
                    + "wind_direction_avg FLOAT, "
                    + "samples_count INTEGER, "
                    + "path_id INTEGER, "
                    + "ghost_id INTEGER, "
                    + "ghost_result INTEGER, "
                    + "ground_type INTEGER, "
                    + "weather_type INTEGER, "
                    + "to_be_deleted INTEGER, "
                    + "sync_post_exec INTEGER, "
                    + "privacy INTEGER, "
                    + "imported INTEGER, "
                    + "first_id_sam INTEGER, "
                    + "last_id_sam INTEGER, "
                    + "first_id_sub INTEGER, "
                    + "last_id_sub INTEGER"
                    + ");"
            );
            db.execSQL("CREATE TABLE sessionsubsessions ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "rid INTEGER, "
                    + "user_id INTEGER, "
                    + "session_id INTEGER, "
                    + "subsession_model_id INTEGER, "
                    + "name STRING, "
                    + "description STRING, "
                    + "subsession_type INTEGER, "
                    + "subsession_value_min FLOAT, "
                    + "subsession_value_max FLOAT, "
                    + "subsession_value_bis_min FLOAT, "
                    + "subsession_value_bis_max FLOAT, "
                    + "duration_expected INTEGER, "
                    + "duration_real INTEGER, "
                    + "position INTEGER, "
                    + "first_id INTEGER, "
                    + "last_id INTEGER"
                    + ");"
            );
            // session_id_fk is the only NOT NULL column in the whole schema, and sensor is the
            // only BLOB column.
            db.execSQL("CREATE TABLE sessionsamples ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "altitude FLOAT, "
                    + "calories FLOAT, "
                    + "heart_rate INTEGER, "
                    + "latitude FLOAT, "
                    + "longitude FLOAT, "
                    + "slope FLOAT, "
                    + "speed FLOAT, "
                    + "cadence INTEGER, "
                    + "temperature FLOAT, "
                    + "timestamp INTEGER, "
                    + "timestamp_relative INTEGER, "
                    + "session_id_fk INTEGER NOT NULL, "
                    + "accuracy INTEGER, "
                    + "bearing FLOAT, "
                    + "energy_total FLOAT, "
                    + "power FLOAT, "
                    + "wind_power FLOAT, "
                    + "wind_direction FLOAT, "
                    + "lap INTEGER, "
                    + "subsession_id_fk INTEGER, "
                    + "distance FLOAT, "
                    + "partial_pause_tot INTEGER, "
                    + "partial_pause_pre INTEGER, "
                    + "partial_pause_post INTEGER, "
                    + "sensor BLOB"
                    + ");"
            );
            // Parent of the sessionmodelsubsessions rows; insertSessionModel checks only name.
            db.execSQL("CREATE TABLE sessionmodels ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "rid INTEGER, "
                    + "synctime INTEGER, "
                    + "data_ins INTEGER, "
                    + "name STRING, "
                    + "duration INTEGER, "
                    + "effort_estimation INTEGER, "
                    + "to_be_deleted INTEGER, "
                    + "subsessions_count INTEGER, "
                    + "first_id INTEGER, "
                    + "last_id INTEGER"
                    + ");"
            );
            db.execSQL("CREATE TABLE sessionmodelsubsessions ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "rid INTEGER, "
                    + "synctime INTEGER, "
                    + "session_id INTEGER, "
                    + "subsession_model_id INTEGER, "
                    + "name STRING, "
                    + "description STRING, "
                    + "subsession_type INTEGER, "
                    + "subsession_value_min FLOAT, "
                    + "subsession_value_max FLOAT, "
                    + "subsession_value_bis_min FLOAT, "
                    + "subsession_value_bis_max FLOAT, "
                    + "duration INTEGER, "
                    + "position INTEGER, "
                    + "adding INTEGER, "
                    + "removing INTEGER"
                    + ");"
            );
            db.execSQL("CREATE TABLE sessionsubsessionmodels ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "rid INTEGER, "
                    + "synctime INTEGER, "
                    + "name STRING, "
                    + "description STRING, "
                    + "subsession_type INTEGER, "
                    + "subsession_value_min FLOAT, "
                    + "subsession_value_max FLOAT, "
                    + "subsession_value_bis_min FLOAT, "
                    + "subsession_value_bis_max FLOAT, "
                    + "duration INTEGER, "
                    + "status INTEGER, "
                    + "to_be_deleted INTEGER"
                    + ");"
            );
            // The only table with synctime but no rid. insertStatistic requires every column
            // except _id and synctime.
            db.execSQL("CREATE TABLE statistics ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "synctime INTEGER, "
                    + "type STRING, "
                    + "session_count INTEGER, "
                    + "time_total INTEGER, "
                    + "distance_total FLOAT, "
                    + "calories_total FLOAT, "
                    + "energy_total FLOAT, "
                    + "time_max INTEGER, "
                    + "distance_max FLOAT"
                    + ");"
            );
            // Links each forecast to a session through session_id_fk; no column here is optional
            // at insert time.
            db.execSQL("CREATE TABLE weatherforecasts ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "timestamp INTEGER, "
                    + "summary STRING, "
                    + "temperature FLOAT, "
                    + "wind_speed FLOAT, "
                    + "wind_bearing FLOAT, "
                    + "session_id_fk INTEGER"
                    + ");"
            );
            // The smallest table: a lap number and a lap time per session, tied together by
            // session_id_fk.
            db.execSQL("CREATE TABLE circuitlaps ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "lap_counter INTEGER, "
                    + "lap_time INTEGER, "
                    + "session_id_fk INTEGER"
                    + ");"
            );
            // sport_ids holds its value in a single STRING column rather than in a separate link
            // table.
            db.execSQL("CREATE TABLE nearbyusers ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "rid INTEGER, "
                    + "name STRING, "
                    + "surname STRING, "
                    + "sport_ids STRING, "
                    + "user_level INTEGER, "
                    + "last_usage STRING "
                    + ");"
            );
            // @formatter:on
        }

        /**
         * Runs inside SQLiteOpenHelper's transaction when the stored version is older than
         * DATABASE_VERSION. It copies each table to a *_bu table, reads the old column lists,
         * drops and recreates every table through onCreate, and copies the rows back by column
         * name. It then drops the copies, resets sync preferences and deletes preview image files.
         * oldVersion and newVersion are only logged, so every upgrade follows this same path
         * whatever the two numbers are.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.e(TAG, "---> UPDATING DATABASE VERSION FROM " + oldVersion + " TO " + newVersion
                    + "... All data will be deleted and restored automatically!");

            // Back up every table, recreate the schema, then copy the saved
            // rows back into the new tables.
            db.execSQL("CREATE TABLE equipments_bu AS SELECT * FROM equipments");
            // Every table named here must already exist in the old database, because CREATE TABLE
            // ... AS SELECT on a missing table throws, and the whole upgrade then rolls back.
            db.execSQL("CREATE TABLE tests_bu AS SELECT * FROM tests");
            db.execSQL("CREATE TABLE testsamples_bu AS SELECT * FROM testsamples");
            db.execSQL("CREATE TABLE paths_bu AS SELECT * FROM paths");
            db.execSQL("CREATE TABLE pathpoints_bu AS SELECT * FROM pathpoints");
            db.execSQL("CREATE TABLE sessions_bu AS SELECT * FROM sessions");
            db.execSQL("CREATE TABLE sessionsubsessions_bu AS SELECT * FROM sessionsubsessions");
            db.execSQL("CREATE TABLE sessionsamples_bu AS SELECT * FROM sessionsamples");
            db.execSQL("CREATE TABLE sessionmodels_bu AS SELECT * FROM sessionmodels");
            db.execSQL("CREATE TABLE sessionmodelsubsessions_bu AS SELECT * FROM sessionmodelsubsessions");
            db.execSQL("CREATE TABLE sessionsubsessionmodels_bu AS SELECT * FROM sessionsubsessionmodels");
            db.execSQL("CREATE TABLE statistics_bu AS SELECT * FROM statistics");
            db.execSQL("CREATE TABLE weatherforecasts_bu AS SELECT * FROM weatherforecasts");
            db.execSQL("CREATE TABLE circuitlaps_bu AS SELECT * FROM circuitlaps");
			db.execSQL("CREATE TABLE nearbyusers_bu AS SELECT * FROM nearbyusers");

            // Read from the original tables before they are dropped. The *_bu copies made by
            // CREATE TABLE AS SELECT * hold the same columns in the same order, which lets SELECT
            // * line up with these lists later.
            String equipmentsOldFields = retrieveTableColumns(db, "equipments");
            String testsOldFields = retrieveTableColumns(db, "tests");
            String testSamplesOldFields = retrieveTableColumns(db, "testsamples");
            String pathsOldFields = retrieveTableColumns(db, "paths");
            String pathPointsOldFields = retrieveTableColumns(db, "pathpoints");
            String sessionsOldFields = retrieveTableColumns(db, "sessions");
            String subsessionsOldFields = retrieveTableColumns(db, "sessionsubsessions");
            String sessionSamplesOldFields = retrieveTableColumns(db, "sessionsamples");
            String sessionModelsOldFields = retrieveTableColumns(db, "sessionmodels");
            String sessionModelSubsessionsOldFields = retrieveTableColumns(db, "sessionmodelsubsessions");
            String subsessionModelsOldFields = retrieveTableColumns(db, "sessionsubsessionmodels");
            String statisticsOldFields = retrieveTableColumns(db, "statistics");
            String weatherForecastsOldFields = retrieveTableColumns(db, "weatherforecasts");
            String circuitLapsOldFields = retrieveTableColumns(db, "circuitlaps");
            String nearbyUsersOldFields = retrieveTableColumns(db, "nearbyusers");

            // From here until the restores finish, the only copy of the data is in the *_bu
            // tables.
            db.execSQL("DROP TABLE IF EXISTS equipments");
            db.execSQL("DROP TABLE IF EXISTS tests");
            db.execSQL("DROP TABLE IF EXISTS testsamples");
            db.execSQL("DROP TABLE IF EXISTS paths");
            db.execSQL("DROP TABLE IF EXISTS pathpoints");
            db.execSQL("DROP TABLE IF EXISTS sessions");
            db.execSQL("DROP TABLE IF EXISTS sessionsubsessions");
            db.execSQL("DROP TABLE IF EXISTS sessionsamples");
            db.execSQL("DROP TABLE IF EXISTS sessionmodels");
            db.execSQL("DROP TABLE IF EXISTS sessionmodelsubsessions");
            db.execSQL("DROP TABLE IF EXISTS sessionsubsessionmodels");
            db.execSQL("DROP TABLE IF EXISTS statistics");
            db.execSQL("DROP TABLE IF EXISTS weatherforecasts");
            db.execSQL("DROP TABLE IF EXISTS circuitlaps");
            db.execSQL("DROP TABLE IF EXISTS nearbyusers");

            // Recreates the tables with the current schema. Columns added since the old version
            // have no default, so they start as NULL in every restored row.
            onCreate(db);

            // The list names the old columns in their old order, and SELECT * from the backup
            // yields values in that same order. If circuitlaps gained a column, only _id,
            // lap_counter, lap_time and session_id_fk are written and the new one stays NULL.
            // Copying _id keeps existing row URIs and the *_fk references pointing at the same
            // rows. A column removed from onCreate but still present in the old table makes its
            // INSERT fail.
            db.execSQL("INSERT INTO equipments("+equipmentsOldFields+") SELECT * FROM equipments_bu");
            db.execSQL("INSERT INTO tests("+testsOldFields+") SELECT * FROM tests_bu");
            db.execSQL("INSERT INTO testsamples("+testSamplesOldFields+") SELECT * FROM testsamples_bu");
            db.execSQL("INSERT INTO paths("+pathsOldFields+") SELECT * FROM paths_bu");
            db.execSQL("INSERT INTO pathpoints("+pathPointsOldFields+") SELECT * FROM pathpoints_bu");
            db.execSQL("INSERT INTO sessions("+sessionsOldFields+") SELECT * FROM sessions_bu");
            db.execSQL("INSERT INTO sessionsubsessions("+subsessionsOldFields+") SELECT * FROM sessionsubsessions_bu");
            db.execSQL("INSERT INTO sessionsamples("+sessionSamplesOldFields+") SELECT * FROM sessionsamples_bu");
            db.execSQL("INSERT INTO sessionmodels("+sessionModelsOldFields+") SELECT * FROM sessionmodels_bu");
            db.execSQL("INSERT INTO sessionmodelsubsessions("+sessionModelSubsessionsOldFields+") SELECT * FROM sessionmodelsubsessions_bu");
            db.execSQL("INSERT INTO sessionsubsessionmodels("+subsessionModelsOldFields+") SELECT * FROM sessionsubsessionmodels_bu");
            db.execSQL("INSERT INTO statistics("+statisticsOldFields+") SELECT * FROM statistics_bu");
            db.execSQL("INSERT INTO weatherforecasts("+weatherForecastsOldFields+") SELECT * FROM weatherforecasts_bu");
            db.execSQL("INSERT INTO circuitlaps("+circuitLapsOldFields+") SELECT * FROM circuitlaps_bu");
            db.execSQL("INSERT INTO nearbyusers("+nearbyUsersOldFields+") SELECT * FROM nearbyusers_bu");

            // The backups are dropped only after all fifteen restores have succeeded.
            db.execSQL("DROP TABLE IF EXISTS equipments_bu");
            db.execSQL("DROP TABLE IF EXISTS tests_bu");
            db.execSQL("DROP TABLE IF EXISTS testsamples_bu");
            db.execSQL("DROP TABLE IF EXISTS paths_bu");
            db.execSQL("DROP TABLE IF EXISTS pathpoints_bu");
            db.execSQL("DROP TABLE IF EXISTS sessions_bu");
            db.execSQL("DROP TABLE IF EXISTS sessionsubsessions_bu");
            db.execSQL("DROP TABLE IF EXISTS sessionsamples_bu");
            db.execSQL("DROP TABLE IF EXISTS sessionmodels_bu");
            db.execSQL("DROP TABLE IF EXISTS sessionmodelsubsessions_bu");
            db.execSQL("DROP TABLE IF EXISTS sessionsubsessionmodels_bu");
            db.execSQL("DROP TABLE IF EXISTS statistics_bu");
            db.execSQL("DROP TABLE IF EXISTS weatherforecasts_bu");
            db.execSQL("DROP TABLE IF EXISTS circuitlaps_bu");
            db.execSQL("DROP TABLE IF EXISTS nearbyusers_bu");

            Log.d(TAG, "---> Resetting latest update timestamps...");
        	// The six stored remote-update times for tests, paths, subsession models, session
        	// models, sessions and equipments go back to 0, and the just-created flag is set to
        	// true.
        	PrefUtils.setLong(this.context, R.string.latest_remote_update_test, 0L);
        	PrefUtils.setLong(this.context, R.string.latest_remote_update_path, 0L);
        	PrefUtils.setLong(this.context, R.string.latest_remote_update_subsessionmodel, 0L);
        	PrefUtils.setLong(this.context, R.string.latest_remote_update_sessionmodel, 0L);
        	PrefUtils.setLong(this.context, R.string.latest_remote_update_session, 0L);
        	PrefUtils.setLong(this.context, R.string.latest_remote_update_equipment, 0L);
        	PrefUtils.setBoolean(this.context, R.string.flag_app_is_db_just_created_key, true);

        	// Environment.getDataDirectory() is normally "/data", so the folder resolved here is
        	// "/data/data/ch.bribedex.sphmtb/files".
        	String folderPath="/data/ch.bribedex.sphmtb/files";
			// File(File, String) joins parent and child even when the child starts with a slash,
			// so the leading slash in folderPath does not make the path absolute.
			File folder = new File(Environment.getDataDirectory(), folderPath);
			File[] listOfFiles = folder.listFiles(); 

			// Name fragments of the small and big preview images for paths and sessions.
			// contains() matches them anywhere in a file name, so a file named pathPreviewBig_5 is
			// removed.
			String pathFilePatternSmall="pathPreviewSmall_";
			String pathFilePatternBig="pathPreviewBig_";
			String sessionFilePatternSmall="sessionPreviewSmall_";
			String sessionFilePatternBig="sessionPreviewBig_";
			// listFiles() returns null when the folder does not exist
			if (listOfFiles != null)
			{
				for (File file : listOfFiles)
				{
					// Only regular files are checked; a subdirectory is skipped even if its name
					// contains one of the fragments.
					if (file.isFile() && (file.getName().contains(pathFilePatternSmall) || 
	        				file.getName().contains(pathFilePatternBig) ||
	        				file.getName().contains(sessionFilePatternSmall) ||
	        				file.getName().contains(sessionFilePatternBig)))
	        		{
	        			Log.d(TAG, "File "+file.getName()+" will be removed.");
	        			// The boolean result of delete is not checked, so a file that cannot be
	        			// removed stays in place and the upgrade still completes.
	        			file.delete();
	        		}
				}
			}
        }
    }
}
