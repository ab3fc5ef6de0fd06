// Stand-in for the outside open helper that opens a named database with the platform's SQLite.
package sqlhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import model.OpenHelperCallback;
import sqldb.OpenHelper;

public final class FrameworkOpenHelper implements OpenHelper {
    private final SQLiteOpenHelper helper;

    /** With {@code useNoBackupDirectory} the file goes to the no-backup directory instead of the databases one. */
    public FrameworkOpenHelper(Context context, String name, OpenHelperCallback callback,
            boolean useNoBackupDirectory, boolean writeAheadLogging) {
        // A null name throws here; AndroidX's FrameworkSQLiteOpenHelper skips the no-backup
        // directory when the name is null, leaving an in-memory database.
        String path = useNoBackupDirectory ? new File(context.getNoBackupFilesDir(), name).getPath() : name;
        helper = new SQLiteOpenHelper(context, path, null, callback.version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                callback.onCreate(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                callback.onUpgrade(db, oldVersion, newVersion);
            }
        };
        helper.setWriteAheadLoggingEnabled(writeAheadLogging);
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return helper.getWritableDatabase();
    }
}
