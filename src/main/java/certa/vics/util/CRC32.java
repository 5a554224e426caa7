package certa.vics.util;

/**
 * Standard CRC-32 (polynomial 0xEDB88320, reflected, initial and final value 0xFFFFFFFF).
 */
public class CRC32 {

    public static int calcCRC32(byte[] data, int offset, int length) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(data, offset, length);
        return (int) crc.getValue();
    }
}
