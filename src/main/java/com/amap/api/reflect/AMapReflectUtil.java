package com.amap.api.reflect;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Sets the map SDK's privacy-compliance flags by reflection, on each of its entry classes that is
 * present; absent classes are skipped.
 */
public class AMapReflectUtil {
    private static final String[] CLASSES = {"com.amap.api.maps.MapsInitializer",
            "com.amap.api.location.AMapLocationClient", "com.amap.api.services.core.ServiceSettings"};

    public static void updatePrivacyShow(Context ctx, boolean isContains, boolean isShow) {
        invoke("updatePrivacyShow", new Class<?>[]{Context.class, boolean.class, boolean.class}, ctx, isContains, isShow);
    }

    public static void updatePrivacyAgree(Context ctx, boolean isAgree) {
        invoke("updatePrivacyAgree", new Class<?>[]{Context.class, boolean.class}, ctx, isAgree);
    }

    private static void invoke(String name, Class<?>[] types, Object... args) {
        for (String className : CLASSES) {
            try {
                Method method = Class.forName(className).getMethod(name, types);
                method.invoke(null, args);
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // the class or method is not there
            }
        }
    }
}
