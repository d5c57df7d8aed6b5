package de.evreza.character;

/**
 * Stand-in for the core library's CharacterProviderLoader: holds the character provider that
 * the application registers.
 */
public class CharacterProviderLoader {

	private static Object provider;

	//-------------------------------------------------------------------
	public static void setCharacterProvider(Object value) {
		provider = value;
	}

	//-------------------------------------------------------------------
	public static Object getCharacterProvider() {
		return provider;
	}

}
