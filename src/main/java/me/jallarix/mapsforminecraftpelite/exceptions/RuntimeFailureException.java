/*
 * Unchecked exception that carries only a detail message.
 */
package me.jallarix.mapsforminecraftpelite.exceptions;

public class RuntimeFailureException extends RuntimeException {

    public RuntimeFailureException(String detailMessage) {
        super(detailMessage);
    }

}
