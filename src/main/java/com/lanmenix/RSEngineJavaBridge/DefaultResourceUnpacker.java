/*
 * Extracts zipped resource archives into the app's external data directory and passes a list of
 * resource containers to an IResourceWizardClient. An archive is either an asset inside the .apk
 * or an expansion file in the external obb directory. PrepareResources runs one step per call.
 * First it erases any listed directory that still exists, then it unzips the first archive whose
 * signature file is missing or stale. Each step runs on a background thread and calls
 * PrepareResources again when it finishes. When every archive is unpacked, the containers are sent
 * to the client and OnResourceWizardSuccess is called. init must be called before anything else.
 */
package com.lanmenix.RSEngineJavaBridge;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.util.Log;

import com.lanmenix.RSEngine.ResourceContainerInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class DefaultResourceUnpacker {
	/**
	 * Describes one registered archive. Archives flagged as resource packs are never extracted;
	 * they are read in place as containers. Other archives are unzipped and checked against their
	 * signature file.
	 */
	class BIRFile {
		private String mFileName;
		private boolean mResourcePack;
		
		// Is the archive an expansion (.obb) file? (otherwise it is an asset inside the .apk)
		private boolean mAPKExtension;
		
		public BIRFile(String fileName, boolean resourcePack, boolean apkExtension) {
			this.mFileName = fileName;
			this.mResourcePack = resourcePack;
			this.mAPKExtension = apkExtension;
		}

		/**
		 * A resource pack always counts as unpacked. Any other archive counts as unpacked only
		 * when the long stored in its signature equals the current archive length and both are
		 * positive. For example, an asset of 5,242,880 bytes with signature 5,242,880 gives true.
		 * A missing signature reads as 0, which gives false, so the archive is unpacked again.
		 */
		public boolean Unpacked(Context c) {
			if (!mResourcePack) {
				final long archiveSize = getArchiveSize(c, mFileName, mAPKExtension);
				final long signatureSize = getSignatureSize(c, mFileName, mAPKExtension);
				
				// Unpacked only if the sizes match and are NON zero!
				return (!((archiveSize <= 0) || (signatureSize <= 0) || (archiveSize != signatureSize)));
			}
			return true;
		}
		
		public String getBIRFileName(Context c) {
			return mFileName;
		}

		/**
		 * For an .apk asset, the container is the .apk file itself, with the asset's start offset
		 * and length inside it. openFd succeeds only for assets stored uncompressed; otherwise the
		 * IOException is printed. For an expansion file, the container is the whole file from
		 * offset 0. Returns null for non-pack archives, for a missing or empty expansion file, and
		 * on IOException.
		 */
		public ResourceContainerInfo getResourceContainer(Context c) {
			if (mResourcePack) {
				try {
					if (!mAPKExtension) {
						final AssetFileDescriptor afd = c.getAssets().openFd(mFileName);
						final ResourceContainerInfo container = new ResourceContainerInfo(c.getPackageResourcePath(), (int)afd.getStartOffset(), (int)afd.getLength());
						afd.close();
						return container;
					}
					else {
		        		final String path = generateSaveFileName(c, mFileName);
		        		final long archiveSize = getArchiveSize(c, mFileName, mAPKExtension);
		        		if (archiveSize > 0) {
		        			return new ResourceContainerInfo(path, 0, (int)archiveSize);
		        		}
		        		else {
							Log.e(TAG, "APK extension " + mFileName + " not found!");						
	        			}
					}
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
	}
	
	private String TAG = "DefaultResourceUnpacker";

	// List of built-in and extension resource archives
    private List<DefaultResourceUnpacker.BIRFile> BIRs = new ArrayList<DefaultResourceUnpacker.BIRFile>();
    /**
     * Directory names relative to getUnpackedDataPath. Every one of them must be gone before any
     * archive is unpacked.
     */
    private List<String> mDirectoriesToErase = new ArrayList<String>();
    private IResourceWizardClient client = null;
    /**
     * Set before an unzip thread starts and cleared by that thread before it posts its result.
     * While it is set, UnpackResources does nothing, so only one archive is extracted at a time.
     */
    private boolean UnpackingInProgress = false;
    /**
     * Set while an erase thread runs. While it is set, EraseDirectories starts no second erase.
     */
    private boolean ErasingInProgress = false;
    private Activity activity = null;

    /**
     * Separate prefixes give an .apk asset and an expansion file of the same name distinct
     * signature files.
     */
    public static final String ARCHIVE_SIGNATURE_PREFIX_APK = "unpacked-apk-"; 
    public static final String ARCHIVE_SIGNATURE_PREFIX_OBB = "unpacked-obb-"; 

    public DefaultResourceUnpacker() {
    	this.UnpackingInProgress = false;
    }

    /**
     * The order of registration is the order of unpacking. It is also the order in which resource
     * packs get their container indices.
     */
    public void AddBuiltInResourceArchive(String fileName, boolean resourcePack) {
    	BIRs.add(new BIRFile(fileName, resourcePack, false));
	}

    public void AddExtensionResourceArchive(String fileName, boolean resourcePack) {
    	BIRs.add(new BIRFile(fileName, resourcePack, true));
	}

    public void AddDirectoryToErase(String dir) {
    	mDirectoriesToErase.add(dir);   	
    }
    
	// ********************************************************************
	// This method must be called before any other operations
	public void init(Activity activity, IResourceWizardClient client) {
		this.activity = activity;
		this.client = client;
	}

    /**
     * Called before extraction starts, so an unpack that is interrupted leaves no signature and is
     * redone on the next PrepareResources.
     */
    protected static void deleteSignature(Context c, String archFile, boolean APKExt) {
    	final String signatureName = getArchiveSignature(archFile, APKExt);
    	
        // Calculate unpacked data path.
        final String UnpackedDataPath = getUnpackedDataPath(c);
        
		final File sigFile = new File(UnpackedDataPath, signatureName);
		sigFile.delete();
    }
    
	/**
	 * Only the last path element is used. For example, ("data/res.zip", false) gives
	 * "unpacked-apk-res.zip", and ("res.zip", true) gives "unpacked-obb-res.zip".
	 */
	protected static String getArchiveSignature(String archFile, boolean APKExt) {
		final String archFileName = new File(archFile).getName();
		if (APKExt) {
			return ARCHIVE_SIGNATURE_PREFIX_OBB + archFileName; 
		}
		return ARCHIVE_SIGNATURE_PREFIX_APK + archFileName; 
	}

    /**
     * Any exception leaves the result at 0. File.length also returns 0 for a missing file. A size
     * of 0 means "not found" to Unpacked and getResourceContainer.
     */
    protected static long getArchiveSize(Context c, String archFile, boolean APKExt) {
    	long ArchiveSize = 0;
    	if (APKExt) { 
    		try {
        		final File archive = new File(generateSaveFileName(c, archFile));
				ArchiveSize = archive.length();
			} catch (Exception e) {
			}
    	}
    	else {
	    	try {	
	            final AssetFileDescriptor afd = c.getAssets().openFd(archFile);
	            ArchiveSize = afd.getLength();
	            afd.close();
	    	} catch (Exception e) {
	    	}
    	}
		return ArchiveSize;
	}

    /**
     * Reads the first 8 bytes of the signature file as a big-endian long, as DataOutputStream
     * wrote it in storeSignature. A missing or short file leaves the result at 0.
     */
    protected static long getSignatureSize(Context c, String archFile, boolean APKExt) {
		long signatureSize = 0;
		final String signatureName = getArchiveSignature(archFile, APKExt);
		
        // Calculate unpacked data path.
        final String UnpackedDataPath = getUnpackedDataPath(c);
        
		final File sigFile = new File(UnpackedDataPath, signatureName);
    	FileInputStream fis = null;
    	DataInputStream dis = null;
	    try {
	    	fis = new FileInputStream(sigFile);
	        dis = new DataInputStream(fis);
	        signatureSize = dis.readLong();
	    } catch (Exception e) {
	    }
	    finally {
	    	try {
		        fis.close();
		        dis.close();
			} catch (Exception e) {
			}
	    }
		return signatureSize;
	}
	
	/**
	 * These paths sit below the external storage root. Unpacked data goes under
	 * /Android/data/<package> and expansion files under /Android/obb/<package>.
	 */
	public static final String UNPACKED_EXP_PATH = File.separator + "Android" + File.separator + "data" + File.separator;
	public static final String EXTENSION_EXP_PATH = File.separator + "Android" + File.separator + "obb" + File.separator;

    public static String getUnpackedDataPath(Context c) {
    	return Environment.getExternalStorageDirectory().toString() + UNPACKED_EXP_PATH + c.getPackageName();
    }

    protected static String getOBBDataPath(Context c) {
    	return Environment.getExternalStorageDirectory().toString() + EXTENSION_EXP_PATH + c.getPackageName();
    }

	/**
	 * Builds the full path of an expansion file, taking the name as relative to the obb directory.
	 */
	protected static String generateSaveFileName(Context c, String override) {
		String fileName = getOBBDataPath(c) + File.separator + override;
		return fileName;
	}
	
	/**
	 * Records the archive length that Unpacked later compares against. It runs only after a
	 * successful unpack, so an interrupted unpack leaves no signature and is redone. Returns false
	 * when the signature could not be written.
	 */
	protected static boolean storeSignature(Context c, String archFile, boolean APKExt) {
		// Measured after extraction, so the stored value is the length of the archive that was
		// just unpacked.
		final long archiveSize = getArchiveSize(c, archFile, APKExt);
		final String signatureName = getArchiveSignature(archFile, APKExt);
		
        // Calculate unpacked data path.
        final String UnpackedDataPath = getUnpackedDataPath(c);
        
		// Store archive size for future checks
		final File sigFile = new File(UnpackedDataPath, signatureName);
    	FileOutputStream fos = null;
    	BufferedOutputStream bfos = null;
    	DataOutputStream dos = null;
    	boolean stored = false;
	    try {
	    	fos = new FileOutputStream(sigFile);
	        bfos = new BufferedOutputStream(fos);
	        dos = new DataOutputStream(bfos);
	        dos.writeLong(archiveSize);
	        dos.flush();
	        // Set only after writeLong and flush return. Failing to open or write the file
	        // therefore returns false, and the client is told of the failure.
	        stored = true;
	    } catch (Exception e) {
	    }
	    finally {
	    	try {
		    	dos.close();
				bfos.close();
		        fos.close();
			} catch (Exception e) {
			}
	    }
	    return stored;
	}
	
	// ********************************************************************
	// This method must be called after init()
	// This is starting point for resource unpacking
	// If there is more than one resource pack to unpack, the method is 
	// called again from UI thread after each archive has been unpacked
	public void PrepareResources() {
		PrepareResources(false);
	}
    
	/**
	 * Each call does at most one step. It either starts an erase, starts an unzip, or finishes
	 * with success. The background work of each step comes back here, so the process advances
	 * until all directories are erased and all archives are unpacked.
	 */
	protected void PrepareResources(boolean NestedCall) {
		// 1) Directory cleanup
		// If there are directories to delete we have to do it first

		if (DirectoriesErased()) {
			// 2) Unpack resources
			// All data should be after directory cleanup
			
			// Check if all resources are unpacked
			if (ResourcesUnpacked()) {
				// Pass resource containers to the client
				SetupResourceContainers();
				// Runs after the containers are stored, so the client has its package info when
				// success arrives.
				client.OnResourceWizardSuccess();
			}
			else {
		    	// Create target data directory if not created yet
		        final String UnpackedDataPath = getUnpackedDataPath(activity);
		        final File dir = new File(UnpackedDataPath);
		        // The return values of the mkdir calls are not checked. Only the exists() test
		        // below decides whether to log.
		        dir.getParentFile().mkdir();
		        dir.mkdir();
		        dir.mkdirs();

		        if (!dir.exists()) {
					Log.e(TAG, "PrepareResources: Failed to create target directory: " + UnpackedDataPath);
					Log.e(TAG, "Had not you forgot to add WRITE_EXTERNAL_STORAGE?");
				}
				
				// Runs even when the directory could not be created. An unzip that then fails
				// reports through OnResourceWizardFail.
				UnpackResources();
			}
		}
		else {
			EraseDirectories();
		}
	}

	protected boolean ResourcesUnpacked() {
        for (DefaultResourceUnpacker.BIRFile BFile : BIRs) {
    		if (!BFile.Unpacked(activity)) {
    			return false;	// so far so bad
    		}
		}
        
        // All archives have been unpacked already
        return true;
	}
	
	/**
	 * Starts only the first archive, in registration order, that is not unpacked, and then
	 * returns. Later archives are started by the PrepareResources call that follows a successful
	 * signature store.
	 */
	protected void UnpackResources() {
    	if (!this.UnpackingInProgress) {
	    	// Start unpacking first resource package
	    	String unpackedDataPath = getUnpackedDataPath(activity);
	        for (DefaultResourceUnpacker.BIRFile BFile : BIRs) {
	        	if (!BFile.Unpacked(activity)) {
	                // Set unpack operation in progress
	                UnpackOperationInProgress(true);

	            	// Unzip next resource
	            	UnzipFile(BFile.getBIRFileName(activity), unpackedDataPath, BFile.mAPKExtension);
	            	return;	// good, unpacking in progress
	        	}
			}
    	}
	}

	/**
	 * Deletes any old file and creates missing parent directories before writing. IOUtils.copy
	 * reads until the stream ends, which for a ZipInputStream is the end of the current entry. The
	 * input stream is not closed here, so the caller can go on to the next entry.
	 */
	protected void UnpackSingleEntry(InputStream zis, File targetFile) throws IOException {
		BufferedOutputStream bos = null;
		FileOutputStream fos = null;
		
		try
		{
			targetFile.delete(); // remove any previous file
			targetFile.getParentFile().mkdirs();
			fos = new FileOutputStream(targetFile);
			bos = new BufferedOutputStream(fos);
		
			IOUtils.copy(zis, bos);
		}
		finally
		{
			bos.close();
			fos.close();
		}
	}
	
	/**
	 * Rejects entry names that resolve outside targetDir by comparing canonical paths. For
	 * example, with target /sd/Android/data/pkg, the entry "../other/a" resolves to
	 * /sd/Android/data/other/a, so an IOException is thrown and the whole archive fails. The
	 * trailing separator in the prefix makes a sibling such as /sd/Android/data/pkg2 fail the test
	 * as well. The non-canonical file is returned.
	 */
	private static File resolveEntryFile(String targetDir, String entryName) throws IOException {
		final File targetFile = new File(targetDir, entryName);
		final File base = new File(targetDir).getCanonicalFile();
		final File resolved = targetFile.getCanonicalFile();
		final String basePath = base.getPath();
		final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!resolved.equals(base) && !resolved.getPath().startsWith(prefix)) {
			throw new IOException("Archive entry is outside of the target directory: " + entryName);
		}
		return targetFile;
	}

	/**
	 * The worker thread does its steps in order: delete the signature, extract, clear the
	 * in-progress flag, then post to the UI thread. The flag is cleared before the post so that
	 * the PrepareResources called there can start the next archive. On failure, the client is told
	 * and PrepareResources is not called again.
	 */
	protected void UnzipFile(final String archFile, final String targetDir, final boolean APKExtension) {
		// Launches the unzip operation
    	
		Log.i(TAG, "ResourceWizard.UnzipFile: " + archFile + " into: " + targetDir + " APKExtension: " + APKExtension);
		
		Thread thr = new Thread() {
		    public void run() {
    			Log.i(TAG, "ResourceWizard.UnzipFileAPK run()");

    			// Remove the archive signature before unpacking
		        deleteSignature(activity, archFile, APKExtension);
		        
		        final Exception failure;
		        if (APKExtension) {
		        	failure = UnzipOBBFileThread(archFile, targetDir);
		        }
		        else {
		        	failure = UnzipAPKFileThread(archFile, targetDir);
		        }
		        
		        // Unpack operation finished
	            UnpackOperationInProgress(false);

		        activity.runOnUiThread(new Runnable() {
		    	    public void run() {	    	    	
		    	    	if (failure == null) {
			            	// Store resource size signature (to verify future unpack operations)
			            	if (storeSignature(activity, archFile, APKExtension))
			    	    		PrepareResources();
			            	else if (client != null)
			            		client.OnResourceWizardFail("Failed to store the signature of: " + archFile);
		    	    	}
		    	    	else {
		    	        	if (client != null)
		    	        		client.OnResourceWizardFail("Failed to unpack: " + archFile + " (" + failure.getLocalizedMessage() + ")");
		    	    	}
		    	    }
		    	});
			}
		};
		
        // 3 is below Thread.NORM_PRIORITY (5), so extraction yields to the UI thread.
        thr.setPriority(3);
        thr.start();
    }

	/**
	 * Reads the expansion file through ZipFile. Progress is the sum of the compressed sizes of
	 * entries already done, divided by the file length. For example, 10 MB done in a 40 MB file
	 * gives 0.25.
	 */
	protected Exception UnzipOBBFileThread(final String archFile, final String targetDir) {
		Exception result = null;
		ZipFile zipIn = null;
		
        // Init display
        activity.runOnUiThread(new Runnable() {
    	    public void run() {
        		if (client != null)
        			client.DisplayUnpackingProgress(archFile, "", 0);
        	}
		});
		
		try {
			final File zipFile = new File(getOBBDataPath(activity), archFile);
	    	final long zipLength = zipFile.length();
	    	long toZipLength = 0;
	        zipIn = new ZipFile(zipFile);
	        
	        Enumeration<? extends ZipEntry> zipEntries = zipIn.entries();
	        // nextElement throws NoSuchElementException on an archive with no entries. The outer
	        // catch returns that exception as the failure.
	        ZipEntry ze = zipEntries.nextElement();
	        while (ze != null) {   
	            final String fileName = ze.getName();
	            final File targetFile = resolveEntryFile(targetDir, fileName);
	            // Computed before this entry is extracted, so it covers only the earlier entries.
	            final float Progress = (float)toZipLength / zipLength;

            	// DISPLAY *************************************************************
        		activity.runOnUiThread(new Runnable() {
					public void run() {
			        	if (client != null)
							client.DisplayUnpackingProgress(archFile, fileName, Progress);
					}
        		});
            	
	            if (ze.isDirectory()) {
	            	targetFile.mkdirs();
	            }
	            else {
	            	BufferedInputStream bis = new BufferedInputStream(zipIn.getInputStream(ze));
		        	
		    		UnpackSingleEntry(bis, targetFile);
		    		
		    		bis.close();
	            }
	            
        		toZipLength += ze.getCompressedSize();
        		try {
        			// The enumeration throws at its end instead of returning null, so the catch
        			// below turns the end into a null that stops the loop.
        			ze = zipEntries.nextElement();
        		}
        		catch (NoSuchElementException NSEE) {
        			ze = null;
        		}
	        }
		} catch (final Exception ex) {
            Log.e(TAG, "UnzipOBBFileThread error! MSG: " + ex.toString() + " " + ex.getMessage());
            result = ex;
		} finally {
			try {
				zipIn.close();
			} catch (final Exception ex) {
			}
		}
		
		return result;
    }

	/**
	 * Streams the asset in order through ZipInputStream. The progress denominator is the asset's
	 * length within the .apk.
	 */
	protected Exception UnzipAPKFileThread(final String archFile, final String targetDir) {
		Exception result = null;
		
        // Init display
        activity.runOnUiThread(new Runnable() {
    	    public void run() {
        		if (client != null)
        			client.DisplayUnpackingProgress(archFile, "", 0);
        	}
		});
		
		InputStream is = null;
	    ZipInputStream zis = null;
	    try {
	    	ZipEntry ze;
	    	AssetFileDescriptor afd = activity.getAssets().openFd(archFile);
	    	final long zipLength = afd.getLength();
	    	long toZipLength = 0;

	    	is = new BufferedInputStream(afd.createInputStream());
	        zis = new ZipInputStream(is);
	        while ((ze = zis.getNextEntry()) != null) {   
	            final String fileName = ze.getName();
	            final File targetFile = resolveEntryFile(targetDir, fileName);
	            final float Progress = (float)toZipLength / zipLength;

            	// DISPLAY *************************************************************
        		activity.runOnUiThread(new Runnable() {
					public void run() {
			        	if (client != null)
							client.DisplayUnpackingProgress(archFile, fileName, Progress);
					}
        		});
            	// ********************************************************************
	        	
	            if (ze.isDirectory()) {
	            	targetFile.mkdirs();
	            }
	            else {
	            	// Passes zis directly. The copy stops at the end of this entry and leaves zis
	            	// open for getNextEntry.
	            	UnpackSingleEntry(zis, targetFile);
	            }
	            
        		toZipLength += ze.getCompressedSize();
        	}
	    } catch (final Exception ex) {
            Log.e(TAG, "UnzipAPKFileThread error! MSG: " + ex.toString() + " " + ex.getMessage());
            result = ex;
	    } finally {
	        try {
	            zis.close();
	            is.close();
	        } catch (final Exception ex) {
	        }
	    }
	    return result;
    }
	
	/**
	 * Builds containers only for archives that return one, then sends a call with index -1, a null
	 * name and zeros before the indexed calls. Indices count only containers. For example, with
	 * archives [pack A, data B, pack C], A gets index 0 and C gets index 1. With no containers,
	 * the client gets no calls.
	 */
	private void SetupResourceContainers() {
		// Generate resource container list
		final List<ResourceContainerInfo> containers = new ArrayList<ResourceContainerInfo>();
        for (DefaultResourceUnpacker.BIRFile BFile : BIRs) {
        	final ResourceContainerInfo container = BFile.getResourceContainer(activity);
    		if (container != null) containers.add(container);
		}

        if (containers.size() > 0) {
    		// Initialize resource package info
    	    client.StoreResourcePackageInfo(-1, null, 0, 0);

    	    // Supply resource container info
	    	int Index = 0;
	        for (ResourceContainerInfo container : containers) {
    			// Store resource package info
    			client.StoreResourcePackageInfo(Index, container.getContainerFileName(), container.getContainerStartOffset(), container.getContainerSize());
    			++Index;
            }
		}
	}
	
	protected void UnpackOperationInProgress(boolean InProgress) {
	    UnpackingInProgress = InProgress;
	}

	/**
	 * Returns false while any listed directory still exists. An empty list gives true.
	 */
	private boolean DirectoriesErased() {
	    File tmpPath;
    	for (String DirToErase : mDirectoriesToErase) {
    		tmpPath = new File(getUnpackedDataPath(activity), DirToErase);
    		if ((tmpPath.isDirectory()) && (tmpPath.exists())) {
    			return false; // hmm, so that's bad, we have to wait
    		}
		}

    	return true;
    }

	/**
	 * Starts an erase of the first listed directory that still exists and returns. If none exists,
	 * it resumes with PrepareResources. It does nothing while an erase is running.
	 */
	private void EraseDirectories() {
		if (!this.ErasingInProgress) {
			for (String DirToErase : mDirectoriesToErase) {
				final File tmpFile = new File(getUnpackedDataPath(activity), DirToErase);
	    		if ((tmpFile.isDirectory()) && (tmpFile.exists())) {
	    			EraseSingleDirectory(tmpFile.getAbsoluteFile(), DirToErase);
	    			return;
	    		}
			}
			// Ok so it seems that all directories were erased, let's resume ResourceWizard
			PrepareResources(true);
		}	
	}

	/**
	 * Both the failure report and the follow-up PrepareResources run on this worker thread, not
	 * the UI thread. The flag is cleared even after a failure. PrepareResources checks the
	 * directories again, so one that is still present is erased again.
	 */
	private void EraseSingleDirectory(final File path, final String refDirectory) {
		this.ErasingInProgress = true;
		Thread thr = new Thread(new Runnable () {
		    public void run() {
    			try {
					deleteDirectory(path, refDirectory);
				} catch (final Exception ex) {
		        	if (client != null)
		        		client.OnResourceWizardFail("Failed to erase: " + ex.getLocalizedMessage());
				}
		        
		        // Erase operation finished
	            DefaultResourceUnpacker.this.ErasingInProgress = false;

		        // Continue processing
	            PrepareResources(true);
			}
		});
		
        thr.start();
    }
	
	/**
	 * Deletes depth-first, with children before their parent. For each directory it posts a
	 * progress message on the UI thread, using the path relative to the unpacked data path. The
	 * results of File.delete are not checked.
	 */
	public void deleteDirectory(final File path, final String refDirectory) {
		if (path.isDirectory()) {
			activity.runOnUiThread(new Runnable () {
				public void run() {
		        	if (client != null)
		        		client.DisplayErasingProgress(refDirectory);
		        }
			});
			
			String dirContent[] = path.list();
		    for (String content : dirContent) {
		        File f = new File(path, content);
		        if (f.isDirectory()) {
		        	// Delete files in directory first
		        	deleteDirectory(f, refDirectory + File.separator + content);
		        	
		        	// Then delete this emptied directory
		        	f.delete();
		        }
		        else {
			    	f.delete();
		        }
		    }
		    path.delete();
		}
	}	
}
