/*
 * Runs one Modbus master on a daemon thread that the constructor starts. run opens a serial RTU,
 * TCP, RTU-over-TCP or MQTT link, then calls cycle, posts main.updateData to the Swing thread and
 * sleeps CYCLE_PAUSE ms, repeating until stop clears running. Each cycle first sends the writes
 * queued by writeRegister and the pending menu-variable writes. It then reads a 46-register info
 * block, and the counts and feature bits in that block decide how many registers of each Register
 * block are polled. Decoded values, counters and menu arrays are shared with the Swing side under
 * this object's monitor, while the Modbus calls run outside it.
 */
package certa.vics.tool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.ghgande.j2mod.modbus.Modbus;
import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.ModbusIOException;
import com.ghgande.j2mod.modbus.ModbusSlaveException;
import com.ghgande.j2mod.modbus.facade.AbstractModbusMaster;
import com.ghgande.j2mod.modbus.facade.ModbusSerialMaster;
import com.ghgande.j2mod.modbus.facade.ModbusTCPMaster;
import com.ghgande.j2mod.modbus.io.AbstractModbusTransport;
import com.ghgande.j2mod.modbus.io.ModbusTransaction;
import com.ghgande.j2mod.modbus.msg.ExceptionResponse;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ModbusResponse;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.util.BitVector;
import com.ghgande.j2mod.modbus.util.ModbusUtil;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import certa.vics.tool.VicsMenu.MenuItem;
import certa.vics.tool.VicsMenu.Variable;

/**
 * Talks to the controller. Its thread opens the link described by the settings panel, then polls
 * the controller every cycle and sends what MainFrame queued. Everything MainFrame reads is
 * guarded by this object's monitor; the link itself is used outside it.
 */
public class ConnectionThread implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(ConnectionThread.class);

    /** Reply timeout, ms. */
    static final int TIMEOUT = 1000;
    /** Pause between poll cycles, ms. */
    static final int CYCLE_PAUSE = 200;

    /**
     * Table codes kept in Register.table; read and sendWrites choose the Modbus function from
     * them.
     */
    static final int COIL = 0;
    static final int DISCRETE_INPUT = 1;
    static final int INPUT_REGISTER = 2;
    static final int HOLDING_REGISTER = 3;

    /**
     * Values written to the command register at 6700, always as a forced single-register write.
     */
    static final int CMD_REBOOT = 1;
    static final int CMD_CLEAR_APP = 2;
    static final int CMD_CLEAR_MEMORY = 3;
    static final int CMD_RESET_ALARMS = 4;

    /**
     * Menu addresses: input register 7000 holds the image length in bytes and the image follows
     * it; 10000 is the base of the bool coils, int holding registers, alarm discrete inputs and
     * alarm time input registers; float holding-register pairs start at 20000.
     */
    static final int MENU_IMAGE = 7000;
    static final int MENU_VARS = 10000;
    static final int MENU_FLOATS = 20000;

    /**
     * One coil, discrete input or 16-bit register of the controller, with the value last read and
     * the value waiting to be written.
     */
    public static class Register {
        final int table;
        final int address;
        /** The register holds a signed 16-bit value. */
        boolean signed;
        /**
         * Set by the first successful read and never cleared in this class, so a register that
         * later fails to read keeps its last value.
         */
        private boolean good;
        private boolean hex;
        private int value;
        /** Queued by writeRegister and not yet taken by the connection thread. */
        boolean needWrite;
        int valueToWrite;
        /**
         * sendWrites sets writing when it takes the register from the queue, and copies
         * valueToWrite into sendValue there; a writeRegister call during the send changes only
         * valueToWrite, not the request already being sent.
         */
        private boolean writing;
        private int sendValue;
        /**
         * Makes sendWrites use write single register and keeps the register out of any
         * multi-register run.
         */
        private boolean forceSingle;

        Register(int table, int address) {
            this.table = table;
            this.address = address;
        }

        public boolean isGood() {
            return good;
        }

        public boolean isHex() {
            return hex;
        }

        public void setHex(boolean hex) {
            this.hex = hex;
        }

        public int getValue() {
            return value;
        }

        /**
         * True from writeRegister until sendWrites has finished the request, whether the request
         * succeeded or failed.
         */
        public boolean isWriting() {
            return needWrite || writing;
        }

        public int writingValue() {
            return valueToWrite;
        }

        /**
         * Takes a raw 0..65535 read; for a signed register the cast sign-extends it, so raw 0xFFCE
         * becomes -50, while an unsigned register keeps 65486.
         */
        void setRaw(int raw) {
            value = signed ? (short) raw : raw;
            good = true;
        }
    }

    /**
     * Builds size registers of one table at consecutive addresses from address upward.
     */
    private static Register[] block(int table, int address, int size) {
        Register[] regs = new Register[size];
        for (int i = 0; i < size; i++) {
            regs[i] = new Register(table, address + i);
        }
        return regs;
    }

    /**
     * Fixed-size blocks; cycle reads only a prefix of each, sized from the counts in the info
     * block, and the caps in decodeInfo keep each prefix within its block, e.g. hregs50xx needs at
     * most 6 + 2 + 10*2 = 28 and iregs52xx at most 14*4 + 6 = 62.
     */
    final Register[] coils = block(COIL, 0, 12);
    final Register[] dinputs = block(DISCRETE_INPUT, 0, 22);
    final Register[] hregs50xx = block(HOLDING_REGISTER, 5000, 28);
    final Register[] iregs52xx = block(INPUT_REGISTER, 5200, 62);
    final Register[] hregs61xx = block(HOLDING_REGISTER, 6100, 44);
    final Register[] hregsCal = block(HOLDING_REGISTER, 6200, 76);
    final Register[] hregsRS485 = block(HOLDING_REGISTER, 6300, 16);
    final Register[] hregsEthernet = block(HOLDING_REGISTER, 6400, 22);
    final Register[] hregsPasswords = block(HOLDING_REGISTER, 6500, 3);
    final Register[] hregsRTC = block(HOLDING_REGISTER, 6600, 10);
    final Register[] iregsRTC = block(INPUT_REGISTER, 6600, 7);
    final Register command = new Register(HOLDING_REGISTER, 6700);

    /**
     * Totals for the status bar; request increments them under the monitor.
     */
    int requestsCount;
    int errorsCount;

    String model = "";
    String baseModel = "";
    String firmware = "";
    String baseFirmware = "";
    String progName = "";

    /**
     * Bits of info register 26, set by decodeInfo.
     */
    boolean modeInit;
    boolean modeNoProgram;
    boolean modeCalibration;
    boolean modeStopped;
    boolean modeFatalError;
    boolean modeProgramming;
    boolean menuAvailable;
    boolean badBattery;

    /**
     * Feature bits of info register 27; they decide which blocks are read and how long they are.
     */
    boolean actualBaseErrors;
    boolean actualCpuTemp;
    boolean actualBattery;
    boolean actualStack;
    boolean actualEepromWrites;
    boolean actualVxInfo;
    boolean actualEthernet;
    boolean actualAiCfg;
    boolean actualAiNTC;
    boolean actualFdoAnalog;
    boolean actualJumpers;

    /**
     * Counts from info registers 28 to 35, capped in decodeInfo to the block sizes.
     */
    int actualDiCount;
    int actualAiCount;
    int actualAoCount;
    int actualRelayCount;
    int actualFdoCount;
    int actualCntCount;
    int actualRs485Count;
    int actHRegsRTC;

    /**
     * Raw diagnostics from info registers 36 to 45, with battery and CPU temperature scaled.
     */
    int lastCycle;
    int maxCycle;
    int baseErrors;
    int startsCount;
    double batteryVolts;
    double cpuTemp;
    int eepromWrites;
    int vxErrors;
    int vxCycle;
    int vxMaxCycle;

    /**
     * Replaced only when a whole image has loaded; readMenuValues compares it by identity to drop
     * results that belong to a menu replaced in the meantime.
     */
    VicsMenu menu;
    boolean needLoadMenu;
    int menuPercent;
    /**
     * Sized from the menu when it loads and then filled by readMenuValues; empty until a menu is
     * loaded.
     */
    double[] menuBoolValues = new double[0];
    double[] menuIntValues = new double[0];
    double[] menuFloatValues = new double[0];
    boolean[] menuAlarmValues = new boolean[0];
    int[] menuAlarmTimes = new int[0];

    private boolean menuActive;
    /**
     * Null means the length register is still to be read for the current load.
     */
    private byte[] menuImage;
    /**
     * Count of image registers already stored in menuImage.
     */
    private int menuRegsLoaded;

    private final MainFrame main;
    private final CommSettingsPanel settings;
    /**
     * Read from the settings once, in the constructor, and used for every request.
     */
    private final int unitId;
    /**
     * Holds registers in the order of their first pending writeRegister call; each register
     * appears at most once.
     */
    private final List<Register> writeQueue = new ArrayList<Register>();
    private AbstractModbusMaster master;
    /**
     * Volatile because stop runs on another thread and the loop and request check it without the
     * monitor.
     */
    private volatile boolean running = true;

    /**
     * The thread starts at once, so the settings must be complete before construction; as a daemon
     * it does not keep the JVM alive.
     */
    public ConnectionThread(MainFrame main, CommSettingsPanel settings) {
        this.main = main;
        this.settings = settings;
        unitId = settings.getDeviceId();
        Thread thread = new Thread(this, "Connection");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Ends the poll loop; the thread then closes the link and calls disconnected(null).
     */
    public void stop() {
        running = false;
    }

    /**
     * Queues a write, sent on the next cycle in call order. A forceSingle register goes out alone
     * as "write single register"; the others are joined with their neighbours.
     */
    public synchronized void writeRegister(Register reg, int value, boolean forceSingle) {
        // A second call before the next cycle overwrites the value and forceSingle but keeps the
        // register's first place in the queue.
        reg.valueToWrite = value;
        reg.forceSingle = forceSingle;
        reg.needWrite = true;
        if (!writeQueue.contains(reg)) {
            writeQueue.add(reg);
        }
    }

    /**
     * The command helpers all write to the same register, so two commands issued within one cycle
     * collapse into the later one.
     */
    public synchronized void clearMemory() {
        writeRegister(command, CMD_CLEAR_MEMORY, true);
    }

    public synchronized void clearApp() {
        writeRegister(command, CMD_CLEAR_APP, true);
    }

    public synchronized void rebootController() {
        writeRegister(command, CMD_REBOOT, true);
    }

    public synchronized void resetAlarms() {
        writeRegister(command, CMD_RESET_ALARMS, true);
    }

    /**
     * While the menu dialog is open the menu image is loaded and the menu values are read every
     * cycle.
     */
    public synchronized void setMenuActive(boolean active) {
        // Activating or deactivating both restart the image load; only activating drops the old
        // menu, so a closed dialog keeps its last menu while loadMenuChunk and readMenuValues stop
        // being called.
        menuActive = active;
        needLoadMenu = active;
        menuPercent = 0;
        menuImage = null;
        if (active) {
            menu = null;
        }
    }

    @Override
    public void run() {
        String error = null;
        try {
            // If the open fails, the poll loop never runs and the error text combines the link
            // description with the exception message.
            master = openMaster();
        } catch (Throwable t) {
            Utils.ProcessException(t, "connect", false);
            error = linkName() + "\n" + ConnectDialog.errorMessage(t);
        }
        if (error == null) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    main.connected();
                }
            });
            try {
                // Only a Throwable out of cycle or the sleep ends the loop; failed Modbus requests
                // do not, because request counts them and returns null.
                while (running) {
                    cycle();
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            main.updateData();
                        }
                    });
                    Thread.sleep(CYCLE_PAUSE);
                }
            } catch (Throwable t) {
                Utils.ProcessException(t, "connection", false);
                error = I18n.str(121) + "\n" + ConnectDialog.errorMessage(t);
            }
            // The link is closed only if it was opened, and only after the loop has ended.
            master.disconnect();
        }
        // Wakes any thread waiting on this object's monitor for the connection thread to end.
        synchronized (this) {
            notifyAll();
        }
        // Copied into a final local so that the anonymous Runnable can capture it.
        final String message = error;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                main.disconnected(message);
            }
        });
    }

    /**
     * Builds the link description used in open-failure messages: the label text, then the port
     * name or host:port.
     */
    private String linkName() {
        if (settings.isRtu()) {
            return I18n.str(117) + " " + settings.getPortName();
        } else if (settings.isRtuOverMqtt()) {
            return I18n.str(119) + " " + settings.getMqttHost() + ":" + settings.getMqttPort();
        }
        return I18n.str(118) + " " + settings.getTcpHost() + ":" + settings.getTcpPort();
    }

    /**
     * The link type chosen in the settings picks the master; RTU over TCP uses ModbusTCPMaster
     * with its RTU flag set. A connect failure is thrown on to run.
     */
    private AbstractModbusMaster openMaster() throws Exception {
        AbstractModbusMaster m;
        if (settings.isRtu()) {
            SerialParameters params = new SerialParameters();
            params.setPortName(settings.getPortName());
            params.setBaudRate(settings.getBaudRate());
            // Data bits are fixed at 8; the other serial parameters come from the settings.
            params.setDatabits(8);
            params.setStopbits(Integer.toString(settings.getStopBits()));
            // the parity index 0 NO, 1 ODD, 2 EVEN is jSerialComm's own numbering
            params.setParity(settings.getParity());
            params.setEncoding(Modbus.SERIAL_ENCODING_RTU);
            m = new ModbusSerialMaster(params, TIMEOUT);
        } else if (settings.isRtuOverMqtt()) {
            m = new MqttMaster(settings);
        } else {
            m = new ModbusTCPMaster(settings.getTcpHost(), settings.getTcpPort(), TIMEOUT, false,
                    settings.isRtuOverTcp());
        }
        m.connect();
        return m;
    }

    /**
     * Wraps one Modbus call so that request can count it and turn a ModbusException into null.
     */
    private interface Request<T> {
        T send() throws ModbusException;
    }

    /**
     * Sends one request, counting it and, when it fails, the error. Gives null on failure or once
     * the connection is stopped.
     */
    private <T> T request(Request<T> r) {
        // Checked before every request, so after stop the rest of a cycle returns null at once and
        // callers treat this like a failure.
        if (!running) {
            return null;
        }
        synchronized (this) {
            requestsCount++;
        }
        // Only ModbusException is caught; any other exception passes to run and ends the
        // connection.
        try {
            return r.send();
        } catch (ModbusException e) {
            log.debug("request failed: {}", e.getMessage());
            synchronized (this) {
                errorsCount++;
            }
            return null;
        }
    }

    /**
     * Reads count values from a table in requests of at most 125 registers. Gives null when a
     * request fails.
     */
    private int[] read(final int table, int address, int count) {
        int[] result = new int[count];
        // Example: count 300 gives requests of 125, 125 and 50 registers at address, address+125
        // and address+250.
        for (int done = 0; done < count; ) {
            final int ref = address + done;
            final int n = Math.min(count - done, 125);
            int[] part = request(new Request<int[]>() {
                @Override
                public int[] send() throws ModbusException {
                    int[] values = new int[n];
                    // Coils and discrete inputs come back as bits and are stored as 0 or 1 so that
                    // all tables share one int[] form.
                    if (table == COIL || table == DISCRETE_INPUT) {
                        BitVector bits = table == COIL ? master.readCoils(unitId, ref, n)
                                : master.readInputDiscretes(unitId, ref, n);
                        for (int i = 0; i < n; i++) {
                            values[i] = bits.getBit(i) ? 1 : 0;
                        }
                    } else {
                        InputRegister[] regs = table == INPUT_REGISTER
                                ? master.readInputRegisters(unitId, ref, n)
                                : master.readMultipleRegisters(unitId, ref, n);
                        for (int i = 0; i < n; i++) {
                            // Registers are kept unsigned here; setRaw applies the sign later.
                            values[i] = regs[i].toUnsignedShort();
                        }
                    }
                    return values;
                }
            });
            // One failed chunk discards the whole read, so a caller never stores a half-updated
            // block.
            if (part == null) {
                return null;
            }
            System.arraycopy(part, 0, result, done, n);
            done += n;
        }
        return result;
    }

    /**
     * Reads the first count registers of a block from the block's first address and stores them
     * together under the monitor; a count of zero or less sends nothing, and on failure the old
     * values and good flags stay.
     */
    private void readBlock(Register[] regs, int count) {
        if (count <= 0) {
            return;
        }
        int[] values = read(regs[0].table, regs[0].address, count);
        if (values != null) {
            synchronized (this) {
                for (int i = 0; i < count; i++) {
                    regs[i].setRaw(values[i]);
                }
            }
        }
    }

    private void cycle() {
        // Writes go first so that the reads later in the same cycle can already return the written
        // values.
        sendWrites();
        sendMenuWrites();
        // On failure the previous decode stays and keeps deciding the block sizes below.
        int[] info = read(INPUT_REGISTER, 0, 46);
        if (info != null) {
            synchronized (this) {
                decodeInfo(info);
            }
        }
        // Example: with 4 analog inputs, the NTC feature and 1 analog output, iregs52xx is read as
        // 4*4 + 1 = 17 registers and hregsCal as 4*5 + 1 = 21.
        int fdoAnalog = actualFdoAnalog ? actualFdoCount : 0;
        int aiBlocks = actualAiNTC ? 4 : 3;
        readBlock(coils, actualRelayCount + actualFdoCount);
        readBlock(dinputs, actualDiCount);
        readBlock(hregs50xx, actualAoCount + fdoAnalog + actualCntCount * 2);
        readBlock(iregs52xx, actualAiCount * aiBlocks + actualAoCount);
        readBlock(hregs61xx, fdoAnalog + actualAiCount * (actualAiCfg ? 3 : 2));
        readBlock(hregsCal, actualAiCount * (aiBlocks + 1) + actualAoCount);
        readBlock(hregsRS485, actualRs485Count * 4);
        readBlock(hregsEthernet, actualEthernet ? 18 + actualRs485Count : 0);
        readBlock(hregsPasswords, hregsPasswords.length);
        readBlock(hregsRTC, actHRegsRTC);
        readBlock(iregsRTC, iregsRTC.length);
        // The flags are copied under the monitor so that setMenuActive from the Swing thread
        // cannot change them halfway through the decision.
        boolean active, load;
        synchronized (this) {
            active = menuActive;
            load = needLoadMenu;
        }
        // While the image loads, one chunk is read per cycle and no menu values are read.
        if (load) {
            loadMenuChunk();
        } else if (active) {
            readMenuValues();
        }
    }

    /**
     * Two characters per register, high byte first, ending at the first zero byte; e.g. 0x4142
     * gives "AB", and 0x4100 gives "A" and ends the string.
     */
    private static String decodeString(int[] regs, int from, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < from + count; i++) {
            for (int c : new int[] { regs[i] >> 8, regs[i] & 0xFF }) {
                if (c == 0) {
                    return sb.toString();
                }
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    /**
     * High byte is the major number and low byte the minor, e.g. 0x0102 gives "1.2".
     */
    private static String decodeVersion(int reg) {
        return (reg >> 8) + "." + (reg & 0xFF);
    }

    private void decodeInfo(int[] info) {
        model = decodeString(info, 0, 8);
        baseModel = decodeString(info, 8, 8);
        firmware = decodeVersion(info[16]);
        // Zero means there is no base firmware and gives an empty string.
        baseFirmware = info[17] == 0 ? "" : decodeVersion(info[17]);
        progName = decodeString(info, 18, 8);

        int modes = info[26];
        modeInit = (modes & 0x01) != 0;
        modeNoProgram = (modes & 0x02) != 0;
        modeCalibration = (modes & 0x04) != 0;
        modeStopped = (modes & 0x08) != 0;
        modeFatalError = (modes & 0x10) != 0;
        modeProgramming = (modes & 0x20) != 0;
        menuAvailable = (modes & 0x40) != 0;
        badBattery = (modes & 0x80) != 0;

        int features = info[27];
        actualBaseErrors = (features & 0x001) != 0;
        actualCpuTemp = (features & 0x002) != 0;
        actualBattery = (features & 0x004) != 0;
        actualStack = (features & 0x008) != 0;
        actualEepromWrites = (features & 0x010) != 0;
        actualVxInfo = (features & 0x020) != 0;
        actualEthernet = (features & 0x040) != 0;
        actualAiCfg = (features & 0x080) != 0;
        actualAiNTC = (features & 0x100) != 0;
        actualFdoAnalog = (features & 0x200) != 0;
        actualJumpers = (features & 0x400) != 0;

        // The caps keep every block prefix read in cycle within its array, whatever the device
        // reports.
        actualDiCount = Math.min(info[28], dinputs.length);
        actualAiCount = Math.min(info[29], 14);
        actualAoCount = Math.min(info[30], 6);
        actualRelayCount = Math.min(info[31], 10);
        actualFdoCount = Math.min(info[32], 2);
        actualCntCount = Math.min(info[33], 10);
        actualRs485Count = Math.min(info[34], 4);
        actHRegsRTC = Math.min(info[35], hregsRTC.length);

        lastCycle = info[36];
        maxCycle = info[37];
        baseErrors = info[38];
        startsCount = info[39];
        // Battery in hundredths of a volt (305 gives 3.05); CPU temperature in signed tenths
        // (0xFFEC gives -2.0).
        batteryVolts = info[40] / 100.0;
        cpuTemp = ((short) info[41]) / 10.0;
        eepromWrites = info[42];
        vxErrors = info[43];
        vxCycle = info[44];
        vxMaxCycle = info[45];

        // temperatures, temperature shifts and the clock correction are signed
        int ptEnd = actualAiCount * (actualAiNTC ? 3 : 2);
        // Example: 4 analog inputs without NTC make iregs52xx indices 4 to 7 signed; with NTC,
        // ptEnd is 12 and indices 4 to 11 are signed.
        for (int i = 0; i < iregs52xx.length; i++) {
            iregs52xx[i].signed = i >= actualAiCount && i < ptEnd;
        }
        // Example: with 2 analog FDOs and 4 analog inputs, hregs61xx indices 2 to 5 are signed.
        int shifts = actualFdoAnalog ? actualFdoCount : 0;
        for (int i = 0; i < hregs61xx.length; i++) {
            hregs61xx[i].signed = i >= shifts && i < shifts + actualAiCount;
        }
        // Index 8 of the clock block is always signed, whatever actHRegsRTC says.
        hregsRTC[8].signed = true;
    }

    /**
     * Sends the queued writes in call order: runs of consecutive holding registers as one "write
     * multiple registers", a forceSingle register alone, coils one by one.
     */
    private void sendWrites() {
        // The queue is copied and emptied under the monitor so that writeRegister calls made
        // during the sends go into the next cycle.
        final List<Register> writes;
        synchronized (this) {
            writes = new ArrayList<Register>(writeQueue);
            writeQueue.clear();
            for (Register reg : writes) {
                // needWrite is cleared and writing set in the same step, so isWriting stays true
                // without a gap.
                reg.needWrite = false;
                reg.writing = true;
                reg.sendValue = reg.valueToWrite;
            }
        }
        for (int i = 0; i < writes.size(); ) {
            final Register first = writes.get(i);
            int n = 1;
            // Example: a queue of 6500, 6501, 6502, coil 1 and 6600 gives three requests: one
            // multiple write of 6500 to 6502, one coil write and one multiple write of 6600 alone.
            if (first.table == HOLDING_REGISTER && !first.forceSingle) {
                while (i + n < writes.size() && !writes.get(i + n).forceSingle
                        && writes.get(i + n).table == HOLDING_REGISTER
                        && writes.get(i + n).address == first.address + n) {
                    n++;
                }
            }
            // A view of the local copy, so it does not change while the request runs.
            final List<Register> run = writes.subList(i, i + n);
            Boolean sent = request(new Request<Boolean>() {
                @Override
                public Boolean send() throws ModbusException {
                    // A coil is switched on by any nonzero value.
                    if (first.table == COIL) {
                        master.writeCoil(unitId, first.address, first.sendValue != 0);
                    } else if (first.forceSingle) {
                        master.writeSingleRegister(unitId, first.address,
                                new SimpleRegister(first.sendValue));
                    } else {
                        SimpleRegister[] regs = new SimpleRegister[run.size()];
                        for (int k = 0; k < regs.length; k++) {
                            regs[k] = new SimpleRegister(run.get(k).sendValue);
                        }
                        master.writeMultipleRegisters(unitId, first.address, regs);
                    }
                    return Boolean.TRUE;
                }
            });
            // Each register of the run leaves the writing state; on success getValue shows the
            // sent value at once, and on failure it keeps the last read until the next poll.
            synchronized (this) {
                for (Register reg : run) {
                    reg.writing = false;
                    if (sent != null) {
                        // Assigned directly, so good is not changed and no sign conversion is
                        // applied.
                        reg.value = reg.sendValue;
                    }
                }
            }
            i += n;
        }
    }

    /**
     * Sends the pending writes of the current menu's variables that lie within their limits.
     */
    private void sendMenuWrites() {
        final List<Variable> vars = new ArrayList<Variable>();
        final List<Double> values = new ArrayList<Double>();
        synchronized (this) {
            // Only the variables of the menu page being shown are checked.
            if (!menuActive || menu == null || menu.getCurrentMenu() == null) {
                return;
            }
            for (MenuItem item : menu.getCurrentMenu().items) {
                if (item instanceof Variable) {
                    Variable var = (Variable) item;
                    // The popped value is sent only if it lies within writeMin..writeMax, and it
                    // is not put back otherwise.
                    double value = var.popWriteValue();
                    if (value >= var.writeMin && value <= var.writeMax) {
                        vars.add(var);
                        values.add(value);
                    }
                }
            }
        }
        for (int i = 0; i < vars.size(); i++) {
            final Variable var = vars.get(i);
            final double value = values.get(i);
            request(new Request<Boolean>() {
                @Override
                public Boolean send() throws ModbusException {
                    // The variable type picks the write: bool as a coil, float as two registers
                    // with the high word first, anything else as one register holding the rounded
                    // value.
                    if (var.varType == VicsMenu.VAR_TYPE_BOOL) {
                        master.writeCoil(unitId, var.regAddress, value != 0);
                    } else if (var.varType == VicsMenu.VAR_TYPE_FLOAT) {
                        // Example: 1.0f has the bits 0x3F800000 and is sent as 0x3F80 followed by
                        // 0x0000.
                        int bits = Float.floatToIntBits((float) value);
                        master.writeMultipleRegisters(unitId, var.regAddress, new SimpleRegister[] {
                                new SimpleRegister(bits >>> 16), new SimpleRegister(bits & 0xFFFF) });
                    } else {
                        master.writeSingleRegister(unitId, var.regAddress,
                                new SimpleRegister(Utils.Round(value)));
                    }
                    return Boolean.TRUE;
                }
            });
        }
    }

    /**
     * Reads the next chunk of the menu image: register 7000 first, which holds the image length,
     * then the image itself, two bytes a register, low byte first.
     */
    private void loadMenuChunk() {
        // The first call of a load reads only the length, and the chunks start on later cycles.
        if (menuImage == null) {
            int[] len = read(INPUT_REGISTER, MENU_IMAGE, 1);
            if (len == null) {
                return;
            }
            synchronized (this) {
                menuImage = new byte[len[0]];
                menuRegsLoaded = 0;
            }
        }
        byte[] image = menuImage;
        // Example: a 301-byte image needs 151 registers, loaded as chunks of 125 and then 26 over
        // two cycles; the last register gives only its low byte.
        int regs = (image.length + 1) / 2;
        int n = Math.min(regs - menuRegsLoaded, 125);
        // A zero-length image sends no chunk request and completes at once with menuPercent 100.
        int[] values = n > 0 ? read(INPUT_REGISTER, MENU_IMAGE + menuRegsLoaded, n) : new int[0];
        if (values == null) {
            return;
        }
        synchronized (this) {
            // setMenuActive may have dropped or restarted the load during the read; the chunk is
            // then discarded.
            if (image != menuImage) {
                return;
            }
            for (int i = 0; i < n; i++) {
                int pos = (menuRegsLoaded + i) * 2;
                // Low byte first; the high byte of the last register is skipped when the image
                // length is odd.
                image[pos] = (byte) values[i];
                if (pos + 1 < image.length) {
                    image[pos + 1] = (byte) (values[i] >> 8);
                }
            }
            menuRegsLoaded += n;
            // Example: after the first chunk of a 151-register image, the percentage is
            // 125*100/151 = 82.
            menuPercent = regs > 0 ? menuRegsLoaded * 100 / regs : 100;
            if (menuRegsLoaded >= regs) {
                VicsMenu loaded = new VicsMenu(image);
                // The value arrays are sized before the menu is published, so a reader that sees
                // the new menu also sees arrays of its size.
                menuBoolValues = new double[loaded.getBoolVarsCount()];
                menuIntValues = new double[loaded.getIntVarsCount()];
                menuFloatValues = new double[loaded.getFloatVarsCount()];
                menuAlarmValues = new boolean[loaded.getAlarmsTableSize()];
                menuAlarmTimes = new int[loaded.getAlarmsTableSize()];
                menu = loaded;
                needLoadMenu = false;
            }
        }
    }

    private void readMenuValues() {
        // Taken once so that all five reads belong to the same menu.
        VicsMenu m = menu;
        if (m == null) {
            return;
        }
        // Each read can fail on its own; a null leaves that array's previous values.
        int[] bools = read(COIL, MENU_VARS, m.getBoolVarsCount());
        int[] ints = read(HOLDING_REGISTER, MENU_VARS, m.getIntVarsCount());
        int[] floats = read(HOLDING_REGISTER, MENU_FLOATS, m.getFloatVarsCount() * 2);
        int[] alarms = read(DISCRETE_INPUT, MENU_VARS, m.getAlarmsTableSize());
        int[] times = read(INPUT_REGISTER, MENU_VARS, m.getAlarmsTableSize() * 2);
        synchronized (this) {
            if (m != menu) {
                return;
            }
            for (int i = 0; bools != null && i < bools.length; i++) {
                menuBoolValues[i] = bools[i];
            }
            for (int i = 0; ints != null && i < ints.length; i++) {
                // Int variables are signed 16-bit.
                menuIntValues[i] = (short) ints[i];
            }
            for (int i = 0; floats != null && i < menuFloatValues.length; i++) {
                // Floats are rebuilt high word first, matching the order sendMenuWrites uses.
                menuFloatValues[i] = Float.intBitsToFloat((floats[i * 2] << 16) | floats[i * 2 + 1]);
            }
            for (int i = 0; alarms != null && i < alarms.length; i++) {
                menuAlarmValues[i] = alarms[i] != 0;
            }
            for (int i = 0; times != null && i < menuAlarmTimes.length; i++) {
                // Each alarm time is 32 bits from two registers, high word first.
                menuAlarmTimes[i] = (times[i * 2] << 16) | times[i * 2 + 1];
            }
        }
    }

    /**
     * Modbus RTU over MQTT: each request frame (unit id, PDU, CRC-16) is published to the GSM
     * gate's request topic and the reply frame is taken from its response topic.
     */
    static class MqttMaster extends AbstractModbusMaster {
        private final MqttClient client;
        private final MqttConnectOptions options = new MqttConnectOptions();
        private final String requestTopic;
        private final String responseTopic;
        /**
         * Reply payloads from the subscription callback; exchange takes them.
         */
        private final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<byte[]>();

        MqttMaster(CommSettingsPanel settings) throws MqttException {
            String clientId = settings.getMqttClientId();
            client = new MqttClient("tcp://" + settings.getMqttHost() + ":" + settings.getMqttPort(),
                    Utils.strEmpty(clientId) ? MqttClient.generateClientId() : clientId,
                    new MemoryPersistence());
            options.setCleanSession(true);
            // The MQTT timeout is in seconds: 1000/1000 + 1 = 2.
            options.setConnectionTimeout(TIMEOUT / 1000 + 1);
            if (!Utils.strEmpty(settings.getMqttLogin())) {
                options.setUserName(settings.getMqttLogin());
                options.setPassword(settings.getMqttPassword().toCharArray());
            }
            // Both topics come from the gate CID in the settings.
            requestTopic = settings.getMqttGateCID() + "/rtu/request";
            responseTopic = settings.getMqttGateCID() + "/rtu/response";
            // Every facade call ends in this transaction, which calls exchange instead of using a
            // transport.
            setTransaction(new ModbusTransaction() {
                @Override
                public void execute() throws ModbusException {
                    response = exchange(request);
                }
            });
        }

        @Override
        public void connect() throws Exception {
            client.connect(options);
            // The subscription starts only after connect, and its callback just queues the
            // payload.
            client.subscribe(responseTopic, (topic, message) -> replies.offer(message.getPayload()));
        }

        @Override
        public void disconnect() {
            try {
                client.disconnect();
                client.close();
            } catch (MqttException e) {
                log.debug("MQTT disconnect: {}", e.getMessage());
            }
        }

        @Override
        public AbstractModbusTransport getTransport() {
            // There is no transport because the transaction does all the exchange.
            return null;
        }

        @Override
        public boolean isConnected() {
            return client.isConnected();
        }

        /**
         * Frame layout: unit id, function code, request data, then two CRC bytes computed over
         * everything before them and written in the order calculateCRC returns.
         */
        private static byte[] frame(ModbusRequest request) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(request.getUnitID());
            out.writeByte(request.getFunctionCode());
            request.writeData(out);
            byte[] pdu = bytes.toByteArray();
            int[] crc = ModbusUtil.calculateCRC(pdu, 0, pdu.length);
            out.writeByte(crc[0]);
            out.writeByte(crc[1]);
            return bytes.toByteArray();
        }

        /**
         * Publishes the request and waits for its reply; a late reply to an earlier request (another
         * function code) is passed over.
         */
        private ModbusResponse exchange(ModbusRequest request) throws ModbusException {
            byte[] reply;
            try {
                // Replies queued earlier, such as one that came after a timeout, are cleared so
                // that they cannot answer this request.
                replies.clear();
                client.publish(requestTopic, frame(request), 0, false);
                long end = System.currentTimeMillis() + TIMEOUT;
                do {
                    // Each poll waits only for the time left; a reply shorter than two bytes, or
                    // with a different function code once the exception bit 0x80 is masked, is
                    // skipped and polling goes on.
                    reply = replies.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                } while (reply != null && (reply.length < 2 || (reply[1] & 0x7F) != request.getFunctionCode()));
            } catch (IOException | MqttException e) {
                throw new ModbusIOException(e.getMessage());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new ModbusIOException(e.getMessage());
            }
            if (reply == null) {
                throw new ModbusIOException(I18n.str(120));
            }
            // A frame needs at least the unit id, the function code and two CRC bytes; anything
            // shorter, or with the wrong unit or CRC, is reported as a bad reply.
            int[] crc = reply.length >= 4 ? ModbusUtil.calculateCRC(reply, 0, reply.length - 2) : null;
            if (crc == null || (reply[0] & 0xFF) != request.getUnitID()
                    || (reply[reply.length - 2] & 0xFF) != crc[0] || (reply[reply.length - 1] & 0xFF) != crc[1]) {
                throw new ModbusIOException(I18n.str(122));
            }
            ModbusResponse response = ModbusResponse.createModbusResponse(reply[1] & 0xFF);
            try {
                // The response data is what lies between the function code and the CRC.
                response.readData(new DataInputStream(new ByteArrayInputStream(reply, 2, reply.length - 4)));
            } catch (IOException e) {
                throw new ModbusIOException(I18n.str(122));
            }
            response.setUnitID(request.getUnitID());
            if (response instanceof ExceptionResponse) {
                // A device exception reply becomes a ModbusSlaveException, which request counts as
                // an error.
                throw new ModbusSlaveException(((ExceptionResponse) response).getExceptionCode());
            }
            return response;
        }
    }
}
