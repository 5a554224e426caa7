/*
 * Starts the whole program once in this JVM, then drives its MainFrame and dialogs from the test
 * thread through the Swing event thread. The device is a StandInController reached over Modbus
 * TCP, RTU over TCP, a serial pty pair made by socat, and an MQTT gate behind a mosquitto broker.
 * Helpers poll conditions on the event thread for up to 15 s, find components by type and answer
 * option panes. After each test the @After method disconnects and waits for the intro page, so all
 * tests share one frame and one device.
 */
package certa.vics.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.LocalTime;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import certa.vics.stub.StandInController;

/**
 * Runs the program as Main starts it and drives its window against the stand-in controller.
 */
public class MainFrameTest {
    /**
     * Shared by all tests; the frame is built once by Main in startProgram.
     */
    static MainFrame frame;
    static StandInController device;
    static int tcpPort;
    static int rtuTcpPort;

    @BeforeClass
    public static void startProgram() throws Exception {
        // Main reads its arguments from this field, so it is set to empty before Main runs.
        Main.params = new String[0];
        SwingUtilities.invokeAndWait(new Main());
        frame = Main.frameInstance();
        device = new StandInController(false);
        tcpPort = freePort();
        rtuTcpPort = freePort();
        // One server speaks plain Modbus TCP and the other RTU framing over TCP; tests choose one
        // by port.
        device.startTcp(tcpPort, false, 1);
        device.startTcp(rtuTcpPort, true, 1);
    }

    @AfterClass
    public static void stopDevice() throws Exception {
        device.close();
    }

    @After
    public void disconnect() throws Exception {
        // Disconnect is clicked only when a connection exists, but the wait for the intro page
        // runs in every case.
        if (onEdt(() -> frame.connection != null)) {
            SwingUtilities.invokeAndWait(() -> frame.btnDisconnect.doClick());
        }
        waitFor("intro page", () -> frame.connection == null && frame.pnlIntro.isShowing());
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Runs the callable on the event thread and returns its result; an exception from it comes
     * back out of task.get.
     */
    static <T> T onEdt(Callable<T> c) throws Exception {
        FutureTask<T> task = new FutureTask<T>(c);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    /**
     * Checks every 50 ms on the event thread, so Swing state is read on the thread that owns it,
     * and fails the test after 15 s.
     */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!onEdt(condition)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /**
     * Gives the first showing window of the type, or null.
     */
    static Window visibleWindow(Class<?> type) {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && type.isInstance(w)) {
                return w;
            }
        }
        return null;
    }

    static Window waitForWindow(Class<?> type) throws Exception {
        waitFor(type.getSimpleName(), () -> visibleWindow(type) != null);
        return onEdt(() -> visibleWindow(type));
    }

    /**
     * Depth-first search in component order; the first match wins.
     */
    @SuppressWarnings("unchecked")
    static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return (T) child;
            }
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for an option pane, answers it and gives back its message. */
    static String answer(Object input, Object value) throws Exception {
        // First waits until any showing window contains an option pane.
        waitFor("option pane", () -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof Container && find((Container) w, JOptionPane.class) != null) {
                    return true;
                }
            }
            return false;
        });
        return onEdt(() -> {
            for (Window w : Window.getWindows()) {
                JOptionPane pane = w.isShowing() ? find((Container) w, JOptionPane.class) : null;
                if (pane != null) {
                    if (input != null) {
                        // An Integer input picks that index from the pane's selection values; any
                        // other input is used as it is.
                        pane.setInputValue(input instanceof Integer ? pane.getSelectionValues()[(Integer) input] : input);
                    }
                    // Setting the value ends the pane's modal wait with that answer.
                    pane.setValue(value);
                    return pane.getMessage().toString();
                }
            }
            return null;
        });
    }

    static ConnectDialog openConnectDialog() throws Exception {
        // invokeLater because the action shows a modal dialog, which would block an invokeAndWait.
        SwingUtilities.invokeLater(() -> frame.connect.actionPerformed(null));
        return (ConnectDialog) waitForWindow(ConnectDialog.class);
    }

    /**
     * Only checks the box; clicking it again would uncheck it.
     */
    static void initBox(CommSettingsPanel p) {
        if (!p.chkInit.isSelected()) {
            p.chkInit.doClick();
        }
    }

    static void connectTcp(int port, boolean rtuOverTcp) throws Exception {
        ConnectDialog dialog = openConnectDialog();
        SwingUtilities.invokeAndWait(() -> {
            CommSettingsPanel p = dialog.pnlComm;
            (rtuOverTcp ? p.rbMbRtuOverTcp : p.rbModbusTcp).doClick();
            p.tfTcpHost.setText("localhost");
            p.tfTcpPort.setText(Integer.toString(port));
            initBox(p);
            dialog.btnOk.doClick();
        });
        waitForModel();
    }

    static void waitForModel() throws Exception {
        // The model label and the work page show that the first poll has reached the frame.
        waitFor("device shown", () -> frame.lblModel.getText().contains("SIM-CTRL") && frame.pnlWorkContent.isShowing());
    }

    @Test
    public void startShowsIntroPageAndNotConnected() throws Exception {
        assertTrue(onEdt(() -> frame.isShowing() && frame.pnlIntro.isShowing() && frame.btnConnect.isEnabled()
                && !frame.btnDisconnect.isEnabled() && frame.lblStatusNotConnected.isShowing()));
        // The status text is checked in the program's default language.
        assertEquals("Не підключено", frame.lblStatusNotConnected.getText());
    }

    @Test
    public void fatalStartErrorWritesCrashLogAndExitsWithOne() throws Exception {
        // The child JVM runs in a temporary directory whose properties ask for language xx; the
        // missing language file must make it write crash.log there and exit with code 1.
        File dir = Files.createTempDirectory("vicstool").toFile();
        Files.write(new File(dir, "vicstool.properties").toPath(), "language=xx\n".getBytes());
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), Main.class.getName()).directory(dir)
                .redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, p.exitValue());
        String log = new String(Files.readAllBytes(new File(dir, "crash.log").toPath()), "UTF-8");
        assertTrue(log, log.contains("Cannot load file: xx/main.lang"));
    }

    @Test
    public void connectDialogValidatesFieldsAndRemembersThem() throws Exception {
        ConnectDialog dialog = openConnectDialog();
        CommSettingsPanel p = dialog.pnlComm;
        SwingUtilities.invokeAndWait(() -> {
            p.rbModbusRtu.doClick();
            assertTrue(p.pnlRtuParams.isVisible() && !p.pnlTcpParams.isVisible());
            // An empty port and a nonnumeric speed must show an error and disable OK.
            p.cmbxComPort.setSelectedItem("");
            ((javax.swing.JTextField) p.cmbxSpeed.getEditor().getEditorComponent()).setText("x");
            assertTrue(p.lblComPortError.isVisible() && !dialog.btnOk.isEnabled());
            p.rbModbusTcp.doClick();
            assertTrue(p.pnlTcpParams.isVisible() && !p.pnlRtuParams.isVisible());
            p.tfTcpHost.setText("");
            // Port 70000 is out of range, and with the host empty both TCP errors must show.
            p.tfTcpPort.setText("70000");
            assertTrue(p.lblTcpHostError.isVisible() && p.lblTcpPortError.isVisible());
            // The box is checked and then unchecked so that the device id field can be edited.
            initBox(p);
            p.chkInit.doClick();
            // Device id 256 is out of range.
            p.tfDevId.setText("256");
            assertTrue(p.lblDevIdError.isVisible());
            p.tfTcpHost.setText("localhost");
            p.tfTcpPort.setText(Integer.toString(tcpPort));
            p.tfDevId.setText("1");
            assertTrue(dialog.btnOk.isEnabled());
            // the init box forces 38400-2-NO, id 1 and gives the user's values back when cleared
            p.cmbxParity.setSelectedItem("EVEN");
            p.chkInit.doClick();
            assertEquals("NO", p.cmbxParity.getSelectedItem());
            p.chkInit.doClick();
            assertEquals("EVEN", p.cmbxParity.getSelectedItem());
            // Escape closes the dialog without connecting.
            dialog.getRootPane().getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0))
                    .actionPerformed(null);
        });
        waitFor("dialog closed", () -> !dialog.isShowing());
        assertTrue(onEdt(() -> frame.connection == null));

        // A real connection stores the settings, and the next opening of the dialog checks that
        // they are remembered.
        openConnectDialog();
        SwingUtilities.invokeAndWait(() -> {
            p.rbModbusTcp.doClick();
            p.tfTcpHost.setText("localhost");
            p.tfTcpPort.setText(Integer.toString(tcpPort));
            initBox(p);
            p.chkInit.doClick();
            p.tfDevId.setText("1");
            dialog.btnOk.doClick();
        });
        waitForModel();
        disconnect();

        openConnectDialog();
        SwingUtilities.invokeAndWait(() -> {
            assertTrue(p.rbModbusTcp.isSelected() && !p.chkInit.isSelected());
            assertEquals(Integer.toString(tcpPort), p.tfTcpPort.getText());
            assertEquals("1", p.tfDevId.getText());
            // Closing the window also cancels without connecting.
            dialog.windowClosing(null);
        });
        waitFor("dialog closed", () -> !dialog.isShowing() && frame.connection == null);
    }

    @Test
    public void tcpPollingShowsTheDevice() throws Exception {
        connectTcp(tcpPort, false);
        // The battery text and a nonzero request count show that polling runs and reaches the
        // labels.
        waitFor("status figures", () -> frame.lblBattery.getText().equals("3.05 V ")
                && Integer.parseInt(frame.lblStatusRequests.getText().trim()) > 0);
        SwingUtilities.invokeAndWait(() -> {
            assertTrue(frame.lblModel.getText().contains("SIM-BASE"));
            assertTrue(frame.lblVersion.getText().contains("v1.2") && frame.lblVersion.getText().contains("BASE v1.0"));
            assertTrue(frame.lblProgName.getText().contains("DEMO-PRG"));
            assertEquals("41.5 °C", frame.lblCpuTemp.getText());
            assertTrue(frame.lblVxCycle.isVisible() && frame.btnShowMenu.isVisible() && !frame.lblModeCalibr.isVisible());
            assertEquals("2222", frame.pnlPasswords.tfPwd[1].getText());
            assertEquals("100000", frame.pnlCounter.tfCounter[0].getText());
            assertEquals("-5.0", frame.pnlAnalogInPt.tfTempPt[3].getText());
            assertEquals("-1.0", frame.pnlAnalogTempShift.tfdT[1].getText());
            assertEquals("1a", frame.pnlEthernetParams.tfMAC[1].getText());
            assertEquals("38400", frame.pnlNetParams1.tfNetSpeed.getText());
            assertEquals("0...10 V", frame.pnlAnalogInConfig.tfType[2].getText());
            assertEquals("2.50", frame.pnlAnalogOut.tfOut[0].getText());
            assertTrue(frame.pnlNetParams2.isVisible() && !frame.pnlNetParams3.isVisible());
        });
    }

    @Test
    public void panelWritesReachTheDevice() throws Exception {
        connectTcp(tcpPort, false);
        // Any hour other than the current one; the modulo keeps it in 0..23.
        int hour = (LocalTime.now().getHour() + 5) % 24;
        SwingUtilities.invokeAndWait(() -> {
            frame.pnlPasswords.tfSetPwd[2].setText("4321");
            frame.pnlPasswords.btnWrite.doClick();
            frame.pnlCounter.tfSetCounter[1].setText("70000");
            frame.pnlCounter.writeData.actionPerformed(null);
            frame.pnlEthernetParams.tfSetMAC[5].setText("ff");
            frame.pnlEthernetParams.btnWrite.doClick();
            frame.pnlAnalogTempShift.tfSetdT[0].setText("-2.5");
            frame.pnlAnalogTempShift.writeData.actionPerformed(null);
            frame.pnlNetParams2.cbxSetNetSpeed.setSelectedIndex(4);
            frame.pnlNetParams2.btnWrite.doClick();
            frame.pnlDigitalOut.btnOut[1].doClick();
            frame.pnlClockParams.tfSetHour.setText(Integer.toString(hour));
            frame.pnlClockParams.tfSetSecond.setText("0");
            frame.pnlClockParams.btnWrite.doClick();
        });
        // the clock goes out last, its seconds register alone
        waitFor("writes", () -> device.holdingValue(6502) == 4321 && device.coil(1) && device.input(6602) == hour);
        // Each write must have reached its register on the device.
        assertEquals(1, (int) device.holdingValue(5005));
        assertEquals(4464, (int) device.holdingValue(5006));
        assertEquals(255, (int) device.holdingValue(6417));
        assertEquals(3, (int) device.holdingValue(6305));
        assertEquals(hour, (int) device.input(6602));
        // After the next polls, the values read back must appear in the panels.
        waitFor("read back", () -> frame.pnlAnalogTempShift.tfdT[0].getText().equals("-2.5")
                && frame.pnlCounter.tfCounter[1].getText().equals("70000")
                && frame.pnlPasswords.tfPwd[2].getText().equals("4321"));
    }

    @Test
    public void rtuOverTcpPolls() throws Exception {
        connectTcp(rtuTcpPort, true);
        // The port label ends with the RTU-over-TCP mark.
        assertTrue(frame.lblStatusPort.getText().endsWith("(RTU over TCP)"));
    }

    @Test
    public void serialRtuPollsThroughAPtyPair() throws Exception {
        // socat links two ptys; the device opens one end and the program opens the other as its
        // serial port.
        File dir = Files.createTempDirectory("pty").toFile();
        String devicePath = dir + "/device", toolPath = dir + "/tool";
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + devicePath,
                "pty,raw,echo=0,link=" + toolPath).start();
        StandInController serialDevice = new StandInController(false);
        try {
            waitFor("pty pair", () -> new File(devicePath).exists() && new File(toolPath).exists());
            serialDevice.startSerial(devicePath, 1);
            ConnectDialog dialog = openConnectDialog();
            SwingUtilities.invokeAndWait(() -> {
                CommSettingsPanel p = dialog.pnlComm;
                p.rbModbusRtu.doClick();
                p.cmbxComPort.setSelectedItem(toolPath);
                initBox(p);
                dialog.btnOk.doClick();
            });
            waitForModel();
            // The port label shows the init-box settings 38400-8-NO-2.
            assertEquals(toolPath + " (38400-8-NO-2)", frame.lblStatusPort.getText());
            disconnect();
        } finally {
            serialDevice.close();
            socat.destroy();
        }
    }

    @Test
    public void rtuOverMqttPollsAndWritesThroughTheGate() throws Exception {
        int brokerPort = freePort();
        Process broker = new ProcessBuilder("mosquitto", "-p", Integer.toString(brokerPort)).start();
        StandInController gateDevice = new StandInController(false);
        try {
            // Waits until the broker accepts TCP connections.
            waitFor("broker", () -> {
                try (Socket s = new Socket("localhost", brokerPort)) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            });
            int rtuPort = freePort();
            gateDevice.startTcp(rtuPort, true, 1);
            // The gate is started with the same CID that the connect dialog gets below.
            gateDevice.startGate("localhost:" + brokerPort, "GATE7", rtuPort);
            ConnectDialog dialog = openConnectDialog();
            SwingUtilities.invokeAndWait(() -> {
                CommSettingsPanel p = dialog.pnlComm;
                p.rbMbRtuOverMqtt.doClick();
                p.tfMqttHost.setText("localhost");
                p.tfMqttPort.setText(Integer.toString(brokerPort));
                p.tfMqttClientID.setText("");
                p.tfMqttLogin.setText("");
                p.tfMqttGateCID.setText("GATE7");
                initBox(p);
                dialog.btnOk.doClick();
            });
            waitForModel();
            SwingUtilities.invokeAndWait(() -> {
                frame.pnlPasswords.tfSetPwd[0].setText("77");
                frame.pnlPasswords.btnWrite.doClick();
            });
            // The password write must reach the device by way of the broker and the gate.
            waitFor("write over MQTT", () -> gateDevice.holdingValue(6500) == 77);
            disconnect();
        } finally {
            gateDevice.close();
            broker.destroy();
        }
    }

    @Test
    public void linksThatCannotBeOpenedEndInErrorDialogAndIntro() throws Exception {
        // A freed port that nothing listens on, so the TCP and MQTT opens fail.
        int closedPort = freePort();
        ConnectDialog dialog = openConnectDialog();
        SwingUtilities.invokeAndWait(() -> {
            dialog.pnlComm.rbModbusTcp.doClick();
            dialog.pnlComm.tfTcpHost.setText("localhost");
            dialog.pnlComm.tfTcpPort.setText(Integer.toString(closedPort));
            dialog.btnOk.doClick();
        });
        // Relies on openConnectDialog showing the same dialog object each time, since dialog is
        // reused below.
        assertTrue(answer(null, JOptionPane.OK_OPTION).startsWith("Не вдалося підключитися до localhost:" + closedPort));
        disconnect();

        openConnectDialog();
        SwingUtilities.invokeAndWait(() -> {
            dialog.pnlComm.rbMbRtuOverMqtt.doClick();
            dialog.pnlComm.tfMqttHost.setText("localhost");
            dialog.pnlComm.tfMqttPort.setText(Integer.toString(closedPort));
            dialog.btnOk.doClick();
        });
        assertTrue(answer(null, JOptionPane.OK_OPTION).startsWith("Не вдалося підключитися до брокера MQTT"));
        disconnect();

        openConnectDialog();
        SwingUtilities.invokeAndWait(() -> {
            dialog.pnlComm.rbModbusRtu.doClick();
            dialog.pnlComm.cmbxComPort.setSelectedItem("/nonexistent/tty");
            dialog.btnOk.doClick();
        });
        assertTrue(answer(null, JOptionPane.OK_OPTION).startsWith("Не вдалося відкрити порт /nonexistent/tty"));
    }

    @Test
    public void calibrationLayoutAndCommandsAfterConfirmation() throws Exception {
        StandInController calDevice = new StandInController(true);
        int port = freePort();
        calDevice.startTcp(port, false, 1);
        try {
            ConnectDialog dialog = openConnectDialog();
            SwingUtilities.invokeAndWait(() -> {
                dialog.pnlComm.rbModbusTcp.doClick();
                dialog.pnlComm.tfTcpHost.setText("localhost");
                dialog.pnlComm.tfTcpPort.setText(Integer.toString(port));
                initBox(dialog.pnlComm);
                // OK is sent with the Ctrl modifier; the test then waits for the calibration
                // layout.
                dialog.ok.actionPerformed(new ActionEvent(dialog.btnOk, ActionEvent.ACTION_PERFORMED, "",
                        ActionEvent.CTRL_MASK));
            });
            waitForModel();
            waitFor("calibration layout", () -> frame.btnClearMemory.isShowing()
                    && frame.pnlAnalogInPt.tfADCPt[0].getText().equals("1200")
                    && frame.pnlAnalogOut.tfW[0].getText().equals("4000"));
            SwingUtilities.invokeAndWait(() -> {
                assertTrue(frame.getTitle().endsWith("калібрування"));
                // The button copies the ADC reading into the R1 field.
                frame.pnlAnalogInPt.btn1[0].doClick();
                assertEquals("1200", frame.pnlAnalogInPt.tfSetR1Pt[0].getText());
                frame.pnlAnalogInPt.writeData.actionPerformed(null);
                frame.pnlAnalogOut.btnPlus[0].doClick();
                frame.pnlAnalogOut.writeData.actionPerformed(null);
            });
            // 4001 is the ADC value 4000 raised by one by btnPlus.
            waitFor("calibration writes", () -> calDevice.holdingValue(6200) == 1200
                    && calDevice.holdingValue(6220) == 4001);

            // invokeLater because the confirmation pane is modal; answer then replies to it.
            SwingUtilities.invokeLater(() -> frame.btnClearMemory.doClick());
            answer(null, JOptionPane.YES_OPTION);
            // A second pane reports the result.
            assertEquals("Пам'ять очищено", answer(null, JOptionPane.OK_OPTION));
            waitFor("memory cleared", () -> calDevice.holdingValue(6200) == 8427);

            int starts = onEdt(() -> Integer.parseInt(frame.lblStartsCount.getText()));
            SwingUtilities.invokeLater(() -> frame.btnReboot.doClick());
            answer(null, JOptionPane.YES_OPTION);
            // The reboot shows as a starts count one higher than before.
            waitFor("reboot", () -> frame.lblStartsCount.getText().equals(Integer.toString(starts + 1)));

            SwingUtilities.invokeLater(() -> frame.btnClearApp.doClick());
            // After a No answer nothing is sent, so three cycles later the no-program mode must
            // still be off.
            answer(null, JOptionPane.NO_OPTION);
            Thread.sleep(3 * ConnectionThread.CYCLE_PAUSE);
            assertFalse(onEdt(() -> frame.lblModeNoProg.isVisible()));
            SwingUtilities.invokeLater(() -> frame.btnClearApp.doClick());
            answer(null, JOptionPane.YES_OPTION);
            waitFor("application cleared", () -> frame.lblModeNoProg.isVisible() && frame.lblProgName.getText().isEmpty());
            disconnect();
        } finally {
            calDevice.close();
        }
    }

    @Test
    public void menuDialogLoadsWritesAndResetsAlarms() throws Exception {
        connectTcp(tcpPort, false);
        SwingUtilities.invokeLater(() -> frame.btnShowMenu.doClick());
        VicsMenuDialog dialog = (VicsMenuDialog) waitForWindow(VicsMenuDialog.class);
        JList<?> list = onEdt(() -> find(dialog.pnlVicsMenu, JList.class));
        JTable alarms = onEdt(() -> find(dialog.pnlVicsAlarms, JTable.class));
        // The root menu must list 5 items, the progress bar must be hidden and the alarm table
        // must have 2 rows.
        waitFor("menu and alarms", () -> list.getModel().getSize() == 5 && !dialog.progressMenuLoad.isVisible()
                && alarms.getRowCount() == 2);
        assertEquals("2026-12-01 08:30:00", onEdt(() -> alarms.getValueAt(0, 1)));

        SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(1));
        SwingUtilities.invokeLater(() -> dialog.pnlVicsMenu.keyEnter.actionPerformed(null));
        // Answers the input pane for the int item with 25.
        answer("25", JOptionPane.OK_OPTION);
        waitFor("int write", () -> device.holdingValue(10000) == 25 && list.getModel().getElementAt(1).toString().endsWith("25"));

        SwingUtilities.invokeLater(() -> dialog.pnlVicsMenu.keyEnter.actionPerformed(null));
        // Invalid text brings up a second pane with the error message.
        answer("abc", JOptionPane.OK_OPTION);
        assertEquals("Неправильне число: abc", answer(null, JOptionPane.OK_OPTION));

        SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(2));
        SwingUtilities.invokeLater(() -> dialog.pnlVicsMenu.keyEnter.actionPerformed(null));
        // Picks the option at index 2, which the device receives as value 2.
        answer(2, JOptionPane.OK_OPTION);
        waitFor("text write", () -> device.holdingValue(10001) == 2);

        SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(3));
        SwingUtilities.invokeLater(() -> dialog.pnlVicsMenu.keyEnter.actionPerformed(null));
        // Choosing option 1 brings a hidden item into view, so the list grows to 6.
        answer(1, JOptionPane.OK_OPTION);
        waitFor("hidden item shown", () -> list.getModel().getSize() == 6);

        SwingUtilities.invokeAndWait(() -> {
            list.setSelectedIndex(5);
            // A double click on item 5 opens its submenu.
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 2, false));
        });
        waitFor("submenu", () -> list.getModel().getElementAt(0).toString().startsWith("Затримка"));
        // Escape returns to the root menu.
        SwingUtilities.invokeAndWait(() -> dialog.pnlVicsMenu.keyEscape.actionPerformed(null));
        waitFor("back to root", () -> list.getModel().getSize() == 6);

        // Reset alarms must empty the alarm table on the next read.
        SwingUtilities.invokeAndWait(() -> dialog.btnResetAlarms.doClick());
        waitFor("alarms reset", () -> alarms.getRowCount() == 0);
        SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        waitFor("dialog closed", () -> !dialog.isShowing());
    }
}
