/*
 * Loads two animations from resource pack 316, ids 7 and 8, and serves read-only lookups into
 * them. Each animation holds positioned entries, five stored values and timelines, and each
 * timeline loads its own resource through Timeline.load. load must run before any getter, and
 * release drops every animation.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class AnimationSet {
	public static final class Animation {
	    public static final class Entry {
	        /**
	         * raw is the fixed-point value as read; value is FixedMath.scaleFixed applied to raw
	         * with itself.
	         */
	        public int raw;
	        public int value;
	        /**
	         * len is the length of the vector from vec.x to the constant 833867, taken together
	         * with vec.y.
	         */
	        public int len;
	        public IntVec3 vec = new IntVec3();

	        Entry() { }
	    }

		public Entry[] entries = null;
		public int[] values = new int[5];
		public int entryCount = 0;
		public int timelineCount = 0;
		public Timeline[] timelines = null;
	}
	
	public int animationCount = 0;
	public Animation[] animations = null;

	public AnimationSet() {
	}

	public final void load(FixedMath display)
    throws IOException {
        DataInputStream file;
        // One scratch vector is reused for every entry's length computation; only its x and y are
        // set here.
        IntVec3 vec = new IntVec3();
        this.animationCount = 2;
        this.animations = new Animation[this.animationCount];
        for (int i = 0; i < this.animationCount; i++) {
            this.animations[i] = new Animation();
            file = FixedMath.openResource(316, 7 + i);
            try {
                // Each animation stream holds two signed shorts for the entry and timeline counts,
                // three ints per entry, five byte-plus-short pairs, then one short resource id per
                // timeline.
                this.animations[i].entryCount = file.readShort();
                this.animations[i].timelineCount = file.readShort();
                this.animations[i].entries = null;
				// A zero or negative entry count leaves entries null.
				if (this.animations[i].entryCount > 0) {
					this.animations[i].entries = new Animation.Entry[this.animations[i].entryCount];
					for (int j = 0; j < this.animations[i].entryCount; j++) {
						Animation.Entry entry = new Animation.Entry();
						entry.vec.x = file.readInt();
						entry.vec.y = file.readInt();
						entry.raw = file.readInt();
						entry.value = FixedMath.scaleFixed(entry.raw, entry.raw);
						vec.x = 833867 - entry.vec.x;
						vec.y = entry.vec.y;
						entry.len = vec.length();
						this.animations[i].entries[j] = entry;
					}

				}
				for (int k = 0; k < 5; k++) {
                    // The byte before each value is read and discarded so the following short
                    // stays aligned.
                    file.readByte();
                    this.animations[i].values[k] = file.readShort();
                }
                this.animations[i].timelines = new Timeline[this.animations[i].timelineCount];
                for (int k = 0; k < this.animations[i].timelineCount; k++) {
                    this.animations[i].timelines[k] = new Timeline();
                    int id = file.readShort();
                    this.animations[i].timelines[k].load(display, id);
                }
            } finally {
                file.close();
            }
        }
    }

	public final void release() {
		for (int i = 0; i < this.animationCount; i++)
			this.animations[i] = null; 
		this.animations = null;
	}
	
	public final int getEntryValue(int i, int idx) {
		return this.animations[i].entries[idx].value;
	}

	public final void getEntryPoint(int i, int idx, IntVec3 vec) {
		// The stored y becomes z, which puts the point on the y = 0 plane.
		vec.set(this.animations[i].entries[idx].vec.x, 0, this.animations[i].entries[idx].vec.y);
	}
	
	public final int getEntryCount(int i) {
		if (i < this.animationCount)
			return this.animations[i].entryCount;
		return 0;
	}

	public final int getValue(int i, int idx) {
		return this.animations[i].values[idx];
	}

	public final Timeline getTimeline(int i, int idx) {
		return this.animations[i].timelines[idx];
	}
	
	public final int getTimelineCount(int i) {
		return this.animations[i].timelineCount;
	}
}
