package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Timeline {
	public static final class TimelineEntry {
		public int kind;
		public int time;
		public int flags;
		public int data;
	}
	
	public int entryCount;
	public TimelineEntry[] entries;
	/**
	 * Set by countInRange and used as the base by getEntry, so countInRange must be called first.
	 */
	public int firstIndex;

	public Timeline() {
	}
	
	public final void load(FixedMath display, int id)
	throws IOException {
		int idx;
		DataInputStream file = FixedMath.openResource(316, id);
		try {
			// Each entry takes 10 bytes: a byte kind, an int time, a byte flags and an int data.
			this.entryCount = file.readInt();
			this.entries = new TimelineEntry[this.entryCount];
			for (idx = 0; idx < this.entryCount; idx++) {
				TimelineEntry entry = new TimelineEntry();
				entry.kind = file.readByte();
				entry.time = file.readInt();
				entry.flags = file.readByte();
				entry.data = file.readInt();
				this.entries[idx] = entry;
			}
		} finally {
			file.close();
		}
	}

	// Returns the number of entries whose time lies in [start, end), or equals start
	// when end is not above start; getEntry then indexes from the first match.
	public final int countInRange(int start, int end) {
		this.firstIndex = 0;
		int lastIndex = -1;
		if (start < end) {
			for (int idx = 0; idx < this.entryCount; idx++) {
				TimelineEntry entry = entries[idx];
				if (entry.time >= start && entry.time < end) {
					if (lastIndex == -1)
						this.firstIndex = idx;
					lastIndex = idx;
				}
			}
			// This measures the span from the first to the last match. It equals the match count
			// only when entries are ordered by time. With no match it gives -1 - 0 + 1 = 0.
			return lastIndex - this.firstIndex + 1;
		} else {
			for (int idx = 0; idx < this.entryCount; idx++) {
				TimelineEntry entry = entries[idx];
				if (entry.time == start) {
					if (lastIndex == -1)
						this.firstIndex = idx;
					lastIndex = idx;
				}
			}
			return lastIndex - this.firstIndex + 1;
		}
	}

	public final TimelineEntry getEntry(int idx) {
		return this.entries[this.firstIndex + idx];
	}

	/**
	 * A sprite from the FrameData in resource (dataPack, dataId), drawn from sheet (sheetPack,
	 * sheetId).
	 */
	public static AnimatedSprite createSprite(int dataPack, int dataId, int sheetPack, int sheetId, int altPack, int altId)
	throws IOException {
		return sprite(dataPack, dataId, sheetPack, sheetId);
	}

	/**
	 * The same frames drawn from the alternate sheet (altPack, altId).
	 */
	public static AnimatedSprite createAlternateSprite(int dataPack, int dataId, int sheetPack, int sheetId, int altPack, int altId)
	throws IOException {
		return sprite(dataPack, dataId, altPack, altId);
	}

	private static AnimatedSprite sprite(int dataPack, int dataId, int sheetPack, int sheetId)
	throws IOException {
		DataInputStream file = FixedMath.openResource(dataPack, dataId);
		try {
			return new AnimatedSprite(new FrameData(file), FixedMath.loadImage(sheetPack, sheetId));
		} finally {
			file.close();
		}
	}
}
