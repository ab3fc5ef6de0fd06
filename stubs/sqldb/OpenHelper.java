// Stand-in for the outside database open helper that a factory creates.
package sqldb;

import android.database.sqlite.SQLiteDatabase;

public interface OpenHelper {
    /** Opens the database, creating or upgrading it through the callback. */
    SQLiteDatabase getWritableDatabase();
}
