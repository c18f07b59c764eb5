/*
 * Tests the TTSPresenter queue playing MP3 entries by speak level, and the settings page listing
 * voice roles. entry builds an anonymous TTSPlayEntry whose status changes append "name status" to
 * the shared events list. mp3 creates a file and registers its playback info with
 * ShadowMediaPlayer so a player can prepare and play it. The second test places a voice file on
 * disk, then checks the role rows and that a click switches the engine's voice.
 */
package net.fennora.carman.speech.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelriria.sqzx.EcSettingsActivity;
import com.pelriria.sqzx.R;

import net.fennora.carman.speech.tts.TTS_SPEAK_LEVEL;
import net.fennora.carman.thirdapp.present.TxzAppToolsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import headunit.LinkTestBase;
import voiceengine.VoiceEngine;

@RunWith(RobolectricTestRunner.class)
public class SpeechPresenterTest extends LinkTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    private TTSPlayEntry entry(String name, TTS_SPEAK_LEVEL level, String head, File mp3) {
        TTSPlayEntry entry = new TTSPlayEntry() {
            public TTS_SPEAK_LEVEL playLevel() {
                return level;
            }

            public String ttsContentHead() {
                return head;
            }

            public File getMp3File() {
                return mp3;
            }
        };
        entry.addOnPlayStatusChange((e, status) -> events.add(name + " " + status));
        return entry;
    }

    private File mp3(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        // Creates an empty file. The player's behavior comes from the info registered for its
        // path: 400 ms duration and 10 ms prepare delay.
        new FileOutputStream(file).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(400, 10));
        return file;
    }

    @Test
    public void playsMp3sByLevelAndReportsStartAndEnd() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every MediaPlayer created, so the test can later check each was
        // released.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        TTSPresenter presenter = TTSPresenter.getPresenter(app);
        // Entry a starts at once, so only low and high wait in the queue and the size is 2. high
        // is queued after low but plays before it, so the queue orders by level, not arrival.
        presenter.play(entry("a", TTS_SPEAK_LEVEL.NORMAL, "", mp3("a.mp3")));
        presenter.play(entry("low", TTS_SPEAK_LEVEL.LOW, "", mp3("low.mp3")));
        presenter.play(entry("high", TTS_SPEAK_LEVEL.HIGH, "你好", mp3("high.mp3")));
        assertEquals(2, presenter.getTTSEntrySize());
        // Three entries of about 410 ms each fit easily within the 3 s of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The head text is spoken by the engine (Start), then the MP3 plays to its end.
        assertTrue(TxzAppToolsTest.spoke("你好"));
        assertEquals(List.of("a Start", "a End", "high Start", "high End", "low Start", "low End"), events);
        assertEquals(0, presenter.getTTSEntrySize());
        // One player per entry. All three ending in the END state means each was released after
        // its playback.
        assertEquals(3, players.size());
        assertTrue(players.stream().allMatch(p -> p.getState() == ShadowMediaPlayer.State.END)); // released
    }

    @Test
    public void rolePickerListsVoicesAndSwitches() throws Exception {
        // A voice file named xiaofeng is written under files/voice. Its size of 222000 bytes
        // decides the partial download percentage shown in row 1.
        File dir = new File(app.getFilesDir(), "voice");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "xiaofeng"))) {
            out.write(new byte[222000]);
        }
        EcSettingsActivity page = Robolectric.buildActivity(EcSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout rows = page.findViewById(R.id.ll_voice_roles);
        // Three role rows are listed. The current role's row ends with "（使用中）" and is also named
        // in tv_voice_current.
        assertEquals(3, rows.getChildCount());
        assertEquals("当前：小燕", ((TextView) page.findViewById(R.id.tv_voice_current)).getText().toString());
        assertEquals("小燕  小燕的声音  已下载100%（使用中）", text(rows, 0));
        assertEquals("小峰  小峰的声音  已下载37%", text(rows, 1));
        assertEquals("楠楠  楠楠的声音", text(rows, 2));

        // Clicking row 1 makes xiaofeng the VoiceEngine's voice. Its row then shows 100% and the
        // in-use mark, and row 0 loses that mark.
        rows.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("xiaofeng", VoiceEngine.get().getVoice().id);
        assertEquals("小峰  小峰的声音  已下载100%（使用中）", text(rows, 1));
        assertFalse(text(rows, 0).contains("使用中"));
    }

    private static String text(LinearLayout rows, int i) {
        // The rows are TextViews themselves, so the cast fails if a row's layout changes to a
        // container.
        return ((TextView) rows.getChildAt(i)).getText().toString();
    }
}
