/*
 * Shows the current talkie room's text messages as sender and text lines, and sends typed text to
 * that room through TextChatHelper. The room id is taken once in onCreateView. While the view
 * exists, the fragment listens to ImDispatcher and rebuilds the whole list on each message event
 * of that room, marking the room read each time. A back button pops the fragment off the back
 * stack.
 */
package net.fennora.carman.navi.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.fennora.carman.common.base.ImDispatcher;
import net.fennora.carman.im.bean.IRoom;
import net.fennora.carman.im.bean.IUser;
import net.fennora.carman.navi.R;
import net.fennora.carman.navi.helper.TextChatHelper;

import talkieserver.TalkieServer;

/**
 * The text chat of the current talkie room: its messages (kept read while shown) and a box to send.
 */
public class TextChatFragment extends Fragment implements ImDispatcher.ImListener {
    private TextView messages;
    private EditText input;
    private String roomId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_text_chat, container, false);
        // A clickable root takes the taps so they do not fall through to the views beneath.
        root.setClickable(true);
        messages = root.findViewById(R.id.tv_chat_messages);
        input = root.findViewById(R.id.et_chat_input);
        IRoom room = ImDispatcher.get().getCurrentRoom();
        // Taken once; it is null when there is no current room, and then send and show do nothing.
        roomId = room == null ? null : room.getId();
        ((TextView) root.findViewById(R.id.tv_chat_title)).setText(room == null ? "" : room.getName());
        root.findViewById(R.id.btn_chat_send).setOnClickListener(v -> send());
        root.findViewById(R.id.btn_chat_back).setOnClickListener(v -> getParentFragmentManager().popBackStack());
        // Registered together with the view and removed in onDestroyView, so events never redraw a
        // view that is gone.
        ImDispatcher.get().addImListener(this);
        show();
        return root;
    }

    @Override
    public void onDestroyView() {
        ImDispatcher.get().removeImListener(this);
        super.onDestroyView();
    }

    private void send() {
        String text = input.getText().toString().trim();
        if (roomId == null || TextUtils.isEmpty(text)) return;
        // The box is cleared only when send returns true; otherwise the text stays for another
        // try.
        if (TextChatHelper.getInstance(requireContext()).send(roomId, text)) input.setText("");
    }

    @Override
    public void onImEvent(String room, String what) {
        // Only message events of this fragment's room redraw; all others are ignored.
        if ("message".equals(what) && room.equals(roomId)) show();
    }

    private void show() {
        if (roomId == null) return;
        TextChatHelper helper = TextChatHelper.getInstance(requireContext());
        StringBuilder sb = new StringBuilder();
        for (TalkieServer.Message m : helper.messages(roomId)) {
            IUser from = ImDispatcher.get().getUser(m.from);
            // A sender that ImDispatcher does not know appears by its raw id instead of a name.
            sb.append(from == null ? m.from : from.getName()).append(": ").append(m.text).append('\n');
        }
        messages.setText(sb);
        // The room is marked read after each redraw, since its messages are now on screen.
        helper.clearRoomRead(roomId);
    }
}
