package net.carman.engine.map;

/**
 * The map engines beside the built-in one: the Baidu map engine is there when its SDK is on the
 * class path.
 */
public class MapManager {
    private static final MapManager INSTANCE = new MapManager();
    private Boolean baidu;

    public static MapManager get() {
        return INSTANCE;
    }

    public synchronized boolean isSupportBaiduMap() {
        if (baidu == null) {
            try {
                Class.forName("com.baidu.mapapi.map.MapView", false, MapManager.class.getClassLoader());
                baidu = true;
            } catch (ClassNotFoundException e) {
                baidu = false;
            }
        }
        return baidu;
    }
}
