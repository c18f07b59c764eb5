package net.fennora.carman.navi.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.fennora.carman.navi.database.NaviDatabase;
import net.fennora.carman.navi.database.model.Destination;

/**
 * The home (type 0) and company (type 1) destinations, one row each.
 */
public class UserDestinationsDao {
    private static final UserDestinationsDao INSTANCE = new UserDestinationsDao();

    public static UserDestinationsDao get() {
        return INSTANCE;
    }

    /** Stores the destination of the type, replacing the one before. */
    public void update(Context context, int type, double lat, double lon, String address) {
        ContentValues v = new ContentValues();
        v.put("type", type);
        v.put("lat", lat);
        v.put("lon", lon);
        v.put("dest_address", address);
        NaviDatabase.get(context).insertWithOnConflict(NaviDatabase.DESTINATIONS, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The destination of the type, or null when none is saved. */
    public Destination queryItem(Context context, int type) {
        try (Cursor c = NaviDatabase.get(context).query(NaviDatabase.DESTINATIONS, new String[]{"lat", "lon", "dest_address"},
                "type = ?", new String[]{String.valueOf(type)}, null, null, null)) {
            return c.moveToFirst() ? new Destination(c.getDouble(0), c.getDouble(1), c.getString(2)) : null;
        }
    }
}
