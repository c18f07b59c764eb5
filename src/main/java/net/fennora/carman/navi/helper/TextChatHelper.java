package net.fennora.carman.navi.helper;

import android.content.Context;

import net.fennora.carman.common.base.ImDispatcher;
import net.fennora.carman.navi.driver.TextChatSafeImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import talkieserver.TalkieServer;

/**
 * The talkie rooms' text chat: sending, the messages, and the unread count of a room (the others'
 * messages since it was last read), told to the listeners on each new message. Main thread.
 */
public class TextChatHelper implements ImDispatcher.ImListener {
    private static TextChatHelper instance;
    private final CopyOnWriteArrayList<TextChatSafeImpl> listeners = new CopyOnWriteArrayList<>();
    /** Messages read, by room id. */
    private final Map<String, Integer> read = new HashMap<>();

    public static synchronized TextChatHelper getInstance(Context context) {
        if (instance == null) {
            instance = new TextChatHelper();
            ImDispatcher.get().addImListener(instance);
        }
        return instance;
    }

    public void addUpdateListener(TextChatSafeImpl listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeUpdateListener(TextChatSafeImpl listener) {
        listeners.remove(listener);
    }

    /** Tells the listeners the room's unread count. */
    public void queryNotRead(String roomId) {
        int n = notRead(roomId);
        for (TextChatSafeImpl l : listeners) l.onRefrashnums(n);
    }

    public int notRead(String roomId) {
        String self = ImDispatcher.get().getSelfId();
        List<TalkieServer.Message> all = messages(roomId);
        Integer mark = read.get(roomId);
        int n = 0;
        for (int i = mark == null ? 0 : mark; i < all.size(); i++) {
            if (!all.get(i).from.equals(self)) n++;
        }
        return n;
    }

    public void clearRoomRead(String roomId) {
        read.put(roomId, messages(roomId).size());
        for (TextChatSafeImpl l : listeners) l.onClearReadNums();
    }

    public List<TalkieServer.Message> messages(String roomId) {
        TalkieServer.Room r = TalkieServer.get().room(roomId);
        synchronized (TalkieServer.get()) {
            return r == null ? new ArrayList<>() : new ArrayList<>(r.messages);
        }
    }

    /** Sends the text to the room as the signed-in user; false when that fails. */
    public boolean send(String roomId, String text) {
        String self = ImDispatcher.get().getSelfId();
        return self != null && TalkieServer.get().sendText(roomId, self, text) == TalkieServer.OK;
    }

    @Override
    public void onImEvent(String roomId, String what) {
        if ("message".equals(what)) queryNotRead(roomId);
    }
}
