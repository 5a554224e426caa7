/*
 * Parses a binary menu image into a tree of menu items and holds the live variable and alarm
 * values that those items display. The constructor checks the length and CRC header, reads the
 * counts and alarm names, then builds the tree recursively through loadMenuItem, where Submenu,
 * Variable and Archive each read their own fields at their offset. updateData copies fresh values
 * from a ConnectionThread into the shared arrays, which Variable.getValueText and
 * MenuItem.isVisible read through their owner reference. The current submenu sits in a volatile
 * field so a navigation change made on one thread is seen by others.
 */
package certa.vics.tool;

import certa.vics.util.CP866;
import certa.vics.util.CRC32;

public class VicsMenu {
	
	public static final int VAR_TYPE_BOOL = 0x01;
	public static final int VAR_TYPE_INT = 0x02;
	public static final int VAR_TYPE_FLOAT = 0x03;
	
	/**
	 * Column width of one rendered list line; each toString below fits its text to it, e.g. 29
	 * name characters plus an ellipsis.
	 */
	public static final int WIDTH = 30;
	
	/**
	 * Placeholder that shows as "Menu is empty"; it stays as root whenever the image fails a check
	 * or holds no menu.
	 */
	private MenuItem root = new MenuItem(null, 0, null, null);
	
	private int boolVarsCount;
	private int intVarsCount;
	private int floatVarsCount;
	private int alarmsTableSize;
	private int archivedAlarmsCount;
	
	private double[] boolVarValues;
	private double[] intVarValues;
	private double[] floatVarValues;
	private boolean[] allAlarmsValues;
	private String[] allAlarmNames;
	private String[] allAlarmTimes;
	/**
	 * The first activeAlarmsCount entries of activeAlarmIndexes are indexes into the alarm tables
	 * of the alarms that are currently on, in table order.
	 */
	private int activeAlarmsCount;
	private int[] activeAlarmIndexes;
	
	private volatile Submenu currentMenu = null;
	
	/**
	 * Layout read here: bytes 0-1 total length, 2-5 CRC, 6-7 menu offset counted from byte 6,
	 * counts from byte 9, alarm names from byte 18. A failed check returns early with root left as
	 * the empty placeholder and currentMenu null; the first three checks also leave the value
	 * arrays null.
	 */
	public VicsMenu(byte[] data) {
		if (data.length < 8) {
			return;
		}
		int len = readUInt16(data, 0);
		if (data.length != len) {
			return;
		}
		int crc = readInt32(data, 2);
		int menuOffs = readUInt16(data, 6);
		// The CRC covers byte 6 to the end, so the menu offset is included but the length and CRC
		// fields are not.
		if (CRC32.calcCRC32(data, 6, len - 6) != crc) {
			return;
		}
		boolVarsCount = readUInt16(data, 9);
		intVarsCount = readUInt16(data, 11);
		floatVarsCount = readUInt16(data, 13);
		alarmsTableSize = readUInt16(data, 15);
		archivedAlarmsCount = readByte(data, 17);
		
		boolVarValues = new double[boolVarsCount];
		intVarValues = new double[intVarsCount];
		floatVarValues = new double[floatVarsCount];
		allAlarmsValues = new boolean[alarmsTableSize];
		allAlarmNames = new String[alarmsTableSize];
		allAlarmTimes = new String[alarmsTableSize];
		activeAlarmIndexes = new int[alarmsTableSize];
		
		// Names are packed back to back as length-prefixed strings, so each one advances by its
		// length plus the prefix byte; e.g. "A" and "BC" starting at 18 end at 18+2+3 = 23, which
		// must equal menuOffs + 6.
		int offset = 18;
		for (int i = 0; i < alarmsTableSize; i++) {
			allAlarmNames[i] = readString(data, offset);
			offset += allAlarmNames[i].length() + 1;
		}
		if (offset != menuOffs + 6) {
			return;
		}
		// An image that ends right after the names has no menu and keeps the placeholder root.
		if (offset < len) {
			root = loadMenuItem(data, menuOffs + 6, this, null);
		}
		
		//main menu must be SUBMENU type
		if (root instanceof Submenu) {
			setCurrentMenu((Submenu)root);
		}
	}
	
	/**
	 * Entering a submenu clears any write value queued on its variables, so only values entered
	 * while this submenu is shown stay pending.
	 */
	public void setCurrentMenu(Submenu menu) {
		currentMenu = menu;
		if (currentMenu != null) {
			// reset pending write values
			for (MenuItem item : currentMenu.items) {
				if (item instanceof Variable) {
					((Variable)item).pushWriteValue(Double.NaN);
				}
			}
		}
	}
	
	public Submenu getCurrentMenu() {
		return currentMenu;
	}
	
	/**
	 * A string is a length byte followed by that many CP866 bytes, and offset 0 marks an absent
	 * string that yields "". CP866 is single-byte, so the decoded length equals the byte count,
	 * which callers rely on when stepping past a string.
	 */
	private static String readString(byte[] data, int offset) {
		if (offset == 0) return "";
		return CP866.decode(data, offset + 1, readByte(data, offset));
	}
	
	private static int readByte(byte[] data, int offset) {
		return (data[offset] & 0xFF);
	}
	
	/**
	 * Little-endian: bytes 0x34, 0x12 give 0x1234.
	 */
	private static int readUInt16(byte[] data, int offset) {
		return (data[offset] & 0xFF) | ((data[offset + 1] << 8) & 0xFF00);
	}
	
	/**
	 * Little-endian and signed, since the top byte is not masked: bytes FF FF FF FF give -1.
	 */
	private static int readInt32(byte[] data, int offset) {
		return (data[offset] & 0xFF) | ((data[offset + 1] << 8) & 0xFF00) |
 	((data[offset + 2] << 16) & 0xFF0000) | ((data[offset + 3] << 24));
	}
	
	/**
	 * Bits 6-7 of the first byte hold the level read by MenuItem, so they are masked off before
	 * matching the type; an unknown type becomes a plain MenuItem that only shows its name.
	 */
	private static MenuItem loadMenuItem(byte[] data, int offset, VicsMenu owner, Submenu parent) {
		// item type: 1 - submenu, 2 - variable, 3 - archive
		int type = (readByte(data, offset) & 0x3F);
		if (type == 1) {
			return new Submenu(data, offset, owner, parent);
		}
		if (type == 2) {
			return new Variable(data, offset, owner, parent);
		}
		if (type == 3) {
			return new Archive(data, offset, owner, parent);
		}
		return new MenuItem(data, offset, owner, parent);
	}
	
	public int getActiveAlarmsCount() {
		return activeAlarmsCount;
	}
	
	public String getActiveAlarmName(int index) {
		// The index counts active alarms only; positions at or past the count yield "".
		if (index < activeAlarmsCount) {
			return allAlarmNames[activeAlarmIndexes[index]];
		}
		return "";
	}
	
	public String getActiveAlarmTime(int index) {
		if (index < activeAlarmsCount) {
			return allAlarmTimes[activeAlarmIndexes[index]];
		}
		return "";
	}
	
	public int getBoolVarsCount() {
		return boolVarsCount;
	}
	
	public int getIntVarsCount() {
		return intVarsCount;
	}
	
	public int getFloatVarsCount() {
		return floatVarsCount;
	}
	
	public int getAlarmsTableSize() {
		return alarmsTableSize;
	}
	
	public int getArchivedAlarmsCount() {
		return archivedAlarmsCount;
	}
	
	// packed time: seconds counted from year 2000 with 31-day months and 12-month years
	String decodeAlarmTime(int value) {
		// The value is read as unsigned, and each step takes a remainder then divides, e.g.
		// 2678400 gives 0 s, 0 min, 0 h, then 31 days, so day is 31%31+1 = 1 and month is 1%12+1 =
		// 2: "2000-02-01 00:00:00".
		long stamp = value & 0xFFFFFFFFL;
		int sec = (int)(stamp % 60L);
		stamp /= 60L;
		int min = (int)(stamp % 60L);
		stamp /= 60L;
		int hour = (int)(stamp % 24L);
		stamp /= 24L;
		int day = (int)(stamp % 31L + 1L);
		stamp /= 31L;
		int month = (int)(stamp % 12L + 1L);
		int year = (int)(2000L + stamp / 12L);
		
		return String.format("%d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, min, sec);
	}
	
	/**
	 * Copies as many values as the image declared, so the connection's arrays must be at least
	 * that long. The active list is rebuilt from scratch, e.g. alarm flags false, true, true give
	 * activeAlarmIndexes 1, 2 and a count of 2; times are formatted for active alarms only and set
	 * to "" for the rest.
	 */
	public void updateData(ConnectionThread connection) {
		for (int i = 0; i < boolVarsCount; i++) {
			boolVarValues[i] = connection.menuBoolValues[i];
		}
		for (int i = 0; i < intVarsCount; i++) {
			intVarValues[i] = connection.menuIntValues[i];
		}
		for (int i = 0; i < floatVarsCount; i++) {
			floatVarValues[i] = connection.menuFloatValues[i];
		}
		for (int i = 0; i < boolVarsCount; i++) {
			boolVarValues[i] = connection.menuBoolValues[i];
		}
		activeAlarmsCount = 0;
		for (int i = 0; i < alarmsTableSize; i++) {
			allAlarmsValues[i] = connection.menuAlarmValues[i];
			if (allAlarmsValues[i]) {
				allAlarmTimes[i] = decodeAlarmTime(connection.menuAlarmTimes[i]);
				activeAlarmIndexes[activeAlarmsCount++] = i;
			} else {
				allAlarmTimes[i] = "";
			}
		}
	}
	
	/**
	 * Common header of every item: byte 0 holds the type in bits 0-5 and the level in bits 6-7,
	 * bytes 1-2 the item's byte size, bytes 3-4 the absolute offset of its name, byte 5 the
	 * visibility variable index.
	 */
	public static class MenuItem {
		public final String name;
		public final int visibilityVarIndex;
		public final int level;
		
		public final Submenu parent;
		public final VicsMenu owner;
		
		/**
		 * With null data it builds the "Menu is empty" placeholder, whose index 0xFF keeps it
		 * visible without touching its null owner.
		 */
		MenuItem(byte[] data, int offset, VicsMenu owner, Submenu parent) {
			this.owner = owner;
			this.parent = parent;
			if (data == null) {
				name = "Menu is empty";
				visibilityVarIndex = 0xFF;
				level = 0;
			} else {
				level = (readByte(data, offset) >> 6) & 3;
				name = readString(data, readUInt16(data, offset + 3));
				visibilityVarIndex = readByte(data, offset + 5);
			}
		}
		
		/**
		 * An index of 0xFF or more means always visible; otherwise the item shows only while that
		 * bool variable equals exactly 1.
		 */
		public boolean isVisible() {
			return (visibilityVarIndex >= 0xFF) || (owner.boolVarValues[visibilityVarIndex] == 1);
		}
		
		@Override
		public String toString() {
			// Names over 30 characters keep 29 and gain an ellipsis, so the line is exactly WIDTH
			// long.
			if (name.length() > WIDTH) {
				return name.substring(0, (WIDTH - 1)) + "…";
			}
			return name;
		}
	}
	
	public static class Submenu extends MenuItem {
		
		public final MenuItem[] items;
		
		/**
		 * Children start right after the count byte at offset 7, and each is skipped by its own
		 * size field at bytes 1-2, so children lie back to back inside their parent. The count is
		 * one byte, so a submenu holds at most 255 items.
		 */
		private Submenu(byte[] data, int offset, VicsMenu owner, Submenu parent) {
			super(data, offset, owner, parent);
			if (data == null) {
				items = new MenuItem[0];
			} else {
				//NOTE: data verified above, no check need here
				items = new MenuItem[readByte(data, offset + 6)];
				offset += 7;
				for (int i = 0; i < items.length; i++) {
					items[i] = loadMenuItem(data, offset, owner, this);
					offset += readUInt16(data, offset + 1);
				}
			}
		}
		
		@Override
		public String toString() {
			// The text fills 29 columns, padded or cut to 28 plus an ellipsis, and the arrow takes
			// the 30th.
			StringBuilder sb = new StringBuilder(WIDTH);
			if (name.length() > (WIDTH - 1)) {
				sb.append(name.substring(0, (WIDTH - 2))).append('…');
			} else {
				sb.append(name);
				while (sb.length() < (WIDTH - 1)) {
					sb.append(' ');
				}
			}
			sb.append('➤');
			return sb.toString();
		}
	}
	
	/**
	 * Variable fields: byte 6 flags (bit 0 writable, bits 1-5 value type), byte 7 digit count or
	 * number of text labels, bytes 8-9 label table offset (0 for numeric), bytes 10-11 register
	 * address, bytes 16-23 write limits.
	 */
	public static class Variable extends MenuItem {
		public final boolean isWritable;
		public final int varType;
		public final boolean isText;
		public final int digits;
		public final String[] strings;
		public final int regAddress;
		public final double writeMin;
		public final double writeMax;
		
		/**
		 * NaN means no write is pending.
		 */
		private volatile double varWriteValue = Double.NaN;
		
		private Variable(byte[] data, int offset, VicsMenu owner, Submenu parent) {
			super(data, offset, owner, parent);
			if (data == null) {
				isWritable = false;
				varType = 0;
				isText = false;
				digits = 0;
				strings = null;
				regAddress = 0;
				writeMin = 0;
				writeMax = 0;
			} else {
				int flags = readByte(data, offset + 6);
				isWritable = (flags & 0x01) != 0;
				varType = ((flags >> 1) & 0x1F);
				int digCount = readByte(data, offset + 7);
				int stringOffset = readUInt16(data, offset + 8);
				isText = stringOffset != 0;
				if (isText) {
					digits = 0;
					strings = new String[digCount];
					int offs = stringOffset;
					for (int i = 0; i < strings.length; i++) {
						strings[i] = readString(data, offs);
						offs += strings[i].length() + 1;
					}
				} else {
					digits = digCount;
					strings = null;
				}
				regAddress = readUInt16(data, offset + 10);
				// Limits are stored as scaled integers: raw -1500 with 2 digits gives -15.0. Text
				// variables have digits 0, so their limits are taken unscaled.
				if (isWritable) {
					double multi = Math.pow(10.0D, digits);
					writeMin = readInt32(data, offset + 16) / multi;
					writeMax = readInt32(data, offset + 20) / multi;
				} else {
					writeMin = 0.0D;
					writeMax = 0.0D;
				}
			}
		}
		
		/**
		 * A non-writable variable ignores the value, so its pending write stays NaN.
		 */
		public void pushWriteValue(double value) {
			if (isWritable) {
				varWriteValue = value;
			}
		}
		
		/**
		 * Reading and clearing happen together under the lock, so one call takes a queued value
		 * and later calls get NaN until the next push.
		 */
		public synchronized double popWriteValue() {
			double result = varWriteValue;
			varWriteValue = Double.NaN;
			return isWritable ? result : Double.NaN;
		}
		
		/**
		 * Float entries are found at (address - MENU_FLOATS) / 2, so consecutive float variables
		 * are two addresses apart, while bool and int entries are one apart.
		 */
		String getValueText() {
			double value = Double.NaN;
			if (varType == VAR_TYPE_BOOL) {
				value = owner.boolVarValues[regAddress - ConnectionThread.MENU_VARS];
			} else if (varType == VAR_TYPE_INT) {
				value = owner.intVarValues[regAddress - ConnectionThread.MENU_VARS];
			} else if (varType == VAR_TYPE_FLOAT) {
				value = owner.floatVarValues[(regAddress - ConnectionThread.MENU_FLOATS) / 2];
			}
			
			// An unknown type or a non-finite value shows as dots.
			if (!Double.isFinite(value)) {
				return "···";
			}
			if ((varType == VAR_TYPE_BOOL) || (varType == VAR_TYPE_INT)) {
				int n = (int)value;
				// Text variables map the integer to its label, e.g. value 1 with labels Off, On
				// gives "On"; an out-of-range value falls back to the number.
				if (isText) {
					if (n < strings.length) {
						return strings[n];
					}
				}
				return Integer.toString(n);
			} else if (varType == VAR_TYPE_FLOAT) {
				return Utils.FormatDouble(value, digits);
			}
			return "?";
		}
		
		@Override
		public String toString() {
			String value = getValueText();
			int len = value.length();
			if (len > WIDTH) {
				return "…" + value.substring(len - (WIDTH - 1));
			} else if (len == WIDTH) {
				return value;
			} else if (len == (WIDTH - 1)) {
				return ":" + value;
			} else if (len == (WIDTH - 2)) {
				return "…:" + value;
			}
			
			int nameMax = WIDTH - len;
			// The pending-write marker is added after nameMax is fixed, so such a line runs one
			// column past WIDTH.
			if (isWritable && Double.isFinite(varWriteValue)) {
				value = value + "•";
			}
			
			if (name.length() >= nameMax) {
				return name.substring(0, nameMax - 2) + "…:" + value;
			}
			
			StringBuilder sb = new StringBuilder(nameMax);
			sb.append(name).append(':');
			while (sb.length() < nameMax) {
				sb.append(' ');
			}
			sb.append(value);
			return sb.toString();
		}
	}
	
	/**
	 * An archive item carries only the common header fields.
	 */
	public static class Archive extends MenuItem {
		
		private Archive(byte[] data, int offset, VicsMenu owner, Submenu parent) {
			super(data, offset, owner, parent);
		}
	}
	
}
