// Stand-in for the outside function run on the event database; kind 13 lists the stored transports.
package functions;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import runtime.TransportTarget;

public final class StoreFunction {
    public StoreFunction(int kind) {
        if (kind != 13) {
            throw new IllegalArgumentException("Unknown store function kind " + kind);
        }
    }

    /** Kind 13: one {@link TransportTarget} per transport that has stored events. */
    public Object apply(SQLiteDatabase db) {
        List<TransportTarget> targets = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT DISTINCT transport_name FROM events ORDER BY transport_name", null)) {
            while (cursor.moveToNext()) {
                targets.add(new TransportTarget(cursor.getString(0)));
            }
        }
        return targets;
    }
}
