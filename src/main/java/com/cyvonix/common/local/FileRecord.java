/*
 * Holds the metadata for one stored file in a FileStore: its key, last access time, expiry window
 * in days, a retain count, a ready flag and info text. Setters that change state call
 * owner.recordUpdated so the store learns of the change. The stream constructor must read fields
 * in exactly the order writeToStream writes them. shouldBeRemoved combines ready, retain count and
 * age to decide purging.
 */
package com.cyvonix.common.local;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public class FileRecord
{
	private static long MS_PER_DAY = (24l * 60l * 60l * 1000l);
	public static int DATA_VERSION = 8;
	private int id;
	private String key;
	private long lastAccessed; // milliseconds since 1-1-1970.
	private int daysUntilExpiry;
	private int retainCount;
	private boolean ready;
	private String info;
	private FileStore owner;

	protected FileRecord(int id, String key, FileStore fileStore)
	{
		this.id = id;
		this.key = key;
		retainCount = 0;
		daysUntilExpiry = 7;
		lastAccessed = new Date().getTime();
		owner = fileStore;
		info = "";
	}

	/**
	 * Accepts only DATA_VERSION; any other version throws instead of misreading the fields.
	 */
	protected FileRecord(int version, DataInputStream input, FileStore fileStore) throws Exception
	{
		if (version != DATA_VERSION)
		{
			throw new Exception("FileRecord hit unknown data version");
		}

		id = input.readInt();
		key = input.readUTF();
		lastAccessed = input.readLong();
		daysUntilExpiry = input.readInt();
		retainCount = input.readInt();
		ready = input.readBoolean();
		info = input.readUTF();
		owner = fileStore;
	};

	protected void writeToStream(DataOutputStream output) throws IOException
	{
		output.writeInt(id);
		output.writeUTF(key);
		output.writeLong(lastAccessed);
		output.writeInt(daysUntilExpiry);
		output.writeInt(retainCount);
		output.writeBoolean(ready);
		output.writeUTF(info);
	}

	public long getLastAccessed()
	{
		return lastAccessed;
	}

	public void setLastAccessed(long timestamp)
	{
		lastAccessed = timestamp;
		owner.recordUpdated(this);
	}

	public long getDaysUntilExpiry()
	{
		return daysUntilExpiry;
	}

	public void setDaysUntilExpiry(int days)
	{
		daysUntilExpiry = days;
		owner.recordUpdated(this);
	}

	public int getID()
	{
		return id;
	}

	public String getKey()
	{
		return key;
	}

	public boolean isReady()
	{
		return ready;
	}

	public void setReady(boolean isReady)
	{
		boolean oldReadyValue = ready;
		ready = isReady;

		if (oldReadyValue != isReady)
		{
			owner.recordUpdated(this);
		}
	}

	public String getInfo()
	{
		return info;
	}

	public void setInfo(String infoString)
	{
		if (infoString == null)
		{
			infoString = "";
		}

		// A null argument is stored as an empty string, and the owner is notified only when the
		// text actually changes.
		if (!info.equals(infoString))
		{
			info = infoString;
			owner.recordUpdated(this);
		}
	}

	public void retain()
	{
		retainCount += 1;
		owner.recordUpdated(this);
	}

	public void release()
	{
		// The count is not floored at zero, and shouldBeRemoved treats any value at or below zero
		// as unretained.
		retainCount -= 1;
		owner.recordUpdated(this);
	}

	public int getRetainCount()
	{
		return retainCount;
	}

	public WrappedFile openConnection()
	{
		// Refreshes the access time first, which also notifies the owner, so opening a file resets
		// its expiry clock.
		setLastAccessed(new Date().getTime());
		return owner.openFileForRecord(this);
	}

	protected boolean shouldBeRemoved()
	{
		boolean purgeFile = false;

		// only ready items that aren't retained can be purged
		if (ready && (retainCount <= 0))
		{
			long nowMs = new Date().getTime();
			// With 7 days the cutoff is now minus 604,800,000 ms, so a record last accessed 8 days
			// ago falls before it and is purged.
			long expiry = nowMs - (daysUntilExpiry * MS_PER_DAY);

			if (lastAccessed < expiry)
			{
				purgeFile = true;
			}
		}

		return purgeFile;
	}
}
