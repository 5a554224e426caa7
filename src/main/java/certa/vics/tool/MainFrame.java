/*
 * Main window of the controller tool. It opens a ConnectionThread through the connect dialog and
 * shows the device state in a toolbar and a status bar. Its inner panels read and write the device
 * registers. The lifecycle runs in this order: the connect listener creates the connection,
 * connected() builds the register panels, updateData() is called repeatedly to refresh every label
 * and panel, and disconnected() returns the frame to the intro card. The connection object is
 * shared state and also the lock: both the refresh and every write listener run inside
 * synchronized(connection), so register values and write requests are handled under one monitor.
 * The calibration flag, chosen in the connect dialog, decides at construction time which columns
 * and panels exist.
 */
package certa.vics.tool;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

import certa.vics.tool.ConnectionThread.Register;
import net.miginfocom.swing.MigLayout;

/**
 * Implements WindowListener itself so that closing the window can stop the connection before the
 * application exits.
 */
public class MainFrame extends JFrame implements WindowListener {
	private static final long serialVersionUID = 1L;

	protected JButton btnConnect;
	protected JButton btnDisconnect;
	protected JButton btnClearMemory;
	protected JButton btnClearApp;
	protected JButton btnReboot;
	protected JButton btnShowMenu;
	JLabel lblModel;
	JLabel lblVersion;
	JPanel pnlToolbar;
	JScrollPane scroll;
	JPanel pnlMainContent;
	JPanel pnlWorkContent;
	JPanel pnlStatus;
	JPanel pnlStatusStats;
	JLabel lblStatusNotConnected;
	JLabel lblStatusPort;
	JLabel lblStatusRequests;
	JLabel lblStatusErrors;

	JLabel lblLastCycle;
	JLabel lblMaxCycle;
	JLabel lblBaseErrorsCap;
	JLabel lblBaseErrors;
	JLabel lblStartsCount;
	JLabel lblBatteryCap;
	JLabel lblBattery;
	JLabel lblCpuTempCap;
	JLabel lblCpuTemp;
	JLabel lblEepromWritesCap;
	JLabel lblEepromWrites;
	JLabel lblVxErrorsCap;
	JLabel lblVxErrors;
	JLabel lblVxCycleCap;
	JLabel lblVxCycle;
	JLabel lblVxMaxCycleCap;
	JLabel lblVxMaxCycle;

	JLabel lblModeInit;
	JLabel lblModeNoProg;
	JLabel lblModeCalibr;
	JLabel lblModeProg;
	JLabel lblProgName;
	JLabel lblModeStopped;
	JLabel lblModeFatalError;

	IntroPanel pnlIntro;
	AInputsFilterPanel pnlAnalogInFilter;
	AInputsConfigPanel pnlAnalogInConfig;
	AInputsPtPanel pnlAnalogInPt;
	AInputsNTCPanel pnlAnalogInNTC;
	AInputsTempShiftPanel pnlAnalogTempShift;
	AInputsVoltPanel pnlAnalogInVolt;
	DInputsPanel pnlDigitalIn;
	CountersPanel pnlCounter;

	AOutputsPanel pnlAnalogOut;
	DOutputsPanel pnlDigitalOut;
	FDOPanel pnlFDO;

	RS485ParamsPanel pnlNetParams1;
	RS485ParamsPanel pnlNetParams2;
	RS485ParamsPanel pnlNetParams3;
	RS485ParamsPanel pnlNetParams4;
	ModbusTcpParamsPanel pnlModbusTcpParams;
	EthernetParamsPanel pnlEthernetParams;
	ClockParamsPanel pnlClockParams;
	HmiPasswordsPanel pnlPasswords;

	/**
	 * The current link to the device, or null while disconnected. Every refresh and write path
	 * checks it for null and then uses it as the monitor for synchronized blocks. disconnected()
	 * sets it back to null, which makes updateData() a no-op and lets the connect button start a
	 * new session.
	 */
	protected ConnectionThread connection;
	static final String TITLE = "ViCS Tool v" + VersionInfo.fullString;
	/**
	 * Key under which windowClosing() stores whether the frame was maximized.
	 */
	static final String PROP_MAXIMIZE = "main.maximized";
	
	/**
	 * Copied from the connect dialog result before the ConnectionThread is created.
	 * createControls(), the panel constructors and some field initializers (for example the text
	 * field widths 4 or 8) read it only while they are being built. Changing it affects only
	 * panels created afterwards, which means the next connected() call.
	 */
	boolean calibration;

	public MainFrame() {
		super(TITLE);
		setLayout(new BorderLayout());
		// The frame must not close by itself, because windowClosing() first has to stop the
		// connection. That handler then switches to EXIT_ON_CLOSE. JFrame applies its default
		// close operation after notifying listeners, so the switch takes effect for the same
		// closing event.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);  // Handle close
		addWindowListener(this);
		
		pnlToolbar = new JPanel(new MigLayout("", "", ""));
		btnConnect = new JButton(I18n.str(1));
		btnConnect.addActionListener(connect);
		btnDisconnect = new JButton(I18n.str(2));
		btnDisconnect.addActionListener(disconnect);
		lblModel = new JLabel(" ");
		lblVersion = new JLabel(" ");
		// The mode labels are HTML so that colour and bold come from markup. All of them start
		// visible but are hidden by resetControls() and only shown by updateData() when the
		// matching connection mode flag is set.
		lblModeInit = new JLabel("<html><center><b><font color='black'>INIT"
				+ "</font></b></center></html>");
		lblModeNoProg = new JLabel("<html><center><b><font color='purple'>"
				+ I18n.str(3)
				+ "</font></b></center></html>");
		lblModeCalibr = new JLabel("<html><center><b><font color='DarkGreen'>"
				+ I18n.str(4)
				+ "</font></b></center></html>");
		lblModeProg = new JLabel("<html><center><b><font color='red'>"
				+ I18n.str(5)
				+ "</font></b></center></html>");
		lblProgName = new JLabel(" ");
		lblModeStopped = new JLabel("<html><center><b><font color='blue'>"
				+ "STOP"
				+ "</font></b></center></html>");
		lblModeFatalError = new JLabel("<html><center><b><font color='red'>"
				+ "ERROR"
				+ "</font></b></center></html>");

		btnClearMemory = new JButton(I18n.str(6));
		btnClearMemory.addActionListener(clearMemory);
		btnClearApp = new JButton(I18n.str(7));
		btnClearApp.addActionListener(clearApp);
		btnReboot = new JButton(I18n.str(8));
		btnReboot.addActionListener(reboot);
		btnShowMenu = new JButton(I18n.str(9));
		btnShowMenu.addActionListener(showMenu);

		pnlToolbar.add(btnConnect, "");
		pnlToolbar.add(btnDisconnect, "");
		pnlToolbar.add(lblModel, "al left, gapx 20");
		pnlToolbar.add(lblVersion, "al left, gapx 10");
		// In MigLayout, hidemode 3 makes an invisible component take no space and drops its gaps.
		// Mode labels and buttons that updateData() hides therefore collapse instead of leaving
		// holes in the toolbar.
		pnlToolbar.add(lblModeInit, "hidemode 3, al left, gapx 30");
		pnlToolbar.add(lblModeNoProg, "hidemode 3, al left, gapx 30");
		pnlToolbar.add(lblModeCalibr, "hidemode 3, al left, gapx 30");
		pnlToolbar.add(btnClearMemory, "hidemode 3, al left, gapx 30");
		pnlToolbar.add(lblModeStopped, "hidemode 3, al left, gapx 30");
		pnlToolbar.add(lblModeFatalError, "hidemode 3, al left, gapx 30");
		pnlToolbar.add(lblModeProg, "hidemode 3, al left, gapx 30");
		pnlToolbar.add(lblProgName, "hidemode 3, al left, gapx 30");
		pnlToolbar.add(btnClearApp, "hidemode 3, al left, gapx 30");
		pnlToolbar.add(btnReboot, "hidemode 3, al left, gapx 30");
		pnlToolbar.add(btnShowMenu, "hidemode 3, al left, gapx 30");
		add(pnlToolbar, BorderLayout.NORTH);

		// This card panel holds exactly one child at a time. connected() and disconnected() call
		// removeAll() and add either the scroll pane or the intro panel, so the single remaining
		// card is the one shown.
		pnlMainContent = new JPanel(new CardLayout());
		pnlWorkContent = new JPanel(new MigLayout(""));
		// The scroll pane and its MigLayout content panel are created once. createControls() only
		// empties and refills pnlWorkContent on each new connection.
		scroll = new JScrollPane(pnlWorkContent);
		pnlIntro = new IntroPanel();
		add(pnlMainContent, BorderLayout.CENTER);
		
		pnlStatus = new JPanel();
		pnlStatus.setLayout(new BoxLayout(pnlStatus, BoxLayout.X_AXIS));
		pnlStatus.setBorder(BorderFactory.createSoftBevelBorder(
				BevelBorder.LOWERED));

		pnlStatusStats = new JPanel();
		pnlStatusStats.setLayout(new BoxLayout(pnlStatusStats, BoxLayout.X_AXIS));

		// Shown instead of pnlStatusStats while disconnected. connected() and disconnected()
		// toggle the two in opposite directions.
		lblStatusNotConnected = new JLabel(I18n.str(10));
		
		lblStatusPort = new JLabel("");
		lblStatusRequests = new JLabel("");
		lblStatusErrors = new JLabel("");

		lblLastCycle = new JLabel("");
		lblMaxCycle = new JLabel("");
		// The leading spaces in the captions are the only separation between fields, because
		// BoxLayout adds no gaps of its own.
		lblBaseErrorsCap = new JLabel("    " + I18n.str(11));
		lblBaseErrors = new JLabel("");
		lblStartsCount = new JLabel("");
		// The battery and CPU captions start empty because updateData() fills them with one of two
		// caption sets, depending on connection.actualStack.
		lblBatteryCap = new JLabel("");
		lblBattery = new JLabel("");
		lblCpuTempCap = new JLabel("");
		lblCpuTemp = new JLabel("");
		lblEepromWritesCap = new JLabel("     " + I18n.str(12));
		lblEepromWrites = new JLabel("");
		lblVxErrorsCap = new JLabel("      " + I18n.str(13));
		lblVxErrors = new JLabel("");
		lblVxCycleCap = new JLabel("    " + I18n.str(14) + " ");
		lblVxCycle = new JLabel("");
		lblVxMaxCycleCap = new JLabel("  (" + I18n.str(15) + " ");
		lblVxMaxCycle = new JLabel("");

		// The order of these add() calls is the left-to-right order of the status bar. Each value
		// label follows its caption label.
		pnlStatusStats.add(lblStatusPort);
		pnlStatusStats.add(lblCpuTempCap);
		pnlStatusStats.add(lblCpuTemp);
		pnlStatusStats.add(lblBatteryCap);
		pnlStatusStats.add(lblBattery);

		pnlStatusStats.add(new JLabel("    " + I18n.str(16) + " "));
		pnlStatusStats.add(lblStartsCount);
		
		pnlStatusStats.add(lblEepromWritesCap);
		pnlStatusStats.add(lblEepromWrites);

		pnlStatusStats.add(lblBaseErrorsCap);
		pnlStatusStats.add(lblBaseErrors);

		pnlStatusStats.add(new JLabel("    " + I18n.str(17) + " "));
		pnlStatusStats.add(lblLastCycle);
		pnlStatusStats.add(new JLabel("  (" + I18n.str(15)+ " "));
		pnlStatusStats.add(lblMaxCycle);
		pnlStatusStats.add(new JLabel(") "));
		
		// The Vx caption and value labels are added unconditionally. updateData() hides them when
		// connection.actualVxInfo is false. The closing ") " label after them stays visible either
		// way.
		pnlStatusStats.add(lblVxErrorsCap);
		pnlStatusStats.add(lblVxErrors);
		pnlStatusStats.add(lblVxCycleCap);
		pnlStatusStats.add(lblVxCycle);
		pnlStatusStats.add(lblVxMaxCycleCap);
		pnlStatusStats.add(lblVxMaxCycle);
		pnlStatusStats.add(new JLabel(") "));

		pnlStatusStats.add(new JLabel("            " + I18n.str(18) + " "));
		pnlStatusStats.add(lblStatusRequests);
		pnlStatusStats.add(new JLabel("  " + I18n.str(19) + " "));
		pnlStatusStats.add(lblStatusErrors);
		
		pnlStatus.add(lblStatusNotConnected);
		pnlStatus.add(pnlStatusStats);
		add(pnlStatus, BorderLayout.SOUTH);
		// The minimum size keeps the toolbar and status bar usable. The preferred size is what
		// pack() uses before the frame is maximized.
		setMinimumSize(new Dimension(800, 400));
		setPreferredSize(new Dimension(980, 620));
		
		// Runs the same reset as a real disconnect: the intro card, the connect button enabled,
		// the stats hidden and the labels set to "-". Passing null suppresses the error dialog.
		disconnected(null);
		
		// pack() computes the normal size first, so the frame has sensible bounds when it is later
		// un-maximized.
		pack();
		setLocationByPlatform(true);
		setExtendedState(JFrame.MAXIMIZED_BOTH);
	}

	/**
	 * Replaces every register panel with a fresh instance for the new connection, so no field text
	 * or pending combo selection survives from a previous session. Because the panel constructors
	 * read calibration, this must run after the connect listener has set that flag. connected()
	 * calls it first for that reason.
	 */
	private void createControls() {
		pnlWorkContent.removeAll();

		pnlAnalogInFilter = new AInputsFilterPanel();
		pnlAnalogInConfig = new AInputsConfigPanel();
		pnlAnalogInPt = new AInputsPtPanel();
		pnlAnalogInNTC = new AInputsNTCPanel();
		pnlAnalogTempShift = new AInputsTempShiftPanel();
		pnlAnalogInVolt = new AInputsVoltPanel();
		// With 8 rows per column, the 22 digital inputs are laid out as DI1–8, DI9–16 and DI17–22.
		pnlDigitalIn = new DInputsPanel(8);
		pnlCounter = new CountersPanel();

		pnlAnalogOut = new AOutputsPanel();
		pnlDigitalOut = new DOutputsPanel();
		pnlFDO = new FDOPanel();

		// Each RS485 port owns four consecutive entries of hregsRS485 (id, speed, stop bits,
		// parity), so the start offsets advance in steps of four: 0, 4, 8, 12.
		pnlNetParams1 = new RS485ParamsPanel(0, "RS485 №1");
		pnlNetParams2 = new RS485ParamsPanel(4, "RS485 №2");
		pnlNetParams3 = new RS485ParamsPanel(8, "RS485 №3");
		pnlNetParams4 = new RS485ParamsPanel(12, "RS485 № 4");
		pnlModbusTcpParams = new ModbusTcpParamsPanel();
		pnlEthernetParams = new EthernetParamsPanel();
		pnlClockParams = new ClockParamsPanel();
		pnlPasswords = new HmiPasswordsPanel();
		
		JLabel labelShowActive = new JLabel(I18n.str(20));
		labelShowActive.setOpaque(true);
		labelShowActive.setBackground(SystemColor.info);
		labelShowActive.setForeground(SystemColor.infoText);
		// "span" lets the hint label take a whole row. MigLayout then starts the parameter panels
		// on the next row.
		pnlWorkContent.add(labelShowActive, "span");
		pnlWorkContent.add(pnlNetParams1, "");
		pnlWorkContent.add(pnlNetParams2, "hidemode 2");
		pnlWorkContent.add(pnlNetParams3, "hidemode 2");
		pnlWorkContent.add(pnlNetParams4, "hidemode 2");
		pnlWorkContent.add(pnlModbusTcpParams, "hidemode 2");
		// spany 2 lets the clock and password panels cover two rows. The Ethernet panel, added
		// with wrap, can then sit under the RS485 panels next to them.
		pnlWorkContent.add(pnlClockParams, "spany 2, aligny top");
		pnlWorkContent.add(pnlPasswords, "spany 2, aligny top, wrap");
		pnlWorkContent.add(pnlEthernetParams, "hidemode 2, span 5, wrap");
		
		// In calibration mode the analog input panels carry extra ADC and reference columns. They
		// are split over two rows, and the output panels share the second row with the voltage and
		// digital panels.
		if(calibration) {
			pnlWorkContent.add(pnlAnalogInFilter, "split, span");
			pnlWorkContent.add(pnlAnalogInConfig, "hidemode 3");
			pnlWorkContent.add(pnlAnalogInPt, "");
			pnlWorkContent.add(pnlAnalogInNTC, "hidemode 3");
			pnlWorkContent.add(pnlAnalogTempShift, "wrap");
			pnlWorkContent.add(pnlAnalogInVolt, "split, span");
			pnlWorkContent.add(pnlDigitalIn, "");
			pnlWorkContent.add(pnlCounter, "");
			pnlWorkContent.add(pnlAnalogOut, "");
			pnlWorkContent.add(pnlDigitalOut, "");
			pnlWorkContent.add(pnlFDO, "hidemode 2");
			// The calibration layout is wide, so the frame is maximized again once it is built.
			setExtendedState(JFrame.MAXIMIZED_BOTH);
		} else {
			// Without calibration, all input panels go into one split cell of a single row, with
			// hidemode 3 so that panels hidden by updateData() leave no gap. The outputs go on
			// their own row under a second hint label.
			pnlWorkContent.add(pnlAnalogInFilter, "split, span, hidemode 3");
			pnlWorkContent.add(pnlAnalogInConfig, "hidemode 3");
			pnlWorkContent.add(pnlAnalogInPt, "hidemode 3");
			pnlWorkContent.add(pnlAnalogInNTC, "hidemode 3");
			pnlWorkContent.add(pnlAnalogTempShift, "hidemode 3");
			pnlWorkContent.add(pnlAnalogInVolt, "hidemode 3");
			pnlWorkContent.add(pnlDigitalIn, "hidemode 3");
			pnlWorkContent.add(pnlCounter, "wrap");
			JLabel labelShowActive2 = new JLabel(I18n.str(21));
			labelShowActive2.setOpaque(true);
			labelShowActive2.setBackground(SystemColor.info);
			labelShowActive2.setForeground(SystemColor.infoText);
			pnlWorkContent.add(labelShowActive2, "span");
			pnlWorkContent.add(pnlAnalogOut, "split, span");
			pnlWorkContent.add(pnlDigitalOut, "");
			pnlWorkContent.add(pnlFDO, "hidemode 2");
		}
	}

	/**
	 * Brings the toolbar and the statistics back to their disconnected look: title without a port,
	 * buttons and mode labels hidden, counters set to "-". disconnected() calls it after dropping
	 * the connection.
	 */
	private void resetControls() {
		setTitle(TITLE);

		btnClearMemory.setVisible(false);
		btnClearApp.setVisible(false);
		btnReboot.setVisible(false);
		btnShowMenu.setVisible(false);
		lblModel.setText("");
		lblVersion.setText("");
		lblProgName.setText("");
		lblModeInit.setVisible(false);
		lblModeNoProg.setVisible(false);
		lblModeCalibr.setVisible(false);
		lblModeStopped.setVisible(false);
		lblModeFatalError.setVisible(false);
		lblModeProg.setVisible(false);
		
		lblLastCycle.setText("-");
		lblMaxCycle.setText("-");
		lblBaseErrors.setText("-");
		lblStartsCount.setText("-");
		lblCpuTemp.setText("-");
		lblBattery.setText("-");
		lblEepromWrites.setText("-");

		lblStatusRequests.setText("-");
		lblStatusErrors.setText("-");
	}
	
	/**
	 * Puts the wait cursor on the whole frame. The connect listener calls it before opening the
	 * connect dialog.
	 */
	void startWait() {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}
	
	/**
	 * A null cursor makes the frame inherit its parent's cursor again, which removes the wait
	 * cursor.
	 */
	void endWait() {
		setCursor(null);
	}
	
	/**
	 * Shows or hides the work area and the controls that only make sense once the device has
	 * answered. connected() hides them, and updateData() shows them after the first successful
	 * request.
	 */
	private void showStaticControls(boolean show) {
		pnlWorkContent.setVisible(show);
		btnClearApp.setVisible(show);
		btnClearMemory.setVisible(show);
		btnReboot.setVisible(show);
		btnShowMenu.setVisible(show);
		lblVersion.setVisible(show);
		lblProgName.setVisible(show);
	}

	/**
	 * Order matters here. The panels are created first, then the scroll pane becomes the only
	 * card, and then the content is hidden behind a wait cursor until updateData() sees a
	 * successful request.
	 */
	public void connected() {
		createControls();
		pnlMainContent.removeAll();
		pnlMainContent.add(scroll);
		showStaticControls(false);
		scroll.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		btnConnect.setEnabled(false);
		btnDisconnect.setEnabled(true);
		pnlStatusStats.setVisible(true);
		lblStatusNotConnected.setVisible(false);
		
		repaint();
	}

	/**
	 * Returns the frame to the intro state. The message, when not null, is shown as an error
	 * dialog before the state is cleared. Setting connection to null turns later updateData()
	 * calls into no-ops and lets the connect button work again.
	 */
	public void disconnected(String message) {
		// Closes the device menu dialog so that it is not left open on a connection that no longer
		// exists.
		VicsMenuDialog.closeDialog();
		
		pnlMainContent.removeAll();
		pnlMainContent.add(pnlIntro);
		
		btnConnect.setEnabled(true);
		btnDisconnect.setEnabled(false);
		pnlStatusStats.setVisible(false);
		lblStatusNotConnected.setVisible(true);
		
		if(message != null)
			JOptionPane.showMessageDialog(this, message,
					I18n.str(0), JOptionPane.ERROR_MESSAGE);
		connection = null;
		resetControls();
		
		repaint();
	}
	
	/**
	 * Formats one register into a field. A register that is not good shows "-". A hex register
	 * shows its raw value in hex. Any other register is divided by divisor and formatted with
	 * digits fraction digits; for example, value 2345 with divisor 100 and digits 2 passes 23.45
	 * to Utils.FormatDouble. With color set, the field turns green only when the text is exactly
	 * "1", which is how coils and digital inputs are marked as on.
	 */
	private void updateRegister(JTextField tf, Register reg,
			int divisor, int digits, boolean color) {
		String str = "-";
		if(reg.isGood()) {
			if(reg.isHex())
				str = Integer.toHexString(reg.getValue());
			else {
				str = Utils.FormatDouble(((double) reg.getValue()) / divisor,
						digits);
			}
		}
		if(color)
			tf.setBackground("1".equals(str) ? Color.GREEN : null);
		// A pending write is passed on as a non-null string. updateRegisterText only checks that
		// it is non-null and never displays its content.
		String writing = null;
		if(reg.isWriting()) {
			writing = Utils.FormatDouble(((double)
					reg.writingValue()) / divisor, digits);
		}
		updateRegisterText(tf, str, writing);
	}
	
	/**
	 * Shows a 32-bit value stored in two 16-bit registers as high shifted left by 16, OR-ed with
	 * low. For example, high 1 and low 2 give 65538. The value is shown only when both halves are
	 * good, and the write marker appears if either half is still being written.
	 */
	private void updateRegister32(JTextField tf, Register regH, Register regL) {
		String str = "-";
		if(regH.isGood() && regL.isGood())
			str = Long.toString((((long) regH.getValue()) << 16) |
					regL.getValue());
		String writing = null;
		if(regH.isWriting() || regL.isWriting())
			writing = " ";
		updateRegisterText(tf, str, writing);
	}
	
	/**
	 * Marks a field whose register has a write in flight. Right-aligned fields get " -> " in front
	 * (for example " -> 23.45") and other fields get " <- " after the text. The field is only
	 * updated when the text actually differs, so a refresh that changes nothing causes no setText
	 * call.
	 */
	private void updateRegisterText(JTextField tf, String text,
			String writingText) {
		if(writingText != null) {
			if(tf.getHorizontalAlignment() == JTextField.RIGHT)
				text = " -> " + text;
			else
				text = text + " <- ";
		}
		if(!text.equals(tf.getText()))
			tf.setText(text);
	}
	
	/**
	 * errorsCount seen on the previous refresh. Its label turns red only on the refresh where the
	 * count changed, then returns to normal.
	 */
	private int errors = 0;
	/**
	 * EEPROM write count seen on the previous refresh, used the same way for a one-refresh yellow
	 * highlight. Because it starts at 0, a device that reports a nonzero count flashes on the
	 * first refresh.
	 */
	private int lastEepromWrites = 0;
	
	/**
	 * Copies the connection's state into every label and panel. The whole refresh holds the
	 * connection's monitor, the same lock the write listeners take, so the displayed values and
	 * queued writes are not changed in the middle of a pass. Nothing happens while connection is
	 * null.
	 */
	public void updateData() {
		if(connection != null) {
			synchronized (connection) {
				// True only once at least one request has succeeded. For example, 5 requests and 5
				// errors keep the work area hidden, while 6 requests and 5 errors reveal it.
				boolean connected = connection.requestsCount >
					connection.errorsCount;
				if(connected) {
					scroll.setCursor(null);
					showStaticControls(true);
				}

				// The module model is shown in bold. The base model goes on a second line only
				// when the connection reports a non-empty one.
				String baseModelStr = connection.baseModel, moduleModelStr =
					connection.model;
				lblModel.setText("<html><b>" + moduleModelStr + "</b>" +
					(baseModelStr.isEmpty() ? "" : "<br>(" + baseModelStr +
							")</html>"));
				String baseFwStr = connection.baseFirmware, moduleFwStr =
					connection.firmware;
				lblVersion.setText("<html><b>v" + moduleFwStr + "</b>"
						+ (baseFwStr.isEmpty() ? "" : "<br>BASE v" + baseFwStr
						+ "</html>"));
				// No program name is shown while the device reports that it has no program.
				lblProgName.setText(connection.modeNoProgram ? "" :
					"<html>" + I18n.str(28) + "<br><b>" +
						connection.progName + "</b></html>");
				lblModeInit.setVisible(connection.modeInit);
				lblModeNoProg.setVisible(connection.modeNoProgram);
				lblModeCalibr.setVisible(connection.modeCalibration);
				// Clear-memory is offered only in calibration mode, while clear-application and
				// reboot need just a successful request.
				btnClearMemory.setVisible(connection.modeCalibration);
				btnClearApp.setVisible(connected);
				btnReboot.setVisible(connected);
				btnShowMenu.setVisible(connection.menuAvailable);
				lblModeStopped.setVisible(connection.modeStopped);
				lblModeFatalError.setVisible(connection.modeFatalError);
				lblModeProg.setVisible(connection.modeProgramming);
				lblLastCycle.setText(Integer.toString(connection.lastCycle));
				lblMaxCycle.setText(Integer.toString(connection.maxCycle));
				lblBaseErrorsCap.setVisible(connection.actualBaseErrors);
				lblBaseErrors.setVisible(connection.actualBaseErrors);
				lblBaseErrors.setText(" " + connection.baseErrors + " ");
				lblStartsCount.setText(Integer.toString(
						connection.startsCount));
				lblCpuTempCap.setVisible(connection.actualCpuTemp);
				lblCpuTemp.setVisible(connection.actualCpuTemp);
				lblBatteryCap.setVisible(connection.actualBattery);
				lblBattery.setVisible(connection.actualBattery);
				// When actualStack is set, the battery and CPU slots are reused to show stack and
				// RAM figures. The values are scaled and printed without decimals: batteryVolts
				// 0.5 shows "50" and cpuTemp 12.3 shows "123". Otherwise the same fields show
				// volts with 2 decimals and degrees with 1 decimal.
				if(connection.actualStack) {
					lblBatteryCap.setText("    Stack: ");
					lblCpuTempCap.setText("    RAM: ");
					lblBattery.setText(Utils.FormatDouble(
							connection.batteryVolts * 100, 0));
					lblCpuTemp.setText(Utils.FormatDouble(
							connection.cpuTemp * 10, 0));
				} else {
					lblBatteryCap.setText("    " + I18n.str(29) + " ");
					lblCpuTempCap.setText("    " + I18n.str(30) + " ");
					lblBattery.setText(Utils.FormatDouble(
							connection.batteryVolts, 2) + " V ");
					lblCpuTemp.setText(Utils.FormatDouble(
							connection.cpuTemp, 1) + " °C");
				}
				
				lblEepromWritesCap.setVisible(connection.actualEepromWrites);
				lblEepromWrites.setVisible(connection.actualEepromWrites);
				lblEepromWrites.setText(" " + connection.eepromWrites + " ");
				lblVxErrorsCap.setVisible(connection.actualVxInfo);
				lblVxErrors.setVisible(connection.actualVxInfo);
				lblVxErrors.setText(" " + connection.vxErrors + " ");
				lblVxCycleCap.setVisible(connection.actualVxInfo);
				lblVxCycle.setVisible(connection.actualVxInfo);
				lblVxCycle.setText(Integer.toString(
						connection.vxCycle));
				lblVxMaxCycleCap.setVisible(connection.actualVxInfo);
				lblVxMaxCycle.setVisible(connection.actualVxInfo);
				lblVxMaxCycle.setText(Integer.toString(
						connection.vxMaxCycle));

				// Any nonzero base error count gets a magenta background. setOpaque is needed
				// because a JLabel paints no background while it is transparent.
				if(connection.baseErrors > 0) {
					lblBaseErrors.setOpaque(true);
					lblBaseErrors.setBackground(Color.MAGENTA);
				} else {
					lblBaseErrors.setOpaque(false);
					lblBaseErrors.setBackground(null);
				}
				if(connection.badBattery) {
					lblBattery.setOpaque(true);
					lblBattery.setBackground(Color.RED);
				} else {
					lblBattery.setOpaque(false);
					lblBattery.setBackground(null);
				}
				// The EEPROM count is highlighted only on the refresh where it changed. The next
				// unchanged refresh clears the highlight.
				if(connection.eepromWrites != lastEepromWrites) {
					lblEepromWrites.setOpaque(true);
					lblEepromWrites.setBackground(Color.YELLOW);
					lastEepromWrites = connection.eepromWrites;
				} else {
					lblEepromWrites.setOpaque(false);
					lblEepromWrites.setBackground(null);
				}

				lblStatusRequests.setText(" " + Integer.toString(
						connection.requestsCount) + " ");
				int errs = connection.errorsCount;
				lblStatusErrors.setText(" " + Integer.toString(
						errs) + " ");
				// Same one-refresh highlight, in red, for the communication error counter.
				if(errs != errors) {
					errors = errs;
					lblStatusErrors.setOpaque(true);
					lblStatusErrors.setBackground(Color.RED);
				} else {
					lblStatusErrors.setOpaque(false);
					lblStatusErrors.setBackground(null);
				}
				
				// Each panel's updateData() returns early while the panel is invisible, so
				// visibility is set before the call. For example, actualRs485Count 2 shows and
				// refreshes ports 1 and 2, while ports 3 and 4 stay hidden and untouched.
				pnlNetParams1.updateData();
				pnlNetParams2.setVisible(connection.actualRs485Count >= 2);
				pnlNetParams2.updateData();
				pnlNetParams3.setVisible(connection.actualRs485Count >= 3);
				pnlNetParams3.updateData();
				pnlNetParams4.setVisible(connection.actualRs485Count >= 4);
				pnlNetParams4.updateData();
				pnlModbusTcpParams.setVisible(connection.actualEthernet);
				pnlModbusTcpParams.updateData();
				pnlEthernetParams.setVisible(connection.actualEthernet);
				pnlEthernetParams.updateData();
				pnlClockParams.updateData();
				pnlPasswords.updateData();
				pnlDigitalIn.updateData();
				pnlCounter.updateData();
				// Panels for hardware the device lacks are hidden, and their refresh is skipped
				// explicitly.
				pnlAnalogInConfig.setVisible(connection.actualAiCfg != false);
				if(connection.actualAiCfg != false)
					pnlAnalogInConfig.updateData();
				pnlAnalogInFilter.updateData();
				pnlAnalogInPt.updateData();
				pnlAnalogInNTC.setVisible(connection.actualAiNTC != false);
				if(connection.actualAiNTC != false)
					pnlAnalogInNTC.updateData();
				pnlAnalogTempShift.updateData();
				pnlAnalogInVolt.updateData();
				pnlAnalogOut.updateData();
				pnlDigitalOut.updateData();
				pnlFDO.setVisible(connection.actualFdoAnalog != false);
				if(connection.actualFdoAnalog != false)
					pnlFDO.updateData();
				
				// Keeps the device menu dialog in step while the connection lock is still held.
				VicsMenuDialog.updateData();
			}
		}
	}

	public void loadConfig(File f) {
		// Not supported
	}
	
	/**
	 * Starts a session. It is ignored while a connection already exists. A null dialog result
	 * creates nothing. Otherwise calibration and the title are set before the ConnectionThread is
	 * created, so createControls() sees the chosen mode when connected() runs.
	 */
	ActionListener connect = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent evt) {
			if(connection != null)
				return;
			
			startWait();
			CommSettingsPanel result = ConnectDialog.showDialog();

			if(result != null) {
				calibration = result.calibration;
				String descr = result.getDescr();
				lblStatusPort.setText(descr);
				MainFrame.this.setTitle(TITLE + " - " + descr +
						(calibration ? " - " + I18n.str(22) : ""));
				connection = new ConnectionThread(Main.frameInstance(), result);
			}
		}
	};

	/**
	 * Asks the thread to stop, then waits up to 3000 ms on its monitor. wait() releases the lock,
	 * so the thread can finish its current work, and it returns early if notified. An interrupt
	 * simply ends the wait. The connection field itself is only cleared by disconnected().
	 */
	private void closeConnection() {
		if(connection != null) {
			connection.stop();
			synchronized (connection) {
				try {
					connection.wait(3000);
				} catch (final InterruptedException ex) {
				}
			}
		}
	}
	
	ActionListener disconnect = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent evt) {
			closeConnection();
		}
	};
	
	/**
	 * Asks for confirmation before clearing memory. updateData() only shows this button in
	 * calibration mode, and only while a connection exists.
	 */
	ActionListener clearMemory = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent evt) {
			if(JOptionPane.showConfirmDialog(null, I18n.str(23),
					I18n.str(24),
					JOptionPane.YES_NO_OPTION) ==
					JOptionPane.YES_OPTION) {
				connection.clearMemory();
				JOptionPane.showMessageDialog(null, I18n.str(25));
			}
		}
	};

	/**
	 * Asks for confirmation, then requests a controller reboot.
	 */
	ActionListener reboot = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent evt) {
			if(JOptionPane.showConfirmDialog(null, I18n.str(26),
					I18n.str(24),
					JOptionPane.YES_NO_OPTION) ==
					JOptionPane.YES_OPTION) {
				connection.rebootController();
			}
		}
	};

	ActionListener showMenu = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent evt) {
			VicsMenuDialog.showDialog();
		}
	};
	
	/**
	 * Asks for confirmation, then requests that the application be cleared.
	 */
	ActionListener clearApp = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent evt) {
			if(JOptionPane.showConfirmDialog(null, I18n.str(27),
					I18n.str(24),
					JOptionPane.YES_NO_OPTION) ==
					JOptionPane.YES_OPTION) {
				connection.clearApp();
			}
		}
	};

	/**
	 * Item 0 of each table is an empty "no change" entry, and the combos are reset to it after
	 * every write. A register value v is shown as TABLE[v + 1], and selecting index k writes k −
	 * 1. For example, SPEED index 4 writes 3, and 3 is shown as "9600". WEEKDAY and MONTH are
	 * 1-based instead: value v maps to TABLE[v].
	 */
	private static String AI_TYPE[] = { "", "Pt1000", "0...10 V" };
	private static String FDO_CFG[] = { "", I18n.str(55),
		I18n.str(56) };
	private static String SPEED[] = { "", "1200", "2400", "4800", "9600",
		"19200", "38400" };
	private static String STOP_BITS[] = { "", "1", "2" };
	private static String PARITY[] = { "", "NO", "EVEN", "ODD" };
	private static String WEEKDAY[] = { "", I18n.str(77),
		I18n.str(78), I18n.str(79),
		I18n.str(80), I18n.str(81),
		I18n.str(82), I18n.str(83)};
	private static String MONTH[] = {"", I18n.str(84),
		I18n.str(85), I18n.str(86),
		I18n.str(87), I18n.str(88),
		I18n.str(89), I18n.str(90),
		I18n.str(91), I18n.str(92),
		I18n.str(93), I18n.str(94),
		I18n.str(95)};
	private static String SUMMERTIME[] = { "", I18n.str(96),
		I18n.str(97), I18n.str(98),
		I18n.str(99), I18n.str(100),
		I18n.str(101) };
	private static String VBAT_CONTROL[] = { "", I18n.str(102),
		I18n.str(103) };

	static JButton createButton(String text, ActionListener action) {
		JButton btn = new JButton(text);
		btn.addActionListener(action);
		return btn;
	}
	
	/**
	 * Read-only display field. It is also not focusable, so Tab moves only through the edit
	 * fields.
	 */
	private static JTextField createRegView(int width) {
		JTextField tf = new JTextField(width);
		tf.setEditable(false);
		tf.setFocusable(false);
		return tf;
	}
	
	/**
	 * Edit field whose EnterHandler is built from the write action and this field.
	 */
	private static JTextField createRegEdit(int width, ActionListener action) {
		JTextField tf = new JTextField(width);
		tf.addKeyListener(new EnterHandler(action, tf));
		return tf;
	}
	
	/**
	 * The selection starts at index 0, the "no change" entry, so an untouched combo produces an
	 * out-of-range value that writeReg() discards.
	 */
	static RegComboBox createRegCombo(String[] items, KeyListener handler) {
		RegComboBox cbx = new RegComboBox(items);
		cbx.addKeyListener(handler);
		cbx.setSelectedIndex(0);
		return cbx;
	}

	private void writeReg(Register reg, int val, int min, int max) {
		writeReg(reg, val, min, max, false);
	}

	/**
	 * Queues a write only when val lies in [min, max]. Anything else is dropped silently. This is
	 * how an untouched combo is ignored: the speed combo at index 0 gives −1, which is below min
	 * 0, so nothing is written.
	 */
	private void writeReg(Register reg, int val, int min, int max,
			boolean forceSingle) {
		if(val >= min && val <= max)
			connection.writeRegister(reg, val, forceSingle);
	}

	private void writeRegFromTF(Register reg, JTextField tf, int mul,
			int min, int max, JTextField singleTf) {
		writeRegFromTF(reg, tf, mul, min, max, singleTf, false);
	}
	
	/**
	 * Parses one edit field and queues the write. When singleTf is given and is a different field,
	 * the call does nothing, so Enter in one field writes only that field's register. val starts
	 * at min − 1, so a failed parse never passes the range check. The range applies to the scaled
	 * value.
	 */
	private void writeRegFromTF(Register reg, JTextField tf, int mul,
			int min, int max, JTextField singleTf, boolean forceSingle) {
		if(singleTf != null && singleTf != tf)
			return;
		int val = min - 1;
		// Hex registers are parsed in base 16, for example "1A" gives 26. On this path the field
		// text is kept.
		if(reg.isHex()) {
			try {
				val = Integer.parseInt(tf.getText(), 16);
			} catch (final Exception ex) {
				// Do nothing
			}
		} else {
			double dbl = Utils.StringToDouble(tf.getText());
			// On the decimal path the field is emptied before validation, so an invalid or
			// out-of-range entry is discarded rather than kept for correction.
			tf.setText("");
			if(Double.isNaN(dbl))
				return;
			// The entry is multiplied by mul and rounded. For example, "2.5" with mul 10 gives 25,
			// and "7.5" with mul 100 gives 750.
			val = Utils.Round(dbl * mul);
		}
		if(val >= min && val <= max)
			connection.writeRegister(reg, val, forceSingle);
	}

	/**
	 * Writes a 32-bit decimal entry into two 16-bit registers. Accepted values run from 0 to
	 * 4294967295; a failed parse stays at −1 and is rejected. The high register gets bits 16 to 31
	 * and the low register bits 0 to 15, so 65538 writes 1 and 2. The field is always cleared.
	 */
	private void writeRegFromTF32(Register regH, Register regL, JTextField tf,
			JTextField singleTf) {
		if(singleTf != null && singleTf != tf)
			return;
		long val = -1;
		try {
			val = Long.parseLong(tf.getText());
		} catch (final Exception ex) {
			// Do nothing
		}
		tf.setText("");
		if(val >= 0 && val <= Integer.MAX_VALUE * 2l + 1l) {
			connection.writeRegister(regH, (int) ((val & ~0xffffl) >> 16),
					false);
			connection.writeRegister(regL, (int) (val & 0xffffl), false);
		}
	}

	/**
	 * Read-only fields for a whole column. They are right-aligned, so a pending write shows as a "
	 * -> " prefix.
	 */
	private static JTextField[] createRegViews(int count, int width) {
		JTextField[] arr = new JTextField[count];
		for(int i = 0; i < count; i++) {
			arr[i] = createRegView(width);
			arr[i].setHorizontalAlignment(JTextField.RIGHT);
		}
		return arr;
	}
	
	private static JTextField[] createRegEdits(int count, int width,
			ActionListener action) {
		JTextField[] arr = new JTextField[count];
		for(int i = 0; i < count; i++)
			arr[i] = createRegEdit(width, action);
		return arr;
	}
	
	void resetTF(JTextField[] arr) {
		for(int i = 0; i < arr.length; i++)
			arr[i].setText("");
	}
	
	JLabel jumpersImage(String img, String title) {
		JLabel ret = new JLabel(new ImageIcon(Utils.getResource(img)));
		ret.setToolTipText(title);
		return ret;
	}

	/**
	 * Key handler that steps a register with the arrow keys: 1 per press, or 10 with Ctrl. The
	 * step starts from the number typed in the field. Without one, it starts from the pending
	 * write value or the last read value. Results outside 0..1023 are not written, and Escape
	 * clears the field.
	 */
	class UpDownHandler extends KeyAdapter {
		private final Register reg;
		private final JTextField tf;
		
		public UpDownHandler(Register a_reg, JTextField a_tf) {
			reg = a_reg;
			tf = a_tf;
		}
		
		private void incRegValue(int dlt) {
			if(connection != null) {
				synchronized (connection) {
					// Nothing happens until the register has a good value to start from.
					if(reg.isGood()) {
						int val = Utils.StringToIntDef(tf.getText(), -1);
						if(val < 0) {
							val = reg.needWrite ?
									reg.valueToWrite : reg.getValue();
						}
						val += dlt;
						if(val >= 0 && val <= 1023) {
							connection.writeRegister(reg, val, false);
							tf.setText(Integer.toString(val));
						}
					}
				}
			}
		}
		
		@Override
		public void keyPressed(KeyEvent e) {
			if(e.getKeyCode() == KeyEvent.VK_UP)
				incRegValue(e.isControlDown() ? 10 : 1);
			if(e.getKeyCode() == KeyEvent.VK_DOWN)
				incRegValue(e.isControlDown() ? -10 : -1);
			if(e.getKeyCode() == KeyEvent.VK_ESCAPE)
				tf.setText("");
		}
	}
	
	/**
	 * Settings for one RS485 port. startAddr + 0 is the network id (1..254), +1 the speed (0..5,
	 * shown through SPEED), +2 the stop bits (written from the combo index directly, 1..2), and +3
	 * the parity (0..2, shown through PARITY).
	 */
	class RS485ParamsPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		private final int startAddr;
		
		/**
		 * Writes every field that has a valid entry, then resets each combo to its "no change"
		 * entry so the same value is not sent again by the next write.
		 */
		ActionListener write = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if(connection != null) {
					synchronized (connection) {
						writeRegFromTF(connection.hregsRS485[startAddr],
								tfSetNetId, 1, 1, 254, null);
						writeReg(connection.hregsRS485[startAddr + 1],
								cbxSetNetSpeed.getSelectedIndex() - 1, 0, 5);
						cbxSetNetSpeed.setSelectedIndex(0);
						writeReg(connection.hregsRS485[startAddr + 2],
								cbxSetNetStopBits.getSelectedIndex(), 1, 2);
						cbxSetNetStopBits.setSelectedIndex(0);
						writeReg(connection.hregsRS485[startAddr + 3],
								cbxSetNetParity.getSelectedIndex() - 1, 0, 2);
						cbxSetNetParity.setSelectedIndex(0);
						updateData();
					}
				}
			}
		};
		
		/**
		 * The combos share one Enter handler with no field attached, so Enter in any combo runs
		 * the full write.
		 */
		EnterHandler enter = new EnterHandler(write, null);

		JTextField tfNetId = createRegView(6);
		JTextField tfNetSpeed = createRegView(6);
		JTextField tfNetParity = createRegView(6);
		JTextField tfNetStopBits = createRegView(6);
		JTextField tfSetNetId = createRegEdit(4, write);
		RegComboBox cbxSetNetSpeed = createRegCombo(SPEED, enter);
		RegComboBox cbxSetNetParity = createRegCombo(PARITY, enter);
		RegComboBox cbxSetNetStopBits = createRegCombo(STOP_BITS, enter);
		protected JButton btnWrite = createButton(I18n.str(37), write);

		public RS485ParamsPanel(int startAddr, String title) {
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder(title));
			this.startAddr = startAddr;
			add(new JLabel(I18n.str(66)), "al right");
			add(tfNetId, "");
			add(tfSetNetId, "wrap");
			add(new JLabel(I18n.str(67)), "al right");
			add(tfNetSpeed, "");
			add(cbxSetNetSpeed, "wrap");
			add(new JLabel(I18n.str(68)), "al right");
			add(tfNetParity, "");
			add(cbxSetNetParity, "wrap");
			add(new JLabel(I18n.str(69)), "al right");
			add(tfNetStopBits, "");
			add(cbxSetNetStopBits, "wrap");
			add(btnWrite, "span 2, align right");
		}

		/**
		 * Maps a parity value v to PARITY[v + 1]. Values outside the table are shown as a number.
		 */
		private String parityString(int par) {
			if((par = par + 1) >= 0 && par < PARITY.length)
				return PARITY[par];
			else
				return Integer.toString(par);
		}

		public void updateData() {
			if(!isVisible())
				return;
			updateRegister(tfNetId, connection.hregsRS485[startAddr], 1, 0,
					false);
			updateRegister(tfNetSpeed, connection.hregsRS485[startAddr + 1], 1,
					0, false);
			// The numeric speed code is replaced by its baud rate, for example 3 becomes "9600".
			// When the text does not parse as a number, the default −1 leaves it as it is.
			int val = Utils.StringToIntDef(tfNetSpeed.getText(), -1);
			if(val >= 0 && val < SPEED.length - 1)
				tfNetSpeed.setText(SPEED[val + 1]);
			Register reg = connection.hregsRS485[startAddr + 3];
			// Parity is formatted here instead of in updateRegister, so both the current value and
			// the pending write go through the lookup table.
			updateRegisterText(tfNetParity, reg.isGood() ? parityString(reg.getValue()) : "-",
					reg.needWrite ? parityString(reg.writingValue()) : null);
			updateRegister(tfNetStopBits, connection.hregsRS485[startAddr + 2], 1, 0, false);
		}
	}

	/**
	 * The four Modbus TCP port numbers stored in hregsEthernet[18..21], each written in the range
	 * 0..0xffff.
	 */
	class ModbusTcpParamsPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		ActionListener write = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if(connection != null) {
					synchronized (connection) {
						for(int i = 0; i < tfPort.length; i++)
							writeRegFromTF(connection.hregsEthernet[18 + i],
									tfSetPort[i], 1, 0, 0xffff, null);
						updateData();
					}
				}
			}
		};
		EnterHandler enter = new EnterHandler(write, null);

		JTextField tfPort[] = createRegViews(4, 4);
		JTextField tfSetPort[] = createRegEdits(4, 4, write);
		protected JButton btnWrite = createButton(I18n.str(37), write);

		public ModbusTcpParamsPanel() {
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder(I18n.str(71)));
			for(int i = 0; i < tfPort.length; i++) {
				add(new JLabel(I18n.str(72) + (i + 1) + ":"), "");
				add(tfPort[i], "");
				add(tfSetPort[i], "wrap");
			}
			add(btnWrite, "span 4, align right");
		}

		public void updateData() {
			if(!isVisible())
				return;
			// Refreshes the first actualRs485Count port fields. The constructor creates all four.
			for(int i = 0; i < connection.actualRs485Count; i++) {
				updateRegister(tfPort[i], connection.hregsEthernet[18 + i], 1, 0, false);
			}
		}
	}

	/**
	 * Three HMI password registers, hregsPasswords[0..2], each accepting 0..9999.
	 */
	class HmiPasswordsPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		ActionListener write = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if(connection != null) {
					synchronized (connection) {
						for(int i = 0; i < tfPwd.length; i++) {
							writeRegFromTF(connection.hregsPasswords[i],
									tfSetPwd[i], 1, 0, 9999, null);
						}
						updateData();
					}
				}
			}
		};
		EnterHandler enter = new EnterHandler(write, null);

		JTextField tfPwd[] = createRegViews(3, 4);
		JTextField tfSetPwd[] = createRegEdits(3, 4, write);
		String pwdNames[] = { "User:", "Service:", "Developer:" };
		
		protected JButton btnWrite = createButton(I18n.str(37), write);
		
		public HmiPasswordsPanel() {
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder(
					I18n.str(70)));
			for(int i = 0; i < tfPwd.length; i++) {
				add(new JLabel(pwdNames[i]), "");
				add(tfPwd[i], "");
				add(tfSetPwd[i], "wrap");
			}
			add(btnWrite, "span 4, align right");
		}

		public void updateData() {
			if(!isVisible())
				return;
			for(int i = 0; i < tfPwd.length; i++) {
				updateRegister(tfPwd[i], connection.hregsPasswords[i], 1, 0, false);
			}
		}
	}

	/**
	 * Network address settings in hregsEthernet: 0–3 IP, 4–7 mask, 8–11 gateway, 12–17 MAC, one
	 * octet per register, each written in the range 0..255.
	 */
	class EthernetParamsPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		/**
		 * Each octet is written independently, so a partly filled address updates only the
		 * registers whose fields hold a valid number.
		 */
		ActionListener write = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if(connection != null) {
					synchronized (connection) {
						writeRegFromTF(connection.hregsEthernet[0],
								tfSetIP[0], 1, 0, 255, null);
						writeRegFromTF(connection.hregsEthernet[1],
								tfSetIP[1], 1, 0, 255, null);
						writeRegFromTF(connection.hregsEthernet[2],
								tfSetIP[2], 1, 0, 255, null);
						writeRegFromTF(connection.hregsEthernet[3],
								tfSetIP[3], 1, 0, 255, null);
						writeRegFromTF(connection.hregsEthernet[4],
								tfSetMask[0], 1, 0, 255, null);
						writeRegFromTF(connection.hregsEthernet[5],
								tfSetMask[1], 1, 0, 255, null);
						writeRegFromTF(connection.hregsEthernet[6],
								tfSetMask[2], 1, 0, 255, null);
						writeRegFromTF(connection.hregsEthernet[7],
								tfSetMask[3], 1, 0, 255, null);
						writeRegFromTF(connection.hregsEthernet[8],
								tfSetGW[0], 1, 0, 255, null);
						writeRegFromTF(connection.hregsEthernet[9],
								tfSetGW[1], 1, 0, 255, null);
						writeRegFromTF(connection.hregsEthernet[10],
								tfSetGW[2], 1, 0, 255, null);
						writeRegFromTF(connection.hregsEthernet[11],
								tfSetGW[3], 1, 0, 255, null);
						writeRegFromTF(connection.hregsEthernet[12],
								tfSetMAC[0], 1, 0, 255, null);
						writeRegFromTF(connection.hregsEthernet[13],
								tfSetMAC[1], 1, 0, 255, null);
						writeRegFromTF(connection.hregsEthernet[14],
								tfSetMAC[2], 1, 0, 255, null);
						writeRegFromTF(connection.hregsEthernet[15],
								tfSetMAC[3], 1, 0, 255, null);
						writeRegFromTF(connection.hregsEthernet[16],
								tfSetMAC[4], 1, 0, 255, null);
						writeRegFromTF(connection.hregsEthernet[17],
								tfSetMAC[5], 1, 0, 255, null);
						updateData();
					}
				}
			}
		};
		EnterHandler enter = new EnterHandler(write, null);

		JTextField tfIP[] = createRegViews(4, 3);
		JTextField tfMask[] = createRegViews(4, 3);
		JTextField tfGW[] = createRegViews(4, 3);
		JTextField tfMAC[] = createRegViews(6, 3);
		JTextField tfSetIP[] = createRegEdits(4, 3, write);
		JTextField tfSetMask[] = createRegEdits(4, 3, write);
		JTextField tfSetGW[] = createRegEdits(4, 3, write);
		JTextField tfSetMAC[] = createRegEdits(6, 3, write);
		protected JButton btnWrite = createButton(I18n.str(37), write);

		public EthernetParamsPanel() {
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder(
					I18n.str(73)));
			add(new JLabel("  IP:"), "al right");
			add(tfIP[0], "");
			add(tfIP[1], "");
			add(tfIP[2], "");
			add(tfIP[3], "");
			add(new JLabel("   " + I18n.str(74)),
					"al right");
			add(tfMask[0], "");
			add(tfMask[1], "");
			add(tfMask[2], "");
			add(tfMask[3], "");
			add(new JLabel("   " + I18n.str(75)), "al right");
			add(tfGW[0], "");
			add(tfGW[1], "");
			add(tfGW[2], "");
			add(tfGW[3], "");
			add(new JLabel("   MAC:"), "al right");
			add(tfMAC[0], "");
			add(tfMAC[1], "");
			add(tfMAC[2], "");
			add(tfMAC[3], "");
			add(tfMAC[4], "");
			add(tfMAC[5], "wrap");
			// skip 1 leaves the caption column empty, so each edit field sits under its display
			// field in the row above.
			add(tfSetIP[0], "skip 1");
			add(tfSetIP[1], "");
			add(tfSetIP[2], "");
			add(tfSetIP[3], "");
			add(tfSetMask[0], "skip 1");
			add(tfSetMask[1], "");
			add(tfSetMask[2], "");
			add(tfSetMask[3], "");
			add(tfSetGW[0], "skip 1");
			add(tfSetGW[1], "");
			add(tfSetGW[2], "");
			add(tfSetGW[3], "");
			add(tfSetMAC[0], "skip 1");
			add(tfSetMAC[1], "");
			add(tfSetMAC[2], "");
			add(tfSetMAC[3], "");
			add(tfSetMAC[4], "");
			add(tfSetMAC[5], "wrap");
			add(new JLabel(I18n.str(76)),
					"skip 1, span 17, al left");
			add(btnWrite, "span 4, align right");
		}

		public void updateData() {
			if(!isVisible())
				return;
			// MAC registers are marked hex on every refresh. They are then displayed in hex, and
			// the write path parses MAC entries in base 16.
			for(int i = 12; i <= 17; i++)
				connection.hregsEthernet[i].setHex(true);
			updateRegister(tfIP[0], connection.hregsEthernet[0], 1, 0, false);
			updateRegister(tfIP[1], connection.hregsEthernet[1], 1, 0, false);
			updateRegister(tfIP[2], connection.hregsEthernet[2], 1, 0, false);
			updateRegister(tfIP[3], connection.hregsEthernet[3], 1, 0, false);
			updateRegister(tfMask[0], connection.hregsEthernet[4], 1, 0, false);
			updateRegister(tfMask[1], connection.hregsEthernet[5], 1, 0, false);
			updateRegister(tfMask[2], connection.hregsEthernet[6], 1, 0, false);
			updateRegister(tfMask[3], connection.hregsEthernet[7], 1, 0, false);
			updateRegister(tfGW[0], connection.hregsEthernet[8], 1, 0, false);
			updateRegister(tfGW[1], connection.hregsEthernet[9], 1, 0, false);
			updateRegister(tfGW[2], connection.hregsEthernet[10], 1, 0, false);
			updateRegister(tfGW[3], connection.hregsEthernet[11], 1, 0, false);
			updateRegister(tfMAC[0], connection.hregsEthernet[12], 1, 0, false);
			updateRegister(tfMAC[1], connection.hregsEthernet[13], 1, 0, false);
			updateRegister(tfMAC[2], connection.hregsEthernet[14], 1, 0, false);
			updateRegister(tfMAC[3], connection.hregsEthernet[15], 1, 0, false);
			updateRegister(tfMAC[4], connection.hregsEthernet[16], 1, 0, false);
			updateRegister(tfMAC[5], connection.hregsEthernet[17], 1, 0, false);
		}
	}

	/**
	 * Device clock. iregsRTC holds the running time, shown in the first column. hregsRTC[0..6]
	 * hold the time to set (second, minute, hour, weekday 1..7, day 1..31, month 1..12, year
	 * 0..99), shown as the "new" column. hregsRTC[7] is summer time (0..4), [8] calibration
	 * (−500..500) and [9] battery control (0..1). Register 9 exists only when actHRegsRTC > 9.
	 */
	class ClockParamsPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		ActionListener write = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if(connection != null) {
					synchronized (connection) {
						writeReg(connection.hregsRTC[7],
								cbxSetSummerTime.getSelectedIndex() - 1, 0, 4);
						cbxSetSummerTime.setSelectedIndex(0);
						// Calibration is sent with forceSingle set. When no calibration value is
						// entered, the cleared field yields NaN and nothing is written.
						writeRegFromTF(connection.hregsRTC[8], tfSetCalibr, 1,
								-500, 500, null, true);
						if(connection.actHRegsRTC > 9) {
							writeReg(connection.hregsRTC[9],
									cbxSetNoVbat.getSelectedIndex() - 1, 0, 1);
							cbxSetNoVbat.setSelectedIndex(0);
						}
						writeRegFromTF(connection.hregsRTC[1], tfSetMinute, 1,
								0, 59, null);
						writeRegFromTF(connection.hregsRTC[2], tfSetHour, 1,
								0, 23, null);
						writeReg(connection.hregsRTC[3],
								cbxSetDOW.getSelectedIndex(), 1, 7);
						cbxSetDOW.setSelectedIndex(0);
						writeRegFromTF(connection.hregsRTC[4], tfSetDate, 1, 1,
								31, null);
						writeReg(connection.hregsRTC[5],
								cbxSetMonth.getSelectedIndex(), 1, 12);
						cbxSetMonth.setSelectedIndex(0);
						writeRegFromTF(connection.hregsRTC[6], tfSetYear, 1,
								0, 99, null);
						// Seconds are written last, after all other date and time fields have been
						// queued, with forceSingle set.
						writeRegFromTF(connection.hregsRTC[0], tfSetSecond, 1,
								0, 59, null, true);
						updateData();
					}
				}
			}
		};
		EnterHandler enter = new EnterHandler(write, null);

		JTextField tfSeconds = createRegView(9);
		JTextField tfMinutes = createRegView(9);
		JTextField tfHours = createRegView(9);
		JTextField tfDayOfWeek = createRegView(9);
		JTextField tfDayOfMonth = createRegView(9);
		JTextField tfMonth = createRegView(9);
		JTextField tfYear = createRegView(9);
		JTextField tfSummerTime = createRegView(9);
		JTextField tfCalibr = createRegView(9);
		JLabel lblNoVbat = new JLabel(I18n.str(104));
		JTextField tfNoVbat = createRegView(9);
		JTextField tfNewSeconds = createRegView(4);
		JTextField tfNewMinutes = createRegView(4);
		JTextField tfNewHours = createRegView(4);
		JTextField tfNewDayOfWeek = createRegView(4);
		JTextField tfNewDayOfMonth = createRegView(4);
		JTextField tfNewMonth = createRegView(4);
		JTextField tfNewYear = createRegView(4);
		JTextField tfSetSecond = createRegEdit(4, write);
		JTextField tfSetMinute = createRegEdit(4, write);
		JTextField tfSetHour = createRegEdit(4, write);
		RegComboBox cbxSetDOW = createRegCombo(WEEKDAY, enter);
		JTextField tfSetDate = createRegEdit(4, write);
		RegComboBox cbxSetMonth = createRegCombo(MONTH, enter);
		JTextField tfSetYear = createRegEdit(4, write);
		RegComboBox cbxSetSummerTime = createRegCombo(SUMMERTIME, enter);
		JTextField tfSetCalibr = createRegEdit(6, write);
		RegComboBox cbxSetNoVbat = createRegCombo(VBAT_CONTROL, enter);
		protected JButton btnWrite = createButton(I18n.str(37), write);
		/**
		 * Fills the set fields from the local clock and writes them at once. The year is reduced
		 * modulo 100. Calendar.MONTH is 0-based, so +1 lands on the 1-based MONTH entry.
		 */
		protected JButton btnSync = createButton(I18n.str(105),
				new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						Calendar now = Calendar.getInstance();
						tfSetYear.setText(Integer.toString(
								now.get(Calendar.YEAR) % 100));
						cbxSetMonth.setSelectedIndex(
								now.get(Calendar.MONTH) + 1);
						tfSetDate.setText(Integer.toString(
								now.get(Calendar.DAY_OF_MONTH)));
						// Calendar counts Sunday as 1. After −1 Sunday is 0, and it is moved to 7,
						// so the combo gets Monday = 1 through Sunday = 7.
						int dow = now.get(Calendar.DAY_OF_WEEK) - 1;
						if(dow == 0)
							dow = 7;
						cbxSetDOW.setSelectedIndex(dow);
						tfSetHour.setText(Integer.toString(
								now.get(Calendar.HOUR_OF_DAY)));
						tfSetMinute.setText(Integer.toString(
								now.get(Calendar.MINUTE)));
						tfSetSecond.setText(Integer.toString(
								now.get(Calendar.SECOND)));
						// The null event means writeRegFromTF gets no single-field filter, so
						// every filled field is written.
						write.actionPerformed(null);
					}
				});

		public ClockParamsPanel() {
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder(
					I18n.str(106)));
			// The calibration and battery-control rows exist only when the panel is built in
			// calibration mode.
			if(calibration) {
				add(lblNoVbat, "al right, hidemode 3");
				add(tfNoVbat, "hidemode 3");
				add(cbxSetNoVbat, "span 2, wrap, hidemode 3");
				add(new JLabel(I18n.str(107)), "al right");
				add(tfCalibr, "");
				add(tfSetCalibr, "span 2, wrap");
			}
			add(new JLabel(I18n.str(108)), "al right");
			add(tfSummerTime, "");
			add(cbxSetSummerTime, "span 2, wrap");
			JLabel lblActive = new JLabel(I18n.str(109));
			add(lblActive, "span");
			lblActive.setOpaque(true);
			lblActive.setBackground(SystemColor.info);
			lblActive.setForeground(SystemColor.infoText);
			add(new JLabel(I18n.str(110)), "al right");
			add(tfYear, "");
			add(tfNewYear, "");
			add(tfSetYear, "wrap");
			add(new JLabel(I18n.str(111)), "al right");
			add(tfMonth, "");
			add(tfNewMonth, "");
			add(cbxSetMonth, "wrap");
			add(new JLabel(I18n.str(112)), "al right");
			add(tfDayOfMonth, "");
			add(tfNewDayOfMonth, "");
			add(tfSetDate, "wrap");
			add(new JLabel(I18n.str(113)), "al right");
			add(tfDayOfWeek, "");
			add(tfNewDayOfWeek, "");
			add(cbxSetDOW, "wrap");
			add(new JLabel(I18n.str(114)), "al right");
			add(tfHours, "");
			add(tfNewHours, "");
			add(tfSetHour, "wrap");
			add(new JLabel(I18n.str(115)), "al right");
			add(tfMinutes, "");
			add(tfNewMinutes, "");
			add(tfSetMinute, "wrap");
			add(new JLabel(I18n.str(116)), "al right");
			add(tfSeconds, "");
			add(tfNewSeconds, "");
			add(tfSetSecond, "wrap");
			add(btnSync, "span 2, align left");
			add(btnWrite, "span 2, align right");
		}

		public void updateData() {
			if(!isVisible())
				return;
			updateRegister(tfNewSeconds, connection.hregsRTC[0], 1, 0, false);
			updateRegister(tfNewMinutes, connection.hregsRTC[1], 1, 0, false);
			updateRegister(tfNewHours, connection.hregsRTC[2], 1, 0, false);
			updateRegister(tfNewDayOfWeek, connection.hregsRTC[3], 1, 0, false);
			updateRegister(tfNewDayOfMonth, connection.hregsRTC[4], 1, 0, false);
			updateRegister(tfNewMonth, connection.hregsRTC[5], 1, 0, false);
			updateRegister(tfNewYear, connection.hregsRTC[6], 1, 0, false);
			updateRegister(tfSummerTime, connection.hregsRTC[7], 1, 0, false);
			// Summer-time code v is shown as SUMMERTIME[v + 1]. Text that does not parse stays as
			// formatted.
			int val = Utils.StringToIntDef(tfSummerTime.getText(), -1);
			if(val >= 0 && val < SUMMERTIME.length - 1)
				tfSummerTime.setText(SUMMERTIME[val + 1]);
			updateRegister(tfCalibr, connection.hregsRTC[8], 1, 0, false);
			updateRegister(tfNoVbat, connection.hregsRTC[9], 1, 0, false);
			val = Utils.StringToIntDef(tfNoVbat.getText(), -1);
			if(val >= 0 && val < VBAT_CONTROL.length - 1)
				tfNoVbat.setText(VBAT_CONTROL[val + 1]);
			// The battery-control row is shown only when the device reports more than 9 RTC
			// holding registers.
			lblNoVbat.setVisible(connection.actHRegsRTC > 9);
			tfNoVbat.setVisible(connection.actHRegsRTC > 9);
			cbxSetNoVbat.setVisible(connection.actHRegsRTC > 9);

			updateRegister(tfSeconds, connection.iregsRTC[0], 1, 0, false);
			updateRegister(tfMinutes, connection.iregsRTC[1], 1, 0, false);
			updateRegister(tfHours, connection.iregsRTC[2], 1, 0, false);
			updateRegister(tfDayOfWeek, connection.iregsRTC[3], 1, 0, false);
			// Weekday and month are 1-based codes, so the value indexes the table directly. Index
			// 0 is the empty entry and is never shown.
			val = Utils.StringToIntDef(tfDayOfWeek.getText(), -1);
			if(val > 0 && val < WEEKDAY.length)
				tfDayOfWeek.setText(WEEKDAY[val]);
			updateRegister(tfDayOfMonth, connection.iregsRTC[4], 1, 0, false);
			updateRegister(tfMonth, connection.iregsRTC[5], 1, 0, false);
			val = Utils.StringToIntDef(tfMonth.getText(), -1);
			if(val > 0 && val < MONTH.length)
				tfMonth.setText(MONTH[val]);
			updateRegister(tfYear, connection.iregsRTC[6], 1, 0, false);
		}
	}

	/**
	 * "<-" button action. It copies the read-only value into the edit field and focuses that
	 * field, so Enter writes the copied value.
	 */
	class CopyAction implements ActionListener {
		final JTextField src, tgt;
		
		CopyAction(JTextField from, JTextField to) {
			src = from;
			tgt = to;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			tgt.setText(src.getText());
			tgt.requestFocusInWindow();
		}
	}

	/**
	 * Shows up to 22 digital inputs in three columns of startAt rows, turning green when an input
	 * reads 1. Only the first actualDiCount inputs are shown.
	 */
	class DInputsPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		JTextField tfDI[] = createRegViews(22, 4);
		JLabel lblDI[] = new JLabel[22];
		JLabel lblJumpers = jumpersImage("pt1000.png",
				I18n.str(45));

		public DInputsPanel(int startAt) {
			super(new MigLayout("", "[][]20[][]20[][]", ""));
			setBorder(BorderFactory.createTitledBorder(
					I18n.str(51)));
			// col1 covers 0..startAt−1, col2 startAt..2·startAt−1, and col3 2·startAt..21. With
			// startAt 8, the loop fills 8 rows. Rows 7 and 8 get blank filler where col3 would
			// reach 22 and 23. On the ninth pass col1 is done, col2 has reached 16, and the
			// constructor returns.
			int col1 = 0;
			int col2 = startAt;
			int col3 = startAt * 2;
			boolean finished1 = false, finished2 = false;
			add(lblJumpers, "span, al left, hidemode 3");
			while(!finished1) {
				if(col1 < startAt) {
					lblDI[col1] = new JLabel("DI" + (col1 + 1) + ": ");
					add(lblDI[col1], "al right, hidemode 2");
					add(tfDI[col1], "hidemode 2");
				} else {
					finished1 = true;
					if(finished2)
						return;
					add(new JLabel(" "), "");
					add(new JLabel(" "), "");
				}
				if(col2 >= tfDI.length || col2 >= 2 * startAt) {
					finished2 = true;
					if(finished1)
						return;
					add(new JLabel(" "), "");
					add(new JLabel(" "), "");
				} else {
					lblDI[col2] = new JLabel("DI" + (col2 + 1) + ": ");
					add(lblDI[col2], "al right, hidemode 2");
					add(tfDI[col2], "hidemode 2");
				}
				if(col3 >= tfDI.length) {
					if(finished2)
						return;
					add(new JLabel(" "), "");
					add(new JLabel(" "), "wrap");
				} else {
					lblDI[col3] = new JLabel("DI" + (col3 + 1) + ": ");
					add(lblDI[col3], "al right, hidemode 2");
					add(tfDI[col3], "wrap, hidemode 2");
				}
				col1++;
				col2++;
				col3++;
			}
		}

		public void updateData() {
			if(!isVisible())
				return;
			lblJumpers.setVisible(connection.actualJumpers);
			for(int i = 0; i < tfDI.length; i++) {
				boolean enabled = i < connection.actualDiCount;
				tfDI[i].setVisible(enabled);
				// A label is created only for indexes the constructor placed, so absent entries
				// stay null.
				if(lblDI[i] != null)
					lblDI[i].setVisible(enabled);
				if(enabled)
					updateRegister(tfDI[i], connection.dinputs[i], 1, 0, true);
			}
		}
	}

	/**
	 * 32-bit counters in hregs50xx. They start after the analog output registers and, when FDO is
	 * analog, the FDO registers. Counter i uses startAddr + 2i as the high half and startAddr + 2i
	 * + 1 as the low half. For example, 2 outputs plus 2 analog FDO registers put counter 1 at 4/5
	 * and counter 2 at 6/7.
	 */
	class CountersPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		ActionListener writeData = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if(connection != null) {
					synchronized (connection) {
						int startAddr = connection.actualAoCount + (
								connection.actualFdoAnalog ?
								connection.actualFdoCount : 0);
						// When Enter in one counter field fires the action, only that counter is
						// written. A button press writes every filled counter.
						JTextField singleTf = evt != null &&
								evt.getSource() instanceof JTextField ?
										(JTextField) evt.getSource() : null;
						for(int i = 0; i < connection.actualCntCount; i++) {
							writeRegFromTF32(
									connection.hregs50xx[startAddr + i * 2],
									connection.hregs50xx[startAddr + i * 2 + 1],
									tfSetCounter[i], singleTf);
						}
						updateData();
					}
				}
			}
		};
		
		/**
		 * Fills the set fields with "0" but writes nothing. The values are sent by the write
		 * button.
		 */
		ActionListener all0 = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				for(int i = 0; i < connection.actualCntCount; i++) {
					tfSetCounter[i].setText("0");
				}
			}
		};

		JTextField tfCounter[] = createRegViews(10, 10);
		JTextField tfSetCounter[] = createRegEdits(10, 9, writeData);
		JLabel lblID[] = new JLabel[10];

		public CountersPanel() {
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder(
					I18n.str(61)));
			for(int i = 0; i < 10; i++) {
				lblID[i] = new JLabel("DIxx: ");
				add(lblID[i], "al right, newline, hidemode 3");
				add(tfCounter[i], "hidemode 3");
				add(tfSetCounter[i], "hidemode 3");
			}
			JPanel control = new JPanel(new MigLayout("", "", ""));
			control.add(createButton(I18n.str(54), all0), "");
			control.add(createButton(I18n.str(37), writeData), "");
			add(control, "span, al right, newline");
		}

		public void updateData() {
			if(!isVisible())
				return;
			int startAddr = connection.actualAoCount +
					(connection.actualFdoAnalog ?
							connection.actualFdoCount : 0);
			for(int i = 0; i < 10; i++) {
				boolean enabled = i < connection.actualCntCount;
				// Counter labels are numbered after the analog inputs: with 4 analog inputs the
				// first counter is labelled DI5.
				lblID[i].setText("DI" + (i + connection.actualAiCount +
						1) + ": ");
				lblID[i].setVisible(enabled);
				tfCounter[i].setVisible(enabled);
				tfSetCounter[i].setVisible(enabled);
				if(enabled) {
					Register regH = connection.hregs50xx[startAddr + i * 2],
							regL = connection.hregs50xx[startAddr + i * 2 + 1];
					updateRegister32(tfCounter[i], regH, regL);
				}
			}
		}
	}

	/**
	 * Voltage inputs. Calibration values are stored in hregsCal after the resistance blocks (Pt
	 * R1, Pt R2 and, with NTC, NTC R1 and R2), so they start at 4 × aiCount with NTC or 2 ×
	 * aiCount without. The same block offsets apply to the readings. For example, 4 inputs without
	 * NTC read their voltages from iregs52xx[8..11] and their calibration from hregsCal[8..11].
	 */
	class AInputsVoltPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		ActionListener writeData = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if(connection != null) {
					synchronized (connection) {
						int aiCount = connection.actualAiCount;
						int startAddr = connection.actualAiNTC ?
								aiCount * 4 : aiCount * 2;
						JTextField singleTf = evt != null &&
								evt.getSource() instanceof JTextField ?
										(JTextField) evt.getSource() : null;
						for (int i = 0; i < aiCount; i++) {
							writeRegFromTF(
									connection.hregsCal[startAddr + i],
									tfSetVolt[i],
									1, 0, 0xffff, singleTf);
						}
						updateData();
					}
				}
			}
		};
		
		JLabel labels[] = new JLabel[14];
		JButton btn1[] = new JButton[14];
		/**
		 * The field width depends on calibration, which is read when the panel is constructed.
		 */
		JTextField tfVoltage[] = createRegViews(14, calibration ? 4 : 8);
		JTextField tfADCVolt[] = createRegViews(14, 5);
		JTextField tfCalVolt[] = createRegViews(14, 10);
		JTextField tfSetVolt[] = createRegEdits(14, 5, writeData);
		JLabel lblJumpers = jumpersImage("volts.png",
				I18n.str(48));
		
		public AInputsVoltPanel() {
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder(
					I18n.str(49)));
			if(calibration)
				add(new JLabel("<html><b>U =  10 В" +
						"</b></html>"), "skip 3, span 3, al center, wrap");
			add(lblJumpers, "al left, hidemode 2");
			add(new JLabel(I18n.str(50)),
					calibration ? "al center" : "al center, wrap");
			if(calibration) {
				add(new JLabel(I18n.str(42)),
						"al center");
				add(new JLabel(I18n.str(43) + " U"),
						"span 3, al right, wrap");
			}
			for(int i = 0; i < 14; i++) {
				add(labels[i] = new JLabel("AI" + (i + 1) + ": "), "al right, hidemode 3");
				add(tfVoltage[i], calibration ? "hidemode 3" : "wrap, hidemode 3");
				if(calibration) {
					add(tfADCVolt[i], "hidemode 3");
					add(tfCalVolt[i], "hidemode 3");
					add(tfSetVolt[i], "hidemode 3");
					add(btn1[i] = createButton("<-",
							new CopyAction(tfADCVolt[i], tfSetVolt[i])),
							"wrap, hidemode 3");
				}
			}
			if(calibration) {
				add(createButton(I18n.str(37),
						writeData), "span, al right");
			}
		}

		public void reset() {
			resetTF(tfSetVolt);
		}

		/**
		 * Hides all columns beyond actualAiCount. Voltages are shown with divisor 100 and 2
		 * decimals, so a register value of 1000 is 10.00. In calibration mode the raw reading
		 * comes from iregs52xx[0 + i].
		 */
		public void updateData() {
			if(!isVisible())
				return;
			lblJumpers.setVisible(connection.actualJumpers);
			int aiCount = connection.actualAiCount;
			for(int i = 0; i < 14; i++) {
				boolean enabled = i < aiCount;
				labels[i].setVisible(enabled);
				tfVoltage[i].setVisible(enabled);
				tfADCVolt[i].setVisible(enabled);
				tfCalVolt[i].setVisible(enabled);
				tfSetVolt[i].setVisible(enabled);
				if(btn1[i] != null)
					btn1[i].setVisible(enabled);
			}
			for(int i = 0; i < aiCount; i++) {
				int voltOffset = connection.actualAiNTC ? aiCount * 3 : aiCount * 2; 
				updateRegister(tfVoltage[i],
						connection.iregs52xx[voltOffset + i],
						100, 2, false);
				if(calibration) {
					updateRegister(tfADCVolt[i],
							connection.iregs52xx[0 + i],
							1, 0, false);
					int calOffset = connection.actualAiNTC ? aiCount * 4 : aiCount * 2;
					updateRegister(tfCalVolt[i],
							connection.hregsCal[calOffset + i],
							1, 0, false);
				}
			}
		}
	}

	/**
	 * Per-input temperature offsets in hregs61xx. They start after the FDO mode registers when FDO
	 * is analog, and at 0 otherwise. Entries are scaled by 10 and limited to ±100, so "-2.5"
	 * writes −25 and the usable range is ±10.0. The display divides by 10 with one decimal.
	 */
	class AInputsTempShiftPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		ActionListener writeData = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if(connection != null) {
					synchronized (connection) {
						int aiCount = connection.actualAiCount;
						int startAddr = connection.actualFdoAnalog ?
								connection.actualFdoCount : 0;
						JTextField singleTf = evt != null &&
								evt.getSource() instanceof JTextField ?
										(JTextField) evt.getSource() : null;
						for (int i = 0; i < aiCount; i++)
							writeRegFromTF(connection.hregs61xx[
							               startAddr + i],
							               tfSetdT[i], 10, -100, 100, singleTf);
						updateData();
					}
				}
			}
		};
		
		JLabel labels[] = new JLabel[14];
		JTextField tfdT[] = createRegViews(14, 6);
		JTextField tfSetdT[] = createRegEdits(14, 5, writeData);
		
		public AInputsTempShiftPanel() {
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder(
					I18n.str(44)));
			add(new JLabel("dT, °C"), "al center, span, wrap");
			for(int i = 0; i < 14; i++) {
				add(labels[i] = new JLabel("AI" + (i + 1) + ": "), "al right, hidemode 3");
				add(tfdT[i], "hidemode 3");
				add(tfSetdT[i], "wrap, hidemode 3");
			}
			add(createButton(I18n.str(37),
					writeData), "span, al right");
		}

		public void updateData() {
			if(!isVisible())
				return;
			int aiCount = connection.actualAiCount;
			int startAddr = connection.actualFdoAnalog ?
					connection.actualFdoCount : 0;
			for(int i = 0; i < 14; i++) {
				boolean enabled = i < aiCount;
				labels[i].setVisible(enabled);
				tfdT[i].setVisible(enabled);
				tfSetdT[i].setVisible(enabled);
			}
			for(int i = 0; i < aiCount; i++)
				updateRegister(tfdT[i], connection.hregs61xx[
				                        startAddr + i], 10, 1, false);
		}
	}
	
	/**
	 * NTC inputs. R1 calibration is in hregsCal[2 × aiCount + i] and R∞ in hregsCal[3 × aiCount +
	 * i], after the two Pt blocks. The temperature is read from iregs52xx[2 × aiCount + i] and
	 * shown divided by 10.
	 */
	class AInputsNTCPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		ActionListener writeData = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if(connection != null) {
					synchronized (connection) {
						int aiCount = connection.actualAiCount;
						JTextField singleTf = evt != null &&
								evt.getSource() instanceof JTextField ?
										(JTextField) evt.getSource() : null;
						for (int i = 0; i < aiCount; i++) {
							writeRegFromTF(
									connection.hregsCal[aiCount * 2 + i],
									tfSetR1NTC[i],
									1, 0, 0xffff, singleTf);
							writeRegFromTF(
									connection.hregsCal[aiCount * 3 + i],
									tfSetR2NTC[i],
									1, 0, 0xffff, singleTf);
						}
						updateData();
					}
				}
			}
		};
		
		JLabel labels[] = new JLabel[14];
		JButton btn1[] = new JButton[14];
		JButton btn2[] = new JButton[14];
		JTextField tfTempNTC[] = createRegViews(14, calibration ? 4 : 8);
		JTextField tfADCNTC[] = createRegViews(14, 5);
		JTextField tfR1NTC[] = createRegViews(14, 10);
		JTextField tfR2NTC[] = createRegViews(14, 10);
		JTextField tfSetR1NTC[] = createRegEdits(14, 5, writeData);
		JTextField tfSetR2NTC[] = createRegEdits(14, 5, writeData);
		JLabel lblJumpers = jumpersImage("ntc.png",
				I18n.str(46));
		
		public AInputsNTCPanel() {
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder(
					I18n.str(47)));
			if(calibration) {
				add(new JLabel("<html><b>R1 =  842,7 Ohm" +
						"</b> (&gt;105 °C)</html>"), "skip 3, span 3, al center");
				add(new JLabel("<html><b>R∞" +
						"</b> (&lt;-40 °C)</html>"), "skip 1, span 3, al center, wrap");
			}
			add(lblJumpers, "al left, hidemode 2");
			add(new JLabel(I18n.str(41)),
					calibration ? "al center" : "al center, wrap");
			if(calibration) {
				add(new JLabel(I18n.str(42)),
						"al center");
				add(new JLabel(I18n.str(43) + " R1"),
						"span 3, al right");
				add(new JLabel(I18n.str(43) + " R∞"),
						"span 4, al right, wrap");
			}
			for(int i = 0; i < 14; i++) {
				add(labels[i] = new JLabel("AI" + (i + 1) + ": "), "al right, hidemode 3");
				add(tfTempNTC[i], calibration ? "hidemode 3" : "wrap, hidemode 3");
				if(calibration) {
					add(tfADCNTC[i], "hidemode 3");
					add(tfR1NTC[i], "hidemode 3");
					add(tfSetR1NTC[i], "hidemode 3");
					// Each "<-" button copies the current raw ADC reading into the matching
					// calibration field. This lets a reading taken with the reference resistor
					// connected be stored as R1 or R∞.
					add(btn1[i] = createButton("<-",
							new CopyAction(tfADCNTC[i], tfSetR1NTC[i])), "");
					add(tfR2NTC[i], "skip 1, hidemode 3");
					add(tfSetR2NTC[i], "");
					add(btn2[i] = createButton("<-",
							new CopyAction(tfADCNTC[i], tfSetR2NTC[i])),
							"wrap, hidemode 3");
				}
			}
			if(calibration) {
				add(createButton(I18n.str(37),
						writeData), "span, al right");
			}
		}

		public void updateData() {
			if(!isVisible())
				return;
			lblJumpers.setVisible(connection.actualJumpers);
			int aiCount = connection.actualAiCount;
			for(int i = 0; i < 14; i++) {
				boolean enabled = i < aiCount;
				labels[i].setVisible(enabled);
				tfTempNTC[i].setVisible(enabled);
				tfADCNTC[i].setVisible(enabled);
				tfR1NTC[i].setVisible(enabled);
				tfSetR1NTC[i].setVisible(enabled);
				if(btn1[i] != null)
					btn1[i].setVisible(enabled);
				tfR2NTC[i].setVisible(enabled);
				tfSetR2NTC[i].setVisible(enabled);
				if(btn2[i] != null)
					btn2[i].setVisible(enabled);
			}
			for(int i = 0; i < aiCount; i++) {
				updateRegister(tfTempNTC[i],
						connection.iregs52xx[aiCount * 2 + i], 10, 1, false);
				if(calibration) {
					updateRegister(tfADCNTC[i],
							connection.iregs52xx[0 + i], 1, 0, false);
					updateRegister(tfR1NTC[i],
							connection.hregsCal[aiCount * 2 + i], 1, 0, false);
					updateRegister(tfR2NTC[i],
							connection.hregsCal[aiCount * 3 + i], 1, 0, false);
				}
			}
		}
	}

	/**
	 * Pt1000 inputs. R1 calibration is in hregsCal[i] and R2 in hregsCal[aiCount + i]. The
	 * temperature is read from iregs52xx[aiCount + i] and shown divided by 10 with one decimal.
	 * The raw ADC is iregs52xx[i].
	 */
	class AInputsPtPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		ActionListener writeData = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if(connection != null) {
					synchronized (connection) {
						int aiCount = connection.actualAiCount;
						JTextField singleTf = evt != null &&
								evt.getSource() instanceof JTextField ?
										(JTextField) evt.getSource() : null;
						for (int i = 0; i < aiCount; i++) {
							writeRegFromTF(
									connection.hregsCal[0 + i],
									tfSetR1Pt[i],
									1, 0, 0xffff, singleTf);
							writeRegFromTF(
									connection.hregsCal[aiCount + i],
									tfSetR2Pt[i],
									1, 0, 0xffff, singleTf);
						}
						updateData();
					}
				}
			}
		};
		
		JLabel labels[] = new JLabel[14];
		JButton btn1[] = new JButton[14];
		JButton btn2[] = new JButton[14];
		JTextField tfTempPt[] = createRegViews(14, calibration ? 4 : 8);
		JTextField tfADCPt[] = createRegViews(14, 5);
		JTextField tfR1Pt[] = createRegViews(14, 10);
		JTextField tfR2Pt[] = createRegViews(14, 10);
		JTextField tfSetR1Pt[] = createRegEdits(14, 5, writeData);
		JTextField tfSetR2Pt[] = createRegEdits(14, 5, writeData);
		JLabel lblJumpers = jumpersImage("pt1000.png",
				I18n.str(39));
		
		public AInputsPtPanel() {
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder(
					I18n.str(40)));
			if(calibration) {
				add(new JLabel("<html><b>R1 =  842,7 Ohm" +
						"</b> (-40 °C)</html>"), "skip 3, span 3, al center");
				add(new JLabel("<html><b>R2 = 1535,8 Ohm" +
						"</b> (140 °C)</html>"), "skip 1, span 3, al center, wrap");
			}
			add(lblJumpers, "al left, hidemode 2");
			add(new JLabel(I18n.str(41)),
					calibration ? "al center" : "al center, wrap");
			if(calibration) {
				add(new JLabel(I18n.str(42)),
						"al center");
				add(new JLabel(I18n.str(43) + " R1"),
						"span 3, al right");
				add(new JLabel(I18n.str(43) + " R2"),
						"span 4, al right, wrap");
			}
			for(int i = 0; i < 14; i++) {
				add(labels[i] = new JLabel("AI" + (i + 1) + ": "), "al right, hidemode 3");
				add(tfTempPt[i], calibration ? "hidemode 3" : "wrap, hidemode 3");
				if(calibration) {
					add(tfADCPt[i], "hidemode 3");
					add(tfR1Pt[i], "hidemode 3");
					add(tfSetR1Pt[i], "hidemode 3");
					add(btn1[i] = createButton("<-",
							new CopyAction(tfADCPt[i], tfSetR1Pt[i])), "hidemode 3");
					add(tfR2Pt[i], "skip 1, hidemode 3");
					add(tfSetR2Pt[i], "hidemode 3");
					add(btn2[i] = createButton("<-",
							new CopyAction(tfADCPt[i], tfSetR2Pt[i])),
							"wrap, hidemode 3");
				}
			}
			if(calibration) {
				add(createButton(I18n.str(37),
						writeData), "span, al right");
			}
		}

		public void updateData() {
			if(!isVisible())
				return;
			lblJumpers.setVisible(connection.actualJumpers);
			int aiCount = connection.actualAiCount;
			for(int i = 0; i < 14; i++) {
				boolean enabled = i < aiCount;
				labels[i].setVisible(enabled);
				tfTempPt[i].setVisible(enabled);
				tfADCPt[i].setVisible(enabled);
				tfR1Pt[i].setVisible(enabled);
				tfSetR1Pt[i].setVisible(enabled);
				if(btn1[i] != null)
					btn1[i].setVisible(enabled);
				tfR2Pt[i].setVisible(enabled);
				tfSetR2Pt[i].setVisible(enabled);
				if(btn2[i] != null)
					btn2[i].setVisible(enabled);
			}
			for(int i = 0; i < aiCount; i++) {
				updateRegister(tfTempPt[i],
						connection.iregs52xx[aiCount + i], 10, 1, false);
				if(calibration) {
					updateRegister(tfADCPt[i],
							connection.iregs52xx[0 + i], 1, 0, false);
					updateRegister(tfR1Pt[i],
							connection.hregsCal[0 + i], 1, 0, false);
					updateRegister(tfR2Pt[i],
							connection.hregsCal[aiCount + i], 1, 0, false);
				}
			}
		}
	}

	/**
	 * Filter factors per input, written in the range 0..10000. They are stored in hregs61xx after
	 * the optional FDO mode registers and the temperature offsets, at aiCount + FDO count + i.
	 */
	class AInputsFilterPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		ActionListener writeData = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if(connection != null) {
					synchronized (connection) {
						int aiCount = connection.actualAiCount;
						int startAddr = aiCount + (
								connection.actualFdoAnalog ?
										connection.actualFdoCount : 0);
						JTextField singleTf = evt != null &&
								evt.getSource() instanceof JTextField ?
										(JTextField) evt.getSource() : null;
						for(int i = 0; i < aiCount; i++)
							writeRegFromTF(
									connection.hregs61xx[startAddr + i],
									tfSetFlt[i], 1, 0, 10000, singleTf);
						updateData();
					}
				}
			}
		};
		
		JLabel labels[] = new JLabel[14];
		JTextField tfFlt[] = createRegViews(14, 6);
		JTextField tfSetFlt[] = createRegEdits(14, 5, writeData);
		
		public AInputsFilterPanel() {
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder(
					I18n.str(31)));
			JLabel lblMultiplier = new JLabel(I18n.str(32));
			lblMultiplier.setToolTipText(I18n.str(33));
			add(lblMultiplier, "al center, span, wrap");
			for(int i = 0; i < 14; i++) {
				add(labels[i] = new JLabel("AI" + (i + 1) + ": "), "al right, hidemode 3");
				add(tfFlt[i], "hidemode 3");
				add(tfSetFlt[i], "wrap, hidemode 3");
			}
			add(createButton(I18n.str(37),
					writeData), "span, al right");
		}

		public void updateData() {
			if(!isVisible())
				return;
			int aiCount = connection.actualAiCount;
			int startAddr = aiCount + (
					connection.actualFdoAnalog ?
							connection.actualFdoCount : 0);
			for(int i = 0; i < 14; i++) {
				boolean enabled = i < aiCount;
				labels[i].setVisible(enabled);
				tfFlt[i].setVisible(enabled);
				tfSetFlt[i].setVisible(enabled);
			}
			for(int i = 0; i < aiCount; i++)
				updateRegister(tfFlt[i], connection.hregs61xx[startAddr + i],
						1, 0, false);
		}
	}

	/**
	 * Input type per channel. The value is stored in hregs61xx after the FDO modes, offsets and
	 * filters, at 2 × aiCount + FDO count + i. Combo index k writes k − 1 (0 or 1), and value v is
	 * shown as AI_TYPE[v + 1].
	 */
	class AInputsConfigPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		ActionListener write = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if(connection != null) {
					synchronized (connection) {
						int aiCount = connection.actualAiCount;
						int startAddr = aiCount * 2 + (
								connection.actualFdoAnalog ?
										connection.actualFdoCount : 0);
						// A combo that fired the action restricts the write to that channel. Each
						// written combo goes back to its "no change" entry.
						RegComboBox singleCbx = evt != null &&
								evt.getSource() instanceof RegComboBox ?
										(RegComboBox) evt.getSource() : null;
						for(int i = 0; i < aiCount; i++) {
							if(singleCbx == null ||
									singleCbx == cbxSetType[i]) {
								writeReg(connection.hregs61xx[startAddr + i],
										cbxSetType[i].getSelectedIndex() - 1,
										0, 1);
								cbxSetType[i].setSelectedIndex(0);
							}
						}
					}
				}
			}
		};

		EnterHandler enter = new EnterHandler(write, null);
		
		/**
		 * Selects the same type in every visible combo without writing. The write button sends the
		 * selection.
		 */
		ActionListener allPt = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				for(int i = 0; i < connection.actualAiCount; i++)
					cbxSetType[i].setSelectedIndex(1);
			}
		};

		ActionListener allVolts = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				for(int i = 0; i < connection.actualAiCount; i++)
					cbxSetType[i].setSelectedIndex(2);
			}
		};

		JLabel labels[] = new JLabel[14];
		JTextField tfType[] = createRegViews(14, 6);
		RegComboBox cbxSetType[] = new RegComboBox[14];
		
		public AInputsConfigPanel() {
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder(I18n.str(34)));
			add(new JLabel(I18n.str(35)), "al center, span, wrap");
			for(int i = 0; i < 14; i++) {
				add(labels[i] = new JLabel("AI" + (i + 1) + ": "), "al right, hidemode 3");
				add(tfType[i], "hidemode 3");
				add(cbxSetType[i] = createRegCombo(AI_TYPE, enter), "wrap, hidemode 3");
			}
			JPanel control = new JPanel(new MigLayout("", "", ""));
			control.add(createButton(I18n.str(36),
					allPt), "al left");
			control.add(createButton(I18n.str(37),
					write), "wrap, al right");
			control.add(createButton(I18n.str(38),
					allVolts), "al left");
			add(control, "span, al right, newline");
		}

		public void updateData() {
			if(!isVisible())
				return;
			int aiCount = connection.actualAiCount;
			int startAddr = aiCount * 2 +
					(connection.actualFdoAnalog ?
							connection.actualFdoCount : 0);
			for(int i = 0; i < 14; i++) {
				boolean enabled = i < aiCount;
				labels[i].setVisible(enabled);
				tfType[i].setVisible(enabled);
				cbxSetType[i].setVisible(enabled);
			}
			for(int i = 0; i < aiCount; i++) {
				Register reg = connection.hregs61xx[startAddr + i];
				updateRegister(tfType[i], reg, 1, 0, false);
				int val = Utils.StringToIntDef(tfType[i].getText(), -1);
				if(val >= 0 && val < AI_TYPE.length - 1)
					tfType[i].setText(AI_TYPE[val + 1]);
			}
		}
	}

	/**
	 * Analog outputs. The setpoint is in hregs50xx[i] as hundredths, limited to 0..1000, so "7.5"
	 * writes 750 and the 10 button fills in the maximum. In calibration mode the W value is in
	 * hregsCal after all input calibration blocks (5 × aiCount with NTC, 3 × aiCount without), and
	 * the raw DAC reading comes from iregs52xx (4 × aiCount with NTC, 3 × aiCount without).
	 */
	class AOutputsPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		ActionListener writeData = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if(connection != null) {
					synchronized (connection) {
						int aoCount = connection.actualAoCount;
						int calOffset = connection.actualAiNTC ?
								connection.actualAiCount * 5 :
								connection.actualAiCount * 3;
						JTextField singleTf = evt != null &&
								evt.getSource() instanceof JTextField ?
										(JTextField) evt.getSource() : null;
						for(int i = 0; i < aoCount; i++) {
							writeRegFromTF(
									connection.hregs50xx[0 + i], tfSetOut[i],
									100, 0, 1000, singleTf);
							if(calibration) {
								writeRegFromTF(
										connection.hregsCal[calOffset + i],
										tfSetW[i], 1, 0, 0xffff, singleTf);
							}
						}
						updateData();
					}
				}
			}
		};
		
		ActionListener all10 = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				for(int i = 0; i < connection.actualAoCount; i++)
					tfSetOut[i].setText("10");
			}
		};

		ActionListener all0 = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				for(int i = 0; i < connection.actualAoCount; i++)
					tfSetOut[i].setText("0");
			}
		};

		JTextField tfOut[] = createRegViews(6, 10);
		JTextField tfDAC[] = createRegViews(6, 5);
		JTextField tfW[] = createRegViews(6, 10);
		JTextField tfSetW[] = createRegEdits(6, 5, writeData);
		JTextField tfSetOut[] = createRegEdits(6, 5, writeData);
		JLabel labels[] = new JLabel[6];
		JButton btnPlus[] = new JButton[6];
		JButton btnMinus[] = new JButton[6];
		
		public AOutputsPanel() {
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder(
					I18n.str(62)));
			add(new JLabel(I18n.str(63)),
					"skip 1, span 2, al left");
			if(calibration) {
				add(new JLabel(I18n.str(64)), "span 1, al right");
				add(new JLabel(I18n.str(43) + " W"),
						"span 2, al right, wrap");
			}
			for(int i = 0; i < 6; i++) {
				labels[i] = new JLabel("AO" + (i + 1) + ": ");
				// Without calibration each output starts a new row through newline. With
				// calibration, the last button of each row ends it with wrap.
				add(labels[i], calibration ?
						"al right, hidemode 3" : "al right, newline, hidemode 3");
				add(tfOut[i], "hidemode 3");
				add(tfSetOut[i], "hidemode 3");
				if(calibration) {
					add(tfDAC[i], "hidemode 3");
					add(tfW[i], "hidemode 3");
					add(tfSetW[i], "hidemode 3");
					// The +/- buttons step the pending W entry by one count rather than writing to
					// the device.
					btnPlus[i] = createButton("+", new IncAction(tfW[i],
							tfSetW[i], 1));
					btnMinus[i] = createButton("-", new IncAction(tfW[i],
							tfSetW[i], -1));
					add(btnPlus[i], "hidemode 3");
					add(btnMinus[i], "wrap, hidemode 3");
				}
			}
			JPanel control = new JPanel(new MigLayout("", "", ""));
			control.add(createButton(I18n.str(65), all10), "");
			control.add(createButton(I18n.str(54), all0), "");
			control.add(createButton(I18n.str(37), writeData), "");
			add(control, calibration ? "span, al right" :
				"span, al right, newline");
		}

		public void updateData() {
			if(!isVisible())
				return;
			int aoCount = connection.actualAoCount;
			for(int i = 0; i < 6; i++) {
				boolean enabled = i < aoCount;
				tfOut[i].setVisible(enabled);
				tfDAC[i].setVisible(enabled);
				tfW[i].setVisible(enabled);
				tfSetW[i].setVisible(enabled);
				tfSetOut[i].setVisible(enabled);
				labels[i].setVisible(enabled);
				if(btnPlus[i] != null)
					btnPlus[i].setVisible(enabled);
				if(btnMinus[i] != null)
					btnMinus[i].setVisible(enabled);
			}

			for(int i = 0; i < aoCount; i++)
				updateRegister(tfOut[i], connection.hregs50xx[0 + i], 100, 2, false);
			int dacOffset = connection.actualAiNTC ?
					connection.actualAiCount * 4 :
					connection.actualAiCount * 3;
			for(int i = 0; i < aoCount; i++) {
				updateRegister(tfDAC[i], connection.iregs52xx[dacOffset + i],
						1, 0, false);
			}

			int calOffset = connection.actualAiNTC ?
					connection.actualAiCount * 5 :
					connection.actualAiCount * 3;
			for(int i = 0; i < aoCount; i++) {
				updateRegister(tfW[i], connection.hregsCal[calOffset + i], 1, 0,
					false);
			}
		}
	}


	/**
	 * Relay and FDO coils share one 12-slot view. Slots 0–9 are relays DO1–DO10 and read coils[i].
	 * Slots 10 and 11 are FDO1 and FDO2 and read coils[actualRelayCount + i]. For example, 4
	 * relays and 2 FDOs show slots 0–3 and 10–11, with the FDO coils at indexes 4 and 5.
	 */
	class DOutputsPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		/**
		 * Sets every relay and FDO coil to 1 in one pass, then refreshes this panel.
		 */
		ActionListener coilsOn = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if(connection != null) {
					synchronized (connection) {
						for(int i = 0; i < connection.actualRelayCount; i++)
							writeReg(connection.coils[i], 1, 0, 1);
						for(int i = 0; i < connection.actualFdoCount; i++) {
							writeReg(connection.coils[
							    connection.actualRelayCount + i], 1, 0, 1);
						}
						updateData();
					}
				}
			}
		};
		
		ActionListener coilsOff = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if(connection != null) {
					synchronized (connection) {
						for(int i = 0; i < connection.actualRelayCount; i++) {
							writeReg(connection.coils[i], 0, 0, 1);
						}
						for(int i = 0; i < connection.actualFdoCount; i++) {
							writeReg(connection.coils[
							    connection.actualRelayCount + i], 0, 0, 1);
						}
						updateData();
					}
				}
			}
		};

		JTextField tfCoils[] = createRegViews(12, 7);
		JButton btnOut[] = new JButton[12];
		JLabel lblOut[] = new JLabel[12];
		
		public DOutputsPanel() {
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder(
					I18n.str(52)));
			for(int i = 0; i < tfCoils.length; i++) {
				if(i < 10)
					lblOut[i] = new JLabel("DO" + (i + 1));
				else
					lblOut[i] = new JLabel("FDO" + (i + 1 - 10));
				add(lblOut[i], "al right, hidemode 3");
				add(tfCoils[i], "hidemode 3");
				JButton b = new JButton("1/0");
				if(i < 10)
					b.addActionListener(new DOAction(i));
				else
					b.addActionListener(new FDOAction(i - 10));
				add(b, "wrap, hidemode 3");
				btnOut[i] = b;
			}
			JPanel control = new JPanel(new MigLayout("", "", ""));
			JButton b = new JButton(I18n.str(53));
			b.addActionListener(coilsOn);
			control.add(b, "");
			b = new JButton(I18n.str(54));
			b.addActionListener(coilsOff);
			control.add(b, "");
			add(control, "span, al center");
		}

		public void updateData() {
			if(!isVisible())
				return;
			for(int i = 0; i < tfCoils.length; i++) {
				boolean enabled = i < connection.actualRelayCount ||
						(i >= 10 && i < 10 + connection.actualFdoCount);
				lblOut[i].setVisible(enabled);
				btnOut[i].setVisible(enabled);
				tfCoils[i].setVisible(enabled);
			}
			for(int i = 0; i < connection.actualRelayCount; i++)
				updateRegister(tfCoils[i], connection.coils[i], 1, 0, true);
			for(int i = 0; i < connection.actualFdoCount; i++) {
				updateRegister(tfCoils[10 + i], connection.coils[
				    connection.actualRelayCount + i], 1, 0, true);
			}
		}
	}

	/**
	 * FDO1 settings. The PWM value is stored right after the analog outputs in hregs50xx and
	 * accepts 0..100. The mode is hregs61xx[0]: combo index k writes k − 1, limited to 0..1. The
	 * output state is the first coil after the relays.
	 */
	class FDOPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		ActionListener write = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if(connection != null) {
					synchronized (connection) {
						writeRegFromTF(connection.hregs50xx[connection.actualAoCount],
								tfSetPWM, 1, 0, 100, null);
						writeReg(connection.hregs61xx[0],
								cbxSetMode.getSelectedIndex() - 1, 0, 1);
						cbxSetMode.setSelectedIndex(0);
						updateData();
					}
				}
			}
		};
		EnterHandler enter = new EnterHandler(write, null);

		JTextField tfMode = createRegView(7);
		JTextField tfDO = createRegView(7);
		JTextField tfPWM = createRegView(7);
		RegComboBox cbxSetMode = createRegCombo(FDO_CFG, enter);
		JTextField tfSetPWM = createRegEdit(4, write);

		protected JButton btnWrite = createButton(I18n.str(37), write);

		public FDOPanel() {
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder(
					I18n.str(57)));
			add(new JLabel(I18n.str(58)), "al right");
			add(tfMode, "");
			add(cbxSetMode, "wrap");
			add(new JLabel(I18n.str(59)), "al right");
			add(tfDO, "");
			JButton b = new JButton("1/0");
			b.addActionListener(new FDOAction(0));
			add(b, "wrap");
			add(new JLabel(I18n.str(60)), "al right");
			add(tfPWM, "");
			add(tfSetPWM, "wrap");
			add(btnWrite, "skip 1, span 2");
		}
		
		/**
		 * Maps mode v to FDO_CFG[v + 1]. Values outside the table are shown as a number.
		 */
		private String modeString(int m) {
			if((m = m + 1) >= 0 && m < FDO_CFG.length)
				return FDO_CFG[m];
			else
				return Integer.toString(m);
		}

		public void updateData() {
			if(!isVisible())
				return;
			updateRegister(tfPWM,
					connection.hregs50xx[connection.actualAoCount], 1, 0,
					false);
			updateRegister(tfDO, connection.coils[
			    connection.actualRelayCount], 1, 0, true);
			Register reg = connection.hregs61xx[0];
			updateRegisterText(tfMode, reg.isGood() ?
					modeString(reg.getValue()) : "-",
					reg.needWrite ? modeString(reg.writingValue()) : null);
		}
	}

	/**
	 * Toggles relay coil index from its last read value: 0 becomes 1 and any other value becomes
	 * 0. Being a direct inner class of MainFrame, its updateData() call refreshes the whole frame.
	 * That call takes the connection lock again, which Java monitors allow on the same thread.
	 */
	class DOAction implements ActionListener {
		final int index;
		
		public DOAction(int index) {
			this.index = index;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			if(connection != null) {
				synchronized (connection) {
					Register reg = connection.coils[index];
					int val = reg.getValue();
					writeReg(reg, val == 0 ? 1 : 0, 0, 1);
					updateData();
				}
			}
		}
	}

	/**
	 * Same toggle for FDO coil index, located after the relays at actualRelayCount + index.
	 */
	class FDOAction implements ActionListener {
		final int index;
		
		public FDOAction(int index) {
			this.index = index;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			if(connection != null) {
				synchronized (connection) {
					Register reg = connection.coils[
					    connection.actualRelayCount + index];
					int val = reg.getValue();
					writeReg(reg, val == 0 ? 1 : 0, 0, 1);
					updateData();
				}
			}
		}
	}

	/**
	 * Steps a pending entry by step, for example 1000 − 1 gives 999. It starts from the target's
	 * own text, or from the source field when the target does not hold a non-negative number. A
	 * starting value of 0 or no usable number leaves the field as it is. Results are clamped to
	 * 0..0xffff, and focus moves to the target so Enter writes it.
	 */
	class IncAction implements ActionListener {
		final JTextField src, tgt;
		final int step;
		
		IncAction(JTextField src, JTextField tgt, int step) {
			this.src = src;
			this.tgt = tgt;
			this.step = step;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			int val = Utils.StringToIntDef(tgt.getText(), -1);
			if(val < 0)
				val = Utils.StringToIntDef(src.getText(), -1);
			if(val > 0) {
				val += step;
				if(val < 0)
					val = 0;
				if(val > 0xffff)
					val = 0xffff;
				tgt.setText(Integer.toString(val));
			}
			tgt.requestFocusInWindow();
		}
	}

	@Override
	public void windowOpened(WindowEvent arg0) {
	}

	/**
	 * Stops the connection first, then switches the close operation to exit, which the frame
	 * applies after this handler returns. Finally, it stores whether the window was maximized
	 * under PROP_MAXIMIZE.
	 */
	@Override
	public void windowClosing(WindowEvent arg0) {
		closeConnection();
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		Main.props.saveBool(PROP_MAXIMIZE,
				getExtendedState() == JFrame.MAXIMIZED_BOTH);
	}

	@Override
	public void windowClosed(WindowEvent arg0) {
	}

	@Override
	public void windowIconified(WindowEvent arg0) {
	}

	@Override
	public void windowDeiconified(WindowEvent arg0) {
	}

	@Override
	public void windowActivated(WindowEvent arg0) {
	}

	@Override
	public void windowDeactivated(WindowEvent arg0) {
	}
}
