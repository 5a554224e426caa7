/*
 * Swing panel where the user picks one of four Modbus transports (serial RTU, TCP, RTU over TCP,
 * RTU over MQTT), edits the matching connection settings and stores them in Main.props.
 * Radio-button clicks, and edits to the text fields and editable combo boxes, all lead to the
 * update listener. It shows only the parameter panel for the chosen transport, re-runs isDataValid
 * and then calls the optional external listener. isDataValid is where the widgets are parsed into
 * the cached fields that the getters and getDescr return, so those values reflect the last
 * validation. initControls loads the stored settings and saveParams writes them back; the inUpdate
 * flag silences edit events while initControls fills the fields.
 */
package certa.vics.tool;

import com.fazecast.jSerialComm.SerialPort;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

public class CommSettingsPanel extends JPanel {
  private static final long serialVersionUID = 1L;
  
  /**
   * External callback, may be null; it is called with a null event after every update pass and
   * every setEnabled call.
   */
  private ActionListener listener;

  JPanel pnlModbusType;

  ButtonGroup rgModbusType;

  JRadioButton rbModbusRtu;

  JRadioButton rbModbusTcp;
  
  JRadioButton rbMbRtuOverTcp;

  JRadioButton rbMbRtuOverMqtt;
  
  
  boolean calibration;

  JPanel pnlRtuParams;

  JComboBox<String> cmbxComPort;

  JLabel lblComPortError;

  JComboBox<String> cmbxSpeed;

  JLabel lblSpeedError;

  JComboBox<String> cmbxStopBits;

  JComboBox<String> cmbxParity;

  JCheckBox chkInit;
  
  JPanel pnlTcpParams;

  JTextField tfTcpHost;

  JLabel lblTcpHostError;

  JTextField tfTcpPort;

  JLabel lblTcpPortError;
  
  JPanel pnlMqttParams;

  JTextField tfMqttHost;

  JLabel lblMqttHostError;

  JTextField tfMqttPort;

  JLabel lblMqttPortError;

  JTextField tfMqttClientID;

  JTextField tfMqttLogin;

  JTextField tfMqttPassword;
  
  JTextField tfMqttGateCID;

  JPanel pnlId;

  JTextField tfDevId;

  JLabel lblDevIdError;

  /**
   * Presets only: the speed combo is editable, so any typed value is accepted if isDataValid finds
   * it within 300..115200.
   */
  private static String[] SPEED = { "2400", "4800", "9600", "14400", "19200",
     "38400" };

  private static String[] STOP_BITS = { "1", "2" };

  /**
   * The selected index in this array is what isDataValid stores as parity, and getDescr maps it
   * back to the text through the same array.
   */
  private static String[] PARITY = { "NO", "ODD", "EVEN" };

  /**
   * Central refresh: sets which parameter panel is visible first, because isDataValid decides what
   * to check from that visibility, then notifies the external listener. TCP and RTU over TCP share
   * one panel.
   */
  ActionListener update = new ActionListener() {

    @Override
    public void actionPerformed(ActionEvent e) {
      pnlRtuParams.setVisible(rbModbusRtu.isSelected());
      pnlTcpParams.setVisible(rbModbusTcp.isSelected() || rbMbRtuOverTcp.isSelected());
      pnlMqttParams.setVisible(rbMbRtuOverMqtt.isSelected());
      isDataValid();
      if (listener != null)
        listener.actionPerformed(null);
    }
  };
  
  /**
   * When the init box is ticked, the current serial values and device id go to the properties
   * before being replaced with fixed values (38400, 2 stop bits, no parity, id 1), and the fields
   * are disabled. Unticking reloads the saved values, so the user's own settings come back.
   */
  ActionListener initChange = new ActionListener() {

    @Override
    public void actionPerformed(ActionEvent e) {
      boolean init = chkInit.isSelected();
      
      cmbxSpeed.setEnabled(!init);
      cmbxStopBits.setEnabled(!init);
      cmbxParity.setEnabled(!init);
      tfDevId.setEnabled(!init);
      
      if (init) {
        saveSerialParams();
        
        cmbxSpeed.setSelectedItem("38400");
        cmbxStopBits.setSelectedItem("2");
        cmbxParity.setSelectedItem(PARITY[0]);
        tfDevId.setText("1");
      }
      else {
        loadSerialParams();
      }
    }
  };

  /**
   * Attached to every text field and editable combo editor, so each keystroke runs update; skipped
   * while inUpdate is set so that bulk loading does not validate and notify once per field.
   */
  DocumentListener editCheck = new DocumentListener() {
    public void doUpdate() {
      if (inUpdate == false)
        update.actionPerformed(null);
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
      doUpdate();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
      doUpdate();
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
      doUpdate();
    }
  };

  /**
   * Property keys for Main.props; saveParams and initControls must use the same key for each
   * field.
   */
  static final String MODBUS_TYPE = "comm.modbusType";
  static final String PORT_NAME = "comm.portName";

  static final String PORT_SPEED = "comm.portSpeed";
  static final String PORT_STOP = "comm.stopBits";

  static final String PORT_PARITY = "comm.parity";
  static final String PORT_INIT = "comm.init";
  
  static final String TCP_HOST = "comm.tcpHost";
  static final String TCP_PORT = "comm.tcpPort";

  static final String MQTT_HOST = "comm.mqttHost";
  static final String MQTT_PORT = "comm.mqttPort";
  static final String MQTT_CID = "comm.mqttClientId";
  static final String MQTT_LOGIN = "comm.mqttLogin";
  static final String MQTT_PASSWORD = "comm.mqttPassword";
  static final String MQTT_GATECID = "comm.mqttGateCID";

  static final String DEVICE_ID = "comm.deviceId";

  /**
   * Values stored under MODBUS_TYPE; initControls treats any other stored number as RTU.
   */
  static final int MB_TYPE_RTU = 0;
  static final int MB_TYPE_TCP = 1;
  static final int MB_TYPE_RTU_OVER_TCP = 2;
  static final int MB_TYPE_RTU_OVER_MQTT = 3;

  /**
   * True only inside initControls, where it suppresses editCheck; the finally block there always
   * clears it.
   */
  boolean inUpdate;

  /**
   * Sentinel for getInt failures. Every range passed to getInt starts at 0 or above, so it can
   * never be a valid result.
   */
  static final int BAD_VALUE = Integer.MIN_VALUE;

  /**
   * The fields from here down are cached results of the last isDataValid call; the getters return
   * them without rereading the widgets.
   */
  int deviceId;

  String portName;

  int baudRate;

  int stopBits;

  int parity;
  
  String tcpHostName;

  int tcpPort;
  
  String mqttHostName;

  int mqttPort;

  String mqttClientID;

  String mqttLogin;
  
  String mqttPassword;

  String mqttGateCID;
  

  /**
   * Rebuilds the port list from the serial ports jSerialComm reports, keeping whatever the user
   * had typed.
   */
  void updatePortsList() {
    String txt = getEditComboText(cmbxComPort);

    // поиск COM портов
    SerialPort[] ports = SerialPort.getCommPorts();

    String[] items = new String[ports.length];
    for (int i = 0; i < items.length; i++) {
      items[i] = ports[i].getSystemPortName();
    }

    cmbxComPort.setModel(new DefaultComboBoxModel<String>(items));

    // Restores the earlier text; because the combo is editable, it stays in the editor even if
    // that port is no longer in the list.
    cmbxComPort.setSelectedItem(txt);
  }

  public CommSettingsPanel() {
    // The second argument asks for a double-buffered panel.
    super(new MigLayout("insets 0", "", ""), true);

    pnlModbusType = new JPanel(new MigLayout("", "[]20[]20[]20[]", ""));
    pnlModbusType.setBorder(BorderFactory.createTitledBorder("MODBUS"));

    rgModbusType = new ButtonGroup();
    rbModbusRtu = new JRadioButton("RTU");
    rbModbusTcp = new JRadioButton("TCP");
    rbMbRtuOverTcp = new JRadioButton("RTU over TCP");
    rbMbRtuOverMqtt = new JRadioButton("RTU over MQTT");
    
    rgModbusType.add(rbModbusRtu);
    rgModbusType.add(rbModbusTcp);
    rgModbusType.add(rbMbRtuOverTcp);
    rgModbusType.add(rbMbRtuOverMqtt);
    
    pnlModbusType.add(rbModbusRtu);
    pnlModbusType.add(rbModbusTcp);
    pnlModbusType.add(rbMbRtuOverTcp);
    pnlModbusType.add(rbMbRtuOverMqtt);

    // All four buttons share one listener, and the ButtonGroup keeps at most one of them selected.
    rbModbusRtu.addActionListener(update);
    rbModbusTcp.addActionListener(update);
    rbMbRtuOverTcp.addActionListener(update);
    rbMbRtuOverMqtt.addActionListener(update);

    pnlRtuParams = new JPanel(new MigLayout("", "[align right][]", ""));
    pnlRtuParams.setBorder(BorderFactory
        .createTitledBorder(I18n.str(134)));

    cmbxComPort = new JComboBox<String>();
    // Editable so a port not found by updatePortsList can still be typed; the editor's document is
    // watched so typing revalidates.
    cmbxComPort.setEditable(true);
    ((JTextComponent)cmbxComPort.getEditor().getEditorComponent()).getDocument().addDocumentListener(editCheck);
    

    lblComPortError = new ErrorLabel(I18n.str(135));

    cmbxSpeed = new JComboBox<String>(new DefaultComboBoxModel<String>(SPEED));
    cmbxSpeed.setEditable(true);
    ((JTextComponent)cmbxSpeed.getEditor().getEditorComponent()).getDocument().addDocumentListener(editCheck);
    
    lblSpeedError = new ErrorLabel(I18n.str(136));

    cmbxStopBits = new JComboBox<String>(new DefaultComboBoxModel<String>(
        STOP_BITS));

    cmbxParity = new JComboBox<String>(new DefaultComboBoxModel<String>(PARITY));

    // skip 1 puts the error label in the field column, and hidemode 3 removes it from the layout
    // while it is hidden.
    pnlRtuParams.add(lblComPortError, "skip 1, align left, hidemode 3, wrap");
    pnlRtuParams.add(new JLabel(I18n.str(137)), "");
    pnlRtuParams.add(cmbxComPort, "wrap");

    pnlRtuParams.add(new JLabel(I18n.str(138)), "");
    pnlRtuParams.add(cmbxSpeed, "wrap");
    pnlRtuParams.add(lblSpeedError, "skip 1, align left, hidemode 3, wrap");

    pnlRtuParams.add(new JLabel(I18n.str(139)), "");
    pnlRtuParams.add(cmbxStopBits, "wrap");

    pnlRtuParams.add(new JLabel(I18n.str(140)), "");
    pnlRtuParams.add(cmbxParity, "wrap");

    
    pnlTcpParams = new JPanel(new MigLayout("", "[align right][]", ""));
    pnlTcpParams.setBorder(BorderFactory
        .createTitledBorder(I18n.str(141)));

    tfTcpHost = new JTextField(20);
    tfTcpHost.getDocument().addDocumentListener(editCheck);
    lblTcpHostError = new ErrorLabel(I18n.str(142));

    tfTcpPort = new JTextField(8);
    tfTcpPort.getDocument().addDocumentListener(editCheck);
    lblTcpPortError = new ErrorLabel(I18n.str(143));

    pnlTcpParams.add(lblTcpHostError, "skip 1, align left, hidemode 3, wrap");
    pnlTcpParams.add(new JLabel(I18n.str(144)), "");
    pnlTcpParams.add(tfTcpHost, "wrap");

    pnlTcpParams.add(lblTcpPortError, "skip 1, align left, hidemode 3, wrap");
    pnlTcpParams.add(new JLabel(I18n.str(145)), "");
    pnlTcpParams.add(tfTcpPort, "");

    pnlMqttParams = new JPanel(new MigLayout("", "[align right][]", ""));
    pnlMqttParams.setBorder(BorderFactory
        .createTitledBorder(I18n.str(146)));

    tfMqttHost = new JTextField(20);
    tfMqttHost.getDocument().addDocumentListener(editCheck);
    lblMqttHostError = new ErrorLabel(I18n.str(147));

    tfMqttPort = new JTextField(8);
    tfMqttPort.getDocument().addDocumentListener(editCheck);
    lblMqttPortError = new ErrorLabel(I18n.str(143));
    
    tfMqttClientID = new JTextField(12);
    tfMqttClientID.getDocument().addDocumentListener(editCheck);
    
    tfMqttLogin = new JTextField(12);
    tfMqttLogin.getDocument().addDocumentListener(editCheck);
    
    tfMqttPassword = new JTextField(12);
    tfMqttPassword.getDocument().addDocumentListener(editCheck);
    
    tfMqttGateCID = new JTextField(12);
    tfMqttGateCID.getDocument().addDocumentListener(editCheck);

    pnlMqttParams.add(lblMqttHostError, "skip 1, align left, hidemode 3, wrap");
    pnlMqttParams.add(new JLabel(I18n.str(148)), "");
    pnlMqttParams.add(tfMqttHost, "wrap");

    pnlMqttParams.add(lblMqttPortError, "skip 1, align left, hidemode 3, wrap");
    pnlMqttParams.add(new JLabel(I18n.str(145)), "");
    pnlMqttParams.add(tfMqttPort, "wrap");
    
    pnlMqttParams.add(new JLabel("Client ID:"), "");
    pnlMqttParams.add(tfMqttClientID, "wrap");

    pnlMqttParams.add(new JLabel("Login:"), "");
    pnlMqttParams.add(tfMqttLogin, "wrap");

    pnlMqttParams.add(new JLabel("Password:"), "");
    pnlMqttParams.add(tfMqttPassword, "wrap");

    pnlMqttParams.add(new JLabel("GSM Gate CID:"), "");
    pnlMqttParams.add(tfMqttGateCID, "");

    
    pnlId = new JPanel(new MigLayout("", "", ""));

    chkInit = new JCheckBox(I18n.str(149));
    chkInit.addActionListener(initChange);
    pnlId.add(chkInit, "span 2, wrap");
    
    tfDevId = new JTextField(5);
    tfDevId.getDocument().addDocumentListener(editCheck);
    lblDevIdError = new ErrorLabel(I18n.str(150));
    pnlId.add(lblDevIdError, "span, alignx center, hidemode 3, wrap");
    
    pnlId.add(new JLabel(I18n.str(151)), "");
    pnlId.add(tfDevId, "wrap");

    add(pnlModbusType, "grow, span");
    // hidemode 3 lets a hidden transport panel take no space, so only the selected transport's
    // panel fills the area.
    add(pnlRtuParams, "grow, span, newline, hidemode 3");
    add(pnlTcpParams, "grow, span, newline, hidemode 3");
    add(pnlMqttParams, "grow, span, newline, hidemode 3");
    add(pnlId, "span, alignx center, newline, hidemode 3");
  }

  /**
   * Built from the cached fields, so it reflects the last isDataValid call. Example: port COM3
   * with 9600 baud, parity index 2 and 2 stop bits gives "COM3 (9600-8-EVEN-2)". Before any radio
   * button is selected it returns "?".
   */
  public String getDescr() {
    if (isRtu()) {
      return getPortName() + " (" + getBaudRate()
          + "-8-" + PARITY[getParity()] + "-" + getStopBits() + ")";
    } else if (isTcp()) {
      return getTcpHost() + ":" + getTcpPort() + " (TCP)";      
    } else if (isRtuOverTcp()) {
      return getTcpHost() + ":" + getTcpPort() + " (RTU over TCP)";
    } else if (isRtuOverMqtt()) {
      return getMqttHost() + ":" + getMqttPort() + " Gate " + getMqttGateCID() + " (RTU over MQTT)";
    } else {
      return "?";
    }
  }

  public void setListener(ActionListener listener) {
    this.listener = listener;
  }

  /**
   * Changes only the direct children of the panel, which is enough here because each sub-panel
   * holds its widgets directly.
   */
  void setPanelEnabled(JPanel pnl, boolean enable) {
    Component[] cc = pnl.getComponents();

    for (Component c : cc)
      c.setEnabled(enable);
    pnl.setEnabled(enable);
  }

  /**
   * Enables or disables every sub-panel in one step, then notifies the listener so the caller can
   * react to the new state.
   */
  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);

    setPanelEnabled(pnlModbusType, enabled);
    setPanelEnabled(pnlTcpParams, enabled);
    setPanelEnabled(pnlRtuParams, enabled);
    setPanelEnabled(pnlMqttParams, enabled);
    setPanelEnabled(pnlId, enabled);
    // The init box keeps its fixed values locked.
    boolean editable = enabled && !chkInit.isSelected();
    cmbxSpeed.setEnabled(editable);
    cmbxStopBits.setEnabled(editable);
    cmbxParity.setEnabled(editable);
    tfDevId.setEnabled(editable);

    if (listener != null)
      listener.actionPerformed(null);
  }
  
  /**
   * The defaults match the fixed init values, so a first run without stored properties shows the
   * same serial settings as init mode; the device id defaults to empty, which fails validation.
   */
  private void loadSerialParams() {
    cmbxSpeed.setSelectedItem(Main.props.getString(PORT_SPEED, "38400"));
    cmbxStopBits.setSelectedItem(Main.props.getString(PORT_STOP, "2"));
    cmbxParity.setSelectedItem(Main.props.getString(PORT_PARITY, PARITY[0]));
    tfDevId.setText(Main.props.getString(DEVICE_ID, ""));
  }
  
  /**
   * Speed is read from the combo's editor because a typed speed may not be in the list; stop bits
   * and parity are not editable, so their selected item is used.
   */
  private void saveSerialParams() {
    Main.props.saveString(PORT_SPEED, getEditComboText(cmbxSpeed));
    Main.props.saveString(PORT_STOP, (String) cmbxStopBits.getSelectedItem());
    Main.props.saveString(PORT_PARITY, (String) cmbxParity.getSelectedItem());
    Main.props.saveString(DEVICE_ID, tfDevId.getText());
  }

  /**
   * Fills every widget from the properties with edit events silenced; doClick still runs update
   * directly, so panel visibility is correct before the final validation.
   */
  public void initControls() {
    inUpdate = true;

    try {
      cmbxComPort.requestFocusInWindow();

      // Missing or unknown stored types fall through to RTU.
      int modbusType = Main.props.getInt(MODBUS_TYPE, 0);
      if (modbusType == MB_TYPE_TCP)
        rbModbusTcp.doClick();
      else if (modbusType == MB_TYPE_RTU_OVER_TCP)
        rbMbRtuOverTcp.doClick();
      else if (modbusType == MB_TYPE_RTU_OVER_MQTT)
        rbMbRtuOverMqtt.doClick();
      else
        rbModbusRtu.doClick();
      
      // Runs after the transport is chosen but before the combos are filled, so the update pass
      // from doClick sees stale fields; the final isDataValid call corrects that.
      cmbxComPort.setSelectedItem(Main.props.getString(PORT_NAME, ""));
      
      loadSerialParams();      
      // initChange is called by hand because setSelected does not fire action listeners; in init
      // mode it saves the values just loaded back to the same keys before forcing the fixed ones.
      chkInit.setSelected(Main.props.getBool(PORT_INIT, true));
      initChange.actionPerformed(null);

      tfTcpHost.setText(Main.props.getString(TCP_HOST, ""));
      tfTcpPort.setText(Main.props.getString(TCP_PORT, ""));

      tfMqttHost.setText(Main.props.getString(MQTT_HOST, ""));
      tfMqttPort.setText(Main.props.getString(MQTT_PORT, ""));
      tfMqttClientID.setText(Main.props.getString(MQTT_CID, ""));
      tfMqttLogin.setText(Main.props.getString(MQTT_LOGIN, ""));
      tfMqttPassword.setText(Main.props.getString(MQTT_PASSWORD, ""));
      tfMqttGateCID.setText(Main.props.getString(MQTT_GATECID, ""));


      tfDevId.requestFocusInWindow();
    } finally {
      // In finally so that an exception while loading cannot leave editCheck muted for good.
      inUpdate = false;
    }

    // Runs outside the silenced block so the error labels and cached fields match the loaded
    // values; unlike update, it does not notify the listener.
    isDataValid();
  }

  /**
   * Reads the editor text rather than the selected item because typing in an editable combo may
   * not have been committed to the selection yet.
   */
  String getEditComboText(JComboBox<String> cmbx) {
    JTextComponent tf = (JTextComponent) cmbx.getEditor().getEditorComponent();
    return tf.getText();
  }

  /**
   * Writes the raw widget text without validating it, so invalid input is stored as typed.
   */
  public void saveParams() {
    int modbusType = MB_TYPE_RTU;
    if (rbModbusTcp.isSelected())
      modbusType = MB_TYPE_TCP;
    else if (rbMbRtuOverTcp.isSelected())
      modbusType = MB_TYPE_RTU_OVER_TCP;
    else if (rbMbRtuOverMqtt.isSelected())
      modbusType = MB_TYPE_RTU_OVER_MQTT;
    
    Main.props.saveInt(MODBUS_TYPE, modbusType);
    Main.props.saveString(PORT_NAME, getEditComboText(cmbxComPort));

    boolean init = chkInit.isSelected();

    // In init mode the widgets hold the forced values, and the user's own serial settings were
    // already saved when the box was ticked, so they are not overwritten here.
    if (init == false) {
      saveSerialParams();
    }
    
    Main.props.saveBool(PORT_INIT, init);

    Main.props.saveString(TCP_HOST, tfTcpHost.getText());
    Main.props.saveString(TCP_PORT, tfTcpPort.getText());

    Main.props.saveString(MQTT_HOST, tfMqttHost.getText());
    Main.props.saveString(MQTT_PORT, tfMqttPort.getText());
    Main.props.saveString(MQTT_CID, tfMqttClientID.getText());
    Main.props.saveString(MQTT_LOGIN, tfMqttLogin.getText());
    Main.props.saveString(MQTT_PASSWORD, tfMqttPassword.getText());
    Main.props.saveString(MQTT_GATECID, tfMqttGateCID.getText());

  }

  /**
   * Parses s and checks it against the inclusive range range_a..range_b, showing the given error
   * label on failure. Example: "70000" with 1..65535 parses but is out of range, so it returns
   * BAD_VALUE and shows the label; "abc" fails to parse and ends the same way.
   */
  int getInt(String s, int range_a, int range_b, JLabel error) {
    int res;
    try {
      res = Integer.parseInt(s);
    } catch (NumberFormatException e) {
      res = BAD_VALUE;
    }

    if (res < range_a || res > range_b)
      res = BAD_VALUE;

    error.setVisible(res == BAD_VALUE);

    return res;
  }

  /**
   * Validates only the panel for the selected transport, plus the device id, which is checked for
   * every transport. Each check updates its own error label even after an earlier one has failed.
   */
  public boolean isDataValid() {
    boolean correct = true;

    if (rbModbusRtu.isSelected()) {
      // параметры RTU
      portName = getEditComboText(cmbxComPort);

      if (Utils.strEmpty(portName)) {
        correct = false;
        lblComPortError.setVisible(true);
      } else {
        lblComPortError.setVisible(false);
      }

      baudRate = getInt(getEditComboText(cmbxSpeed), 300, 115200, lblSpeedError);
      // getInt runs before this line, so its label is updated even when correct is already false.
      correct = correct && baudRate != BAD_VALUE;
      // Index 0 in the stop-bits list is "1", so index plus one gives the number: "2" becomes 2.
      stopBits = cmbxStopBits.getSelectedIndex() + 1;
      parity = cmbxParity.getSelectedIndex();
    }

    // Keyed on panel visibility, which update sets for both TCP and RTU over TCP, so this only
    // holds after update has run for the current selection.
    if (pnlTcpParams.isVisible()) {
      // параметры TCP и RTU over TCP
      tcpHostName = tfTcpHost.getText();

      if (Utils.strEmpty(tcpHostName)) {
        correct = false;
        lblTcpHostError.setVisible(true);
      } else {
        lblTcpHostError.setVisible(false);
      }

      tcpPort = getInt(tfTcpPort.getText(), 1, 65535, lblTcpPortError);
      correct = correct && tcpPort != BAD_VALUE;      
    }
    
    if (pnlMqttParams.isVisible()) {
      // параметры RTU over MQTT
      mqttHostName = tfMqttHost.getText();

      if (Utils.strEmpty(mqttHostName)) {
        correct = false;
        lblMqttHostError.setVisible(true);
      } else {
        lblMqttHostError.setVisible(false);
      }

      mqttPort = getInt(tfMqttPort.getText(), 1, 65535, lblMqttPortError);
      correct = correct && mqttPort != BAD_VALUE;

      // These MQTT fields are copied without any check, so empty values count as valid.
      mqttClientID = tfMqttClientID.getText();
      mqttLogin = tfMqttLogin.getText();
      mqttPassword = tfMqttPassword.getText();
      mqttGateCID = tfMqttGateCID.getText();
    }

    // Accepts 0..255; for example "256" or an empty field gives BAD_VALUE and shows lblDevIdError.
    deviceId = getInt(tfDevId.getText(), 0, 255, lblDevIdError);
    correct = correct && deviceId != BAD_VALUE;

    return correct;
  }

  public boolean isRtu() {
    return rbModbusRtu.isSelected();
  }

  public boolean isTcp() {
    return rbModbusTcp.isSelected();
  }

  public boolean isRtuOverTcp() {
    return rbMbRtuOverTcp.isSelected();
  }
  
  public boolean isRtuOverMqtt() {
    return rbMbRtuOverMqtt.isSelected();
  }
  
  

  /**
   * Getters below return values cached by the last isDataValid call; fields of a transport that
   * was never validated stay at their defaults, 0 or null.
   */
  public int getDeviceId() {
    return deviceId;
  }

  public String getPortName() {
    return portName;
  }

  public int getBaudRate() {
    return baudRate;
  }

  public int getStopBits() {
    return stopBits;
  }

  public int getParity() {
    return parity;
  }

  public String getTcpHost() {
    return tcpHostName;
  }

  public int getTcpPort() {
    return tcpPort;
  }

  public String getMqttHost() {
    return mqttHostName;
  }

  public int getMqttPort() {
    return mqttPort;
  }

  public String getMqttClientId() {
    return mqttClientID;
  }

  public String getMqttLogin() {
    return mqttLogin;
  }
  
  public String getMqttPassword() {
    return mqttPassword;
  }
  
  public String getMqttGateCID() {
    return mqttGateCID;
  }
  
  
}
