/*
 * Parses a sprite's frame and group tables from a binary stream into parallel arrays indexed by
 * frame or group number. A four-byte header comes first, followed by the two counts. Each frame
 * field is then stored as one contiguous column across all frames, followed by the group columns
 * and the per-group byte runs. When the fourth header byte is zero, every short field of frames
 * and groups is passed through FixedMath.convertShort after reading. The constructor only reads
 * the stream and never closes it, so the caller must close it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class FrameData {
	/**
	 * The ten frame arrays share index i, so frame i's fields sit at the same position in each
	 * array.
	 */
	public short[] frameX;
	public short[] frameY;
	public short[] frameWidth;
	public short[] frameHeight;
	public short[] frameOffsetX;
	public short[] frameOffsetY;
	public short[] frameSrcX;
	public short[] frameSrcY;
	public short[] frameFlagsA;
	public short[] frameFlagsB;
	
	public short[] groupX;
	public short[] groupY;
	public short[] groupWidth;
	public short[] groupHeight;
	/**
	 * Gives the number of bytes in each of the group's four data arrays below.
	 */
	public byte[] groupLength;
	public byte[] groupFlags;
	
	/**
	 * Group i owns groupDataA[i] through groupDataD[i], each groupLength[i] bytes long. Like the
	 * other group arrays, these stay null when groupCount is zero.
	 */
	public byte[][] groupDataA;
	public byte[][] groupDataB;
	public byte[][] groupDataC;
	public byte[][] groupDataD;
	
	public int frameCount;
	public int groupCount;
	
	public FrameData(DataInputStream file)
	throws IOException {
		// The first three header bytes are skipped without being checked.
		file.readByte();
		file.readByte();
		file.readByte();
		// A fourth byte of zero turns on convertShort for every short field.
		boolean needsConversion = file.readByte() == 0;
		this.frameCount = file.readByte();
		this.groupCount = file.readByte();
		// counts are stored as unsigned bytes
		if (this.frameCount < 0)
			this.frameCount += 256;
		if (this.groupCount < 0)
			this.groupCount += 256;
		this.frameX = new short[this.frameCount];
		this.frameY = new short[this.frameCount];
		this.frameWidth = new short[this.frameCount];
		this.frameHeight = new short[this.frameCount];
		this.frameOffsetX = new short[this.frameCount];
		this.frameOffsetY = new short[this.frameCount];
		this.frameSrcX = new short[this.frameCount];
		this.frameSrcY = new short[this.frameCount];
		this.frameFlagsA = new short[this.frameCount];
		this.frameFlagsB = new short[this.frameCount];
		// Columns are stored one after another: with two frames the order is frameX[0], frameX[1],
		// frameY[0], frameY[1] and so on.
		for (int i = 0; i < this.frameCount; i++)
			this.frameX[i] = file.readShort();
		for (int i = 0; i < this.frameCount; i++)
			this.frameY[i] = file.readShort();
		for (int i = 0; i < this.frameCount; i++)
			this.frameWidth[i] = file.readShort();
		for (int i = 0; i < this.frameCount; i++)
			this.frameHeight[i] = file.readShort();
		for (int i = 0; i < this.frameCount; i++)
			this.frameOffsetX[i] = file.readShort();
		for (int i = 0; i < this.frameCount; i++)
			this.frameOffsetY[i] = file.readShort();
		for (int i = 0; i < this.frameCount; i++)
			this.frameSrcX[i] = file.readShort();
		for (int i = 0; i < this.frameCount; i++)
			this.frameSrcY[i] = file.readShort();
		for (int i = 0; i < this.frameCount; i++)
			this.frameFlagsA[i] = file.readShort();
		for (int i = 0; i < this.frameCount; i++)
			this.frameFlagsB[i] = file.readShort();
		// Conversion runs only after all ten columns are read, so it does not affect the stream
		// position.
		if (needsConversion) {
			for (int i = 0; i < this.frameCount; i++) {
				this.frameX[i] = FixedMath.convertShort(this.frameX[i]);
				this.frameY[i] = FixedMath.convertShort(this.frameY[i]);
				this.frameWidth[i] = FixedMath.convertShort(this.frameWidth[i]);
				this.frameHeight[i] = FixedMath.convertShort(this.frameHeight[i]);
				this.frameOffsetX[i] = FixedMath.convertShort(this.frameOffsetX[i]);
				this.frameOffsetY[i] = FixedMath.convertShort(this.frameOffsetY[i]);
				this.frameSrcX[i] = FixedMath.convertShort(this.frameSrcX[i]);
				this.frameSrcY[i] = FixedMath.convertShort(this.frameSrcY[i]);
				this.frameFlagsA[i] = FixedMath.convertShort(this.frameFlagsA[i]);
				this.frameFlagsB[i] = FixedMath.convertShort(this.frameFlagsB[i]);
			}
		}
		if (this.groupCount > 0) {
			this.groupX = new short[this.groupCount];
			this.groupY = new short[this.groupCount];
			this.groupWidth = new short[this.groupCount];
			this.groupHeight = new short[this.groupCount];
			this.groupLength = new byte[this.groupCount];
			this.groupFlags = new byte[this.groupCount];
			for (int i = 0; i < this.groupCount; i++)
				this.groupX[i] = file.readShort();
			for (int i = 0; i < this.groupCount; i++)
				this.groupY[i] = file.readShort();
			for (int i = 0; i < this.groupCount; i++)
				this.groupWidth[i] = file.readShort();
			for (int i = 0; i < this.groupCount; i++)
				this.groupHeight[i] = file.readShort();
			for (int i = 0; i < this.groupCount; i++)
				this.groupLength[i] = file.readByte();
			for (int i = 0; i < this.groupCount; i++)
				this.groupFlags[i] = file.readByte();
			if (needsConversion) {
				for (int i = 0; i < this.groupCount; i++) {
					this.groupX[i] = FixedMath.convertShort(this.groupX[i]);
					this.groupY[i] = FixedMath.convertShort(this.groupY[i]);
					this.groupWidth[i] = FixedMath.convertShort(this.groupWidth[i]);
					this.groupHeight[i] = FixedMath.convertShort(this.groupHeight[i]);
				}
			}
			this.groupDataA = new byte[this.groupCount][];
			this.groupDataB = new byte[this.groupCount][];
			this.groupDataC = new byte[this.groupCount][];
			this.groupDataD = new byte[this.groupCount][];
			// Each group's four runs are read back to back, A then B, C and D, before the next
			// group's runs begin.
			for (int i = 0; i < this.groupCount; i++) {
				int bound = this.groupLength[i];
				this.groupDataA[i] = new byte[bound];
				this.groupDataB[i] = new byte[bound];
				this.groupDataC[i] = new byte[bound];
				this.groupDataD[i] = new byte[bound];
				for (int index = 0; index < bound; index++)
					this.groupDataA[i][index] = file.readByte();
				for (int index = 0; index < bound; index++)
					this.groupDataB[i][index] = file.readByte();
				for (int index = 0; index < bound; index++)
					this.groupDataC[i][index] = file.readByte();
				for (int index = 0; index < bound; index++)
					this.groupDataD[i][index] = file.readByte();
			}
		}
	}
}
