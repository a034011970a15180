/*
 * Unchecked exception carrying a detail message; callers need not declare it.
 */
package me.jallarix.mapsforminecraftpelite.exceptions;

public class UnexpectedStateException extends RuntimeException {

    public UnexpectedStateException(String detailMessage) {
        super(detailMessage);
    }

}
