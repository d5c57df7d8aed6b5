package org.prelle.javafx;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

import javafx.application.Application;
import javafx.application.Platform;

/**
 * Stand-in for the dialog library's FlexibleApplication: an Application that shows
 * ManagedDialogs modally and answers how they were closed.
 */
public abstract class FlexibleApplication extends Application {

	private static FlexibleApplication instance;

	//-------------------------------------------------------------------
	protected FlexibleApplication() {
		instance = this;
	}

	//-------------------------------------------------------------------
	public static FlexibleApplication getInstance() {
		return instance;
	}

	//-------------------------------------------------------------------
	/**
	 * On the FX application thread this waits in a nested event loop; on any other thread it
	 * shows the dialog on the FX application thread and blocks until it is closed.
	 */
	public CloseType showAndWait(ManagedDialog dialog) {
		if (Platform.isFxApplicationThread())
			return dialog.showAndWait();
		FutureTask<CloseType> task = new FutureTask<>(dialog::showAndWait);
		Platform.runLater(task);
		try {
			return task.get();
		} catch (InterruptedException | ExecutionException e) {
			throw new IllegalStateException(e);
		}
	}

	//-------------------------------------------------------------------
	public CloseType showAlertAndCall(ManagedDialog dialog, Consumer<CloseType> callback) {
		CloseType closed = showAndWait(dialog);
		if (callback!=null)
			callback.accept(closed);
		return closed;
	}

}
