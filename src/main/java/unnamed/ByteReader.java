/*
 * Static helpers read little-endian integers and a boolean from byte arrays. Each byte is masked
 * with 0xff before shifting, so the sign bit of a Java byte never spreads into the higher bits.
 */
package unnamed;

final public class ByteReader {
	static public int readIntLE(byte[] data) {
		return data[0] & 0xff | (data[1] & 0xff) << 8 | (data[2] & 0xff) << 16 | (data[3] & 0xff) << 24;
	}

	static public int readIntLEAt(byte[] data, int offset) {
		int result = 0;
		result = data[offset] & 0xff | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
		return result;
	}

	/**
	 * Any nonzero byte counts as true.
	 */
	static public boolean readBoolean(byte[] data, int offset) {
		if(data[offset] == 0x00){
			return false;
		}
		
		return true;
	}

	static public int readInt24(byte[] data, int offset) {
		int result = 0;
		result = data[offset] & 0xff | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16;
		return result;
	}

	static public int readInt16(byte[] data, int offset) {
		// The cast to short sign-extends bit 15, so bytes 0xFF,0xFF give -1 here but 65535 from
		// readUInt16.
		return (short)(data[offset] & 0xff | (data[offset + 1] & 0xff) << 8);
	}

	static public int readUInt16(byte[] data, int offset) {
		return data[offset] & 0xff | (data[offset + 1] & 0xff) << 8;
	}
}
