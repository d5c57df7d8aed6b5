/*
 * Declares no members, so a type implementing it inherits nothing.
 */
package de.evreza.eden.client;

public interface EdenClientConstants {

}
