/*
 * Downloads a URL into an in-memory byte buffer and hands it out in text chunks. open runs the
 * fetch to completion on the caller's thread and tracks progress in a status code. read then
 * slices the buffer from a moving offset. The status turns to done only once a read finds nothing
 * left.
 */
package com.renlanix.bruce;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

/**
 *  Fetches the contents of a URL into memory and hands it out in chunks.
 */
public class BruceWebFetcher 
{
	protected FetcherThread mThread;
	
	public int open(String urlString)
	{
		mThread = new FetcherThread(urlString);
		// Runs the fetch synchronously on the calling thread.
		mThread.run();
		return(0);
	}
	
	public String read(int howMuch)
	{
		int status = mThread.getStatus();
		String response = "";
		// Returns empty text while opening, after any error, or before open has finished.
		if (status == FetcherThread.kStatusFetching ||
			status == FetcherThread.kStatusDone) {
			response = mThread.fetchString(howMuch);
		}
		return response;
	}
	
	public int getStatus()
	{
		return mThread.getStatus();
	}


	//////////////////////////////////////////////////////////////////////////////////////
	class FetcherThread extends Thread
	{
		static final int kStatusInit = 0;
		static final int kStatusOpening = 1;
		static final int kStatusFetching = 2;
		static final int kStatusDone = 3;
		static final int kStatusErrOpening = 4;
		static final int kStatusErrReading = 5;

		String mUrlString;
		ByteArrayBuffer mBaf;
		private int mStatus;
		private int mReadOffset;
		
		public FetcherThread(String urlString)
		{
			mUrlString = urlString;
			mReadOffset = 0;
			setStatus(kStatusInit);
			return;
		}
		
		public synchronized String fetchString(int maxLength)
		{
			int strSize = mBaf.length();
			// Clamps the request to what remains. Example: with 10 bytes and an offset of 8, a
			// request for 5 becomes 2.
			if (mReadOffset + maxLength > strSize)
				maxLength = strSize - mReadOffset;
			// A chunk that would end inside a UTF-8 character ends before it instead.
			while (maxLength > 1 && mReadOffset + maxLength < strSize
					&& (mBaf.byteAt(mReadOffset + maxLength) & 0xC0) == 0x80)
				maxLength--;
			String smallString;
			// A zero length means the buffer is drained, which marks the fetch as done.
			if (maxLength > 0) {
				smallString = new String(
						mBaf.buffer(), mReadOffset, maxLength);
				mReadOffset += maxLength;
			} else {
				smallString = "";
				setStatus(kStatusDone);
			}
			return smallString;
		}
		
		private synchronized void appendData(byte _byte)
		{
			mBaf.append(_byte);
		}

		public synchronized int getDataSize()
		{
			return mBaf.length();
		}
		
		public synchronized int getStatus()
		{
			return mStatus;
		}
		
		private synchronized void setStatus(int status)
		{
			mStatus = status;
		}
		
		public void run()
		{
			HttpURLConnection conn = null;
			try {
				setStatus(kStatusOpening);
				conn = (HttpURLConnection) new URL(mUrlString).openConnection();
			} catch (Exception e) {
				// The buffer stays null on this path; read never touches it, because it only
				// slices in the fetching or done states.
				setStatus(kStatusErrOpening);
				return;
			}
			try {
				BufferedInputStream bufferinstream =
					new BufferedInputStream(conn.getInputStream());

				mBaf = new ByteArrayBuffer(1024);
				// The status becomes fetching only after the buffer exists, so a read never sees a
				// null buffer.
				setStatus(kStatusFetching);
				int current = 0;
				while ((current = bufferinstream.read()) != -1) {
					appendData((byte)current);
				}
			} catch (Exception e) {
				// Any partial data stays in the buffer, but reads stop returning it once this
				// status is set.
				setStatus(kStatusErrReading);
			} finally {
				conn.disconnect();
			}
			return;
		}
	}
	/////////////////////////////////////////////////////
}
