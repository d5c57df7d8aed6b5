/**
 * Opening the package lets Jackson databind reflectively read and fill private fields such as
 * those in EdenPingInfo.
 */
module eden.api {
	requires de.evreza.core;
	requires com.fasterxml.jackson.databind;
	exports de.evreza.eden.api;
	opens de.evreza.eden.api;
}
