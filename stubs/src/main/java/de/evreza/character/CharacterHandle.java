package de.evreza.character;

/**
 * Stand-in for the core library's CharacterHandle, the type of a user's character. Nothing in
 * this project calls a member of it.
 */
public class CharacterHandle {
}
