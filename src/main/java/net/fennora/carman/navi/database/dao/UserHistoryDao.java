package net.fennora.carman.navi.database.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import net.fennora.carman.navi.database.NaviDatabase;
import net.fennora.carman.navi.database.model.SearchAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * The search history: typed keywords (type 0), tips (1) and places (2), newest first. Searching
 * the same thing again moves it to the top.
 */
public class UserHistoryDao {
    private static final UserHistoryDao INSTANCE = new UserHistoryDao();

    public static UserHistoryDao get() {
        return INSTANCE;
    }

    /** Saves a search, replacing an earlier row of the same name, type and point. */
    public void add(Context context, SearchAddress address) {
        SearchAddress key = new SearchAddress();
        key.setName(address.getName());
        key.setType(address.getType());
        key.setPoint_latitude(address.getPoint_latitude());
        key.setPoint_longitude(address.getPoint_longitude());
        key.setPoi_id(address.getPoi_id());
        SQLiteDatabase db = NaviDatabase.get(context);
        db.beginTransaction();
        try {
            delete(context, key);
            db.insert(NaviDatabase.HISTORY, null, NaviDatabase.values(address));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<SearchAddress> queryAll(Context context) {
        return NaviDatabase.read(NaviDatabase.get(context).query(NaviDatabase.HISTORY, null, null, null,
                null, null, "time DESC, _id DESC"));
    }

    /** Removes the row (by _id, else by name, type and point); the number of rows removed. */
    public int delete(Context context, SearchAddress address) {
        List<String> args = new ArrayList<>();
        String where = NaviDatabase.match(address, true, args);
        return NaviDatabase.get(context).delete(NaviDatabase.HISTORY, where, args.toArray(new String[0]));
    }

    public void deleteList(Context context, List<SearchAddress> addresses) {
        SQLiteDatabase db = NaviDatabase.get(context);
        db.beginTransaction();
        try {
            for (SearchAddress address : addresses) {
                delete(context, address);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
