/*
 * Owns the SQLite file that holds favourite places, search history and the saved home and company
 * destinations. The DAOs call get for the database, then use values, read and match to write, load
 * and find address rows. The favourite and history tables share one column set, so these helpers
 * serve both. One helper is kept in a static field behind a synchronized getter and is replaced
 * only when a different application context arrives.
 */
package net.fennora.carman.navi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.fennora.carman.navi.database.model.SearchAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * The navigation database: favourites, search history and the home/company destinations. One
 * helper per application; the DAOs share it.
 */
public class NaviDatabase extends SQLiteOpenHelper {
    public static final String FAVORITE = "user_favorite";
    public static final String HISTORY = "user_history";
    public static final String DESTINATIONS = "user_destinations";
    /**
     * Coordinates are TEXT, as SearchAddress keeps them, so match compares them as strings: "39.9"
     * and "39.90" are different points. isStick, type and time are never null and default to 0.
     */
    private static final String ADDRESS_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
            + " point_latitude TEXT, point_longitude TEXT, ad_code TEXT, district TEXT, poi_id TEXT,"
            + " isStick INTEGER NOT NULL DEFAULT 0, type INTEGER NOT NULL DEFAULT 0, time INTEGER NOT NULL DEFAULT 0";
    /**
     * Read and replaced only inside the synchronized get.
     */
    private static NaviDatabase sInstance;
    private final Context appContext;

    private NaviDatabase(Context appContext) {
        // Schema version 1; raising it runs onUpgrade, which as written changes no table.
        super(appContext, "navi.db", null, 1);
        this.appContext = appContext;
    }

    public static synchronized SQLiteDatabase get(Context context) {
        Context app = context.getApplicationContext();
        // The application context is compared by reference. Closing the old helper also closes the
        // database it had handed out.
        if (sInstance == null || sInstance.appContext != app) {
            if (sInstance != null) sInstance.close();
            sInstance = new NaviDatabase(app);
        }
        // The first call creates the file and runs onCreate; later calls return the open database.
        return sInstance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + FAVORITE + " (" + ADDRESS_COLUMNS + ")");
        db.execSQL("CREATE TABLE " + HISTORY + " (" + ADDRESS_COLUMNS + ")");
        // Keyed by type, so a CONFLICT_REPLACE insert keeps one row per type.
        db.execSQL("CREATE TABLE " + DESTINATIONS + " (type INTEGER PRIMARY KEY, lat REAL, lon REAL, dest_address TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The columns of an address row (not _id, which the table gives). */
    public static ContentValues values(SearchAddress a) {
        ContentValues v = new ContentValues();
        v.put("name", a.getName());
        v.put("point_latitude", a.getPoint_latitude());
        v.put("point_longitude", a.getPoint_longitude());
        v.put("ad_code", a.getAd_code());
        v.put("district", a.getDistrict());
        v.put("poi_id", a.getPoi_id());
        v.put("isStick", a.getIsStick());
        v.put("type", a.getType());
        // The time is stamped on every call, so both insert and update make a row the newest for a
        // time sort. _id is left out so inserts get a new one.
        v.put("time", System.currentTimeMillis());
        return v;
    }

    /** The address rows a query returns. */
    public static List<SearchAddress> read(Cursor c) {
        List<SearchAddress> list = new ArrayList<>();
        // Closes the cursor even when getColumnIndexOrThrow throws for a missing column. time is
        // not read back, and favorite stays false.
        try (c) {
            while (c.moveToNext()) {
                SearchAddress a = new SearchAddress();
                a.set_id(c.getInt(c.getColumnIndexOrThrow("_id")));
                a.setName(c.getString(c.getColumnIndexOrThrow("name")));
                a.setPoint_latitude(c.getString(c.getColumnIndexOrThrow("point_latitude")));
                a.setPoint_longitude(c.getString(c.getColumnIndexOrThrow("point_longitude")));
                a.setAd_code(c.getString(c.getColumnIndexOrThrow("ad_code")));
                a.setDistrict(c.getString(c.getColumnIndexOrThrow("district")));
                a.setPoi_id(c.getString(c.getColumnIndexOrThrow("poi_id")));
                a.setIsStick(c.getInt(c.getColumnIndexOrThrow("isStick")));
                a.setType(c.getInt(c.getColumnIndexOrThrow("type")));
                list.add(a);
            }
        }
        return list;
    }

    /**
     * The WHERE clause that finds the row of an address, its values added to args: by _id when
     * it has one, else by POI id or by name and point, else by name and point (and type when
     * withType).
     */
    public static String match(SearchAddress a, boolean withType, List<String> args) {
        // A positive _id means a stored row. The unsaved default of 0 falls through to matching on
        // values.
        if (a.get_id() > 0) {
            args.add(String.valueOf(a.get_id()));
            return "_id = ?";
        }
        // Marks where this call's arguments begin, so the POI id can go before them even if args
        // already held values.
        int first = args.size();
        StringBuilder where = new StringBuilder("(").append(eq("name", a.getName(), args))
                .append(" AND ").append(eq("point_latitude", a.getPoint_latitude(), args))
                .append(" AND ").append(eq("point_longitude", a.getPoint_longitude(), args));
        if (withType) {
            where.append(" AND ").append(eq("type", String.valueOf(a.getType()), args));
        }
        where.append(")");
        // Example: POI "P1", name "Park", latitude "39.9", longitude null gives "(poi_id = ? OR
        // (name = ? AND point_latitude = ? AND point_longitude IS NULL))" with args [P1, Park,
        // 39.9].
        if (a.getPoi_id() != null && !a.getPoi_id().isEmpty()) {
            // its value goes before the name and point values, as in the clause
            args.add(first, a.getPoi_id());
            return "(poi_id = ? OR " + where + ")";
        }
        return where.toString();
    }

    /**
     * A null value becomes IS NULL and adds no argument, because "= NULL" matches no row in SQL.
     */
    private static String eq(String column, String value, List<String> args) {
        if (value == null) return column + " IS NULL";
        args.add(value);
        return column + " = ?";
    }
}
