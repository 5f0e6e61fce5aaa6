package com.cyvonix.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A simple, streaming-based ring buffer.  Data is written to the output stream,
 * and then read in when someone reads from the input stream.
 *
 */
public class RingBuffer
{
	/**
	 * Single-writer, single-reader pipe. Bytes written to the output stream are stored in
	 * fixed-size blocks taken from the shared pool, and the input stream reads them back in order.
	 * Blocks return to the pool as the reader finishes each one, and all at once when both streams
	 * are closed.
	 */
	private RingBufferInputStream in;

	private RingBufferOutputStream out;

	private static final String TAG = "RingBuffer";

	/**
	 * Blocks in stream order. Element 0 is always the reader's block (inputBuffer) and the last
	 * element is the writer's block (outputBuffer).
	 */
	private Vector bufferBlocks;

	private volatile boolean inClosed, outClosed;

	private volatile boolean readerWaiting;

	/**
	 * inPosition is the next unread byte in inputBuffer. outPosition is the next free byte in
	 * outputBuffer. Both stay within 0..BLOCK_SIZE.
	 */
	private volatile int inPosition, outPosition;

	private byte[] inputBuffer;

	private byte[] outputBuffer;

	/**
	 * Milliseconds takeBuffer waits for a returned block before allocating one anyway.
	 */
	public static final int MAX_WAIT = 20000;

	public static final int BLOCK_SIZE = BufferProvider.BLOCK_SIZE;

	public static void releaseMemory()
	{
		BufferProvider.releaseMemory();
	}

	public RingBuffer()
	{
		// Recomputes the pool's block cap from current free RAM. The cap is shared by every
		// RingBuffer.
		BufferProvider.checkMemory();
		// Initial capacity only: 80 * 131072 bytes is about 10.5 MB.
		bufferBlocks = new Vector(80); // approx 10mb

		in = new RingBufferInputStream();
		out = new RingBufferOutputStream();
	}

	/**
	 * Implementation of RingBuffer's OutputStream
	 */
	protected class RingBufferOutputStream extends OutputStream
	{

		public void close() throws IOException
		{
			// Same lock order as write(), stream first and then the ring buffer, so close cannot
			// interleave with a write in progress.
			synchronized (this)
			{
				synchronized (RingBuffer.this)
				{
					Log.info(TAG, "Output closed");
					outClosed = true;
					// Wakes a reader blocked in read(), so that once the data is drained it sees
					// outClosed and returns -1.
					RingBuffer.this.notify();

					// might need to send some blocks back to free list.
					checkDone();
				}
			}
		}

		public void flush() throws IOException
		{
			// there is nothing pending, so do nothing
		}

		public void write(byte[] b, int off, int len) throws IOException
		{
			synchronized (this)
			{
				if (outClosed)
					throw new IOException("already closed output!");

				if (inClosed)
					throw new IOException("input closed, no need to write.");

				// Each call stores at most up to the end of the current block. For example, 200000
				// bytes at outPosition 0 go in as 131072, then 68928.
				while (len > 0)
				{
					int wrote = RingBuffer.this.write(b, off, len);
					len -= wrote;
					off += wrote;
				}
			}
		}

		public void write(byte[] b) throws IOException
		{
			write(b, 0, b.length);
		}

		public void write(int b) throws IOException
		{
			byte[] oneByte = new byte[1];
			oneByte[0] = (byte) (b & 0xFF);
			write(oneByte, 0, 1);
		}

	}

	protected class RingBufferInputStream extends InputStream
	{

		public int available() throws IOException
		{
			synchronized (RingBuffer.this)
			{
				if (inClosed)
					throw new IOException("already closed input!");

				return RingBuffer.this.available();
			}
		}

		public void close() throws IOException
		{
			synchronized (RingBuffer.this)
			{
				inClosed = true;
				Log.info(TAG, "Input closed");

				checkDone();
			}

		}

		public boolean markSupported()
		{
			return false;
		}

		public int read() throws IOException
		{
			byte[] oneByte = new byte[1];
			int read = read(oneByte, 0, 1);

			if (read == -1)
				return read;

			return oneByte[0] & 0xFF;
		}

		public int read(byte[] b, int off, int len) throws IOException
		{
			return RingBuffer.this.read(b, off, len);
		}

		public int read(byte[] b) throws IOException
		{
			return read(b, 0, b.length);
		}

		public synchronized void reset() throws IOException
		{
			throw new IOException("Not supported! Implement me.");
		}

		public long skip(long n) throws IOException
		{
			throw new IOException("Not supported! Implement me.");
		}

	}

	private synchronized void initBuffers()
	{
		if (outputBuffer == null && inputBuffer == null)
		{
			outputBuffer = BufferProvider.takeBuffer();
			inputBuffer = outputBuffer;
			bufferBlocks.addElement(outputBuffer);
		}
	}

	public OutputStream getOutputStream()
	{
		initBuffers();

		return out;
	}

	public InputStream getInputStream()
	{
		initBuffers();

		return in;
	}

	private int write(byte[] incoming, int offset, int length)
			throws IOException
	{
		// The out monitor serialises writers. The ring buffer lock is released before takeBuffer,
		// so a long pool wait does not block the reader.
		synchronized (out)
		{
			// we only write as much as there's room for.
			int amountToWrite;
			byte[] temp;

			synchronized (RingBuffer.this)
			{
				if (outClosed)
				{
					Log.warning(TAG, "Trying to write after output closed");
					throw new IOException("output closed!");
				}

				amountToWrite = Math.min(BLOCK_SIZE - outPosition, length);
				System.arraycopy(incoming, offset, outputBuffer, outPosition,
						amountToWrite);
				outPosition += amountToWrite;

				if (readerWaiting)
					RingBuffer.this.notify();
			}

			// The block is full, so append a fresh one. takeBuffer may wait up to MAX_WAIT here.
			if (outPosition >= BLOCK_SIZE)
			{
				temp = BufferProvider.takeBuffer();

				synchronized (RingBuffer.this)
				{
					outputBuffer = temp;
					outPosition = 0;
					bufferBlocks.addElement(outputBuffer);

					if (readerWaiting)
						RingBuffer.this.notify();
				}
			}

			return amountToWrite;
		}
	}

	private synchronized int available()
	{
		// When both positions are in the same block, only the bytes between them are readable.
		// Otherwise the reader's block is full, and only its remainder is counted, not later
		// blocks. For example, inPosition 100 gives 130972.
		if (inputBuffer == outputBuffer)
			return outPosition - inPosition;

		return BLOCK_SIZE - inPosition;
	}

	private synchronized void checkDone()
	{
		// The size check makes repeated calls do nothing once the blocks are returned.
		if (inClosed && outClosed && bufferBlocks.size() > 0)
		{
			Log.info(TAG, "Returning all blocks for ringbuffer");
			byte[] buffer;

			Enumeration buffers = bufferBlocks.elements();

			while (buffers.hasMoreElements())
			{
				buffer = (byte[]) buffers.nextElement();
				BufferProvider.returnBuffer(buffer);
			}

			bufferBlocks.removeAllElements();
			// Nulling both lets initBuffers take a new block on a later stream request.
			inputBuffer = null;
			outputBuffer = null;
		}
	}

	private synchronized int read(byte[] outgoing, int offset, int length)
			throws IOException
	{
		if (inClosed)
		{
			Log.warning(TAG, "Read after input closed");
			throw new IOException("Input closed!");
		}

		int amountToRead = 0;

		// if the ring buffer is empty, let's wait for something
		while (amountToRead == 0)
		{
			amountToRead = available();

			if (amountToRead == 0)
			{
				// -1 only when nothing is left and output is closed, so data written before close
				// is still delivered.
				if (outClosed)
				{
					Log.info(TAG, "Output closed!");
					return -1;
				}

				readerWaiting = true;

				try
				{
					// wait releases the ring buffer lock, so the writer's synchronized section can
					// run and notify.
					wait(); // relinquish lock, waiting for some data to show up
				} catch (Exception e)
				{
					// if this happens, then drop the input, as it's probably been
					// closed, and we'll never be woken up
					//
					Log.warning(TAG, "Reader waiting interrupted: " + e);
					// Sets inClosed, so any later read or available throws.
					in.close();

					return -1;
				}

				readerWaiting = false;
			}
		}

		// read the lesser between the amount available, and what was asked.
		amountToRead = Math.min(amountToRead, length);
		System.arraycopy(inputBuffer, inPosition, outgoing, offset,
				amountToRead);
		inPosition += amountToRead;

		// Reader finished this block: hand it back to the pool, drop it from the head, and move to
		// the next block.
		if (inPosition >= BLOCK_SIZE)
		{
			BufferProvider.returnBuffer(inputBuffer);
			bufferBlocks.removeElementAt(0);

			// if there are no more buffer blocks, let's wait on the writer to
			// get a new one
			while (bufferBlocks.size() == 0)
			{
				readerWaiting = true;

				try
				{
					wait();
				} catch (Exception e)
				{
					Log.warning(TAG, "Reader waiting interrupted: " + e);
					readerWaiting = false;
					in.close();

					return amountToRead;
				}

				readerWaiting = false;
			}

			inputBuffer = (byte[]) bufferBlocks.elementAt(0);
			inPosition = 0;
		}

		return amountToRead;
	}

	/**
	 * Process-wide pool of BLOCK_SIZE blocks. The freeBlocks monitor guards the list, maxBlocks
	 * and totalBlocks. totalBlocks counts allocated blocks still tracked, whether in use or free.
	 */
	private static final class BufferProvider
	{
		private static Vector freeBlocks;

		private static int maxBlocks, totalBlocks;

		public static final int BLOCK_SIZE = 131072; // 1/8 megabyte buffers

		public static void checkMemory()
		{
			long freeRAM = MemoryHelper.getFreeRAM();
			Vector freeList = getFreeBlocks();

			synchronized (freeList)
			{
				// Budget = pool already allocated + free RAM − 900000 bytes reserve, in whole
				// millions. For example, 2 blocks (262144) + 5000000 − 900000 = 4362144, giving 4,
				// so megs = 2 and maxBlocks = 15.
				long totalPotential = (totalBlocks * BLOCK_SIZE) + freeRAM
						- 900000;
				totalPotential = totalPotential / 1000000;

				int megs = 0;

				// bit hacky, but this makes sure it's some even number which
				// we can divide by
				if (totalPotential >= 20)
					megs = 10;
				else if (totalPotential >= 10)
					megs = 8;
				else if (totalPotential >= 6)
					megs = 4;
				else if (totalPotential >= 3)
					megs = 2;
				else if (totalPotential >= 2)
					megs = 1;

				if (megs > 0)
				{
					// slightly introducing error as we get a totalPotential
					// above
					// that we won't actually use, but it makes the the code a
					// bit
					// sloppier
					maxBlocks = megs * 1000000 / BLOCK_SIZE;
					Log.info(TAG, "Configured for " + maxBlocks
							+ " blocks, approx " + megs + "mb");
				} else
				{
					Log.warning(TAG, "Really low on memory (" + freeRAM
							+ "). Limiting to 3 blocks.");
					// almost no memory left available, so keep only a
					// minimal number of blocks
					maxBlocks = 3;
				}
			}
		}

		private synchronized static Vector getFreeBlocks()
		{
			if (freeBlocks == null)
				freeBlocks = new Vector(80);

			return freeBlocks;
		}

		public static byte[] takeBuffer()
		{
			byte[] block = null;
			Vector freeList = getFreeBlocks();

			synchronized (freeList)
			{
				// Runs until a free block exists or one was allocated. After a timed wait a new
				// block is allocated even if one was returned meanwhile, so totalBlocks can exceed
				// maxBlocks. The cap is then recomputed.
				while (freeList.size() == 0 && block == null)
				{
					if (totalBlocks < maxBlocks)
					{
						block = new byte[BLOCK_SIZE];
						totalBlocks++;
					} else
					{
						try
						{
							freeList.wait(MAX_WAIT);
						} catch (InterruptedException e)
						{
							Log.warning(TAG, "Interrupted waiting for buffer!");
						}

						block = new byte[BLOCK_SIZE];
						totalBlocks++;
						checkMemory();
					}
				}

				if (block == null)
				{
					// Takes from the end so the Vector does not shift elements.
					block = (byte[]) freeList.lastElement();
					freeList.removeElementAt(freeList.size() - 1);
				}

			}

			return block;
		}

		public static void returnBuffer(byte[] block)
		{
			Vector freeList = getFreeBlocks();

			synchronized (freeList)
			{
				// Below the cap, the block is kept for reuse and one waiting taker is woken.
				// Otherwise it is dropped and the count lowered.
				if (totalBlocks < maxBlocks)
				{
					freeList.addElement(block);
					freeList.notify();
				} else
				{
					// move the high-water mark back as we've discarded a block
					totalBlocks--;
					Log
							.info(TAG,
									"Throwing away a block so we can reduce memory");
				}

				// When every tracked block is idle, the whole pool is dropped, so memory is held
				// only while some buffer uses it. For example, totalBlocks 3 with the third
				// returned gives 3 >= 3, and the pool is cleared.
				if (freeList.size() >= totalBlocks)
				{
					// we have all our buffer blocks, so just get rid of them.
					freeList.removeAllElements();
					totalBlocks = 0;
					Log.info(TAG, "Deleted all blocks, not needed");
				}
			}
		}

		public static void releaseMemory()
		{
			Vector freeList = getFreeBlocks();

			synchronized (freeList)
			{
				Log.info(TAG, "Releasing " + freeList.size() + " of "
						+ totalBlocks + " buffers, for a total of "
						+ (BLOCK_SIZE * freeList.size()) + " bytes");
				// Only idle blocks are released. Blocks still held by a buffer stay counted.
				totalBlocks -= freeList.size();

				if (totalBlocks < 0)
				{
					Log.warning(TAG, "Unexpected, block size after release is "
							+ totalBlocks);
					totalBlocks = 0;
				}

				freeList.removeAllElements();
			}
		}
	}
}
