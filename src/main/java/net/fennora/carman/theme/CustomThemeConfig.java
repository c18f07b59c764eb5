package net.fennora.carman.theme;

/**
 * Theme options handed to preInit.
 */
public class CustomThemeConfig {
}
