package net.fennora.carman.navi.driver.bean;

import com.amap.api.maps.model.LatLng;

/**
 * The point the point-picking page starts on (with its name, which wins over the looked-up
 * address), and the talkie room whose destination is picked.
 */
public class ClickSelectDriverData {
    private String address;
    private LatLng point;
    private String roomId;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public LatLng getPoint() {
        return point;
    }

    public void setPoint(LatLng point) {
        this.point = point;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }
}
