/*
 * STAND-IN CONTROLLER, NOT THE REAL DEVICE. No controller can be had here, so this plain stand-in
 * serves the register map of the design notes over Modbus TCP, RTU over TCP and RTU on a serial
 * line (j2mod's slave side), and, as the GSM gate, RTU frames over MQTT. It keeps what is written,
 * runs a clock, acts on the commands and holds a small menu image.
 *
 * Start (after mvn package):
 *   java -cp target/vicstool.jar stubs/certa/vics/stub/StandInController.java --tcp 5020 --rtutcp 5021
 *        [--serial /tmp/vics-dev] [--mqtt localhost:1883 --cid GATE1] [--id 1] [--calibration]
 */
package certa.vics.stub;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import com.ghgande.j2mod.modbus.Modbus;
import com.ghgande.j2mod.modbus.procimg.DigitalIn;
import com.ghgande.j2mod.modbus.procimg.DigitalOut;
import com.ghgande.j2mod.modbus.procimg.FIFO;
import com.ghgande.j2mod.modbus.procimg.File;
import com.ghgande.j2mod.modbus.procimg.IllegalAddressException;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.procimg.ProcessImage;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.ghgande.j2mod.modbus.util.SerialParameters;

public class StandInController implements ProcessImage {
    static final int DI = 8, AI = 4, AO = 2, RELAYS = 4, FDO = 1, COUNTERS = 2, RS485 = 2, RTC = 10;
    static final int FEATURES = 0x7F7;
    static final int CMD = 6700;

    private final Map<Integer, Integer> holding = new HashMap<>();
    private final Map<Integer, Integer> firstHolding = new HashMap<>();
    private final Map<Integer, Boolean> coils = new HashMap<>();
    private final boolean[] alarms = { true, false, true };
    private final int[] alarmTimes = { packTime(2026, 12, 1, 8, 30, 0), 0, packTime(2026, 12, 15, 14, 5, 9) };
    // names are CP866 text, which has no Ukrainian "i"
    private final String[] alarmNames = { "Висока температура", "Низький тиск", "Обрив датчика" };
    private final byte[] menuImage;
    private final boolean calibration;
    private final List<ModbusSlave> slaves = new ArrayList<>();
    private MqttClient gate;
    private Socket gateLink;
    private final ExecutorService gateThread = Executors.newSingleThreadExecutor();

    private boolean noProgram;
    private int starts = 12;
    private int eepromWrites;
    private Duration clockShift = Duration.ZERO;

    public StandInController(boolean calibration) {
        this.calibration = calibration;
        // analog outputs (V x 100), FDO PWM, counters as high and low words: 100000 and 7
        put(5000, 250, 750, 40, 1, 34464, 0, 7);
        // FDO mode, temperature shifts (x 10, signed), filters, input types
        put(6100, 1, 5, 0xFFF6, 0, 3, 10, 10, 10, 10, 0, 0, 1, 1);
        // Pt R1, Pt R2, NTC R1, NTC R2, volts constants, output W constants
        put(6200, 8427, 8427, 8427, 8427, 15358, 15358, 15358, 15358, 3100, 3100, 3100, 3100,
                40, 40, 40, 40, 1000, 1000, 1000, 1000, 4000, 4000);
        // RS485 ports: id, speed index, stop bits, parity
        put(6300, 1, 5, 2, 0, 2, 3, 1, 2);
        // IP, mask, gateway, MAC, Modbus TCP ports
        put(6400, 192, 168, 0, 10, 255, 255, 255, 0, 192, 168, 0, 1, 0x00, 0x1A, 0x2B, 0x3C, 0x4D, 0x5E,
                502, 503, 0, 0);
        put(6500, 1111, 2222, 3333);
        // new time: second, minute, hour, weekday, date, month, year, summer time, correction, battery control
        put(6600, 0, 0, 12, 1, 1, 1, 26, 1, 0xFFFB, 0);
        put(CMD, 0);
        // menu variables: int 10000..10002, floats 20000 and 20002 (IEEE 754, high word first)
        put(10000, 22, 1, 3);
        putFloat(20000, 21.5f);
        putFloat(20002, 2.75f);
        firstHolding.putAll(holding);
        for (int i = 0; i < RELAYS + FDO; i++) {
            coils.put(i, i % 2 == 0);
        }
        coils.put(10000, false);
        menuImage = buildMenu();
    }

    private void put(int ref, int... values) {
        for (int i = 0; i < values.length; i++) {
            holding.put(ref + i, values[i]);
        }
    }

    private void putFloat(int ref, float value) {
        int bits = Float.floatToIntBits(value);
        put(ref, bits >>> 16, bits & 0xFFFF);
    }

    /** Packed alarm time: seconds from 2000 with 31-day months and 12-month years. */
    static int packTime(int year, int month, int day, int hour, int min, int sec) {
        long t = ((((year - 2000L) * 12 + month - 1) * 31 + day - 1) * 24 + hour) * 60 + min;
        return (int) (t * 60 + sec);
    }

    private LocalDateTime now() {
        return LocalDateTime.now().plus(clockShift);
    }

    private static int[] text(String s, int regs) {
        int[] r = new int[regs];
        for (int i = 0; i < s.length() && i < regs * 2; i++) {
            r[i / 2] |= (s.charAt(i) & 0xFF) << (i % 2 == 0 ? 8 : 0);
        }
        return r;
    }

    /** Input registers: the info block, inputs, the clock, the menu image, alarm times. */
    public synchronized Integer input(int ref) {
        if (ref < 46) {
            int[] info = new int[46];
            System.arraycopy(text("SIM-CTRL", 8), 0, info, 0, 8);
            System.arraycopy(text("SIM-BASE", 8), 0, info, 8, 8);
            info[16] = 0x0102;
            info[17] = 0x0100;
            System.arraycopy(text(noProgram ? "" : "DEMO-PRG", 8), 0, info, 18, 8);
            info[26] = (noProgram ? 0x02 : 0) | (calibration ? 0x04 : 0) | 0x40;
            info[27] = FEATURES;
            int[] counts = { DI, AI, AO, RELAYS, FDO, COUNTERS, RS485, RTC };
            System.arraycopy(counts, 0, info, 28, counts.length);
            long ms = System.currentTimeMillis();
            int[] status = { 8 + (int) (ms / 1000 % 5), 25, 0, starts, 305, 415, eepromWrites, 0,
                    10 + (int) (ms / 1000 % 3), 30 };
            System.arraycopy(status, 0, info, 36, status.length);
            return info[ref];
        }
        if (ref >= 5200 && ref < 5200 + AI * 4 + AO) {
            int i = ref - 5200;
            int k = i % AI;
            int[] perInput = { 1200 + k * 10, k == 3 ? 0xFFCE : 215 + k * 10, 250 + k * 5, 500 + k * 100 };
            // ADC, Pt and NTC temperatures (x 10, signed), volts (x 100), then DAC following the outputs
            return i < AI * 4 ? perInput[i / AI] : holding.get(5000 + i - AI * 4) * 4;
        }
        if (ref >= 6600 && ref < 6607) {
            LocalDateTime t = now();
            int[] clock = { t.getSecond(), t.getMinute(), t.getHour(), t.getDayOfWeek().getValue(),
                    t.getDayOfMonth(), t.getMonthValue(), t.getYear() % 100 };
            return clock[ref - 6600];
        }
        if (ref >= 7000 && ref < 7000 + (menuImage.length + 1) / 2) {
            int pos = (ref - 7000) * 2;
            return (menuImage[pos] & 0xFF) | (pos + 1 < menuImage.length ? (menuImage[pos + 1] & 0xFF) << 8 : 0);
        }
        if (ref >= 10000 && ref < 10000 + alarms.length * 2) {
            int t = alarmTimes[(ref - 10000) / 2];
            return ref % 2 == 0 ? t >>> 16 : t & 0xFFFF;
        }
        return null;
    }

    /** Discrete inputs: DI, and the active flags of the alarms. */
    synchronized Boolean discrete(int ref) {
        if (ref < DI) {
            return ref % 3 == 0;
        }
        if (ref >= 10000 && ref < 10000 + alarms.length) {
            return alarms[ref - 10000];
        }
        return null;
    }

    public synchronized Integer holdingValue(int ref) {
        return holding.get(ref);
    }

    public synchronized Boolean coil(int ref) {
        return coils.get(ref);
    }

    synchronized void writeHolding(int ref, int value) {
        if (ref == CMD) {
            command(value);
            return;
        }
        holding.put(ref, value & 0xFFFF);
        if (ref < 10000) {
            eepromWrites++;
        }
        if (ref == 6600) {
            try {
                LocalDateTime set = LocalDateTime.of(2000 + holding.get(6606), holding.get(6605),
                        holding.get(6604), holding.get(6602), holding.get(6601), holding.get(6600));
                clockShift = Duration.between(LocalDateTime.now(), set);
            } catch (DateTimeException e) {
                // an impossible date leaves the clock as it is
            }
        }
    }

    private void command(int cmd) {
        if (cmd == 1) {
            starts++;
        } else if (cmd == 2) {
            noProgram = true;
        } else if (cmd == 3) {
            holding.clear();
            holding.putAll(firstHolding);
        } else if (cmd == 4) {
            java.util.Arrays.fill(alarms, false);
        }
    }

    /** One register of the process image, read and written through the device. */
    private class HoldingRegister extends SimpleRegister {
        private final int ref;

        HoldingRegister(int ref) {
            this.ref = ref;
        }

        @Override
        public int getValue() {
            return holdingValue(ref);
        }

        @Override
        public byte[] toBytes() {
            int v = getValue();
            return new byte[] { (byte) (v >> 8), (byte) v };
        }

        @Override
        public int toUnsignedShort() {
            return getValue();
        }

        @Override
        public short toShort() {
            return (short) getValue();
        }

        @Override
        public void setValue(int v) {
            writeHolding(ref, v);
        }

        @Override
        public void setValue(short v) {
            writeHolding(ref, v);
        }

        @Override
        public void setValue(byte[] bytes) {
            writeHolding(ref, ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
        }
    }

    @Override
    public DigitalOut[] getDigitalOutRange(int offset, int count) {
        DigitalOut[] r = new DigitalOut[count];
        for (int i = 0; i < count; i++) {
            r[i] = getDigitalOut(offset + i);
        }
        return r;
    }

    @Override
    public DigitalOut getDigitalOut(int ref) {
        if (coil(ref) == null) {
            throw new IllegalAddressException();
        }
        return new DigitalOut() {
            @Override
            public boolean isSet() {
                return coil(ref);
            }

            @Override
            public void set(boolean b) {
                synchronized (StandInController.this) {
                    coils.put(ref, b);
                }
            }
        };
    }

    /**
     * The count is a fixed 65536 whatever is defined, where j2mod's SimpleProcessImage counts the
     * entries it holds. An undefined reference still fails on its own getter with
     * IllegalAddressException, and the other two counts below work the same way.
     */
    @Override
    public int getDigitalOutCount() {
        return 65536;
    }

    @Override
    public DigitalIn[] getDigitalInRange(int offset, int count) {
        DigitalIn[] r = new DigitalIn[count];
        for (int i = 0; i < count; i++) {
            r[i] = getDigitalIn(offset + i);
        }
        return r;
    }

    @Override
    public DigitalIn getDigitalIn(int ref) {
        Boolean b = discrete(ref);
        if (b == null) {
            throw new IllegalAddressException();
        }
        return () -> b;
    }

    @Override
    public int getDigitalInCount() {
        return 65536;
    }

    @Override
    public InputRegister[] getInputRegisterRange(int offset, int count) {
        InputRegister[] r = new InputRegister[count];
        for (int i = 0; i < count; i++) {
            r[i] = getInputRegister(offset + i);
        }
        return r;
    }

    @Override
    public InputRegister getInputRegister(int ref) {
        Integer v = input(ref);
        if (v == null) {
            throw new IllegalAddressException();
        }
        return new SimpleInputRegister(v);
    }

    @Override
    public int getInputRegisterCount() {
        return 65536;
    }

    @Override
    public Register[] getRegisterRange(int offset, int count) {
        Register[] r = new Register[count];
        for (int i = 0; i < count; i++) {
            r[i] = getRegister(offset + i);
        }
        return r;
    }

    @Override
    public Register getRegister(int ref) {
        if (holdingValue(ref) == null) {
            throw new IllegalAddressException();
        }
        return new HoldingRegister(ref);
    }

    @Override
    public int getRegisterCount() {
        return 65536;
    }

    @Override
    public File getFile(int ref) {
        throw new IllegalAddressException();
    }

    @Override
    public File getFileByNumber(int ref) {
        throw new IllegalAddressException();
    }

    @Override
    public int getFileCount() {
        return 0;
    }

    /**
     * There are no FIFO queues: both FIFO getters always throw, and getFIFOCount gives 0.
     */
    @Override
    public FIFO getFIFO(int ref) {
        throw new IllegalAddressException();
    }

    @Override
    public FIFO getFIFOByAddress(int ref) {
        throw new IllegalAddressException();
    }

    @Override
    public int getFIFOCount() {
        return 0;
    }

    /** A menu item: a submenu when children is set, else a variable. */
    static class Item {
        String name;
        int visibility = 0xFF;
        Item[] children;
        int type, digits, address, min, max;
        boolean writable;
        String[] strings = {};

        int size() {
            int size = children == null ? 24 : 7;
            for (int i = 0; children != null && i < children.length; i++) {
                size += children[i].size();
            }
            return size;
        }
    }

    static Item submenu(String name, Item... children) {
        Item item = new Item();
        item.name = name;
        item.children = children;
        return item;
    }

    static Item variable(String name, int type, int address, int digits, boolean writable, int min, int max,
            String... strings) {
        Item item = new Item();
        item.name = name;
        item.type = type;
        item.address = address;
        item.digits = digits;
        item.writable = writable;
        item.min = min;
        item.max = max;
        item.strings = strings;
        return item;
    }

    private static final Charset CP866 = Charset.forName("IBM866");

    private static int addString(ByteArrayOutputStream pool, int base, String s) {
        int offset = base + pool.size();
        byte[] b = s.getBytes(CP866);
        pool.write(b.length);
        pool.write(b, 0, b.length);
        return offset;
    }

    private static void writeItem(ByteBuffer buf, Item item, int level, ByteArrayOutputStream pool, int base) {
        buf.put((byte) ((item.children != null ? 1 : 2) | level << 6));
        buf.putShort((short) item.size());
        buf.putShort((short) addString(pool, base, item.name));
        buf.put((byte) item.visibility);
        if (item.children != null) {
            buf.put((byte) item.children.length);
            for (Item child : item.children) {
                writeItem(buf, child, level + 1, pool, base);
            }
            return;
        }
        buf.put((byte) ((item.writable ? 1 : 0) | item.type << 1));
        buf.put((byte) (item.strings.length > 0 ? item.strings.length : item.digits));
        int strings = 0;
        for (int i = 0; i < item.strings.length; i++) {
            int offset = addString(pool, base, item.strings[i]);
            strings = i == 0 ? offset : strings;
        }
        buf.putShort((short) strings);
        buf.putShort((short) item.address);
        buf.putInt(0);
        buf.putInt(item.min);
        buf.putInt(item.max);
    }

    /** The menu image in the tool's menu format: header, alarm names, item tree, strings. */
    private byte[] buildMenu() {
        Item hidden = variable("Тиск, бар", 3, 20002, 2, false, 0, 0);
        hidden.visibility = 0;
        Item root = submenu("Головне меню",
                variable("Температура", 3, 20000, 1, false, 0, 0),
                variable("Уставка", 2, 10000, 0, true, 10, 30),
                variable("Режим", 2, 10001, 0, true, 0, 2, "Авто", "Ручний", "Стоп"),
                variable("Показати тиск", 1, 10000, 0, true, 0, 1, "Сховати", "Показати"),
                hidden,
                submenu("Налаштування",
                        variable("Затримка, с", 2, 10002, 0, true, 0, 10),
                        submenu("Додатково", variable("Температура", 3, 20000, 1, false, 0, 0))));
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        for (String name : alarmNames) {
            addString(names, 18, name);
        }
        int rootOffset = 18 + names.size();
        ByteArrayOutputStream pool = new ByteArrayOutputStream();
        ByteBuffer tree = ByteBuffer.allocate(root.size()).order(ByteOrder.LITTLE_ENDIAN);
        writeItem(tree, root, 0, pool, rootOffset + root.size());
        int len = rootOffset + root.size() + pool.size();
        ByteBuffer buf = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
        buf.putShort((short) len).putInt(0).putShort((short) (rootOffset - 6));
        buf.put((byte) 0).putShort((short) 1).putShort((short) 3).putShort((short) 2);
        buf.putShort((short) alarmNames.length).put((byte) 0);
        buf.put(names.toByteArray()).put(tree.array()).put(pool.toByteArray());
        CRC32 crc = new CRC32();
        crc.update(buf.array(), 6, len - 6);
        buf.putInt(2, (int) crc.getValue());
        return buf.array();
    }

    public void startTcp(int port, boolean rtuOverTcp, int unitId) throws Exception {
        ModbusSlave slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), port, 5, rtuOverTcp);
        slave.addProcessImage(unitId, this);
        slave.open();
        slaves.add(slave);
    }

    public void startSerial(String port, int unitId) throws Exception {
        SerialParameters params = new SerialParameters();
        params.setPortName(port);
        params.setBaudRate(38400);
        params.setDatabits(8);
        params.setStopbits("2");
        params.setParity(0);
        params.setEncoding(Modbus.SERIAL_ENCODING_RTU);
        ModbusSlave slave = ModbusSlaveFactory.createSerialSlave(params);
        slave.addProcessImage(unitId, this);
        slave.open();
        slaves.add(slave);
    }

    /**
     * The GSM gate: takes RTU frames from the broker, hands them to this controller over its RTU
     * over TCP port and publishes the replies.
     */
    public void startGate(String broker, String cid, int rtuTcpPort) throws Exception {
        gateLink = new Socket(InetAddress.getLoopbackAddress(), rtuTcpPort);
        gate = new MqttClient("tcp://" + broker, cid + "-gate", new MemoryPersistence());
        gate.connect();
        // a publish inside Paho's callback would wait on that same thread, so the frames go on another
        gate.subscribe(cid + "/rtu/request", (topic, message) -> gateThread.execute(() -> {
            try {
                byte[] reply = forward(message.getPayload());
                if (reply.length > 0) {
                    gate.publish(cid + "/rtu/response", reply, 0, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
    }

    private byte[] forward(byte[] frame) throws Exception {
        OutputStream out = gateLink.getOutputStream();
        InputStream in = gateLink.getInputStream();
        out.write(frame);
        out.flush();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        gateLink.setSoTimeout(500);
        try {
            int b;
            while ((b = in.read()) >= 0) {
                reply.write(b);
                // RTU framing: the reply ends with a pause
                gateLink.setSoTimeout(20);
            }
        } catch (SocketTimeoutException e) {
            // end of frame
        }
        return reply.toByteArray();
    }

    public void close() throws Exception {
        gateThread.shutdown();
        if (gate != null) {
            gate.disconnect();
            gate.close();
            gateLink.close();
        }
        for (ModbusSlave slave : slaves) {
            ModbusSlaveFactory.close(slave);
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            opts.put(args[i], i + 1 < args.length && !args[i + 1].startsWith("--") ? args[++i] : "");
        }
        int id = Integer.parseInt(opts.getOrDefault("--id", "1"));
        StandInController device = new StandInController(opts.containsKey("--calibration"));
        if (opts.containsKey("--tcp")) {
            device.startTcp(Integer.parseInt(opts.get("--tcp")), false, id);
        }
        if (opts.containsKey("--rtutcp")) {
            device.startTcp(Integer.parseInt(opts.get("--rtutcp")), true, id);
        }
        if (opts.containsKey("--serial")) {
            device.startSerial(opts.get("--serial"), id);
        }
        if (opts.containsKey("--mqtt")) {
            device.startGate(opts.get("--mqtt"), opts.getOrDefault("--cid", "GATE1"),
                    Integer.parseInt(opts.get("--rtutcp")));
        }
        System.out.println("stand-in controller running, unit id " + id + ": " + opts);
        Thread.currentThread().join();
    }
}
