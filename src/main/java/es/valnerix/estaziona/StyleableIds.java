package es.valnerix.estaziona;

/**
 * Custom styleable attribute IDs of this application.
 */
public final class StyleableIds {
    /**
     * Set with the value of the custom attributes of this application.
     */
    public static final int[] STYLEABLE_IDS = {
            2130968853,
            2130968890,
            2130969060,
            2130969061,
            2130969062
    };

    /**
     * Holds constants only and is never instantiated.
     */
    private StyleableIds() {}
}
