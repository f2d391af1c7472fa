package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The inverter UIDs known per ECU. visible: 0 deleted (kept for the history), 1 read from the
 * ECU, 2 typed or scanned and not yet on the ECU. One row per UID and ECU.
 */
public class UidDatabase extends SQLiteOpenHelper {

    public UidDatabase(Context context) {
        super(context, "uid.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE uid (uid TEXT NOT NULL, visible INTEGER NOT NULL, ecu_id TEXT NOT NULL, PRIMARY KEY (uid, ecu_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores the rows; a row already there for the same UID and ECU takes the new visibility. */
    public void insertUids(List<Map<String, Object>> rows) {
        SQLiteDatabase db = getWritableDatabase();
        for (Map<String, Object> row : rows) {
            ContentValues values = new ContentValues();
            values.put("uid", String.valueOf(row.get("uid")));
            values.put("visible", Integer.parseInt(String.valueOf(row.get("visible"))));
            values.put("ecu_id", String.valueOf(row.get("ecu_id")));
            db.insertWithOnConflict("uid", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * The rows of the ECU for a mode: "from_ecu" those read from it, "display" every one not
     * deleted, "display_noecuid" (the ECU could not be read) the typed ones.
     */
    public List<Map<String, Object>> queryUids(String ecuId, String mode) {
        String visible = "from_ecu".equals(mode) ? "visible = 1" : "display".equals(mode) ? "visible <> 0" : "visible = 2";
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT uid, visible, ecu_id FROM uid WHERE ecu_id = ? AND "
                + visible + " ORDER BY rowid", new String[]{ecuId})) {
            while (cursor.moveToNext()) {
                Map<String, Object> row = new HashMap<>();
                row.put("uid", cursor.getString(0));
                row.put("visible", cursor.getInt(1));
                row.put("ecu_id", cursor.getString(2));
                rows.add(row);
            }
        }
        return rows;
    }

    /** Marks the rows deleted. */
    public void removeUids(List<Map<String, Object>> rows) {
        for (Map<String, Object> row : rows) {
            getWritableDatabase().execSQL("UPDATE uid SET visible = 0 WHERE uid = ? AND ecu_id = ?",
                    new Object[]{row.get("uid"), row.get("ecu_id")});
        }
    }

    /** Whether none of the rows' UIDs is listed (not deleted) for its ECU. */
    public boolean isNotStored(List<Map<String, Object>> rows) {
        for (Map<String, Object> row : rows) {
            try (Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM uid WHERE uid = ? AND ecu_id = ? AND visible <> 0",
                    new String[]{String.valueOf(row.get("uid")), String.valueOf(row.get("ecu_id"))})) {
                if (cursor.moveToFirst()) {
                    return false;
                }
            }
        }
        return true;
    }

    public void updateVisibility(String ecuId, int from, int to) {
        getWritableDatabase().execSQL("UPDATE uid SET visible = ? WHERE ecu_id = ? AND visible = ?", new Object[]{to, ecuId, from});
    }
}
