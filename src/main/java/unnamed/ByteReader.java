package unnamed;

final public class ByteReader {
	/**
	 * This reads the first four bytes as a little-endian int, so {1,0,0,0} gives 1.
	 */
	static public int readIntLE(byte[] lData) {
		byte[] tmp = lData;
		return tmp[0] & 0xff | (tmp[1] & 0xff) << 8 | (tmp[2] & 0xff) << 16 | (tmp[3] & 0xff) << 24;
	}

	static public int readIntLEAt(byte[] bHeader, int offset) {
		int result = 0;
		byte[] data = bHeader;
		int key = offset;
		result = data[key] & 0xff | (data[key + 1] & 0xff) << 8 | (data[key + 2] & 0xff) << 16 | (data[key + 3] & 0xff) << 24;
		return result;
	}

	static public boolean readBoolean(byte[] dataBinary, int offset) {
		if(dataBinary[offset] == 0x00){
			return false;
		}
		
		return true;
	}

	/**
	 * This gives an unsigned 24-bit value, from 0 to 16777215.
	 */
	static public int readInt24(byte[] data, int offset) {
		int result = 0;
		result = data[offset] & 0xff | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16;
		return result;
	}

	static public int readInt16(byte[] bHeader, int offset) {
		byte[] data = bHeader;
		int key = offset;
		// The cast to short sign-extends, so bytes {0xFF,0xFF} give -1; readUInt16 gives 65535 for
		// the same bytes.
		return (short)(data[key] & 0xff | (data[key + 1] & 0xff) << 8);
	}

	static public int readUInt16(byte[] bHeader, int offset) {
		return bHeader[offset] & 0xff | (bHeader[offset + 1] & 0xff) << 8;
	}
}
