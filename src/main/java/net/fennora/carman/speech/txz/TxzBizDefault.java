package net.fennora.carman.speech.txz;

import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.sdk_communication.P2C.ECP_P2C_OPEN_PAGE;
import net.fennora.carman.sdk_communication.PXCService;
import net.fennora.carman.utils.L;

/**
 * The car's own pages that voice opens by name: asks the head unit to show or close them.
 */
public class TxzBizDefault {
    private static final TxzBizDefault INSTANCE = new TxzBizDefault();
    private static final String[] NAMES = {"电话", "qq音乐", "喜马拉雅", "本地音乐", "电台", "网络电台", "对讲", "互联设置", "设置"};
    private static final int[] PAGES = {103, 12, 11, 14, 13, 13, 4, 16, 120};

    public static TxzBizDefault getInstance() {
        return INSTANCE;
    }

    /** The page of this spoken name (case ignored), or -1 when it names none. */
    public int asrPage(String name) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equalsIgnoreCase(name)) return PAGES[i];
        }
        return -1;
    }

    public void asrPage(int page) {
        asrPage(page, true);
    }

    /** Opens (or closes) the page on the car. */
    public void asrPage(int page, boolean open) {
        L.d("TxzBizDefault", "asrPage " + page + " open " + open);
        PXCService.getInstance(MainApplication.getInstance()).getPXCForCar()
                .addSendCmdIfConnected(new ECP_P2C_OPEN_PAGE(MainApplication.getInstance(), page, open));
    }

    public String getStatFriendlyName() {
        return "默认";
    }
}
