package com.ec.eccore.util.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the vendor framework class com.ec.eccore.util.io.ZIPBlockInputStream: reads back
 * what com.ec.frmw.bs.calc.engine.calculation.logger.ZIPBlockOutputStream writes. The data
 * stream is a row of gzip members, each holding blockSize uncompressed bytes (the last one
 * fewer). The index stream holds 5 bytes big-endian per block: the block's offset in the data
 * stream, except for the first block, whose entry is the block size. Both streams are read
 * forward only; skip moves by uncompressed position and jumps over whole blocks unread.
 */
public class ZIPBlockInputStream extends InputStream {

	private final InputStream dataStream;

	private final InputStream indexStream;

	/** offset of each block in the data stream */
	private final long[] blockStarts;

	private final long blockSize;

	/** bytes consumed from the data stream */
	private long dataPosition = 0;

	/** number of the block being read, -1 before the first */
	private int blockNo = -1;

	/** uncompressed bytes of the block being read */
	private InputStream block = null;

	/** uncompressed position */
	private long position = 0;

	/**
	 * @param dataStream the gzip blocks
	 * @param indexStream the block index
	 * @param position the uncompressed position to start reading at
	 */
	public ZIPBlockInputStream(InputStream dataStream, InputStream indexStream, long position) throws IOException {
		this.dataStream = dataStream;
		this.indexStream = indexStream;
		byte[] index = indexStream.readAllBytes();
		if (index.length % 5 != 0)
			throw new IOException("Invalid block index length " + index.length + ".");
		this.blockStarts = new long[index.length / 5];
		for (int i = 0; i < this.blockStarts.length; i++) {
			long value = 0;
			for (int j = 0; j < 5; j++)
				value = (value << 8) | (index[i * 5 + j] & 0xff);
			this.blockStarts[i] = value;
		}
		this.blockSize = this.blockStarts.length > 0 ? this.blockStarts[0] : 1;
		if (this.blockSize <= 0)
			throw new IOException("Invalid block size " + this.blockSize + " in block index.");
		if (this.blockStarts.length > 0)
			this.blockStarts[0] = 0;
		skip(position);
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		if (this.block == null && !openBlock(0))
			return -1;
		while (true) {
			int n = this.block.read(b, off, len);
			if (n > 0) {
				this.position += n;
				return n;
			}
			if (!openBlock(this.blockNo + 1))
				return -1;
		}
	}

	/**
	 * Skips n uncompressed bytes; fewer only at the end of the data.
	 */
	@Override
	public long skip(long n) throws IOException {
		if (n <= 0 || this.blockStarts.length == 0)
			return 0;
		long start = this.position;
		long target = start + n;
		int k = (int) Math.min(target / this.blockSize, this.blockStarts.length - 1);
		if (k > this.blockNo) {
			openBlock(k);
			this.position = k * this.blockSize;
		}
		while (this.position < target) {
			long s = this.block.skip(target - this.position);
			if (s > 0) {
				this.position += s;
			} else if (this.block.read() >= 0) {
				this.position++;
			} else if (!openBlock(this.blockNo + 1)) {
				break;
			}
		}
		return this.position - start;
	}

	/**
	 * Makes block k the current one. Past the last block the current block becomes empty and
	 * false is returned.
	 */
	private boolean openBlock(int k) throws IOException {
		this.blockNo = k;
		if (k >= this.blockStarts.length) {
			this.block = new ByteArrayInputStream(new byte[0]);
			return false;
		}
		if (this.blockStarts[k] < this.dataPosition)
			throw new IOException("Block " + k + " lies before the current position of the data stream.");
		this.dataStream.skipNBytes(this.blockStarts[k] - this.dataPosition);
		byte[] compressed = (k + 1 < this.blockStarts.length)
				? this.dataStream.readNBytes((int) (this.blockStarts[k + 1] - this.blockStarts[k]))
				: this.dataStream.readAllBytes();
		this.dataPosition = this.blockStarts[k] + compressed.length;
		this.block = new GZIPInputStream(new ByteArrayInputStream(compressed));
		return true;
	}

	@Override
	public void close() throws IOException {
		try {
			this.dataStream.close();
		} finally {
			this.indexStream.close();
		}
	}
}
