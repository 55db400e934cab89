package py.gov.aduana.signer.callback;

import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.concurrent.CancellationException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class PasswordCallbackHandler implements CallbackHandler {
	private String tokenPassword;
	
	public String getTokenPassword() {
		return tokenPassword;
	}

	public void setTokenPassword(String tokenPassword) {
		this.tokenPassword = tokenPassword;
	}

	/**
     * Invoked by the LoginModule to communicate with
     * the application to retrieve authentication data
     * from the user.
     *
     * @param callbacks an array of Callback objects provided by
     *			an underlying security service which contains
     *			the information requested by an underlying
     *			security service to be retrieved or displayed.
     *
     * @exception java.io.IOException if an input or output error occurs. <p>
     *
     * @exception UnsupportedCallbackException if the implementation of this
     *			method does not support one or more of the Callbacks
     *			specified in the callbacks parameter.
     */
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
    	// Each PasswordCallback gets its own dialog, and tokenPassword keeps only the last one
    	// entered. An unsupported callback stops the loop, but callbacks before it have already
    	// been filled.
    	for (int i = 0; i < callbacks.length; i++) {
            if(!(callbacks[i] instanceof PasswordCallback)) {
                throw new UnsupportedCallbackException(callbacks[i], "Callback no soportado " + callbacks[i].getClass().getName());
            }
            handlePasswordCallback((PasswordCallback) callbacks[i]);
            tokenPassword = new String(((PasswordCallback)callbacks[i]).getPassword());
    	}
    }
    
    /**
     * Shows a modal PIN prompt and fills passCb on OK. Cancel or closing the window throws the
     * unchecked CancellationException, not UnsupportedCallbackException.
     */
    private void handlePasswordCallback(PasswordCallback passCb) throws UnsupportedCallbackException {
    	// Diálogo para solicitar login/PIN
    	JPanel panel = new JPanel();
    	panel.setLayout(new GridLayout(2, 1));
    	panel.add(new JLabel(passCb.getPrompt()));
    	final JTextField txtPwd = new JPasswordField(20);
    	panel.add(txtPwd);
		final JOptionPane pane = new JOptionPane(panel, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
    	JDialog dialog = pane.createDialog(null, "Login / PIN");
    	// Puts the caret in the password field once the dialog opens, so the PIN can be typed
    	// without clicking first.
    	dialog.addWindowListener(new WindowAdapter()  {
    		public void windowOpened( WindowEvent e ) {
    			txtPwd.requestFocusInWindow();
    		}
    	});
    	dialog.setLocationByPlatform(Boolean.TRUE);
    	// Keeps the prompt above other windows so it is not hidden while the signing request
    	// waits.
    	dialog.setAlwaysOnTop(Boolean.TRUE);
    	// The dialog from createDialog is modal, so this call blocks until the user closes it.
    	dialog.setVisible(true);
    	dialog.dispose();
    	// getValue is null when the window is closed without a button. That case is treated as
    	// cancel.
    	int retVal = pane.getValue() != null ? (Integer)pane.getValue() : JOptionPane.CANCEL_OPTION;
    	
    	// PIN Ingresado
        switch(retVal) {
        case JOptionPane.OK_OPTION:
            passCb.setPassword(txtPwd.getText().toCharArray());
            break;
        case JOptionPane.CANCEL_OPTION:
        default:
        	throw new CancellationException("Cancelado por el usuario");
        }
    }
}
