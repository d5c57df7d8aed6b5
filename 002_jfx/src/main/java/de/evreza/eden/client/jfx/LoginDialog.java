/*
 * Modal login form with a user field and a password field. OK is enabled only while the user name
 * has at least 4 characters and the password at least 6. When failedAttempts is above zero, the
 * form adds a red warning and a recovery link. The link asks the connection to recover the
 * account, shows a RecoverDialog, and confirms with the entered code and new password. On success
 * the form fills in the new password and closes itself with OK.
 */
package de.evreza.eden.client.jfx;

import de.evreza.ResourceI18N;
import de.evreza.eden.client.EdenAPIException;
import de.evreza.eden.client.EdenConnection;

import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.util.ResourceBundle;

import javafx.geometry.Insets;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.prelle.javafx.CloseType;
import org.prelle.javafx.ManagedDialog;

public class LoginDialog extends ManagedDialog {
	
	final private static ResourceBundle RES = ResourceBundle.getBundle(LoginDialog.class.getPackageName()+".Dialogs");
	private final static Logger logger = System.getLogger(LoginDialog.class.getPackageName());

	private TextField tfUser;
	private PasswordField tfPass;
	
	private EdenConnection eden;

	//-------------------------------------------------------------------
	public LoginDialog(int failedAttempts, EdenConnection eden) {
		// Content starts as null and is set in initLayout.
		super(ResourceI18N.get(RES, "login.title"), null, CloseType.OK, CloseType.CANCEL);
		this.eden = eden;

		// initComponents must run first, because the layout and the listeners use the fields it
		// creates.
		initComponents();
		initLayout(failedAttempts);
		initInteractivity();
	}

	//-------------------------------------------------------------------
	private void initComponents() {
		tfUser  = new TextField();
		tfUser.setPromptText(ResourceI18N.get(RES, "field.user.prompt"));
		tfPass  = new PasswordField();
	}

	//-------------------------------------------------------------------
	private void initLayout(int failed) {
		Label lbUser = new Label(ResourceI18N.get(RES, "field.user.label"));
		lbUser.getStyleClass().add("base");
		Label lbPass = new Label(ResourceI18N.get(RES, "field.pass.label"));
		lbPass.getStyleClass().add("base");
		VBox layout = new VBox(lbUser, tfUser, lbPass, tfPass);
		// With failed=2, the text for "login.warn.attempts" is formatted with 2 and put at index
		// 0, above the user label. That label then gets a 20-pixel top margin.
		if (failed>0) {
			Label warn = new Label(ResourceI18N.format(RES, "login.warn.attempts", failed));
			warn.setStyle("-fx-text-fill: red");
			layout.getChildren().add(0, warn);
			
			VBox.setMargin(lbUser, new Insets(20,0,0,0));
			
			// Show recovery
			Hyperlink hlRecover = new Hyperlink(ResourceI18N.get(RES, "login.link.recover"));
			layout.getChildren().add(hlRecover);
			VBox.setMargin(hlRecover, new Insets(20,0,0,0));
			// Reads the user field when the link is clicked, not when the form is built, so a name
			// typed later is the one used.
			hlRecover.setOnAction(ev -> recover(tfUser.getText()));
		}
		VBox.setMargin(lbPass, new Insets(20,0,0,0));
		
		setContent(layout);
	}

	//-------------------------------------------------------------------
	private void initInteractivity() {
		// Uses the same 4-character threshold as isDataValid. The style class only marks the
		// field, and refreshButtons recomputes OK from both fields.
		tfUser.textProperty().addListener( (ov,o,n) -> {
			if (n!=null && n.length()>=4) {
				tfUser.getStyleClass().remove("invalid-content");
			} else {
				tfUser.getStyleClass().add("invalid-content");
			}
			refreshButtons();
		});
		tfPass.textProperty().addListener( (ov,o,n) -> {
			if (n!=null && n.length()>=6) {
				tfPass.getStyleClass().remove("invalid-content");
			} else {
				tfPass.getStyleClass().add("invalid-content");
			}
			refreshButtons();
		});
	}

	//-------------------------------------------------------------------
	private boolean isDataValid() {
		String user = tfUser.getText();
		String pass = tfPass.getText();
		
		if (user==null || user.length()<4)
			return false;
		if (pass==null || pass.length()<6)
			return false;
		return true;
	}

	//-------------------------------------------------------------------
	private void refreshButtons() {
		boolean valid = isDataValid();
		// The OK entry in the disabled map is the inverse of validity, so the button can be
		// pressed only while both fields pass.
		buttonDisabledProperty().put(CloseType.OK, !valid);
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
	public void setLogin(String value) {
		tfUser.setText(value);
		// Called explicitly because a change listener does not fire when the new text equals the
		// current one, and the button state must still be set for the prefilled values.
		refreshButtons();
	}

	//-------------------------------------------------------------------
	public void setPassword(String value) {
		tfPass.setText(value);
		refreshButtons();
	}

	//-------------------------------------------------------------------
	private void recover(String user) {
		logger.log(Level.INFO, "recover password for user {0}", user);
		try {
			// accountRecover and accountRecoverConfirm can throw EdenAPIException, which is caught
			// below and shown as a refusal.
			String mess = eden.accountRecover(user);
			logger.log(Level.WARNING, "Server answered ''{0}''", mess);
			RecoverDialog dialog = new RecoverDialog(user, mess);
			
			CloseType closed = EdenClientApplication.getInstance().showAlertAndCall(dialog, null);
			logger.log(Level.WARNING, "Closed via "+closed);
			// Only APPLY leads to the confirm call; any other close leaves the login form open and
			// unchanged.
			if (closed==CloseType.APPLY) {
				boolean success = eden.accountRecoverConfirm(user, dialog.getCode(), dialog.getPassword());
				logger.log(Level.WARNING, "Account recover confirm resulted in "+success);
				if (success) {
					// The new password is written into the field before closing with OK, so the
					// caller's getPassword sees it. AskForPasswordAuthenticator then treats the
					// close as a normal OK.
					tfPass.setText(dialog.getPassword());
					getScreenManager().close(this, CloseType.OK);
				}
			}
		} catch (EdenAPIException e) {
			e.printStackTrace();
			// The server's exception message is formatted into the "create.refused" text and shown
			// in a dialog that has only an OK button.
			EdenClientApplication.getInstance().showAlertAndCall(new ManagedDialog(ResourceI18N.get(RES, "login.title"), new Label(ResourceI18N.format(RES, "create.refused", e.getMessage())), CloseType.OK), null);
		}
	}

}
