/*
 * Drives JavaFX from test threads. start boots the toolkit once. call runs code on the FX
 * application thread and waits for it, while background and show run a blocking call on a worker
 * thread. A test shows a dialog, finds its stage with window, fills it with type and closes it
 * with press, which returns what the shown task answered.
 */
package de.evreza.eden.client.jfx;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.prelle.javafx.ManagedDialog;

/**
 * Runs the JavaFX toolkit for the tests, and blocking calls on a thread of their own as the
 * startup steps do.
 */
class Fx {

	static EdenClientApplication app;
	private static Thread worker;

	static synchronized void start() {
		if (app==null) {
			// Platform.startup may run only once per process, so the null check under synchronized
			// keeps later calls out. Implicit exit is off so the toolkit stays up after each
			// closed window.
			Platform.startup(() -> {});
			Platform.setImplicitExit(false);
			app = new EdenClientApplication();
		}
	}

	static <T> T call(Callable<T> call) throws Exception {
		// Queueing onto the FX thread from the FX thread and then waiting would never return.
		if (Platform.isFxApplicationThread())
			return call.call();
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		// After ten seconds this throws TimeoutException. A failure inside the callable arrives
		// wrapped in ExecutionException.
		return task.get(10, TimeUnit.SECONDS);
	}

	static <T> FutureTask<T> background(Callable<T> call) {
		FutureTask<T> task = new FutureTask<>(call);
		// Only the latest worker is kept, and window checks that one.
		worker = new Thread(task);
		worker.start();
		return task;
	}

	static FutureTask<?> show(ManagedDialog dialog) {
		return background(() -> app.showAndWait(dialog));
	}

	/** Waits until the window with that title shows and the worker waits for it. */
	static Stage window(String title) throws Exception {
		// 200 tries of 50 ms give about ten seconds before the AssertionError.
		for (int i=0; i<200; i++) {
			Stage stage = call(() -> (Stage) Window.getWindows().stream().filter(w -> w.isShowing() && title.equals(((Stage)w).getTitle())).findFirst().orElse(null));
			// This reads the thread from the last background call, so show must come before
			// window. WAITING means that thread is blocked in showAndWait.
			if (stage!=null && worker.getState()==Thread.State.WAITING)
				return stage;
			Thread.sleep(50);
		}
		throw new AssertionError("No window "+title);
	}

	/** Types the texts into the window's text fields, from the top. */
	static void type(Stage stage, String... texts) throws Exception {
		call(() -> {
			// The copy lets the fields be indexed by position. More texts than fields throws
			// IndexOutOfBoundsException.
			List<?> fields = List.copyOf(stage.getScene().getRoot().lookupAll(".text-field"));
			for (int i=0; i<texts.length; i++)
				((TextField)fields.get(i)).setText(texts[i]);
			return null;
		});
	}

	static Button button(Stage stage, String text) throws Exception {
		// The text must match exactly, otherwise NoSuchElementException.
		return call(() -> stage.getScene().getRoot().lookupAll(".button").stream().map(Button.class::cast).filter(b -> text.equals(b.getText())).findFirst().orElseThrow());
	}

	static Object press(Stage stage, String text, FutureTask<?> shown) throws Exception {
		Button button = button(stage, text);
		call(() -> { button.fire(); return null; });
		// A null task suits buttons that close no dialog. Otherwise this waits up to ten seconds
		// for the answer the shown call returned.
		return shown!=null ? shown.get(10, TimeUnit.SECONDS) : null;
	}

}
