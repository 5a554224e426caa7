/*
 * Keeps one shared non-modal dialog holding the menu panel, an alarms panel with its reset button,
 * and a menu-load progress bar. showDialog creates it on first use and switches the connection's
 * menu mode on; closing disposes it, and windowClosed switches menu mode off again. updateData is
 * the periodic refresh: it pushes connection values into the menu model, then redraws both panels
 * and the progress state.
 */
package certa.vics.tool;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import net.miginfocom.swing.MigLayout;

public class VicsMenuDialog extends JDialog implements WindowListener {
	
	private static final long serialVersionUID = 1L;
	
	private static VicsMenuDialog dialog;
	
	/**
	 * The dialog instance is reused across opens; any failure while showing it is logged and
	 * reported in an error box.
	 */
	public static void showDialog() {
		if (dialog == null) {
			dialog = new VicsMenuDialog(Main.frameInstance());
		}
		try {
			dialog.initControls();
			dialog.setLocationRelativeTo(dialog.getParent());
			Main.frameInstance().endWait();
			dialog.setVisible(true);
			// Reached as soon as setVisible returns, since the dialog is not modal.
			dialog.main.connection.setMenuActive(true);
		} catch(Throwable e) {
			Utils.ProcessException(e, false);
			JOptionPane.showMessageDialog(Main.frameInstance(), e.getMessage(), I18n.str(0), JOptionPane.ERROR_MESSAGE);
		}
	}
	
	public static void closeDialog() {
		if (dialog != null) {
			dialog.dispose();
		}
	}
	
	/**
	 * Does nothing until the dialog has been opened once. The wait cursor is changed only when
	 * loading starts or stops, not on every refresh.
	 */
	public static void updateData() {
		if (dialog != null) {
			ConnectionThread connection = dialog.main.connection;
			if (connection.menu != null) {
				connection.menu.updateData(connection);
			}
			dialog.pnlVicsMenu.updateData();
			dialog.pnlVicsAlarms.updateData();
			boolean wasVisible = dialog.progressMenuLoad.isVisible();
			dialog.progressMenuLoad.setVisible(connection.needLoadMenu);
			dialog.progressMenuLoad.setValue(connection.menuPercent);
			if (connection.needLoadMenu != wasVisible) {
				dialog.setCursor(connection.needLoadMenu ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null);
			}
		}
	}
	
	final JProgressBar progressMenuLoad;
	final VicsMenuPanel pnlVicsMenu;
	final VicsAlarmsPanel pnlVicsAlarms;
	final JButton btnResetAlarms;
	final MainFrame main;
	
	public VicsMenuDialog(MainFrame parent) {
		super(parent, "ViCS Menu", false);
		main = parent;
		
		// Closing goes through windowClosing, whose dispose fires windowClosed and so switches
		// menu mode off.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(this);
		
		Container pane = getContentPane();
		pane.setLayout(new MigLayout("", "", ""));
		
		progressMenuLoad = new JProgressBar(0, 100);
		progressMenuLoad.setStringPainted(true);
		progressMenuLoad.setString(I18n.str(128));
		progressMenuLoad.setVisible(false);
		progressMenuLoad.setFocusable(false);
		
		pnlVicsMenu = new VicsMenuPanel(main);
		pnlVicsAlarms = new VicsAlarmsPanel(main);
		pnlVicsAlarms.setFocusable(false);
		btnResetAlarms = new JButton(I18n.str(129));
		btnResetAlarms.addActionListener(pnlVicsAlarms.resetAlarms);
		btnResetAlarms.setFocusable(false);
		
		// Hidemode 3 makes the hidden progress bar take no space in the layout.
		pane.add(progressMenuLoad, "hidemode 3, spanx, wrap");
		pane.add(pnlVicsMenu, "grow, span");
		pane.add(btnResetAlarms, "grow, span, wrap");
		pane.add(pnlVicsAlarms, "grow, span");
		
		pack();
		// The packed size becomes the minimum, so the window can grow but not shrink below its
		// initial layout.
		setMinimumSize(getSize());
		setResizable(true);
	}
	
	JLabel setupError(JLabel label) {
		label.setForeground(Color.RED);
		return label;
	}
	
	void initControls() {

	}
	
	@Override
	public void windowOpened(WindowEvent e) {

	}
	
	@Override
	public void windowClosing(WindowEvent e) {
		dispose();
	}
	
	@Override
	public void windowClosed(WindowEvent e) {
		// Goes through the shared instance, whose frame is this dialog's main.
		if (dialog.main.connection != null) {
			dialog.main.connection.setMenuActive(false);
		}
	}
	
	@Override
	public void windowIconified(WindowEvent e) { }
	
	@Override
	public void windowDeiconified(WindowEvent e) { }
	
	@Override
	public void windowActivated(WindowEvent e) { }
	
	@Override
	public void windowDeactivated(WindowEvent e) { }
	
}
