package net.fennora.carman.thirdapp.entity;

/**
 * An app entry as the app list gives it.
 */
public class AppBaseEntity {
    /** the car's page for this app (0: the car's home) */
    protected int ecp_app_page;

    public int getEcpAppPage() {
        return ecp_app_page;
    }
}
