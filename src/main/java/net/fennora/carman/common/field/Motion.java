package net.fennora.carman.common.field;

/**
 * Analytics values of the map pages (the value of an event of NewMotion). The _F ones are the
 * voice-triggered variants.
 */
public enum Motion {
    MAP_GENERAL_CLICK_TRAFFIC_OPEN,
    MAP_GENERAL_CLICK_TRAFFIC_CLOSE,
    MAP_HOME_CLICK_NAVIGATION_START_HOME_F,
    MAP_HOME_CLICK_NAVIGATION_START_COMPANY_F,
    MAP_COMMON_DESTINATION_CLICK_HOME_NO_SETTING_F,
    MAP_COMMON_DESTINATION_CLICK_COMPANY_NO_SETTING_F,
    MAP_COMMON_DESTINATION_CLICK_NEARBY_F,
    MAP_COMMON_DESTINATION_CLICK_FAVORITE_F
}
