package talkieserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the talkie (IM voice intercom) server, which cannot be reached here: users, rooms
 * and their members in memory; joining, a member's do-not-disturb (mute), location sharing, the
 * room's destination (set by its owner only), text messages and the one member speaking at a time.
 * Each change is told to the listeners at once, on the caller's thread, as (room id, what).
 * Tests and a run play the other members by calling it directly.
 */
public final class TalkieServer {
    public static final int OK = 0;
    public static final int NOT_FOUND = 404;
    public static final int FORBIDDEN = 403;
    public static final int BUSY = 409;
    private static final TalkieServer INSTANCE = new TalkieServer();

    public static final class User {
        public final String id;
        public final String name;
        public boolean online;
        public double lat = Double.NaN, lon = Double.NaN;

        User(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static final class Room {
        public final String id;
        public final String name;
        public final String owner;
        public final Set<String> members = new LinkedHashSet<>();
        public final Set<String> muted = new LinkedHashSet<>();
        public final Set<String> sharing = new LinkedHashSet<>();
        public final List<Message> messages = new ArrayList<>();
        public String destAddress;
        public double destLat = Double.NaN, destLon = Double.NaN;
        public String speaking;

        Room(String id, String name, String owner) {
            this.id = id;
            this.name = name;
            this.owner = owner;
        }
    }

    public static final class Message {
        public final String from;
        public final String text;
        public final long time;

        Message(String from, String text) {
            this.from = from;
            this.text = text;
            this.time = System.currentTimeMillis();
        }
    }

    public interface Listener {
        /** what: members, mute, sharing, location, destination, message, speaking. */
        void onRoomChanged(String roomId, String what);
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private int nextRoom = 1;

    public static TalkieServer get() {
        return INSTANCE;
    }

    public void addListener(Listener l) {
        listeners.add(l);
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    /** Forgets everything (a fresh server). */
    public synchronized void reset() {
        users.clear();
        rooms.clear();
        nextRoom = 1;
    }

    /** Signs the user up (or in again under the same id); online. */
    public synchronized User login(String id, String name) {
        User u = users.get(id);
        if (u == null) {
            u = new User(id, name);
            users.put(id, u);
        }
        u.online = true;
        return u;
    }

    public synchronized User user(String id) {
        return users.get(id);
    }

    public synchronized Room room(String id) {
        return rooms.get(id);
    }

    public synchronized List<Room> rooms() {
        return new ArrayList<>(rooms.values());
    }

    /** A new room owned by the user, who is its first member. */
    public String createRoom(String ownerId, String name) {
        String id;
        synchronized (this) {
            id = "r" + nextRoom++;
            Room r = new Room(id, name, ownerId);
            r.members.add(ownerId);
            rooms.put(id, r);
        }
        tell(id, "members");
        return id;
    }

    public int join(String roomId, String userId) {
        synchronized (this) {
            Room r = rooms.get(roomId);
            if (r == null || !users.containsKey(userId)) return NOT_FOUND;
            if (!r.members.add(userId)) return OK;
        }
        tell(roomId, "members");
        return OK;
    }

    /** The member leaves (goes offline in the room): no longer shares nor speaks. */
    public int leave(String roomId, String userId) {
        synchronized (this) {
            Room r = rooms.get(roomId);
            if (r == null || !r.members.remove(userId)) return NOT_FOUND;
            r.sharing.remove(userId);
            r.muted.remove(userId);
            if (userId.equals(r.speaking)) r.speaking = null;
        }
        tell(roomId, "members");
        return OK;
    }

    public int setMute(String roomId, String userId, boolean mute) {
        synchronized (this) {
            Room r = memberRoom(roomId, userId);
            if (r == null) return NOT_FOUND;
            if (mute) r.muted.add(userId); else r.muted.remove(userId);
        }
        tell(roomId, "mute");
        return OK;
    }

    public int setSharing(String roomId, String userId, boolean share) {
        synchronized (this) {
            Room r = memberRoom(roomId, userId);
            if (r == null) return NOT_FOUND;
            if (share) r.sharing.add(userId); else r.sharing.remove(userId);
        }
        tell(roomId, "sharing");
        return OK;
    }

    /** The user's position; the rooms where they share it hear of it. */
    public void setLocation(String userId, double lat, double lon) {
        List<String> told = new ArrayList<>();
        synchronized (this) {
            User u = users.get(userId);
            if (u == null) return;
            u.lat = lat;
            u.lon = lon;
            for (Room r : rooms.values()) if (r.sharing.contains(userId)) told.add(r.id);
        }
        for (String id : told) tell(id, "location");
    }

    /** Only the room's owner sets its destination. */
    public int setDestination(String roomId, String userId, double lat, double lon, String address) {
        synchronized (this) {
            Room r = rooms.get(roomId);
            if (r == null) return NOT_FOUND;
            if (!r.owner.equals(userId)) return FORBIDDEN;
            r.destLat = lat;
            r.destLon = lon;
            r.destAddress = address;
        }
        tell(roomId, "destination");
        return OK;
    }

    public int sendText(String roomId, String userId, String text) {
        synchronized (this) {
            Room r = memberRoom(roomId, userId);
            if (r == null) return NOT_FOUND;
            r.messages.add(new Message(userId, text));
        }
        tell(roomId, "message");
        return OK;
    }

    /** One member speaks at a time: BUSY while another holds the floor. */
    public int startSpeaking(String roomId, String userId) {
        synchronized (this) {
            Room r = memberRoom(roomId, userId);
            if (r == null) return NOT_FOUND;
            if (r.speaking != null && !r.speaking.equals(userId)) return BUSY;
            r.speaking = userId;
        }
        tell(roomId, "speaking");
        return OK;
    }

    public int stopSpeaking(String roomId, String userId) {
        synchronized (this) {
            Room r = memberRoom(roomId, userId);
            if (r == null || !userId.equals(r.speaking)) return NOT_FOUND;
            r.speaking = null;
        }
        tell(roomId, "speaking");
        return OK;
    }

    private Room memberRoom(String roomId, String userId) {
        Room r = rooms.get(roomId);
        return r != null && r.members.contains(userId) ? r : null;
    }

    private void tell(String roomId, String what) {
        for (Listener l : listeners) l.onRoomChanged(roomId, what);
    }
}
