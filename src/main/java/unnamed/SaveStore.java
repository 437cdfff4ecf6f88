/*
 * Keeps one-byte values in an RMS record store. Each public call opens the store, which seeds 64
 * one-byte records if it is new, reads or writes one record by id, then closes it. The shared
 * static recordStore is null whenever the store is closed.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class SaveStore {
	private static RecordStore recordStore;
	
	
	/**
	 * Subtracts the stored signed byte from now: stored 3 and now 10 give 7, while a stored 200
	 * reads back as -56.
	 */
	static int computeTimeDelta(final int recordId, final int now) {
		
		openStore("shuihu_pay_000", 64, null);
		final byte[] data = readRecord(recordId);

		closeStore();
		System.out.println("gettime: " + data[0]);
		return now - data[0];
	}


	static void saveTime(final int recordId, final int value) {
		System.out.println("savetime: " + value);
		
		openStore("shuihu_pay_000", 64, null);
		
		// Only the low byte is kept: 300 is stored as 44.
		final byte[] data = new byte[]{(byte) value};
		final byte[] recordData = data;
		final int id = recordId;
		
		try {
			if (recordStore != null) {
				// After seeding the store always has records, so an existing id is overwritten.
				if (recordStore.getNumRecords() > 0) {
					recordStore.setRecord(id, recordData, 0, recordData.length);
				} else {
					recordStore.addRecord(recordData, 0, recordData.length);
				}
	        }
		} catch (final Exception ex) {
			final Exception e = ex;
			e.printStackTrace();
		}
		closeStore();

	}


	// 新建的记录库先写入64条单字节空记录
	private static void openStore(final String storeName, final int slots, final byte[][] extra) {
		try {
			// Opens the store again only when none is open or a different name is asked for.
			if ((recordStore == null) || (!recordStore.getName().equals(storeName))) {
				recordStore = RecordStore.openRecordStore(storeName, true);

				if (recordStore.getNumRecords() == 0) {
					final byte[] value = new byte[] { 0 };
					for (int i = 0; i < 64; ++i) {
						recordStore.addRecord(value, 0, value.length);
					}
				}
			}
		} catch (final Exception ex) {
			final Exception e = ex;
			e.printStackTrace();
		}
	}


	private static void closeStore() {
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
				// Cleared so the next openStore reopens the store.
				recordStore = null;
				System.gc();
			} catch (final Exception ex) {
				final Exception e = ex;
				e.printStackTrace();
			}
		}
	}


	private static byte[] readRecord(int index) {
		try {
			if ((recordStore != null) && (recordStore.getNumRecords() > 0)) {
				return recordStore.getRecord(index);
			}
			
		} catch (final Exception ex) {
			final Exception e = ex;
			e.printStackTrace();
		}
		return null;
	}

	
}
