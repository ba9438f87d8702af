package dk.melnovex.spnego.utils;

/**
 * Hex dumps of byte arrays for the debug log: offset, 16 bytes in hex, then printable characters.
 */
public class HexDump {

	public static String xdump(byte[] data) {
		return data == null ? "null" : xdump(data, 0, data.length);
	}

	public static String xdump(byte[] data, int offset, int length) {
		StringBuffer sb = new StringBuffer();
		for (int line = offset; line < offset + length; line += 16) {
			sb.append(String.format("%08x ", line - offset));
			StringBuffer text = new StringBuffer();
			for (int i = line; i < line + 16; i++) {
				if (i < offset + length) {
					sb.append(String.format(" %02x", data[i] & 0xff));
					text.append(data[i] >= 0x20 && data[i] < 0x7f ? (char) data[i] : '.');
				} else {
					sb.append("   ");
				}
			}
			sb.append("  ").append(text).append("\r\n");
		}
		return sb.toString();
	}
}
