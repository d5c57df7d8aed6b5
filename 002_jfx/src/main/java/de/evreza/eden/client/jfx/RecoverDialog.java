/*
 * Form for finishing an account recovery: the user enters a reset code and a new password twice.
 * The title is formatted with the user name. APPLY is enabled only while the code has at least 4
 * characters and both passwords have at least 6 and are equal. After the dialog closes, callers
 * read the results through getCode and getPassword.
 */
package de.evreza.eden.client.jfx;

import de.evreza.ResourceI18N;

import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.util.ResourceBundle;

import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.prelle.javafx.CloseType;
import org.prelle.javafx.ManagedDialog;

public class RecoverDialog extends ManagedDialog {
	
	final private static ResourceBundle RES = ResourceBundle.getBundle(RecoverDialog.class.getPackageName()+".Dialogs");
	private final static Logger logger = System.getLogger(RecoverDialog.class.getPackageName());

	private TextField tfCode;
	private PasswordField tfPass1;
	private PasswordField tfPass2;

	//-------------------------------------------------------------------
	public RecoverDialog(String user, String serverMessage) {
		// LoginDialog.recover sends the confirm request only when this dialog closes with APPLY.
		super(ResourceI18N.format(RES, "recover.title", user), null, CloseType.APPLY, CloseType.CANCEL);
		initComponents();
		initLayout();
		initInteractivity();
		
		// Disabled up front, because the listeners fire only on changes and all fields start
		// empty.
		buttonDisabledProperty().put(CloseType.APPLY, true);
	}

	//-------------------------------------------------------------------
	private void initComponents() {
		tfCode = new TextField();
		// Column counts only size the fields; they do not limit how many characters can be
		// entered.
		tfCode.setPrefColumnCount(6);
		tfPass1 = new PasswordField();
		tfPass1.setPrefColumnCount(10);
		tfPass2 = new PasswordField();
		tfPass2.setPrefColumnCount(10);
	}

	//-------------------------------------------------------------------
	private Boolean buttonControlCallback(CloseType close) {
		logger.log(Level.ERROR, "buttonControl("+close+")");
		if (close==CloseType.APPLY)
			return false;
		return true;
	}

	//-------------------------------------------------------------------
	private void initLayout() {
		Label lbInstruct = new Label(ResourceI18N.get(RES,"recover.instruct"));
		lbInstruct.setWrapText(true);
		Label lbCode = new Label(ResourceI18N.get(RES, "field.code.label"));
		lbCode.getStyleClass().add("base");
		Label lbPass1 = new Label(ResourceI18N.get(RES, "field.pass.label"));
		lbPass1.getStyleClass().add("base");
		Label lbPass2 = new Label(ResourceI18N.get(RES, "field.pass2.label"));
		lbPass2.getStyleClass().add("base");
		
		VBox layout = new VBox(lbInstruct, lbCode, tfCode, lbPass1, tfPass1, lbPass2, tfPass2);
		setContent(layout);
	}

	//-------------------------------------------------------------------
	private void initInteractivity() {
		// Same thresholds as isDataValid (4 characters for the code, 6 for each password). The
		// style class only marks the field, and the button state comes from refreshButtons.
		tfCode.textProperty().addListener( (ov,o,n) -> {
			if (n!=null && n.length()>=4) {
				tfCode.getStyleClass().remove("invalid-content");
			} else {
				tfCode.getStyleClass().add("invalid-content");
			}
			refreshButtons();
		});
		tfPass1.textProperty().addListener( (ov,o,n) -> {
			if (n!=null && n.length()>=6) {
				tfPass1.getStyleClass().remove("invalid-content");
			} else {
				tfPass1.getStyleClass().add("invalid-content");
			}
			refreshButtons();
		});
		tfPass2.textProperty().addListener( (ov,o,n) -> {
			if (n!=null && n.length()>=6) {
				tfPass2.getStyleClass().remove("invalid-content");
			} else {
				tfPass2.getStyleClass().add("invalid-content");
			}
			refreshButtons();
		});
	}

	//-------------------------------------------------------------------
	private boolean isDataValid() {
		String code = tfCode.getText();
		String pass1 = tfPass1.getText();
		String pass2 = tfPass2.getText();
		
		if (code==null || code.length()<4)
			return false;
		if (pass1==null || pass1.length()<6)
			return false;
		if (pass2==null || pass2.length()<6)
			return false;
		// Reached only after both null checks, so equals cannot be called on null.
		return pass1.equals(pass2);
	}

	//-------------------------------------------------------------------
	private void refreshButtons() {
		boolean valid = isDataValid();
		buttonDisabledProperty().put(CloseType.APPLY, !valid);
	}

	//-------------------------------------------------------------------
	public String getCode() {
		return tfCode.getText();
	}

	//-------------------------------------------------------------------
	public String getPassword() {
		// Returns the first field; whenever APPLY could be pressed, it equals the second.
		return tfPass1.getText();
	}

}
