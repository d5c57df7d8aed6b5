/*
 * The listener on the code field does all the work. It sends only text of exactly codeLength
 * characters, synchronously, through verifyAccount. The result of that call alone decides whether
 * OK is enabled.
 */
package de.evreza.eden.client.jfx;

import de.evreza.ResourceI18N;
import de.evreza.eden.client.EdenConnection;

import java.util.ResourceBundle;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.prelle.javafx.CloseType;
import org.prelle.javafx.ManagedDialog;

/**
 * Asks for the code that was mailed to the account's address. Once the field holds a whole
 * code, it goes to the server; OK is enabled only when the server accepted it.
 */
public class VerificationCodeDialog extends ManagedDialog {

	final private static ResourceBundle RES = ResourceBundle.getBundle(VerificationCodeDialog.class.getPackageName()+".Dialogs");

	private TextField tfCode;

	private EdenConnection eden;
	private int codeLength;

	//-------------------------------------------------------------------
	public VerificationCodeDialog(String email, EdenConnection eden, int codeLength) {
		super(ResourceI18N.get(RES, "verify.title"), null, CloseType.OK, CloseType.CANCEL);
		this.eden = eden;
		this.codeLength = codeLength;

		initComponents();
		initLayout(email);
		initInteractivity();
		// No code has been typed yet, so OK starts disabled.
		buttonDisabledProperty().put(CloseType.OK, true);
	}

	//-------------------------------------------------------------------
	private void initComponents() {
		tfCode = new TextField();
		tfCode.setPrefColumnCount(codeLength);
	}

	//-------------------------------------------------------------------
	private void initLayout(String email) {
		Label lbInstruct = new Label(ResourceI18N.format(RES, "verify.instruct", email));
		lbInstruct.setWrapText(true);
		Label lbCode = new Label(ResourceI18N.get(RES, "field.code.label"));
		lbCode.getStyleClass().add("base");
		setContent(new VBox(lbInstruct, lbCode, tfCode));
	}

	//-------------------------------------------------------------------
	private void initInteractivity() {
		tfCode.textProperty().addListener( (ov,o,n) -> {
			// Example with codeLength 4: abc sends nothing and leaves OK disabled without a mark.
			// abcd is sent, and a refusal marks the field invalid.
			boolean complete = n!=null && n.length()==codeLength;
			boolean verified = complete && eden.verifyAccount(n);
			// The mark is removed first, so it reflects only the current text and is never added
			// twice.
			tfCode.getStyleClass().remove("invalid-content");
			if (complete && !verified)
				tfCode.getStyleClass().add("invalid-content");
			buttonDisabledProperty().put(CloseType.OK, !verified);
		});
	}

}
