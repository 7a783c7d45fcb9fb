/*
 * Growable byte buffer: data holds the backing array and offset counts the bytes written, which
 * can be fewer than the array length when a capacity was given. Appends copy into spare room or
 * into a larger array, and getBytes returns a copy trimmed to offset.
 */
package jp.co.evrevan.framework;

public class ByteBuilder {

	private byte[] data;
	private int offset = 0;

	public ByteBuilder() {
		data = new byte[0];
	}

	public ByteBuilder(byte[] data) {
		if(data != null) {
			this.data = new byte[data.length];
			System.arraycopy(data, 0, this.data, 0, data.length);
			offset = data.length;
		}
		else {
			this.data = new byte[0];
		}
	}

	/**
	 * Capacity must be at least data.length, or the copy throws.
	 */
	public ByteBuilder(byte[] data, int capacity) {
		this.data = new byte[capacity];
		if(data != null) {
			System.arraycopy(data, 0, this.data, 0, data.length);
			offset = data.length;
		}
	}

	public ByteBuilder(int capacity) {
		this(null, capacity);
	}

	public void append(byte[] data) {
		append(data, -1);
	}

	public void append(byte[] data, int length) {
		if ((data == null) || (data.length == 0)) {
			return;
		}

		byte[] workData = this.data;
		int workOffset = offset;
		// A negative length, as passed by append(byte[]), means the whole array.
		if(length < 0) {
			length = data.length;
		}
		int appendOffset = workOffset + length;
		if (appendOffset > workData.length) {
			byte[] tmp = new byte[workData.length+length];
			System.arraycopy(workData, 0, tmp, 0, workData.length);
			workData = tmp;
		}
		System.arraycopy(data, 0, workData, workOffset, length);
		this.data = workData;
		offset = appendOffset;
	}

	public void append(String str) {		
		append(str.getBytes());
	}

	public byte[] getBytes() {
		byte[] data = new byte[offset];
		System.arraycopy(this.data, 0, data, 0, data.length);
		return data;
	}

	public int size() {
		return offset;
	}
}
