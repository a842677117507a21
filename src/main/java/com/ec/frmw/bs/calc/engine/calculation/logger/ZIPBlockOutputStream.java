package com.ec.frmw.bs.calc.engine.calculation.logger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/*
 * Compresses a byte-stream using GZIP by producing output consisting of GZIPped blocks of a specified maximal block size. This is done in order
 * to support random read-access on the compressed stream. A parallel index stream holds, for the i'th block at position (i * 5), the block's
 * position in the compressed output as 5 bytes in big-endian order. For the first block the block size is stored instead of position 0.
 */
public class ZIPBlockOutputStream extends OutputStream {

	/**
	 * Counts uncompressed bytes accepted, not the compressed bytes written.
	 */
	long outPosition = 0; // position in uncompressed output
	int positionInBlock = 0; // position in current block

	int blockSize; // max number of bytes to put in a block
	PositionedOutputStream dataStream; // output stream to write ZIP blocks to
	OutputStream blockIndexStream; // output stream to write block indices to
	GZIPOutputStream blockStream = null; // current ZIP block output stream

	public ZIPBlockOutputStream(final OutputStream rawDataStream, final OutputStream rawIndexStream, final int blockSize) throws IOException {
		this.dataStream = new PositionedOutputStream(rawDataStream);
		this.blockIndexStream = rawIndexStream;
		this.blockSize = blockSize;
	}

	@Override
	public void write(final int b) throws IOException {
		// Blocks open lazily, so input ending exactly on a block boundary leaves no empty trailing
		// block.
		if (blockStream == null) startNewBlock(); // set up a new block
		blockStream.write(b); // write input int to block
		this.positionInBlock++;
		if (this.positionInBlock >= blockSize) endBlock(); // limit of block reached so close block
		outPosition++;
	}

	@Override
	public void write(final byte[] b, final int off, final int len) throws IOException {
		for (int written = 0; written < len;) {
			// Writes the smaller of the remaining input and the space left in the block. For
			// example, with blockSize 1000, positionInBlock 900 and len 250, this writes 100
			// bytes, then 150 into a new block.
			int bytesToWrite = (len - written > blockSize - positionInBlock) ? blockSize - positionInBlock : (len - written);
			if (blockStream == null) startNewBlock(); // set up a new block
			blockStream.write(b, off + written, bytesToWrite); // write remaining input bytes into block
			positionInBlock += bytesToWrite;
			if (positionInBlock >= blockSize) endBlock(); // limit of block reached so close block
			written += bytesToWrite; // advance pointer
		}
		outPosition += len;
	}

	@Override
	public void write(final byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	// starts a new ZIP block in output stream
	private void startNewBlock() throws IOException {
		// Taken before the new gzip header is written, so the index points at the block's first
		// byte.
		final long pos = this.dataStream.getPosition(); // position in output stream to write block index to
		// if first block (presumably pos == 0) then set pos to a positive value to anchor the index-table
		if (pos > 0) {
			writeIndex(pos);
		} else {
			writeIndex(this.blockSize);
		}
		// Each block is a complete gzip member and can be decompressed on its own from its indexed
		// offset.
		this.blockStream = new GZIPOutputStream(this.dataStream); // start a new ZIP-block
		this.positionInBlock = 0; // new block -> reset position in block
	}

	// ends current block
	private void endBlock() throws IOException {
		// Closing writes the gzip trailer. The raw data stream itself is closed only in close().
		this.blockStream.close(); // close the GZIPOutputStream
		this.blockStream = null;
		this.positionInBlock = 0;
	}

	// write position pointer to block index
	private void writeIndex(final long pos) throws IOException {
		for (int i = 0; i < 5; i++) {
			// Writes the low 40 bits most significant first. For example, 0x0102030405 gives bytes
			// 01 02 03 04 05.
			final long tmp = (pos >> (4 - i) * 8) & 0xff;
			this.blockIndexStream.write((byte) tmp); // write i'th byte to index stream
		}
	}

	/**
	 * Does nothing, so data reaches the output only when a block ends or on close.
	 */
	@Override
	public void flush() throws IOException {
	}

	@Override
	public void close() throws IOException {
		// A partially filled last block is finished before the underlying streams are closed.
		if (this.blockStream != null) endBlock();
		this.dataStream.closeUnderlyingStream();
		this.blockIndexStream.close();
	}

	public long getOutputPosition() {
		return outPosition;
	}

}
