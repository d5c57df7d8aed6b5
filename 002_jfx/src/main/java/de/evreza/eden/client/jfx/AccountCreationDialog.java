/*
 * The constructor builds the fields, lays them out, attaches listeners and then sets the initial
 * button state. Each edit of a field restyles it against its own rule and recomputes which buttons
 * are enabled. The Create button sends the typed login, password and address to the server. On
 * success the account is kept for getAccountInfo and the dialog closes; on refusal the server's
 * message appears in red and the dialog stays open.
 */
package de.evreza.eden.client.jfx;

import de.evreza.ResourceI18N;
import de.evreza.eden.api.EdenAccountInfo;
import de.evreza.eden.client.EdenAPIException;
import de.evreza.eden.client.EdenConnection;

import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.util.ResourceBundle;
import java.util.function.Predicate;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.prelle.javafx.CloseType;
import org.prelle.javafx.ManagedDialog;

/**
 * Offers to create an Eden account. It closes with YES once the account was created, with
 * APPLY when the user already has the account typed in, with NO when the user wants none and
 * with CANCEL to be asked again.
 */
public class AccountCreationDialog extends ManagedDialog {

	final private static ResourceBundle RES = ResourceBundle.getBundle(AccountCreationDialog.class.getPackageName()+".Dialogs");
	private final static Logger logger = System.getLogger(AccountCreationDialog.class.getPackageName());

	private TextField tfUser;
	private PasswordField tfPass;
	private TextField tfMail;
	private Button btnCreate;
	private Label lbError;

	private EdenConnection eden;
	private EdenAccountInfo accountInfo;

	//-------------------------------------------------------------------
	public AccountCreationDialog(EdenConnection eden) {
		// The dialog's own buttons are APPLY, NO and CANCEL. YES is never a button and comes only
		// from a successful create.
		super(ResourceI18N.get(RES, "create.title"), null, CloseType.APPLY, CloseType.NO, CloseType.CANCEL);
		this.eden = eden;

		initComponents();
		initLayout();
		initInteractivity();
		// Needed because the listeners fire only on change: with all fields empty, APPLY and
		// Create start disabled.
		refreshButtons();
	}

	//-------------------------------------------------------------------
	private void initComponents() {
		tfUser = new TextField();
		tfUser.setPromptText(ResourceI18N.get(RES, "field.user.prompt"));
		tfPass = new PasswordField();
		tfMail = new TextField();
		btnCreate = new Button(ResourceI18N.get(RES, "create.button"));
		lbError = new Label();
		lbError.setStyle("-fx-text-fill: red");
	}

	//-------------------------------------------------------------------
	private void initLayout() {
		Label lbInstruct = new Label(ResourceI18N.get(RES, "create.instruct"));
		lbInstruct.setWrapText(true);
		Label lbUser = new Label(ResourceI18N.get(RES, "field.user.label"));
		lbUser.getStyleClass().add("base");
		Label lbPass = new Label(ResourceI18N.get(RES, "field.pass.label"));
		lbPass.getStyleClass().add("base");
		Label lbMail = new Label(ResourceI18N.get(RES, "field.mail.label"));
		lbMail.getStyleClass().add("base");
		VBox layout = new VBox(lbInstruct, lbUser, tfUser, lbPass, tfPass, lbMail, tfMail, btnCreate, lbError);
		VBox.setMargin(lbUser, new Insets(20,0,0,0));
		VBox.setMargin(btnCreate, new Insets(20,0,0,0));
		setContent(layout);
	}

	//-------------------------------------------------------------------
	private void initInteractivity() {
		// The thresholds of LoginDialog: 4 for the user, 6 for the password.
		mark(tfUser, n -> n.length()>=4);
		mark(tfPass, n -> n.length()>=6);
		mark(tfMail, n -> n.contains("@"));
		btnCreate.setOnAction(ev -> create());
	}

	//-------------------------------------------------------------------
	private void mark(TextField field, Predicate<String> valid) {
		// A field is styled only after its first edit, so an untouched empty field is not shown as
		// invalid. A null text counts as invalid.
		field.textProperty().addListener( (ov,o,n) -> {
			if (n!=null && valid.test(n)) {
				field.getStyleClass().remove("invalid-content");
			} else {
				field.getStyleClass().add("invalid-content");
			}
			refreshButtons();
		});
	}

	//-------------------------------------------------------------------
	private void refreshButtons() {
		// APPLY needs only a usable login pair, while Create also needs an @ in the address.
		// Example: login abcd, password secret1 and an empty address enable APPLY but not Create;
		// typing a@b then enables both.
		boolean valid = getLogin().length()>=4 && getPassword().length()>=6;
		buttonDisabledProperty().put(CloseType.APPLY, !valid);
		btnCreate.setDisable(!valid || !tfMail.getText().contains("@"));
	}

	//-------------------------------------------------------------------
	private void create() {
		try {
			// accountInfo is assigned only when the server accepts, so after a refusal
			// getAccountInfo still returns null.
			accountInfo = eden.createAccount(getLogin(), getPassword(), tfMail.getText());
			logger.log(Level.INFO, "Created account {0}", getLogin());
			getScreenManager().close(this, CloseType.YES);
		} catch (EdenAPIException e) {
			logger.log(Level.WARNING, "Account creation refused: {0}", e.getMessage());
			// The server's refusal text goes into the localized message shown under the button.
			lbError.setText(ResourceI18N.format(RES, "create.refused", e.getMessage()));
		}
	}

	//-------------------------------------------------------------------
	public String getLogin() {
		return tfUser.getText();
	}

	//-------------------------------------------------------------------
	public String getPassword() {
		return tfPass.getText();
	}

	//-------------------------------------------------------------------
	public EdenAccountInfo getAccountInfo() {
		return accountInfo;
	}

}
