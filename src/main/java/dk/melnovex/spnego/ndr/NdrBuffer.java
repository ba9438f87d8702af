package dk.melnovex.spnego.ndr;

import java.nio.charset.StandardCharsets;

/**
 * Little-endian NDR reader over buf. Each number is aligned to its own size, counted from start.
 * A read that would run past buf throws IllegalArgumentException, a string NdrException.
 */
public class NdrBuffer {
	
	public byte[] buf;
	public int index;
	int start;
	
	public NdrBuffer(byte[] buf, int start) {
		this.buf = buf;
		this.start = start;
		this.index = start;
	}
	
	/**
	 * Aligns index to size from start, then reads size bytes, least significant first.
	 */
	long read(int size) {
		index += (size - (index - start) % size) % size;
		check(size);
		long value = 0;
		for (int j=size-1; j>=0; j--) {
			value = (value<<8) | (buf[index+j]&0xFF);
		}
		index += size;
		return value;
	}
	
	void check(int length) {
		if (length > buf.length - index) {
			throw new IllegalArgumentException("NDR read of "+length+" bytes at "+index+" runs past "+buf.length);
		}
	}
	
	/**
	 * Unsigned 16-bit value.
	 */
	public int readShort() {
		return (int)read(2);
	}
	
	/**
	 * Signed 32-bit value: bytes ff ff ff ff give -1.
	 */
	public int readLong() {
		return (int)read(4);
	}
	
	public long readHyper() {
		return read(8);
	}
	
	/**
	 * Copies len bytes from index, with no alignment.
	 */
	public void readOctets(byte[] dst, int off, int len) {
		check(len);
		System.arraycopy(buf, index, dst, off, len);
		index += len;
	}
	
	/**
	 * Skips an RPC_UNICODE_STRING header: length, maximum length and pointer. The characters
	 * come later, read by readString.
	 */
	public void readStringHeader() {
		readShort();
		readShort();
		readLong();
	}
	
	/**
	 * Conformant varying string: maximum count, offset, actual count, then that many UTF-16LE
	 * characters.
	 */
	public String readString() throws NdrException {
		readLong();
		readLong();
		int count = readLong();
		if (count < 0 || count > (buf.length - index) / 2) {
			throw new NdrException("invalid NDR string count "+count+" at "+index);
		}
		String value = new String(buf, index, count*2, StandardCharsets.UTF_16LE);
		index += count*2;
		return value;
	}
}
