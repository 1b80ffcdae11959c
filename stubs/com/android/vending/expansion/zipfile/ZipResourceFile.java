// Replacement for Google's APK expansion Zip library (not served by any registry here): reads an
// expansion (OBB) zip through java.util.zip, with only the members the project calls.
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile
{
	public static final class ZipEntryRO
	{
		public final String mFileName;
		public final long mUncompressedLength;
		/** -1 when the zip does not give it. */
		public final long mCRC32;
		public final boolean isDirectory;
		private final String zipFileName;

		ZipEntryRO(String zipFileName, ZipEntry entry)
		{
			this.zipFileName = zipFileName;
			mFileName = entry.getName();
			mUncompressedLength = entry.getSize();
			mCRC32 = entry.getCrc();
			isDirectory = entry.isDirectory();
		}

		public String getZipFileName()
		{
			return zipFileName;
		}
	}

	private final String zipFileName;
	private final ZipFile zipFile;

	public ZipResourceFile(String zipFileName) throws IOException
	{
		this.zipFileName = zipFileName;
		zipFile = new ZipFile(zipFileName);
	}

	public ZipEntryRO[] getAllEntries()
	{
		ArrayList<ZipEntryRO> entries = new ArrayList<ZipEntryRO>();
		for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements();)
		{
			entries.add(new ZipEntryRO(zipFileName, e.nextElement()));
		}
		return entries.toArray(new ZipEntryRO[entries.size()]);
	}

	/** The entry's uncompressed bytes, or null when the zip has no such entry. */
	public InputStream getInputStream(String assetPath) throws IOException
	{
		ZipEntry entry = zipFile.getEntry(assetPath);
		return entry == null ? null : zipFile.getInputStream(entry);
	}
}
