package net.fennora.carman.common.base;

import android.text.TextUtils;

import net.fennora.carman.CBThreadPoolExecutor;
import net.fennora.carman.im.bean.IRoom;
import net.fennora.carman.im.bean.IRoomSnapshot;
import net.fennora.carman.im.bean.IUser;
import net.fennora.carman.navi.location.LocationProviderProxy;
import net.fennora.carman.navi.model.LocationInfo;
import net.fennora.carman.navi.presenter.NaviDataManager;
import net.fennora.carman.navi.presenter.inter.listener.IFollowLocationListener;
import net.fennora.carman.utils.L;
import net.fennora.carman.utils.SpUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import talkieserver.TalkieServer;

/**
 * The talkie (IM) client: whether the talkie is available (it is once the user signed in), the
 * signed-in user, the room they are in, and the server's room events. Listeners hear on the main
 * thread; a listener registered twice is kept once.
 */
public class ImDispatcher implements TalkieServer.Listener {
    private static final String TAG = "ImDispatcher";
    private static final String KEY_USER_ID = SpUtil.KEY_IM_USER_ID;
    private static final String KEY_USER_NAME = "im_user_name";
    private static final ImDispatcher INSTANCE = new ImDispatcher();
    private final CopyOnWriteArrayList<ImListener> listeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<TalkieEnableListener> talkieListeners = new CopyOnWriteArrayList<>();
    private volatile boolean talkieEnabled;
    private volatile String currentRoomId;
    /** While the user shares their position in the current room, each own fix goes to the server. */
    private final IFollowLocationListener selfFix = fix -> pushSelfLocation();

    /** Hears the current room's changes (what as the server names them), on the main thread. */
    public interface ImListener {
        void onImEvent(String roomId, String what);
    }

    /** A user or a room as the server last told it. */
    public static class Bean implements IUser, IRoom, IRoomSnapshot {
        private final String id;
        private final String name;
        private final int count;

        Bean(String id, String name, int count) {
            this.id = id;
            this.name = name;
            this.count = count;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getMemberCount() {
            return count;
        }
    }

    private ImDispatcher() {
        TalkieServer.get().addListener(this);
        // a user who signed in before has the talkie from the start
        talkieEnabled = MainApplication.getInstance() != null && SpUtil.isOnLogin(MainApplication.getInstance());
    }

    public static ImDispatcher get() {
        return INSTANCE;
    }

    public boolean isTalkieEnabled() {
        return talkieEnabled;
    }

    /** The IM client reports whether its talkie service is up; each report reaches the listeners. */
    public void setTalkieEnabled(boolean enabled) {
        talkieEnabled = enabled;
        L.d(TAG, "talkie enabled " + enabled);
        CBThreadPoolExecutor.runOnMainThread(() -> {
            for (TalkieEnableListener l : talkieListeners) l.onTalkieEnabled(enabled);
        });
    }

    public void registerTalkieEnabledListener(TalkieEnableListener listener) {
        talkieListeners.addIfAbsent(listener);
    }

    public void unregisterTalkieEnableListener(TalkieEnableListener listener) {
        talkieListeners.remove(listener);
    }

    public void addImListener(ImListener l) {
        listeners.addIfAbsent(l);
    }

    public void removeImListener(ImListener l) {
        listeners.remove(l);
    }

    @Override
    public void onRoomChanged(String roomId, String what) {
        CBThreadPoolExecutor.runOnMainThread(() -> {
            TalkieServer.Room r = currentRoomId == null ? null : TalkieServer.get().room(currentRoomId);
            if (r != null && r.sharing.contains(getSelfId())) NaviDataManager.get().startFollow(selfFix);
            else NaviDataManager.get().stopFollow(selfFix);
            for (ImListener l : listeners) l.onImEvent(roomId, what);
        });
    }

    /** Sends the user's current position when it moved: the members hear of each move. */
    public void pushSelfLocation() {
        LocationInfo here = LocationProviderProxy.get().getCurrentLocation();
        TalkieServer.User me = getSelfId() == null ? null : TalkieServer.get().user(getSelfId());
        if (here != null && me != null && (me.lat != here.latitude || me.lon != here.longitude)) {
            TalkieServer.get().setLocation(me.id, here.latitude, here.longitude);
        }
    }

    /** The signed-in user's id, null before sign-in. */
    public String getSelfId() {
        String id = SpUtil.getString(MainApplication.getInstance(), KEY_USER_ID, null);
        if (id != null && TalkieServer.get().user(id) == null) {
            TalkieServer.get().login(id, SpUtil.getString(MainApplication.getInstance(), KEY_USER_NAME, id));
        }
        return id;
    }

    /** Signs in under the nickname (a new account the first time). */
    public void login(String name) {
        String id = SpUtil.getString(MainApplication.getInstance(), KEY_USER_ID, null);
        if (id == null) id = UUID.randomUUID().toString();
        SpUtil.put(MainApplication.getInstance(), KEY_USER_ID, id);
        SpUtil.put(MainApplication.getInstance(), KEY_USER_NAME, name);
        TalkieServer.get().login(id, name);
        L.d(TAG, "login " + name);
        setTalkieEnabled(true);
    }

    public IRoom getCurrentRoom() {
        TalkieServer.Room r = currentRoomId == null ? null : TalkieServer.get().room(currentRoomId);
        return r == null || !r.members.contains(getSelfId()) ? null : new Bean(r.id, r.name, r.members.size());
    }

    /** Every room of the server, for the room list. */
    public List<IRoomSnapshot> getAllRooms() {
        List<IRoomSnapshot> list = new ArrayList<>();
        for (TalkieServer.Room r : TalkieServer.get().rooms()) list.add(new Bean(r.id, r.name, r.members.size()));
        return list;
    }

    public IUser getUser(String userId) {
        TalkieServer.User u = userId == null ? null : TalkieServer.get().user(userId);
        return u == null ? null : new Bean(u.id, u.name, 0);
    }

    /** The member speaking in the room, or null. */
    public IUser getSpeakingUser(String roomId) {
        TalkieServer.Room r = TalkieServer.get().room(roomId);
        return r == null ? null : getUser(r.speaking);
    }

    /** Joins the room, leaving the one the user was in; the server's code (0 ok). */
    public int joinRoom(String roomId) {
        String self = getSelfId();
        if (self == null) return TalkieServer.NOT_FOUND;
        int code = TalkieServer.get().join(roomId, self);
        if (code == TalkieServer.OK) {
            String old = currentRoomId;
            currentRoomId = roomId;
            if (old != null && !old.equals(roomId)) TalkieServer.get().leave(old, self);
        }
        return code;
    }

    public String createRoom(String name) {
        String self = getSelfId();
        if (self == null || TextUtils.isEmpty(name)) return null;
        String id = TalkieServer.get().createRoom(self, name);
        joinRoom(id);
        return id;
    }

    /** Leaves the current room (offline in the talkie). */
    public void leaveRoom() {
        String id = currentRoomId;
        currentRoomId = null;
        if (id != null && getSelfId() != null) TalkieServer.get().leave(id, getSelfId());
    }
}
