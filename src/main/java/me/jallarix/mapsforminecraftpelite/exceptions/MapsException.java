/*
 * Checked exception type with no members beyond those of Exception.
 */
package me.jallarix.mapsforminecraftpelite.exceptions;

public class MapsException extends Exception {

}
