package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Reads a sequence of sources one after the other. Supported sources:
 * <ul>
 * <li><code>shared:<i>vendor</i>|<i>suite</i>|<i>store</i></code>
 * read from a shared record store via
 * {@link RecordStore#openRecordStore(String,String,String)}
 * <li><code>/name</code> a jar resource
 * <li><code>name</code> a record store of this MIDlet suite
 * <li>a byte array or an InputStream
 * <li>an array of an Integer offset and another source, which skips
 * the given number of bytes of that source
 * </ul>
 */
public final class MultiInputStream extends InputStream {

	public Object sources[];
	public int sourceIndex;
	public InputStream current;
	/**
	 * Non-null while a record store still has records to hand out.
	 */
	public String recordStoreName;
	public int recordIndex; // next record id in recordStoreName
	public boolean useResourceLookup = false;

	/**
	 * @param input the sources to read in order
	 * @param useResourceLookup if true, string sources are opened with
	 * {@link MidletUtil#openResource(String)}
	 */
	public MultiInputStream(final Object input[], boolean useResourceLookup) {
		this.sources = input;
		sourceIndex = 0;
		current = null;
		recordStoreName = null;
		this.useResourceLookup = useResourceLookup;
	}

	/**
	 * Creates an instance of MultiInputStream with exactly one
	 * input.
	 */
	public MultiInputStream(final Object input) {
		this(new Object[]{input}, false);
	}

	public final InputStream openSource(final Object sourceIn, final boolean probe) throws IOException {
		if (sourceIn instanceof Object[]) {
			Object offsetPair[] = (Object[])sourceIn;
			if (offsetPair.length != 2 || !(offsetPair[0] instanceof Integer)
				|| (offsetPair[0] instanceof Object[])
				) throw new IOException("malformed offsettable object");
			InputStream toOffset = openSource(offsetPair[1], probe);
			if (toOffset != null && !probe) {
				long toSkip = ((Integer) offsetPair[0]).intValue();
				long skipped;
				while (toSkip > 0 && (skipped = toOffset.skip(toSkip)) > 0) toSkip -= skipped;
			}
			return toOffset;
		} else if (sourceIn instanceof String) {
			String sourceName = (String)sourceIn;
			// In probe mode strings and byte arrays are not opened and yield null; an InputStream
			// source is returned in both modes.
			if (probe) return null;
			if (useResourceLookup) return MidletUtil.openResource(sourceName);
			else if (sourceName.startsWith("/")) return MidletUtil.getClassResource(sourceName);
			else {
				// A name without '/' is read record by record from id 1, one record per stream;
				// advance fetches the following records while recordStoreName is set.
				recordStoreName = sourceName;
				recordIndex = 1;
				return readRecord();
			}
		} else if (sourceIn instanceof byte[]) {
			byte[] data  = (byte[])sourceIn;
			if (probe) return null;
			return new ByteArrayInputStream(data);
		} else if (sourceIn instanceof InputStream) {
			return (InputStream)sourceIn;
		} else {
			throw new IOException("MultiInputStream"+" doesn't know how to handle "
				+ sourceIn.getClass().getName());
		}
	}
	
	/**
	 * Makes sure a current stream is open, moving on to the next record or
	 * source if needed. Returns false when all sources are used up.
	 */
	public synchronized final boolean advance(boolean probe) throws IOException {
		if (current == null) {
			if (recordStoreName != null
				&& !probe
				)
			{
				current = readRecord();
				if (current == null) throw new IOException("could not read "+recordStoreName);
				return true;
			} else
				if (sourceIndex < sources.length
			) {
				Object sourceIn = sources[sourceIndex++]; 
				current = openSource(sourceIn, probe);
				// Outside probe mode a null from openSource, a record store that could not be
				// opened, becomes an IOException; sourceIndex has already moved past that source.
				// A probe of a string or byte array leaves current null.
				if (current == null && !probe) throw new IOException("could not open "+sourceIn);
				return true;
			} else {
				return false;
			}
		} else return true;
	}

	public final int available() throws IOException {
		// Reports only the current source, not the sum over all sources.
		if (!advance(false))
			return 0;
		return current.available();
	}
	/**
	 * Reads a byte via {@link #read(byte[], int, int)}.
	 */
	public final int read() throws IOException {
		byte[] oneByte = new byte[1];
		int amt = read(oneByte,0,1);
		// Maps the signed byte to 0..255, for example -1 to 255.
		if (amt <= 0) return -1;
		else if (oneByte[0] < 0) return 256+oneByte[0];
		else return oneByte[0];
	}
	
	/**
	 * Reads from the current source, moving on to the next one when the
	 * current one is exhausted.
	 */
	public final int read(final byte[] result, final int offsetIn, final int lengthIn) throws IOException {
		int r;
		if (lengthIn == 0) return 0;
		while (advance(false)) {
			r = current.read(result,offsetIn,lengthIn);
			// A return of 0 is treated like end of stream: the source is closed and the next one
			// opened.
			if (r < 1) {
				synchronized (this) {
					current.close();
					current = null;
				}
			} else {
				return r;
			}
		}
		return -1;
	}
	
	public final int read(byte b[]) throws IOException {
		return read(b,0,b.length);
	}

	/**
	 * Closes the current stream and any remaining sources.
	 */
	public final void close() throws IOException {
		synchronized (this) {
			if (current != null) {
				current.close();
				current = null;
			}
			while (advance(true)) {
				if (current != null) {
					current.close();
					current = null;
				}
			}
			current = null;
			// Resetting sourceIndex lets a later read start again from the first source.
			sourceIndex = 0;
		}
	}
	/** Reads the next record of the current record store. Clears
	 * recordStoreName once the last record has been read or the store is empty.
	 * Returns null if the store cannot be opened or read.
	 */
	private final InputStream readRecord() {		
		RecordStore recordStore = null;
		int recordCount = 0; 
		try {
			if (recordStoreName.startsWith("shared:")) {
				// 7 is the length of "shared:"; the rest splits into vendor, suite and store,
				// passed to openRecordStore as store, vendor, suite.
				String shortHand = recordStoreName.substring(7);
				String idBits[] = MidletUtil.split(shortHand,'|',0);
				if (idBits.length != 3) {
					MidletUtil.logWarning("wm.m.u.MultiInputStream",
						null, -1, "shared format wrong:"+recordStoreName);
				return null;
				}
				recordStore = RecordStore.openRecordStore(idBits[2],
					idBits[0], idBits[1]);
			} else 
				recordStore = RecordStore.openRecordStore(recordStoreName, false);
			recordCount = recordStore.getNumRecords();
			// An empty store or an id past the end returns an empty stream, not null, so read
			// moves on to the next source.
			if (recordCount == 0 || recordIndex > recordCount) {
				recordStoreName = null;
				return new ByteArrayInputStream(new byte[0]);
			}
			// Ids are read as 1..getNumRecords(); a deleted id makes getRecordSize throw
			// InvalidRecordIDException, a RecordStoreException, and the result is null.
			int expectedSize = recordStore.getRecordSize(recordIndex);
			// An empty record gives an empty stream; the records after it are still read.
			if (expectedSize <= 0) {
				recordIndex++;
				if (recordIndex > recordCount) recordStoreName = null;
				return new ByteArrayInputStream(new byte[0]);
			}
			byte[] data = new byte[expectedSize];
			recordStore.getRecord(recordIndex, data, 0);
			recordIndex++;
			if (recordIndex > recordCount) {
				recordStoreName = null;
			}
			return new ByteArrayInputStream(data);
		} catch (RecordStoreNotFoundException e) {
			return null;
		} catch (RecordStoreException e) {
			return null;
		} finally {
			try {
				// The store is closed on every path, including the early returns.
				if (recordStore != null) recordStore.closeRecordStore();
			} catch (RecordStoreException e) {}
		}
	}
}
