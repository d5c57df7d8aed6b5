package org.prelle.javafx;

/**
 * Stand-in for the dialog library's AlertManager: shows a dialog through the running
 * application.
 */
public class AlertManager {

	//-------------------------------------------------------------------
	public static CloseType showAlertAndCall(ManagedDialog dialog) {
		return FlexibleApplication.getInstance().showAlertAndCall(dialog, null);
	}

}
