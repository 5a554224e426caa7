/*
 * Shows a modal, single-instance dialog that wraps a CommSettingsPanel and hands that panel back
 * only when the user confirms. showDialog builds the dialog once, resets the panel, refreshes its
 * port list and then blocks in setVisible. It stays blocked until OK, Cancel, Escape or the window
 * close button hides the dialog. Each change the panel reports runs validData, which enables OK
 * only while the panel says its data is valid. The okPressed flag is how the listeners pass the
 * outcome back to showDialog.
 */
package certa.vics.tool;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

public class ConnectDialog extends JDialog implements WindowListener {
    private static final long serialVersionUID = 1L;
    /**
     * Created on the first showDialog call and reused afterwards, so later calls reopen the same
     * window and the same CommSettingsPanel.
     */
    private static ConnectDialog _this = null;
    
    CommSettingsPanel pnlComm;
    /**
     * Set true by the ok listener only after validation and saving succeed; showDialog reads it
     * after the modal setVisible returns.
     */
    boolean okPressed;
    JButton btnOk, btnCancel;
    JPanel pnlError;
    JTextPane lblError;
    
    /**
     * Returns the panel on confirm and null on cancel, close, Escape or a setup exception. Because
     * the dialog is modal, setVisible(true) does not return until a listener hides it.
     */
    public static CommSettingsPanel showDialog() {
        if (_this == null) {
            _this = new ConnectDialog(Main.frameInstance());
        }
        // Cleared first so that a confirm from an earlier call cannot carry over into this one.
        _this.okPressed = false;
        try {
            _this.initControls();
            _this.setLocationRelativeTo(_this.getParent()); 
            _this.pnlComm.updatePortsList();
            // Must come before setVisible, which blocks until the dialog closes.
            Main.frameInstance().endWait();
            _this.setVisible(true);
        } catch(Throwable t) {
            Utils.ProcessException(t, false);
            JOptionPane.showMessageDialog(Main.frameInstance(), t.getMessage(), I18n.str(0), JOptionPane.ERROR_MESSAGE);
        }

        if (_this.okPressed) {
            return _this.pnlComm;
        }
        return null;
    }

    /**
     * Falls back to the simple class name when the message is null or empty: a
     * NullPointerException with no message yields "NullPointerException".
     */
    static String errorMessage(Throwable t) {
        String msg = t.getMessage();
        if (Utils.strEmpty(msg)) {
            msg = t.getClass().getSimpleName();
        }
        return msg;
    }

    public ConnectDialog(JFrame frame) {
        super(frame, I18n.str(131), true);

        // The close button does nothing by itself; windowClosing sends it to the cancel listener
        // instead.
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.addWindowListener(this);

        Container cp = this.getContentPane();
        cp.setLayout(new MigLayout("", "", ""));

        pnlComm = new CommSettingsPanel();
        pnlComm.setListener(update);
        
        btnOk = new JButton(I18n.str(132));
        btnOk.addActionListener(ok);
        // Pressing Enter in the dialog fires OK through the root pane's default button.
        getRootPane().setDefaultButton(btnOk);
        btnCancel = new JButton(I18n.str(133));
        btnCancel.addActionListener(this.cancel);

        pnlError = new JPanel(new MigLayout("", "[]", "[]"));
        pnlError.setBorder(BorderFactory.createTitledBorder(I18n.str(0)));
        lblError = new JTextPane();
        lblError.setForeground(Color.RED);
        lblError.setEditable(false);
        pnlError.add(lblError, "");

        cp.add(pnlComm, "grow, span, wrap");
        // With hidemode 3 the hidden error panel takes no space, so pack can shrink the dialog
        // again once the error is cleared.
        cp.add(pnlError, "grow, span, hidemode 3, wrap");
        cp.add(btnOk, "tag ok");
        cp.add(btnCancel, "tag cancel");

        // Escape anywhere in the dialog acts like Cancel.
        this.getRootPane().registerKeyboardAction(cancel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        this.pack();
        this.setResizable(false);
    }

    /**
     * A null or empty message hides the error box; in both cases the dialog is re-packed to fit.
     */
    public void setErrorMessage(String message) {
        if (!Utils.strEmpty(message)) {
            lblError.setText(message);
            pnlError.setVisible(true);
        } else {
            pnlError.setVisible(false);
        }
        pack();
    }

    JLabel setupError(JLabel label) {
        label.setForeground(Color.RED);
        return label;
    }

    
    @Override
    public void windowOpened(WindowEvent e) {}

    @Override
    public void windowClosing(WindowEvent e) {
        // The cancel listener ignores its event, so passing null is enough.
        cancel.actionPerformed(null);
    }

    @Override
    public void windowClosed(WindowEvent e) {}

    @Override
    public void windowIconified(WindowEvent e) {}

    @Override
    public void windowDeiconified(WindowEvent e) {}

    @Override
    public void windowActivated(WindowEvent e) {}

    @Override
    public void windowDeactivated(WindowEvent e) {}
    
    ActionListener cancel = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            okPressed = false;
            setVisible(false);
        }
    };

    ActionListener update = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            validData();
            ConnectDialog.this.pack();
        }
    };
    
    ActionListener ok = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            okPressed = false;
            if (validData()) {
                saveParams();
                setVisible(false);
                okPressed = true;
                // Holding Ctrl while confirming sets calibration on the returned panel; a confirm
                // without Ctrl clears it.
                pnlComm.calibration = (e.getModifiers() & ActionEvent.CTRL_MASK) != 0;
            } else
                setErrorMessage(I18n.str(130));
            ConnectDialog.this.pack();
        }
    };

    /**
     * Runs on each showDialog before the window opens: it reloads the panel's controls, hides any
     * old error and sets OK's enabled state.
     */
    void initControls() {
        pnlComm.initControls();
        setErrorMessage(null);
        this.validData();
    }
    
    void saveParams() {
        pnlComm.saveParams();
    }
    
    /**
     * Re-packs, asks the panel whether its data is valid, mirrors the answer in OK's enabled state
     * and returns it to the ok listener.
     */
    boolean validData() {
        pack();
        boolean ok = pnlComm.isDataValid();
        btnOk.setEnabled(ok);
        return ok;
    }

}
