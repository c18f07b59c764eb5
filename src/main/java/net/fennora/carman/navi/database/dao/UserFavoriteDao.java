package net.fennora.carman.navi.database.dao;

import android.content.Context;

import net.fennora.carman.navi.database.NaviDatabase;
import net.fennora.carman.navi.database.model.SearchAddress;
import net.fennora.carman.utils.L;

import java.util.ArrayList;
import java.util.List;

/**
 * The favourite places. A place is found by its _id, else by its POI id or its name and point
 * strings; the district and ad code do not take part (the callers fill them differently).
 */
public class UserFavoriteDao {
    private static final String TAG = "UserFavoriteDao";
    private static final UserFavoriteDao INSTANCE = new UserFavoriteDao();

    public static UserFavoriteDao get() {
        return INSTANCE;
    }

    /** The stored favourite of the place (with _id and isStick), or null. */
    public SearchAddress query(Context context, SearchAddress address) {
        List<String> args = new ArrayList<>();
        String where = NaviDatabase.match(address, false, args);
        List<SearchAddress> rows = NaviDatabase.read(NaviDatabase.get(context).query(NaviDatabase.FAVORITE, null,
                where, args.toArray(new String[0]), null, null, "_id DESC", "1"));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Pinned ones first, then the newest. */
    public List<SearchAddress> queryAll(Context context) {
        return NaviDatabase.read(NaviDatabase.get(context).query(NaviDatabase.FAVORITE, null, null, null,
                null, null, "isStick DESC, _id DESC"));
    }

    /** Adds the place unless it is a favourite already; the number of rows added. */
    public int add(Context context, SearchAddress address) {
        if (query(context, address) != null) {
            L.d(TAG, "already a favourite: " + address.getName());
            return 0;
        }
        return NaviDatabase.get(context).insert(NaviDatabase.FAVORITE, null, NaviDatabase.values(address)) > 0 ? 1 : 0;
    }

    /** The number of rows removed. */
    public int remove(Context context, SearchAddress address) {
        List<String> args = new ArrayList<>();
        String where = NaviDatabase.match(address, false, args);
        return NaviDatabase.get(context).delete(NaviDatabase.FAVORITE, where, args.toArray(new String[0]));
    }

    /** Writes the place over its stored row (found as in remove); the number of rows updated. */
    public int update(Context context, SearchAddress address) {
        List<String> args = new ArrayList<>();
        String where = NaviDatabase.match(address, false, args);
        return NaviDatabase.get(context).update(NaviDatabase.FAVORITE, NaviDatabase.values(address), where,
                args.toArray(new String[0]));
    }
}
