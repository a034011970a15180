package me.jallarix.mapsforminecraftpelite.exceptions;

/**
 * Signals that a map listing came back empty.
 */
public class NoMapsFoundException extends Exception {

    /**
     * MapCategoryFragment shows its no-maps text for this type instead of an error.
     */
    public NoMapsFoundException(String detailMessage) {
        super(detailMessage);
    }

}
