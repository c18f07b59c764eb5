/*
 * Inflates one layout, finds every control once and routes most taps through on(), which drops
 * them while no listener is set. The listener decides what to do, and the driver pushes results
 * back through the update, show and dismiss calls. The fields mirror what the driver last
 * reported: the traffic selection and talking are sent inverted on a tap, while gMute is sent as
 * it is. The card holds one SearchAddress target at a time, built from a long-pressed point, a
 * tapped place or the room's destination, and its navigation button sends that target. Back, the
 * car-screen gesture checks and onRemove all read which layers are visible.
 */
package net.fennora.carman.navi.driver.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.PoiItem;

import net.fennora.carman.common.base.ImDispatcher;
import net.fennora.carman.im.bean.IRoom;
import net.fennora.carman.im.bean.IRoomSnapshot;
import net.fennora.carman.im.bean.IUser;
import net.fennora.carman.navi.R;
import net.fennora.carman.navi.database.model.SearchAddress;
import net.fennora.carman.navi.driver.bean.RoomDestination;
import net.fennora.carman.navi.helper.ImHelper;
import net.fennora.carman.navi.helper.bean.ImMessage;
import net.fennora.carman.navi.model.LocationInfo;
import net.fennora.carman.navi.utils.MapUtil;
import net.fennora.carman.navi.utils.SearchResultUtil;
import net.fennora.carman.theme.Theme;

import java.util.List;

/**
 * The follow map's controls over the map: search, voice, traffic, zoom, the car mode, navigation,
 * the card of a tapped place (or the room's destination), the talkie bar (room, microphone, text
 * chat with its unread count, the member speaking) and the talkie settings layer. A tap on the map
 * with no card open hides or shows the controls (replaceMode).
 */
public class FollowDriverView extends FrameLayout {
    /** What the follow map does on the controls. */
    public interface OnActionListener {
        void onCarModeClick();
        void onPoiNavigationClick(SearchAddress addr);
        void onMapPoiViewDismiss();
        void onAddMapPoiLayer();
        void onGroupClick(boolean auto);
        void onMicrophoneClick(boolean speaking);
        void onMicrophoneLongClick(boolean speaking);
        void onSeeAllClick(boolean auto);
        void onNavigationClick(boolean auto);
        void onSettingLayerAddActionClick();
        void onSettingLayerRoomSettingActionClick();
        void onSettingLayerMuteActionClick(boolean mute);
        void onSettingLayerShareActionClick();
        void onSettingLayerDestinationActionClick();
        void onSettingLayerOfflineActionClick();
        void onSettingLayerMoreActionClick();
        void onRoomGMuteClick(boolean mute);
        void onRoomListClick();
        void onTrafficClick(boolean enabled);
        void onSettingLayerSeeAllActionClick();
        void onSettingLayerRoomItemClick(IRoomSnapshot snapshot);
        void onBackClick();
        void onAddMemberActionClick();
        void onVoiceClick();
        void onSearchClick();
        void onDisplaySpeakingUserCard(IUser user);
        void onTextChatActionClick(Context context);
        void onAddImSettingLayer();
        void onResumeMapClick(boolean auto);
        void onZoomInClick();
        void onZoomOutClick();
        void onRoomDestinationClick();
    }

    /**
     * Null until setActionListener; every tap handler checks it, so taps before then are lost.
     */
    private OnActionListener listener;
    private final View top, side, controls, poiCard, roomBar, settingLayer, resume, connected;
    private final TextView poiName, poiAddress, speaking, chatNums, roomName, roomMember, roomMute, scale;
    private final Button carMode, mic, traffic, roomDest;
    private final ViewGroup rooms, notice;
    /**
     * The card's target. It is null while no card has been shown or after a dismissal, and then
     * the card's navigation button does nothing.
     */
    private SearchAddress poi;
    /**
     * The member named on the speaking line, set and cleared by onUpdateRoomMessage; a tap on the
     * line with none set does nothing.
     */
    private IUser speaker;
    /**
     * The last mute state from onUpdateGMute. It is handed unchanged to the mute action, so the
     * listener decides which way to switch.
     */
    private boolean gMute;
    /**
     * True only while onUpdateMicrophoneState last reported 1, the user talking.
     */
    private boolean talking;

    /** mirror: on the car's screen, where the phone's text chat page is not offered. */
    @SuppressLint("ClickableViewAccessibility")
    public FollowDriverView(Context context, boolean mirror) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.driver_follow_view, this, true);
        top = findViewById(R.id.ll_follow_top);
        side = findViewById(R.id.ll_follow_side);
        controls = findViewById(R.id.ll_follow_controls);
        poiCard = findViewById(R.id.ll_follow_poi);
        roomBar = findViewById(R.id.ll_follow_room);
        settingLayer = findViewById(R.id.sv_follow_setting);
        resume = findViewById(R.id.btn_follow_resume);
        connected = findViewById(R.id.tv_follow_connected);
        poiName = findViewById(R.id.tv_follow_poi_name);
        poiAddress = findViewById(R.id.tv_follow_poi_address);
        speaking = findViewById(R.id.tv_follow_speaking);
        chatNums = findViewById(R.id.tv_follow_chat_nums);
        roomName = findViewById(R.id.tv_follow_room_name);
        roomMember = findViewById(R.id.tv_follow_room_member);
        roomMute = findViewById(R.id.tv_follow_room_mute);
        scale = findViewById(R.id.tv_follow_scale);
        carMode = findViewById(R.id.btn_follow_car_mode);
        mic = findViewById(R.id.btn_follow_mic);
        traffic = findViewById(R.id.btn_follow_traffic);
        roomDest = findViewById(R.id.btn_follow_room_dest);
        rooms = findViewById(R.id.ll_follow_rooms);
        notice = findViewById(R.id.fl_follow_notice);
        // These start hidden and are shown only by onEasyConnect, onUpdateCarMode and
        // onUpdateGMute.
        connected.setVisibility(GONE);
        resume.setVisibility(GONE);
        roomMute.setVisibility(GONE);
        // Only the bar's chat button is hidden; the settings layer's chat button stays wired.
        if (mirror) findViewById(R.id.btn_follow_chat).setVisibility(GONE);

        on(R.id.btn_follow_back, l -> l.onBackClick());
        on(R.id.tv_follow_search, l -> l.onSearchClick());
        on(R.id.btn_follow_voice, l -> l.onVoiceClick());
        // Asks for the opposite of the button's selection, which only onTrafficEnabled sets.
        on(R.id.btn_follow_traffic, l -> l.onTrafficClick(!traffic.isSelected()));
        on(R.id.btn_follow_zoom_in, l -> l.onZoomInClick());
        on(R.id.btn_follow_zoom_out, l -> l.onZoomOutClick());
        on(R.id.btn_follow_car_mode, l -> l.onCarModeClick());
        on(R.id.btn_follow_resume, l -> l.onResumeMapClick(false));
        on(R.id.btn_follow_group, l -> l.onGroupClick(false));
        on(R.id.btn_follow_navigation, l -> l.onNavigationClick(false));
        on(R.id.btn_follow_poi_navi, l -> {
            if (poi != null) l.onPoiNavigationClick(poi);
        });
        // Closing goes through dismissMapPoiLayer, so the target is cleared and the listener is
        // told.
        on(R.id.btn_follow_poi_close, l -> dismissMapPoiLayer());
        on(R.id.tv_follow_speaking, l -> {
            if (speaker != null) l.onDisplaySpeakingUserCard(speaker);
        });
        on(R.id.btn_follow_room_dest, l -> l.onRoomDestinationClick());
        on(R.id.btn_follow_chat, l -> l.onTextChatActionClick(getContext()));
        on(R.id.btn_follow_see_all, l -> l.onSeeAllClick(false));
        on(R.id.btn_follow_room_setting, l -> l.onAddImSettingLayer());
        on(R.id.btn_setting_add, l -> l.onSettingLayerAddActionClick());
        on(R.id.btn_setting_room, l -> l.onSettingLayerRoomSettingActionClick());
        on(R.id.btn_setting_mute, l -> l.onSettingLayerMuteActionClick(gMute));
        on(R.id.btn_setting_share, l -> l.onSettingLayerShareActionClick());
        on(R.id.btn_setting_dest, l -> l.onSettingLayerDestinationActionClick());
        // The layer is closed before the listener runs, so the offline action starts with the
        // layer already gone.
        on(R.id.btn_setting_offline, l -> {
            dismissSettingLayer();
            l.onSettingLayerOfflineActionClick();
        });
        on(R.id.btn_setting_more, l -> l.onSettingLayerMoreActionClick());
        on(R.id.btn_setting_see_all, l -> l.onSettingLayerSeeAllActionClick());
        on(R.id.btn_setting_member, l -> l.onAddMemberActionClick());
        on(R.id.btn_setting_chat, l -> l.onTextChatActionClick(getContext()));
        on(R.id.btn_setting_close, l -> dismissSettingLayer());
        // a tap talks until the next tap; a long press talks until released
        mic.setOnClickListener(v -> {
            if (listener != null) listener.onMicrophoneClick(!talking);
        });
        mic.setOnLongClickListener(v -> {
            if (listener != null) listener.onMicrophoneLongClick(true);
            // The tag marks that a long press started, so the touch listener sends the matching
            // stop only after one.
            mic.setTag(Boolean.TRUE);
            return true;
        });
        mic.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_UP && mic.getTag() != null) {
                mic.setTag(null);
                if (listener != null) listener.onMicrophoneLongClick(false);
            }
            // Returning false leaves the event to the button, so click and long-click detection
            // still run.
            return false;
        });
    }

    private interface Action {
        void run(OnActionListener l);
    }

    /**
     * The view is looked up once, when the handler is wired, but the listener is read at click
     * time, so a listener set later still gets every tap.
     */
    private void on(int id, Action action) {
        findViewById(id).setOnClickListener(v -> {
            if (listener != null) action.run(listener);
        });
    }

    public void setActionListener(OnActionListener listener) {
        this.listener = listener;
    }

    public boolean isMapPoiViewDisplay() {
        return poiCard.getVisibility() == VISIBLE;
    }

    /**
     * Clearing the target keeps a closed card's place from being navigated. The listener hears of
     * every dismissal, including those from back and from the close button.
     */
    public void dismissMapPoiLayer() {
        poiCard.setVisibility(GONE);
        poi = null;
        if (listener != null) listener.onMapPoiViewDismiss();
    }

    /** Hides the controls for a plain map, or shows them again. */
    public void replaceMode() {
        // The controls group decides the new state and top and side follow it, so all three always
        // end up alike.
        int v = controls.getVisibility() == VISIBLE ? GONE : VISIBLE;
        top.setVisibility(v);
        side.setVisibility(v);
        controls.setVisibility(v);
    }

    private void showPoi(String name, String address, SearchAddress target) {
        poi = target;
        poiName.setText(name);
        poiAddress.setText(address);
        poiCard.setVisibility(VISIBLE);
        // The listener hears each time a card is shown, including when one card replaces another
        // with no dismissal between them.
        if (listener != null) listener.onAddMapPoiLayer();
    }

    /** The card of a long-pressed point. */
    public void onUpdateLocationInfo(LocationInfo info) {
        // The address becomes the title and its district the second line; SearchResultUtil.convert
        // builds the target from the same info.
        showPoi(info.address, SearchResultUtil.getDistrict(info), SearchResultUtil.convert(info));
    }

    /** The card of a tapped place. */
    public void onUpdatePoiItem(PoiItem item) {
        showPoi(item.getTitle(), item.getSnippet(), SearchResultUtil.convert(item));
    }

    /** The card of the room's destination, with its distance from here. */
    public void onUpdateRoomDestination(RoomDestination dest) {
        SearchAddress target = new SearchAddress();
        target.setName(dest.getAddress());
        // SearchAddress takes its coordinates as strings, so the doubles are written out with
        // Double.toString.
        target.setPoint_latitude(Double.toString(dest.getPoint().latitude));
        target.setPoint_longitude(Double.toString(dest.getPoint().longitude));
        target.setType(2);
        LatLng here = dest.getCurrentPoint();
        // Without a current point the card's second line is empty. Otherwise the distance is
        // divided by 1000 for the follow_distance_km text; for example, 12345 becomes 12.345.
        String distance = here == null ? "" : getContext().getString(R.string.follow_distance_km,
                MapUtil.calculateTowPointDistance(new NaviLatLng(here.latitude, here.longitude), target.getNaviPoint()) / 1000f);
        showPoi(getContext().getString(R.string.follow_room_destination) + " " + dest.getAddress(), distance, target);
    }

    public void setTextChatNums(int nums) {
        // Zero or a negative count clears the badge instead of showing 0.
        chatNums.setText(nums > 0 ? String.valueOf(nums) : "");
    }

    public void ClearTextChatNums() {
        chatNums.setText("");
    }

    /** The settings layer of the talkie, with the rooms to join. */
    public void onAddImSettingLayer(List<IRoomSnapshot> all) {
        // The room buttons are rebuilt on every call, so repeated opens don't stack duplicates.
        // Each button keeps its own snapshot for its click.
        rooms.removeAllViews();
        for (IRoomSnapshot r : all) {
            Button b = new Button(getContext());
            b.setText(getContext().getString(R.string.talkie_room_item, r.getName(), r.getMemberCount()));
            b.setOnClickListener(v -> {
                if (listener != null) listener.onSettingLayerRoomItemClick(r);
            });
            rooms.addView(b);
        }
        settingLayer.setVisibility(VISIBLE);
    }

    public void onSettingLayerSeeAllClick() {
        dismissSettingLayer();
    }

    public void dismissSettingLayer() {
        settingLayer.setVisibility(GONE);
    }

    public void onUpdateCarMode(boolean carLock, boolean headUp) {
        // Free mode (carLock false) shows follow_car_free whatever headUp says; a locked car shows
        // head-up or north-up. The resume button appears only when the car is not locked.
        carMode.setText(!carLock ? R.string.follow_car_free : headUp ? R.string.follow_head_up : R.string.follow_north_up);
        resume.setVisibility(carLock ? GONE : VISIBLE);
    }

    public void onEasyConnect(boolean connect) {
        connected.setVisibility(connect ? VISIBLE : GONE);
    }

    /** Back closes the settings layer, then the card; false when neither is open. */
    public boolean onProcessBack() {
        // The settings layer is checked first, so with both open one back closes it and the next
        // closes the card. A false return leaves back to the caller.
        if (settingLayer.getVisibility() == VISIBLE) {
            dismissSettingLayer();
            return true;
        }
        if (isMapPoiViewDisplay()) {
            dismissMapPoiLayer();
            return true;
        }
        return false;
    }

    // A one-finger gesture in a region of the car's screen is this view's when a control lies under
    // the region's middle; else it goes to the map.
    public boolean isConsumeCenter(int finger) {
        return covered(finger, 0.5f, 0.5f);
    }

    public boolean isConsumeLeftUp(int finger) {
        return covered(finger, 0.25f, 0.25f);
    }

    public boolean isConsumeRightUp(int finger) {
        return covered(finger, 0.75f, 0.25f);
    }

    public boolean isConsumeLeftDown(int finger) {
        return covered(finger, 0.25f, 0.75f);
    }

    public boolean isConsumeRightDown(int finger) {
        return covered(finger, 0.75f, 0.75f);
    }

    private boolean covered(int finger, float fx, float fy) {
        // Only one-finger gestures are checked; any other finger count goes to the map.
        if (finger != 1) return false;
        // The sample point is in this view's coordinates; for example, width 1280 and fx 0.25 give
        // x 320.
        int x = Math.round(getWidth() * fx), y = Math.round(getHeight() * fy);
        Rect r = new Rect();
        // Only these eight views count, and only while visible; everywhere else the gesture goes
        // to the map.
        for (View v : new View[]{top, side, notice, poiCard, roomBar, controls, settingLayer, speaking}) {
            if (v.getVisibility() == VISIBLE && v.getGlobalVisibleRect(r)) {
                int[] at = new int[2];
                // The visible rect is in window-level coordinates, so this view's window offset is
                // added to the sample point before contains.
                getLocationInWindow(at);
                if (r.contains(x + at[0], y + at[1])) return true;
            }
        }
        return false;
    }

    public void onRoomDestinationViewVisibility(boolean visible) {
        roomDest.setVisibility(visible ? VISIBLE : GONE);
        // The settings layer's destination button follows the bar's, so the two are always shown
        // or hidden together.
        findViewById(R.id.btn_setting_dest).setVisibility(visible ? VISIBLE : GONE);
    }

    /** In a room: the talkie bar shows. */
    public void onJoinRoom(boolean hideTopFragment) {
        roomBar.setVisibility(VISIBLE);
    }

    public void onNoJoinRoom() {
        roomBar.setVisibility(GONE);
        // Leaving the room also hides the speaking line, which onUpdateRoomMessage may have left
        // visible.
        speaking.setVisibility(GONE);
    }

    public void onUpdateRoomMember(String roomId) {
        IRoom room = ImDispatcher.get().getCurrentRoom();
        // Only the room currently joined is updated; a count for another room is ignored. The
        // count comes from the matching snapshot in getAllRooms, or is 0 when none matches.
        if (room != null && room.getId().equals(roomId)) {
            roomMember.setText(getContext().getString(R.string.follow_members, ImDispatcher.get().getAllRooms().stream()
                    .filter(r -> r.getId().equals(roomId)).findFirst().map(IRoomSnapshot::getMemberCount).orElse(0)));
        }
    }

    public void onDisplayOfflineMapGuide(View guide) {
        showNotice(guide);
    }

    public void onDismissOfflineMapGuide() {
        notice.removeAllViews();
    }

    public void onNoticeRemindShow(View view) {
        showNotice(view);
    }

    public void onNoticeRemindHide() {
        notice.removeAllViews();
    }

    private void showNotice(View view) {
        notice.removeAllViews();
        // A view can have only one parent, and addView throws for a view that still has one, so
        // the notice is detached first.
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        notice.addView(view);
    }

    /** The scale bar: the first label over its length in pixels. */
    public void onPrintScalePx(float scalePx, String[] km) {
        // Only the first label is used, and a null or empty array leaves the text blank. The
        // rounded pixel length sets a minimum width, so the bar can grow for a long label but not
        // shrink below the scale.
        scale.setText(km != null && km.length > 0 ? km[0] : "");
        scale.setMinWidth(Math.round(scalePx));
    }

    public void onTrafficEnabled(boolean enable) {
        traffic.setSelected(enable);
        // The selection drives the next tap's request, so it must track what the driver reports.
        traffic.setText(enable ? R.string.follow_traffic_on : R.string.follow_traffic);
    }

    public void onUpdateGMute(boolean mute) {
        gMute = mute;
        // The room's mute mark shows only while muted, and the settings button offers the opposite
        // action.
        roomMute.setVisibility(mute ? VISIBLE : GONE);
        ((Button) findViewById(R.id.btn_setting_mute)).setText(mute ? R.string.follow_unmute : R.string.follow_mute);
    }

    public void onUpdateRoomId(String roomId) {
        roomName.setTag(roomId);
    }

    public void onUpdateRoomName(String name) {
        roomName.setText(name);
    }

    /** A member speaks (their card shows) or finished. */
    public void onUpdateRoomMessage(ImHelper helper, ImMessage message) {
        // Any other message, or a speaking message with no user, hides the line and clears
        // speaker, so a tap on the line cannot open a stale card.
        if (message.getType() == ImMessage.Type.MEMBER_SPEAKING && message.getUser() != null) {
            speaker = message.getUser();
            speaking.setText(getContext().getString(R.string.talkie_speaking, speaker.getName()));
            speaking.setVisibility(VISIBLE);
        } else {
            speaker = null;
            speaking.setVisibility(GONE);
        }
    }

    /** 0 idle, 1 the user talks, 2 another member talks. */
    public void onUpdateMicrophoneState(int status) {
        talking = status == 1;
        // For example, status 2 shows follow_mic_busy and leaves talking false, so the next tap
        // asks to start talking; any value other than 1 or 2 shows idle.
        mic.setText(status == 1 ? R.string.follow_mic_talking : status == 2 ? R.string.follow_mic_busy : R.string.follow_mic_idle);
    }

    public void onThemeChanged(Theme theme) {
        // The speaking line takes both the card background and the card text colour.
        for (View card : new View[]{poiCard, roomBar, settingLayer, speaking}) {
            card.setBackgroundColor(theme.color(R.color.follow_card));
        }
        for (TextView t : new TextView[]{poiName, poiAddress, speaking, chatNums, roomName, roomMember, roomMute, scale}) {
            t.setTextColor(theme.color(R.color.follow_text));
        }
    }

    public void onRemove() {
        // The overlays are reset so a later add starts with no notice, card or settings layer. The
        // card is hidden directly rather than through dismissMapPoiLayer, so onMapPoiViewDismiss
        // is not called.
        notice.removeAllViews();
        settingLayer.setVisibility(GONE);
        poiCard.setVisibility(GONE);
    }
}
