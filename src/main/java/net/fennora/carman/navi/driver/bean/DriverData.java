package net.fennora.carman.navi.driver.bean;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The state the map drivers hand each other. The order id tells what a destination is picked
 * for: -1 none (route), 0 home, 1 company, 7 favourite, 8 the room's destination. The origins are
 * a stack of driver types: a driver pushes its type (setFrom) before it opens another, and back
 * pops it (popFrom) to return there.
 */
public class DriverData {
    private int orderId = -1;
    private final Deque<Integer> from = new ArrayDeque<>();
    private ClickSelectDriverData clickSelectDriverData;
    private RouteSelectDriverData routeSelectDriverData;

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public void setFrom(int type) {
        from.push(type);
    }

    /** The last origin, taken off the stack; -1 when there is none. */
    public int popFrom() {
        Integer type = from.poll();
        return type == null ? -1 : type;
    }

    public ClickSelectDriverData getClickSelectDriverData() {
        return clickSelectDriverData;
    }

    public void setClickSelectDriverData(ClickSelectDriverData data) {
        clickSelectDriverData = data;
    }

    public RouteSelectDriverData getRouteSelectDriverData() {
        return routeSelectDriverData;
    }

    public void setRouteSelectDriverData(RouteSelectDriverData data) {
        routeSelectDriverData = data;
    }
}
