/*
 * A plain holder of public flags, read through the support getters and, for xmly and radio,
 * directly by KeyConfig. A new instance turns on mirroring, local music, telephone, weather and
 * settings, and leaves talkie, moto home, XMLY and radio off.
 */
package net.fennora.carman.config;

import net.fennora.carman.config.local.EcUiConfig;

/**
 * SDK options handed to preInit: which home features the host offers (the fields, set before
 * preInit) and its UI texts.
 */
public class ThirdKeyConfig {
    /**
     * Null until the host assigns it; getUiConfig returns it as it is.
     */
    public EcUiConfig uiConfig;
    public boolean screenMirror = true;
    public boolean localMusic = true;
    public boolean telephone = true;
    public boolean talkie;
    public boolean weather = true;
    public boolean ecSetting = true;
    public boolean motoHome;
    public boolean xmly;
    public boolean radio;

    public EcUiConfig getUiConfig() {
        return uiConfig;
    }

    public boolean supportScreenMirror() {
        return screenMirror;
    }

    public boolean supportLocalMusic() {
        return localMusic;
    }

    public boolean supportTelephone() {
        return telephone;
    }

    public boolean supportTalkie() {
        return talkie;
    }

    public boolean supportWeather() {
        return weather;
    }

    public boolean supportEcSetting() {
        return ecSetting;
    }

    public boolean supportMotoHome() {
        return motoHome;
    }
}
