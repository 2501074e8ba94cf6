/*
 * Keeps up to four process-wide SQLiteOpenHelper singletons. Each is created lazily by its own
 * synchronized static getter and then reused. Each instance method returns a database taken from
 * its matching static field, not from this object. The static getter for a role must therefore run
 * before that role's database is requested.
 */
package app.storage.sqlite2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqlHelper extends SQLiteOpenHelper {

    /**
     * Each field stays null until its getter first runs and is never reset afterwards, so the name
     * and version passed on later calls are ignored.
     */
    private static SqlHelper primaryInstance, secondaryInstance, tertiaryInstance, readableInstance;

    private SqlHelper(Context context, String name, int version) {
        // Passing a null cursor factory gives cursors of the default type.
        super(context, name, null, version);
    }

    public static synchronized SqlHelper getTertiaryHelper(Context context, String name, int version) {
        if (tertiaryInstance == null) {
            tertiaryInstance = new SqlHelper(context, name, version);
        }
        return tertiaryInstance;
    }

    public static synchronized SqlHelper getPrimaryHelper(Context context, String name, int version) {
        if (primaryInstance == null) {
            primaryInstance = new SqlHelper(context, name, version);
        }
        return primaryInstance;
    }

    public static synchronized SqlHelper getReadableHelper(Context context, String name, int version) {
        if (readableInstance == null) {
            readableInstance = new SqlHelper(context, name, version);
        }
        return readableInstance;
    }

    public static synchronized SqlHelper getSecondaryHelper(Context context, String name, int version) {
        if (secondaryInstance == null) {
            secondaryInstance = new SqlHelper(context, name, version);
        }
        return secondaryInstance;
    }


    /**
     * Creates no tables, so a newly created database file opens empty.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    /**
     * Reads primaryInstance rather than this, so the result is the same whichever helper it is
     * called on; it throws NullPointerException if getPrimaryHelper has not yet run.
     */
    public SQLiteDatabase getPrimaryDatabase() {
        return primaryInstance.getWritableDatabase();
    }

    public SQLiteDatabase getReadOnlyDatabase() {
        return readableInstance.getReadableDatabase();
    }
    public SQLiteDatabase getSecondaryDatabase() {
        return secondaryInstance.getWritableDatabase();
    }

    public SQLiteDatabase getTertiaryDatabase() {
        return tertiaryInstance.getWritableDatabase();
    }



    /**
     * Does nothing, so raising the version only updates the stored version number and leaves every
     * table unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }


}
