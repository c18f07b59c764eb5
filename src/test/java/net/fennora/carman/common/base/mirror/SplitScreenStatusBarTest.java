/*
 * Checks how the split-screen status bar manager decides whether the home and layer bars show and
 * what they carry. The inputs are the car's client info and the JSON that a local config server
 * hands out. Each connect writes that JSON to a temporary file, loads the client-info pairs into
 * the simulated head unit, links through the EC manager and waits for four bar callbacks, which
 * the seen list records in order. A later wake-word status frame from the head unit drives the
 * same four callbacks again. A finally block removes the callbacks from the shared manager and
 * stops the server, whether or not an assertion failed.
 */
package net.fennora.carman.common.base.mirror;

import static org.junit.Assert.assertEquals;

import net.fennora.carman.common.R;
import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.ec.EcManager;
import net.fennora.carman.ec.EcManagerTest;
import net.fennora.carman.sdk_communication.PxcFrame;
import net.fennora.carman.speech.engine.EngineManager;
import net.fennora.carman.utils.SpUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import configserver.ConfigServer;
import headunit.LinkTestBase;

@RunWith(RobolectricTestRunner.class)
public class SplitScreenStatusBarTest extends LinkTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds each display and content callback as text in arrival order. connect clears it and
     * waits for four entries, one display and one content report per bar.
     */
    private final List<String> seen = new ArrayList<>();

    /**
     * clientInfo is comma-separated key=value pairs: a value of digits only becomes an Integer and
     * anything else a Boolean, so "screenType=4" stores 4 and "mvwOpen=true" stores true; a pair
     * without '=' throws ArrayIndexOutOfBoundsException.
     */
    private void connect(String clientInfo, String serverJson, File json) throws Exception {
        Files.write(json.toPath(), serverJson.getBytes(StandardCharsets.UTF_8));
        for (String kv : clientInfo.split(",")) {
            String[] p = kv.split("=");
            headUnit.getClientInfo().put(p[0], p[1].matches("\\d+") ? (Object) Integer.parseInt(p[1]) : (Object) Boolean.parseBoolean(p[1]));
        }
        seen.clear();
        EcManagerTest.Recorder r = new EcManagerTest.Recorder();
        EcManager.getManager().connectDevice(EcManagerTest.URL, r);
        // Waiting for "success" alone could return before the bar callbacks arrive, so both
        // conditions are needed.
        await(() -> r.events.contains("success") && seen.size() == 4);
    }

    @Test
    public void clientInfoMvwAndConfigServerDecideTheBars() throws Exception {
        File json = tmp.newFile("custom_made.json");
        // The port the server actually listens on is read back and saved under custom_made_port in
        // SpUtil.
        ConfigServer server = new ConfigServer(0, json);
        SpUtil.put(MainApplication.getInstance(), "custom_made_port", server.getPort());
        SplitScreenStatusBarManager bars = SplitScreenStatusBarManager.get();
        StatusBarDisplayCallback home = show -> seen.add("home " + show);
        StatusBarDisplayCallback layer = show -> seen.add("layer " + show);
        bars.addHomeDisplayCallback(home);
        bars.addLayerDisplayCallback(layer);
        bars.setHomeStatusBarContentCallback((top, banner) -> seen.add("homeContent " + top + " " + banner));
        bars.setLayerStatusBarContentCallback((top, banner) -> seen.add("layerContent " + top + " " + banner));
        // the voice engine, started with the EC facade, takes wake words everywhere
        try {
            // With the wake word open, screenType 4 and only the top banner asked for, both bars
            // show: home with top and banner, and layer with the banner but no top; the layer
            // height is the square dimension.
            connect("mvwOpen=true,screenType=4", "{\"showTopBanner\":true,\"showSubTopBanner\":false}", json);
            assertEquals(List.of("home true", "homeContent true true", "layer true", "layerContent false true"), seen);
            assertEquals(R.dimen.height_split_screen_status_bar_square, bars.getLayerStatusBarHeightResId());

            seen.clear();
            // The head unit reports the wake word closed: home stays shown but drops its banner,
            // and the layer bar hides.
            headUnit.send(PxcFrame.C2P_MVW_STATUS, "{\"open\":false}".getBytes(StandardCharsets.UTF_8));
            await(() -> seen.size() == 4);
            assertEquals(List.of("home true", "homeContent true false", "layer false", "layerContent false false"), seen);

            // another car: no voice engine, VR text shown; the server now asks for the sub-top banner only
            EcManager.getManager().disconnectEc();
            // The voice engine is stopped before the second car links, so the wake-word flag alone
            // no longer shows the home bar; with screenType 0 the layer height falls back to
            // h_status.
            EngineManager.stop();
            connect("mvwOpen=true,supportVrText=true,screenType=0", "{\"showSubTopBanner\":true}", json);
            assertEquals(List.of("home false", "homeContent false false", "layer true", "layerContent true false"), seen);
            assertEquals(R.dimen.h_status, bars.getLayerStatusBarHeightResId());
        } finally {
            bars.removeHomeDisplayCallback(home);
            bars.removeLayerDisplayCallback(layer);
            bars.setHomeStatusBarContentCallback(null);
            bars.setLayerStatusBarContentCallback(null);
            server.stop();
        }
    }
}
