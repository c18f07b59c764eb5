package net.fennora.carman.thirdapp.speech;

import android.content.Context;
import android.text.TextUtils;

import cn.trinea.android.common.util.StringUtils;

import net.fennora.carman.thirdapp.entity.AppInfo;
import net.fennora.carman.thirdapp.present.AppInfoManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds the installed apps a spoken name means.
 */
public class SpeechTask {
    /**
     * Apps whose name, without symbols and case, equals the spoken name, then those whose name
     * contains it; null for an empty name.
     */
    public static List<ThirdAppSpeechItem> executeAppEvent(Context context, String appName) {
        String spoken = normal(appName);
        if (TextUtils.isEmpty(spoken)) return null;
        List<ThirdAppSpeechItem> exact = new ArrayList<>();
        List<ThirdAppSpeechItem> partial = new ArrayList<>();
        for (AppInfo info : AppInfoManager.getInstance().getAllAppInfos()) {
            String name = normal(info.getName());
            if (TextUtils.isEmpty(name)) continue;
            if (name.equals(spoken)) {
                exact.add(new ThirdAppSpeechItem(info.getName(), info.getPackage_name()));
            } else if (name.contains(spoken)) {
                partial.add(new ThirdAppSpeechItem(info.getName(), info.getPackage_name()));
            }
        }
        exact.addAll(partial);
        return exact;
    }

    private static String normal(String name) {
        return name == null ? null : StringUtils.screenSign(name).toLowerCase(Locale.ROOT);
    }
}
