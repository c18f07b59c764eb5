package net.fennora.carman.navi.driver.bean;

/**
 * The state the map drivers hand each other. The order id tells what a destination is picked
 * for: -1 none (route), 0 home, 1 company, 7 favourite, 8 the room's destination.
 */
public class DriverData {
    private int orderId = -1;

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }
}
