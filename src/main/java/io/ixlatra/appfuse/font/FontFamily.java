package io.ixlatra.appfuse.font;

/**
 * The logical font families that AWT always provides.
 */
public enum FontFamily {
    SANS_SERIF("SansSerif"),
    SERIF("Serif"),
    MONOSPACED("Monospaced"),
    DIALOG("Dialog"),
    DIALOG_INPUT("DialogInput");

    private final String name;

    FontFamily(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
