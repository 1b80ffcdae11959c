/*
 * Native AIR extension context that makes sure an app's expansion archives are present and
 * extracted under its external files directory. The runtime calls the four registered functions,
 * and initalize must run first because it fills the shared path and the file descriptors that
 * check, download and validation read. If any archive is missing, download starts the downloader
 * service and connects a client stub, so state and progress reach the callbacks below. When files
 * are ready or a download finishes, a background task unzips every archive, verifies CRCs, writes
 * a receipt and sends "complete" or "failed" status events.
 */
package com.dalratro.extensions;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Messenger;
import android.os.SystemClock;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.dalratro.extensions.expansion.ExpansionDownloaderService;
import com.dalratro.extensions.expansion.FunctionCheck;
import com.dalratro.extensions.expansion.FunctionDownload;
import com.dalratro.extensions.expansion.FunctionGetPath;
import com.dalratro.extensions.expansion.FunctionInitialize;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

public class ExpansionContext extends FREContext implements IDownloaderClient
{
	/**
	 * Weight given to each new speed sample in the moving average; a small value makes the time
	 * estimate change slowly.
	 */
	private static final float SMOOTHING_FACTOR = 0.005f;
	
	/**
	 * Non-null only while a downloader session is active; cleared together with the stub by
	 * dispose, on failure and on completion.
	 */
	private IDownloaderService mRemoteService;
	private IStub mDownloaderClientStub;
	private String expansionPath;
	/**
	 * Last downloader state seen, so the dialog message is rewritten only when the state really
	 * changes.
	 */
	private int mState;
	/**
	 * Raised by dispose and polled by the background extraction loop after each chunk, so
	 * extraction stops early.
	 */
	private boolean mCancelValidation;
	
	/**
	 * Index 0 holds the main archive and index 1 the patch archive; the array has a second slot
	 * only when a patch size was given.
	 */
	private XAPKFile[] xAPKS;
	private ProgressDialog progressDialog;
	private String stateDescription;	
	private CharSequence appName;	

	@Override
	public void dispose() {
		// The flag is raised before the service is released, so an extraction still running stops
		// at its next chunk.
		mCancelValidation = true;
		
		if (mDownloaderClientStub != null) 
		{
			mDownloaderClientStub.disconnect(getActivity());
			mDownloaderClientStub = null;
		}
		if (mRemoteService != null) 
		{
			mRemoteService.requestAbortDownload();
			mRemoteService = null;
		}
	}
	
	@Override
	public Map<String, FREFunction> getFunctions() 
	{
        // The keys are the names the runtime uses to look up each native function.
        final Map<String, FREFunction> functions = new HashMap<String, FREFunction>();

        functions.put("initialize", new FunctionInitialize());
        functions.put("check", new FunctionCheck());
        functions.put("getPath", new FunctionGetPath());
        functions.put("download", new FunctionDownload());
        
        return functions;
    }

	public void initalize(String key, long apkMainSize, int versionMain, long apkPatchSize, int versionPatch)
	{
		// The downloader service reads this static key, so it must be set before download starts
		// the service.
		ExpansionDownloaderService.BASE64_PUBLIC_KEY = key;
		expansionPath = getActivity().getExternalFilesDir(null) + File.separator;
		mState = 0;
		appName = getActivity().getPackageManager().getApplicationLabel(getActivity().getApplicationInfo());
		
		// A zero or negative patch size means there is no patch archive, and the array keeps a
		// single slot.
		if (apkPatchSize > 0)
		{
			String fileName = Helpers.getExpansionAPKFileName(getActivity(), false, versionPatch);
			
			fileName = Helpers.generateSaveFileName(getActivity(), fileName);
			xAPKS = new XAPKFile[2];
			xAPKS[1] = new XAPKFile(false, versionPatch, apkPatchSize, fileName);
		}
		else
		{
			xAPKS = new XAPKFile[1];
		}
		
		String fileName = Helpers.getExpansionAPKFileName(getActivity(), true, versionMain);
		fileName = Helpers.generateSaveFileName(getActivity(), fileName);
		xAPKS[0] = new XAPKFile(true, versionMain, apkMainSize, fileName);
	}
	
	public boolean check()
	{
		File receipt = new File(expansionPath + "receipt");
		// Example: main version 3 of 1000 bytes plus patch version 2 of 500 bytes gives
		// "3-1000-2-500", the same format the extraction task writes to the receipt.
		String versionSignature = xAPKS[0].mFileVersion + "-" + xAPKS[0].mFileSize;
		
		if (xAPKS.length > 1)
		{
			versionSignature += "-" + xAPKS[1].mFileVersion + "-" + xAPKS[1].mFileSize;
		}
		
		if (receipt.exists())
		{
			try 
			{
				FileReader fr = new FileReader(receipt);
				// Only one read of up to 2048 chars is made, so a longer receipt is compared by
				// its first part only.
				char[] receiptContents = new char[2048];
				int read = fr.read(receiptContents);
				fr.close();
				
				if (read > 0)
				{
					String receiptSig = String.valueOf(receiptContents, 0, read);
							
					// Any mismatch, read error or empty receipt falls through and reports false,
					// so extraction runs again.
					if (receiptSig.equalsIgnoreCase(versionSignature))
					{
						ExtensionUtils.log(getClass(), "Files extracted: " + true);
						return true;
					}
				}
			}
			catch (IOException e)
			{
				
			}
		}		

		ExtensionUtils.log(getClass(), "Files extracted: " + false);
		return false;	
	}
	
	public String getPath()
	{
		return expansionPath;
	}
	
	public void download()
	{
		if (!expansionFilesDelivered()) 
		{
			try 
			{
				// The notification intent copies this activity's action and categories, so tapping
				// it reopens the same activity.
				Intent launchIntent = getActivity().getIntent();
				Intent intentToLaunchThisActivityFromNotification = new
						Intent(getActivity(), getActivity().getClass());
				intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
				
				if (launchIntent.getCategories() != null) 
				{
					for (String category : launchIntent.getCategories()) 
					{
						intentToLaunchThisActivityFromNotification.addCategory(category);
					}
				}
				
				PendingIntent pendingIntent = PendingIntent.getActivity(
						getActivity(), 0, intentToLaunchThisActivityFromNotification,
						PendingIntent.FLAG_UPDATE_CURRENT);
				int startResult = DownloaderClientMarshaller
						.startDownloadServiceIfRequired(getActivity(),
								pendingIntent,
								ExpansionDownloaderService.class);
				
				ExtensionUtils.log(getClass(), "download start result: " + startResult);
				
				// A non-zero result means the service was started; the UI connects the stub and
				// waits for state callbacks instead of extracting now.
				if (startResult != 0) 
				{
					mState = 0;
					stateDescription = Helpers.getDownloaderString(mState);
					initializeDownloadUI(true);
					
					return;
				}
			} 
			catch (PackageManager.NameNotFoundException e) 
			{
				// Without package info the download cannot start, so the failure goes straight to
				// the app as a status event.
				ExtensionUtils.log(getClass(), e);
				
				dispatchStatusEventAsync("failed", "expansionDownload");
				
				return;
			}
		}
		
		// Reached when the files are already present or the service reports that no download is
		// needed, and in both cases extraction runs.
		validateXAPKZipFiles(false);
	}

	boolean expansionFilesDelivered() 
	{		
		// Stops at the first archive that is missing or has the wrong size.
		for (XAPKFile xf : xAPKS) 
		{
			String fileName = Helpers.getExpansionAPKFileName(getActivity(), xf.mIsMain, xf.mFileVersion);
			
			if (!Helpers.doesFileExist(getActivity(), fileName, xf.mFileSize, false)) 
			{
				return false;
			}
		}
		
		return true;
	}
	
	void validateXAPKZipFiles(final boolean justDownloaded) 
	{
		// After a fresh download the dialog reads as verification, otherwise as extraction;
		// validation always runs on a new dialog.
		stateDescription = justDownloaded ? "Verifying download" : "Extracting assets";
		
		initializeDownloadUI(false);

		AsyncTask<String, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<String, DownloadProgressInfo, Boolean>() 
		{
			@Override
			protected Boolean doInBackground(String... args) {
				// The task's only argument is expansionPath, which ends with a separator, so entry
				// names are appended directly.
				String extractPath = args[0];
				File destination = new File(extractPath);
				String versionSignature = "";
				if (!destination.exists())
					destination.mkdirs();
				
				for (XAPKFile xf : xAPKS) 
				{	
					String fileName = xf.mFileAbsolutePath;
					
					// Puts a dash between one archive's pair and the next, so the result matches
					// the format check() builds.
					if (versionSignature.length() > 1)
					{
						versionSignature += "-";
					}
					
					versionSignature += xf.mFileVersion + "-" + xf.mFileSize;
					
					ZipResourceFile zrf;
					// One 256 KB buffer per archive is reused for every entry's chunks.
					byte[] buf = new byte[1024*256];
					try 
					{
						zrf = new ZipResourceFile(fileName);
						ZipResourceFile.ZipEntryRO[] entries = zrf.getAllEntries();
						
						// Total uncompressed size of all entries, used for the progress estimate
						long totalUncompressedSize = 0;
						
						for (ZipResourceFile.ZipEntryRO entry : entries)				
							totalUncompressedSize += entry.mUncompressedLength;
						
						// Counts down as bytes are read, so total minus this value is the progress
						// done.
						long totalProgress = totalUncompressedSize;
						
						float smoothedSpeed = 0.0f;
						
						for (ZipResourceFile.ZipEntryRO entry : entries)
						{
							// Entries whose CRC field is -1 are skipped without being read or
							// written.
							if (-1L == entry.mCRC32) 
								continue;
							
							long entrySize = entry.mUncompressedLength;
							CRC32 crc = new CRC32();
							DataInputStream dis = null;
							FileOutputStream fos = null;
							try 
							{
								dis = new DataInputStream(zrf.getInputStream(entry.mFileName));
								
								File fileForNewFile = new File(extractPath + entry.mFileName);
								
								// Canonical paths are compared, so a name with ".." that would
								// resolve outside the destination stops the whole task with
								// failure.
								if (!isWithinDirectory(destination, fileForNewFile))
								{
									ExtensionUtils.log(ExpansionContext.this.getClass(), "Entry outside extract path: " + entry.mFileName);
									
									return false;
								}
								
								File parentDirectory = fileForNewFile.getParentFile();
								
								if (null != parentDirectory && !parentDirectory.exists()) 				
									parentDirectory.mkdirs();

								// Directory entries get no output stream, so the loop below only
								// reads and checksums their bytes.
								if(entry.isDirectory)
								{
									if (!fileForNewFile.exists())
										fileForNewFile.mkdir();
								}
								else
								{
									fos = new FileOutputStream(fileForNewFile);									
								}
								
								// Initialize the rolling start time used to smooth the speed estimates
								long startTime = SystemClock.uptimeMillis();
								
								while (entrySize > 0) 
								{
									// Reads a full buffer or whatever remains; for example, a 600
									// KB entry is read as 256, 256 and 88 KB chunks.
									int seek = (int) (entrySize > buf.length ? buf.length : entrySize);
									
									dis.readFully(buf, 0, seek);
									crc.update(buf, 0, seek);
									entrySize -= seek;
									
									if (null != fos)
										fos.write(buf, 0, seek);
									
									long endTime = SystemClock.uptimeMillis();
									long entireDelta = endTime - startTime;
									
									if (entireDelta > 0) 
									{
										// Bytes per millisecond for this chunk; a chunk taking
										// under one millisecond adds no sample and does not move
										// totalProgress.
										float currentSpeedSample = (float)seek / (float)entireDelta;
										
										if (0.0f != smoothedSpeed) 
											smoothedSpeed = (SMOOTHING_FACTOR * currentSpeedSample) + (1.0f - SMOOTHING_FACTOR) * smoothedSpeed;
										else 
											smoothedSpeed = currentSpeedSample;
										
										totalProgress -= seek;										
										// Remaining bytes divided by bytes per millisecond, giving
										// the time left in milliseconds.
										long timeRemaining = (long) (totalProgress / smoothedSpeed);
										
										publishProgress(new DownloadProgressInfo(totalUncompressedSize, totalUncompressedSize - totalProgress, timeRemaining, smoothedSpeed));
									}
									
									startTime = endTime;
									
									if (mCancelValidation)
									{
										return true;
									}
								}

								if (null != fos) 
								{
									fos.close();
									fos = null;
								}
								
								// The CRC is checked after the output is closed, so a mismatching
								// file stays on disk but no receipt is written.
								if (crc.getValue() != entry.mCRC32) 
								{
									ExtensionUtils.log(ExpansionContext.this.getClass(), "CRC does not match for entry: " + entry.mFileName);
									ExtensionUtils.log(ExpansionContext.this.getClass(), "In file: " + entry.getZipFileName());
									
									return false;
								}
							}
							finally 
							{
								if (null != fos) 
									fos.close();
								
								if (null != dis) 
									dis.close();
							}
						}
					} 
					catch (IOException e) 
					{
						ExtensionUtils.log(ExpansionContext.this.getClass(), e);
						
						return false;
					}
				}				
				
				// Reached only after all archives pass; a failed write is just printed and the
				// task still returns true.
				try 
				{
					File receipt = new File(extractPath + "receipt");
					FileWriter fw = new FileWriter(receipt);
					try
					{
						fw.write(versionSignature.toCharArray());
					}
					finally
					{
						fw.close();
					}
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}				
				
				return true;
			}
			
			@Override
			protected void onProgressUpdate(DownloadProgressInfo... values) {
				// Runs on the UI thread and reuses the download progress handler, so extraction
				// moves the same dialog.
				onDownloadProgress(values[0]);
				super.onProgressUpdate(values);
			}
			
			@Override
			protected void onPostExecute(Boolean result) 
			{
				// Status events are sent only while this task's dialog still exists.
				if (null != ExpansionContext.this.progressDialog) 
				{
					ExpansionContext.this.progressDialog.dismiss();
					ExpansionContext.this.progressDialog = null;
					
					if (result)
					{
						ExpansionContext.this.dispatchStatusEventAsync("complete", "expansionDownload");
					}
					else
					{
						ExpansionContext.this.dispatchStatusEventAsync("failed", "expansionDownload");
					}
				}
				
				super.onPostExecute(result);
			}
		};
		
		validationTask.execute(new String[] { expansionPath });
	}
	
	private static boolean isWithinDirectory(File directory, File file) throws IOException
	{
		String basePath = directory.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The trailing separator keeps a sibling such as "/data/files2" from matching the base
		// "/data/files".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}
	
	private void initializeDownloadUI(boolean start) {	
		
		ExtensionUtils.log(getClass(), "initializeDownloadUI: " + start);		
		
		// Each call builds a new dialog and replaces the field, so the previous one must already
		// be dismissed.
		progressDialog = new ProgressDialog(getActivity());
		
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		progressDialog.setTitle(appName);
		progressDialog.setMessage(stateDescription + "\n ");
		
		if (start) 
		{
			// The stub must exist before connect, since onServiceConnected reads its messenger to
			// register with the service.
			mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, ExpansionDownloaderService.class);
			mDownloaderClientStub.connect(getActivity());
		}
		else
		{
			progressDialog.setIndeterminate(false);
		}
		
		progressDialog.show();
	}
	
	@Override
	public void onServiceConnected(Messenger m) {
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		// Hands the service this client's messenger so it can send state and progress callbacks
		// back here.
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState) 
	{
		ExtensionUtils.log(getClass(), "onDownloadStateChanged: " + newState);
		
		// Callbacks that arrive after the stub was cleared are ignored.
		if (null != mDownloaderClientStub) 
		{						
			if (mState != newState) 
			{
				mState = newState;
				stateDescription = Helpers.getDownloaderString(mState);
				progressDialog.setMessage(stateDescription);
			}
			
			boolean indeterminate = false;
			
			switch(newState) {
			case 1:
				indeterminate = true;
				break;
				
			case 2:
			case 3:
				indeterminate = true;
				break;
				
			case 4:
				indeterminate = false;
				break;
				
			// failure states: stop the service and report the failure
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:		
				if (null != mDownloaderClientStub) 
				{											
					mDownloaderClientStub.disconnect(getActivity());
					mDownloaderClientStub = null;
					mRemoteService.requestAbortDownload();
					mRemoteService = null;
					
					progressDialog.dismiss();
					progressDialog = null;
					
					dispatchStatusEventAsync("failed", "expansionDownload");
				}
				return;
				
			case 7:
				indeterminate = false;
				break;
				
			case 8:
			case 9:
				indeterminate = false;
				break;
				
			case 12:
			case 14:
				indeterminate = false;
				break;
				
			// download finished: stop the service and verify the files
			case 5:										
				mDownloaderClientStub.disconnect(getActivity());
				mDownloaderClientStub = null;
				mRemoteService.requestAbortDownload();
				mRemoteService = null;
				
				progressDialog.dismiss();
				progressDialog = null;
				
				// The download dialog is dismissed above because validation opens its own.
				validateXAPKZipFiles(true);
				
				return;
				
			default:
				indeterminate = true;				
			}
			
			progressDialog.setIndeterminate(indeterminate);
		}
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) 
	{			
		// Both values are shifted right by 8 (divided by 256) to fit in an int; for example, a 3
		// GB total of 3221225472 bytes becomes 12582912.
		progressDialog.setMax((int) (progress.mOverallTotal>> 8));
		progressDialog.setProgress((int) (progress.mOverallProgress>> 8));
		progressDialog.setMessage(stateDescription + "\n" +
				Helpers.getDownloadProgressString
				(progress.mOverallProgress,
						progress.mOverallTotal));
	}

	/**
	 * Fixed descriptor for one expansion archive; the path comes from Helpers.generateSaveFileName
	 * and is the file extraction opens.
	 */
	private static class XAPKFile 
	{
		public final boolean mIsMain;
		public final int mFileVersion;
		public final long mFileSize;
		public final String mFileAbsolutePath;

		XAPKFile(boolean isMain, int fileVersion, long fileSize, String filePath) 
		{
			mIsMain = isMain;
			mFileVersion = fileVersion;
			mFileSize = fileSize;
			mFileAbsolutePath = filePath;
		}
	}
}
