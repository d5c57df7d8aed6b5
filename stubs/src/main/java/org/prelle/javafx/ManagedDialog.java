/*
 * The constructor makes one button per close type, in the given order, and each button closes the
 * dialog with its type. A listener disables a button when its entry in buttonDisabled is set to
 * TRUE, and enables it for any other value or on removal. showAndWait builds a new stage on each
 * call, and close records the answer before hiding that stage.
 */
package org.prelle.javafx;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableMap;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Stand-in for the dialog library's ManagedDialog: a modal window with a title, an optional
 * image, the content and one button per CloseType. Closing the window counts as CANCEL.
 */
public class ManagedDialog {

	/** Stand-in for the dialog library's screen manager: closes a dialog with an answer. */
	public static class ScreenManager {
		public void close(ManagedDialog dialog, CloseType closeType) {
			dialog.close(closeType);
		}
	}

	private final static ScreenManager SCREEN_MANAGER = new ScreenManager();

	private String title;
	private Node content;
	private Image image;
	private Map<CloseType,Button> buttons = new LinkedHashMap<>();
	private ObservableMap<CloseType,Boolean> buttonDisabled = FXCollections.observableHashMap();
	private Stage stage;
	private CloseType closedWith;

	//-------------------------------------------------------------------
	public ManagedDialog(String title, Node content, CloseType... closeTypes) {
		this.title = title;
		this.content = content;
		for (CloseType type : closeTypes) {
			Button button = new Button(type.name());
			button.setOnAction(ev -> close(type));
			buttons.put(type, button);
		}
		buttonDisabled.addListener((MapChangeListener<CloseType,Boolean>) change -> {
			Button button = buttons.get(change.getKey());
			if (button!=null)
				button.setDisable(Boolean.TRUE.equals(change.getValueAdded()));
		});
	}

	//-------------------------------------------------------------------
	public void setContent(Node value) {
		content = value;
	}

	//-------------------------------------------------------------------
	public void setImage(Image value) {
		image = value;
	}

	//-------------------------------------------------------------------
	public ObservableMap<CloseType,Boolean> buttonDisabledProperty() {
		return buttonDisabled;
	}

	//-------------------------------------------------------------------
	public ScreenManager getScreenManager() {
		return SCREEN_MANAGER;
	}

	//-------------------------------------------------------------------
	/** Runs on the FX application thread and waits in a nested event loop. */
	CloseType showAndWait() {
		closedWith = CloseType.CANCEL;
		HBox buttonBar = new HBox(10, buttons.values().toArray(new Node[0]));
		VBox pane = new VBox(20, image!=null ? new HBox(20, new ImageView(image), content) : content, buttonBar);
		pane.setPadding(new Insets(20));
		HBox.setHgrow(content, Priority.ALWAYS);
		stage = new Stage();
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.setTitle(title);
		stage.setScene(new Scene(pane, 480, -1));
		stage.showAndWait();
		return closedWith;
	}

	//-------------------------------------------------------------------
	void close(CloseType closeType) {
		closedWith = closeType;
		if (stage!=null)
			stage.hide();
	}

}
