/*
 * Reads and writes a single record in a named RMS record store through a byte buffer and a running
 * position. openWithSize must come first: in write mode it deletes the store and allocates a fresh
 * buffer, and in read mode it loads record 1. The read and write methods then advance the shared
 * position. close stores the written bytes as a new record and then closes the store.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class SaveData {

	private RecordStore recordStore = null;
	private int iPos = 0;
	public byte[] data = null;
	private boolean writing = false;
	
	
	//when writing, the record store is truncated and started afresh
	public final boolean open(String filename, boolean write) {

		return openWithSize(filename, write, 128);
	}
	
	public final boolean openWithSize(String filename, boolean write, int dataSize) {
		iPos = 0;
		try {
			// Deleting the old store makes the new record get id 1 again; if the store does not
			// exist, the thrown exception is ignored.
			if (write) RecordStore.deleteRecordStore(filename);
		} catch (Exception e) {

		}
		writing = write;
		try {
			recordStore = RecordStore.openRecordStore(filename, write);
		} catch (RecordStoreNotFoundException rsnfe) {
			return false;
		} catch (RecordStoreException rserr) {
			return false;
		} catch (NullPointerException npe) {
			return false;
		}
		if (write) {
			// Writing past dataSize bytes (128 when called through open) throws
			// ArrayIndexOutOfBoundsException.
			data = new byte[dataSize];
		} else {
			try {
				data = recordStore.getRecord(1); // sets the data ptr
			} catch(RecordStoreException recordStoreException) {
				// A store without its record (a save cut short) holds nothing to read.
				close();
				return false;
			}
		}
		return true;
	}

	// Returns false when the written data could not be stored, e.g. when storage is full.
	public final boolean close() {
		boolean stored = true;
		try {
			// Only the first iPos bytes are stored, so the record is exactly as long as what was
			// written.
			if (writing) recordStore.addRecord(data, 0, iPos);
		} catch(RecordStoreException recordStoreException) {
			stored = false;
		}
		try {
			recordStore.closeRecordStore();
			recordStore = null;
			System.gc();
		} catch(RecordStoreException recordStoreException) {
		}
		data = null;
		return stored;
	}
	
	public final int readInt() {
		int value = readIntAt(data, iPos);
		iPos+=4;
		return value;
	}

	public final byte readByte() {
		byte b = data[iPos];
		iPos++;
		return b;
	}
	
	public final boolean readBoolean() {
		if (readByte()==1) return true;
		return false;
	}

	
	//big-endian int
	public static final int readIntAt(byte[] data, int index) {
		int i = 0;
		// Masking with 0xff stops negative bytes from sign-extending; for example, bytes 00 00 01
		// 02 give 256 + 2 = 258.
		i += ((int)(data[index]&0xff))<<24;
		i += ((int)(data[index+1]&0xff))<<16;
		i += ((int)(data[index+2]&0xff))<<8;
		i += ((int)(data[index+3]&0xff));
		return i;
	}
		
	public final void writeInt(int value) {
		writeIntAt(data, iPos, value);
		iPos+=4;
	}
	
	//big-endian int
	public static final void writeIntAt(byte[] data, int index, int value) {
		data[index+3] = (byte)(value&0xff);
		value >>= 8;
		data[index+2] = (byte)(value&0xff);
		value >>= 8;
		data[index+1] = (byte)(value&0xff);
		value >>= 8;
		data[index+0] = (byte)(value&0xff);
	}
	
	public final void writeByte(byte b) {
		data[iPos] = b;
		iPos++;
	}

	public final void writeBoolean(boolean b) {
		writeByte((byte)(b?1:0));
	}
	
	
}
