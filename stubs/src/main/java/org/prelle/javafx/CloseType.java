package org.prelle.javafx;

/**
 * Stand-in for the dialog library's CloseType: the answer a ManagedDialog was closed with.
 */
public enum CloseType {
	OK,
	CANCEL,
	APPLY,
	YES,
	NO,
}
