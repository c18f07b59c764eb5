/*
 * Ties the talkie room held by ImDispatcher and TalkieServer to a phone map: it opens the room
 * dialogs, forwards talk, mute and sharing changes to the server, draws member and destination
 * markers, and reports each outcome to the map's current driver. It registers itself for IM events
 * when built and looks up the driver again on every use, so a missing driver just means nothing is
 * reported. Its state is the member markers, the destination marker, whether member markers are
 * wanted, whether the user is talking, and the one open dialog. onDriverRemove clears that state,
 * and release also unregisters.
 */
package net.fennora.carman.navi.helper;

import android.content.Context;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import net.fennora.carman.CBThreadPoolExecutor;
import net.fennora.carman.common.base.ImDispatcher;
import net.fennora.carman.common.field.Page;
import net.fennora.carman.common.utils.CToast;
import net.fennora.carman.common.utils.CarmanDialogUtil;
import net.fennora.carman.im.bean.IRoom;
import net.fennora.carman.im.bean.IRoomSnapshot;
import net.fennora.carman.im.bean.IUser;
import net.fennora.carman.navi.NewMapView;
import net.fennora.carman.navi.R;
import net.fennora.carman.navi.driver.BaseMapDriver;
import net.fennora.carman.navi.driver.bean.RoomDestination;
import net.fennora.carman.navi.model.LocationInfo;
import net.fennora.carman.utils.L;
import net.fennora.carman.utils.SpUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import talkieserver.TalkieServer;

/**
 * The talkie rooms on a phone map (NewMapView.getImHelper): the room pages (sign-in, room list,
 * new room, room settings, user cards), talking, mute, location sharing with the members' markers,
 * the room's destination. What happens reaches the map's current driver (its IM callbacks).
 * Microphone states: 0 idle, 1 talking, 2 another member talks. Main thread.
 */
public class ImHelper implements ImDispatcher.ImListener {
    private static final String TAG = "ImHelper";
    private final NewMapView mapView;
    /**
     * Each marker maps to the ids of all other sharing members at its exact position; the map is
     * filled when members are drawn and read by onMarkerClick.
     */
    private final Map<Marker, List<String>> memberMarkers = new LinkedHashMap<>();
    private Marker destMarker;
    /**
     * Set by the last draw request; sharing and location events reach the driver only while it is
     * true.
     */
    private boolean showMembers;
    /**
     * True only after startSpeaking answered OK; leaving, pausing and removing the driver use it
     * to stop the talk.
     */
    private boolean talking;
    /**
     * The one dialog open now, so that a new page replaces it.
     */
    private AlertDialog dialog;

    public ImHelper(NewMapView mapView) {
        this.mapView = mapView;
        ImDispatcher.get().addImListener(this);
    }

    private BaseMapDriver driver() {
        return mapView.getDriver();
    }

    private Context ctx() {
        return mapView.getContext();
    }

    private static String self() {
        return ImDispatcher.get().getSelfId();
    }

    private TalkieServer.Room room() {
        IRoom r = ImDispatcher.get().getCurrentRoom();
        // Looks up the server's room by the dispatcher's current room id; null when the user is in
        // no room.
        return r == null ? null : TalkieServer.get().room(r.getId());
    }

    /** The owner sets the room's destination; the driver hears how it went. */
    public void setRoomEndLocation(LocationInfo location, String roomId) {
        CarmanDialogUtil.show(ctx().getString(R.string.talkie_setting_destination));
        String self = self();
        // With no signed-in id or no point, the server is not asked and the result is NOT_FOUND.
        int code = self == null || location.point == null ? TalkieServer.NOT_FOUND : TalkieServer.get()
                .setDestination(roomId, self, location.latitude, location.longitude, location.address);
        // The result is posted to the main thread and the driver is looked up there, so a driver
        // gone by then is told nothing.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            BaseMapDriver d = driver();
            if (d == null) return;
            if (code == TalkieServer.OK) d.onChangeRoomDestinationSuccess();
            else d.onChangeRoomDestinationFailure(code);
        });
    }

    public RoomDestination getRoomEndLocation() {
        TalkieServer.Room r = room();
        // A NaN latitude marks a room with no destination.
        if (r == null || Double.isNaN(r.destLat)) return null;
        return new RoomDestination(new LatLng(r.destLat, r.destLon), r.destAddress);
    }

    /** Only the room's owner may set its destination. */
    public boolean onCheckChangeRoomDestinationPermission() {
        TalkieServer.Room r = room();
        return r != null && r.owner.equals(self());
    }

    public void onAddRoomDestinationMarker(AMap map, LatLng point) {
        // The old marker goes first so the map holds only one destination marker; its zIndex of
        // 1.5 puts it above member markers at 1.4.
        clearRoomDestinationMarker();
        destMarker = map.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.navi_icon_room_destination))
                .anchor(0.5f, 0.5f).position(point).zIndex(1.5f).visible(true));
        map.moveCamera(CameraUpdateFactory.newLatLng(point));
    }

    public void clearRoomDestinationMarker() {
        if (destMarker != null) destMarker.remove();
        destMarker = null;
    }

    /** The sign-in page: a nickname. */
    public void onDriver2LoginPage(int page) {
        EditText name = input(R.string.talkie_nickname);
        show(new AlertDialog.Builder(ctx()).setTitle(R.string.talkie_login).setView(name)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    String n = name.getText().toString().trim();
                    // An empty nickname signs nobody in; the dialog still closes.
                    if (n.isEmpty()) return;
                    ImDispatcher.get().login(n);
                    getTalkBackData2CallBack(true);
                }));
    }

    /** The room list: a tap joins the room. */
    public void onDriver2GroupListPage(int page) {
        List<IRoomSnapshot> rooms = getAllRooms();
        String[] names = new String[rooms.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ctx().getString(R.string.talkie_room_item, rooms.get(i).getName(), rooms.get(i).getMemberCount());
        }
        show(new AlertDialog.Builder(ctx()).setTitle(R.string.talkie_rooms)
                .setItems(names, (d, w) -> joinRoom(rooms.get(w).getId(), false))
                .setPositiveButton(R.string.talkie_new_room, (d, w) -> onAddGroupClick(page)));
    }

    /** A new room, named by the user, who joins it. */
    public void onAddGroupClick(int page) {
        EditText name = input(R.string.talkie_room_name);
        show(new AlertDialog.Builder(ctx()).setTitle(R.string.talkie_new_room).setView(name)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    String id = ImDispatcher.get().createRoom(name.getText().toString().trim());
                    // A null id means no room was made, and nothing more happens.
                    if (id != null) joined();
                }));
    }

    /** The room's settings: its members, and leaving it. */
    public void onGroupSettingClick(int page) {
        TalkieServer.Room r = room();
        if (r == null) return;
        // Lists member names from a copy of the member list; tapping a name does nothing more, and
        // the positive button leaves the room.
        show(new AlertDialog.Builder(ctx()).setTitle(r.name).setItems(names(new ArrayList<>(r.members)), null)
                .setPositiveButton(R.string.talkie_leave, (d, w) -> onOfflineClick()));
    }

    public void onDriverMicrophoneClick(boolean speaking, Page page, boolean fromMap) {
        speak(speaking);
    }

    public void onDriverMicrophoneLongClick(boolean speaking, Page page, boolean fromMap) {
        speak(speaking);
    }

    private void speak(boolean start) {
        TalkieServer.Room r = room();
        BaseMapDriver d = driver();
        if (r == null || d == null) return;
        int code = start ? TalkieServer.get().startSpeaking(r.id, self()) : TalkieServer.get().stopSpeaking(r.id, self());
        // State 1 only when a start succeeded; BUSY means another member holds the microphone and
        // gives 2; anything else gives 0. For example, starting while someone else talks returns
        // BUSY: talking stays false and the state is 2.
        talking = start && code == TalkieServer.OK;
        d.onUpdateMicrophoneState(talking ? 1 : code == TalkieServer.BUSY ? 2 : 0);
    }

    /** The camera goes to the middle of the members sharing their position (the car unlocked). */
    public void onSeeAllClick() {
        TalkieServer.Room r = room();
        if (r == null) return;
        // Averages the positions of sharing members whose position is known (NaN marks none),
        // including the user when sharing. For example, members at 30,120 and 32,122 move the
        // camera to 31,121.
        double lat = 0, lon = 0;
        int n = 0;
        for (String id : r.sharing) {
            TalkieServer.User u = TalkieServer.get().user(id);
            if (u != null && !Double.isNaN(u.lat)) {
                lat += u.lat;
                lon += u.lon;
                n++;
            }
        }
        // With nobody placed, the camera stays where it is.
        if (n == 0) return;
        // The car lock goes off first so the follow overlay does not pull the camera back to the
        // car.
        if (mapView.getFollowOverLay() != null) mapView.getFollowOverLay().setCarLock(false);
        mapView.moveToPoint(new LatLng(lat / n, lon / n));
        if (driver() != null) driver().onPreSeeAll();
    }

    /** Switches the do-not-disturb of the current room from the given state (muted now). */
    public void gMute(boolean mute, boolean fromMap, boolean nightMode) {
        TalkieServer.Room r = room();
        // The server gets the opposite of the given state, so true (muted now) unmutes.
        if (r != null) TalkieServer.get().setMute(r.id, self(), !mute);
    }

    /** Switches the sharing of the user's position in the current room. */
    public void share() {
        TalkieServer.Room r = room();
        if (r == null) return;
        // The new state is the opposite of whether the user is in the room's sharing set.
        boolean on = !r.sharing.contains(self());
        TalkieServer.get().setSharing(r.id, self(), on);
        // The user's own position is pushed after each switch, whether on or off.
        ImDispatcher.get().pushSelfLocation();
    }

    /** Leaves the current room. */
    public void onOfflineClick() {
        // speak needs room() to find the room, so the talk is stopped before leaving.
        if (talking) speak(false);
        ImDispatcher.get().leaveRoom();
        clearMemberMarkers();
        clearRoomDestinationMarker();
        BaseMapDriver d = driver();
        if (d != null) {
            d.onSelfOffline(false);
            d.onNoJoinRoom();
        }
    }

    public void joinRoom(String roomId, boolean nightMode) {
        if (ImDispatcher.get().joinRoom(roomId) == TalkieServer.OK) {
            joined();
        } else {
            CToast.show(R.string.talkie_join_failure);
        }
    }

    private void joined() {
        BaseMapDriver d = driver();
        if (d != null) d.onJoinRoomResp();
        getTalkBackData2CallBack(true);
    }

    public IRoom getCurrentRoom() {
        return ImDispatcher.get().getCurrentRoom();
    }

    public List<IRoomSnapshot> getAllRooms() {
        return ImDispatcher.get().getAllRooms();
    }

    public boolean isSelfOnline() {
        return getCurrentRoom() != null;
    }

    /** Draws (true) the markers of the members sharing their position, or takes them away. */
    public void onDriverGetShareLocationUserIcon2Callback(boolean show) {
        showMembers = show;
        // Old markers always go first, so a false request leaves none.
        clearMemberMarkers();
        TalkieServer.Room r = room();
        if (!show || r == null) return;
        // The user's own position is pushed first when sharing, although the user gets no marker.
        if (r.sharing.contains(self())) ImDispatcher.get().pushSelfLocation();
        Map<String, List<String>> at = new LinkedHashMap<>();
        for (String id : r.sharing) {
            TalkieServer.User u = TalkieServer.get().user(id);
            if (u == null || id.equals(self()) || Double.isNaN(u.lat)) continue;
            // Members are grouped by the exact lat,lon text: two at 30.5,120.1 share one key and
            // one marker holding both ids. The user, unknown users and members without a position
            // are skipped.
            at.computeIfAbsent(u.lat + "," + u.lon, k -> new ArrayList<>()).add(id);
        }
        for (List<String> ids : at.values()) {
            // Each marker sits at the position of its group's first member, which every member of
            // the group shares.
            TalkieServer.User u = TalkieServer.get().user(ids.get(0));
            Marker m = mapView.getMap().addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.navi_icon_talkie_member))
                    .anchor(0.5f, 0.5f).position(new LatLng(u.lat, u.lon)).zIndex(1.4f).visible(true));
            memberMarkers.put(m, ids);
        }
    }

    private void clearMemberMarkers() {
        for (Marker m : memberMarkers.keySet()) m.remove();
        memberMarkers.clear();
    }

    /** The members at a marker (null for other markers). */
    public List<IUser> onMarkerClick(Marker marker) {
        List<String> ids = memberMarkers.get(marker);
        // Markers not drawn here, such as the destination marker, give null.
        if (ids == null) return null;
        List<IUser> users = new ArrayList<>();
        for (String id : ids) users.add(ImDispatcher.get().getUser(id));
        return users;
    }

    public void showUserDialog(IUser user, int page) {
        TalkieServer.Room r = room();
        // Speaking wins over sharing, and sharing over plain membership; with no room, the card
        // says member.
        String state = r != null && user.getId().equals(r.speaking) ? ctx().getString(R.string.talkie_speaking, user.getName())
                : ctx().getString(r != null && r.sharing.contains(user.getId()) ? R.string.talkie_sharing : R.string.talkie_member);
        show(new AlertDialog.Builder(ctx()).setTitle(user.getName()).setMessage(state));
    }

    public void showUserResultDialog(IUser user, int page) {
        showUserDialog(user, page);
    }

    public void showUsersDialog(List<IUser> users, int page) {
        String[] names = new String[users.size()];
        for (int i = 0; i < names.length; i++) names[i] = users.get(i).getName();
        // A tap opens that member's card, which replaces this list through show.
        show(new AlertDialog.Builder(ctx()).setItems(names, (d, w) -> showUserDialog(users.get(w), page)));
    }

    private String[] names(List<String> ids) {
        String[] names = new String[ids.size()];
        for (int i = 0; i < names.length; i++) {
            IUser u = ImDispatcher.get().getUser(ids.get(i));
            names[i] = u == null ? ids.get(i) : u.getName();
        }
        return names;
    }

    private EditText input(int hint) {
        EditText e = new EditText(ctx());
        e.setId(R.id.et_talkie_input);
        e.setHint(hint);
        return e;
    }

    private void show(AlertDialog.Builder builder) {
        // A dialog still open is dismissed before the next one is shown.
        if (dialog != null) dialog.dismiss();
        dialog = builder.show();
    }

    /** The driver goes: its markers and dialog go, and the user stops talking. */
    public void onDriverRemove() {
        if (talking) speak(false);
        clearMemberMarkers();
        clearRoomDestinationMarker();
        // Turned off so that later sharing and location events no longer reach a driver.
        showMembers = false;
        if (dialog != null) dialog.dismiss();
        dialog = null;
    }

    public void onHomeActivityResume() {
        getTalkBackData2CallBack(true);
    }

    /** The page goes to the background: no talking from there. */
    public void onHomeActivityPause() {
        if (talking) speak(false);
    }

    /** Tells the driver the talkie state: not signed in, in no room, or the room's state. */
    public void getTalkBackData2CallBack(boolean refresh) {
        BaseMapDriver d = driver();
        if (d == null) return;
        TalkieServer.Room r = room();
        // Sign-in is checked before the room, so a user who is not signed in hears only onNoLogin.
        if (!SpUtil.isOnLogin(ctx())) {
            d.onNoLogin();
        } else if (r == null) {
            d.onNoJoinRoom();
        } else {
            L.d(TAG, "room " + r.id);
            d.onJoinRoom(false);
            d.onUpdateRoomid(r.id);
            d.onUpdateRoomName(r.name);
            d.onUpdateRoomMember(r.id);
            d.onUpdateGMute(r.muted.contains(self()), r.owner.equals(self()));
            // The destination control shows when the room has a destination, or to the owner, who
            // may set one.
            d.onCheckRoomDestinationVisibility(!Double.isNaN(r.destLat) || r.owner.equals(self()));
            // 1 while the user's own talk is on, 2 when someone else is the speaker, otherwise 0.
            d.onUpdateMicrophoneState(talking ? 1 : r.speaking != null ? 2 : 0);
        }
    }

    @Override
    public void onImEvent(String roomId, String what) {
        TalkieServer.Room r = room();
        BaseMapDriver d = driver();
        // Events from other rooms, or arriving with no room or no driver, are dropped.
        if (r == null || d == null || !r.id.equals(roomId)) return;
        switch (what) {
            case "members":
                d.onUpdateRoomMember(roomId);
                d.onUserListResp();
                break;
            case "mute":
                d.onUpdateGMute(r.muted.contains(self()), r.owner.equals(self()));
                break;
            case "sharing":
            case "location":
                if (showMembers) d.onRoomLocationSharingChange(r.sharing.contains(self()));
                break;
            case "destination":
                // Any destination change makes the control visible.
                d.onCheckRoomDestinationVisibility(true);
                break;
            case "speaking":
                String speaker = r.speaking;
                if (speaker == null) {
                    // No speaker means the talk is over, including the user's own, so talking
                    // resets and playback ends.
                    talking = false;
                    d.onPlayImEnd();
                } else if (!speaker.equals(self()) && !r.muted.contains(self())) {
                    d.onPlayImStart(roomId);
                }
                d.onUpdateMicrophoneState(speaker == null ? 0 : speaker.equals(self()) ? 1 : 2);
                break;
            default:
                break;
        }
    }

    /** The map goes. */
    public void release() {
        onDriverRemove();
        // Unregistering comes last, after the markers and dialog are gone, and ends IM events for
        // this helper.
        ImDispatcher.get().removeImListener(this);
    }
}
