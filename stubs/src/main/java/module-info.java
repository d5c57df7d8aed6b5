// Stand-ins for outside code that can't be had here (see the README): the maker's core and
// dialog libraries, Gluon Attach's settings service and the Eden account server.
module de.evreza.core {
	requires transitive javafx.controls;
	requires jdk.httpserver;
	exports de.evreza;
	exports de.evreza.character;
	exports org.prelle.javafx;
	exports com.gluonhq.attach.settings;
	exports com.gluonhq.attach.settings.impl;
}
