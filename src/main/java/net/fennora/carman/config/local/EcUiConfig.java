package net.fennora.carman.config.local;

/**
 * The host's texts for the library's UI.
 */
public class EcUiConfig {
    private final String carDesktopTitle;

    /** carDesktopTitle: the title of the home tile that goes back to the car's own desktop (null: the default). */
    public EcUiConfig(String carDesktopTitle) {
        this.carDesktopTitle = carDesktopTitle;
    }

    public String getCarDesktopTitleString() {
        return carDesktopTitle;
    }
}
