package com.britetix.android.forms.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.britetix.android.forms.FormsApplication;
import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.data.sql.ReferenceDataSqlHelper;
import com.britetix.android.forms.data.sql.SqlEntity;
import com.britetix.android.forms.util.Utils;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.text.Charsets;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * A downloadable resource keyed by identifier and version, with an optional generated companion
 * file. Content lives in app-private files named by getContentFilename.
 */
public class Resource extends SqlEntity implements Parcelable {
	public static final String RESOURCE_FILE_PREFIX = "Resource-";
	
	public static final String DEVICE_MAGIC_REFERENCE_DATA_MIME_TYPE = "application/vnd.device-magic.tabular";
	
	/**
	 * Keys must stay lowercase, because lookups lowercase the MIME type with Locale.US first. A
	 * mixed-case key would never match.
	 */
	public static final Map<String, String> mimeTypeToFileExtension = new HashMap<String, String>() {
		public static final long serialVersionUID = 5957474165957299473L;
	{
		this.put("image/png", "png");
		this.put("image/jpeg", "jpg");
		this.put("application/xml", "xml");
		this.put("text/xml", "xml");
		this.put("text/plain", "txt");
		this.put("application/pdf", "pdf");
		this.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
		this.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
		this.put(DEVICE_MAGIC_REFERENCE_DATA_MIME_TYPE, "dm_tabular");
	}};
	
	public String identifier;
	public int version;
	public String contentMD5;
	public String mimeType;
	public String generatedContentMD5;
	public String generatedMimeType;
	public String description;
	public ReferenceData referenceData;
	public long serverId;


	public Resource(long serverId, String identifier, int version, String contentMD5, String mimeType, String generatedContentMD5, String generatedMimeType, String description) {
		this.serverId = serverId;
		this.identifier = identifier;
		this.version = version;
		this.contentMD5 = contentMD5;
		this.mimeType = mimeType;
		this.generatedContentMD5 = generatedContentMD5;
		this.generatedMimeType = generatedMimeType;
		this.description = description;
	}
	
	/**
	 * Delete all resource files that may have been downloaded to this application's local storage.
	 * @param context The runtime context. 
	 */
	public static void deleteAllResourceFiles(Context context) {
		Utils.deleteAllAppFilesWithPrefix(context, RESOURCE_FILE_PREFIX);
	}
	
	/**
	 * @param mimeType A MIME type.
	 * @return The extension, including the leading dot, used for content files with this MIME type.
	 * Returns an empty string if the MIME type has no known extension to use or if the argument
	 * is null. 
	 */
	public static String getFileExtensionForMimeType(String mimeType) {
		// For example, "IMAGE/PNG" gives ".png", while "text/html" or null gives "".
		String retVal = "";
		if (mimeType != null) {
			String extension = mimeTypeToFileExtension.get(mimeType.toLowerCase(Locale.US));
			if (extension != null)
				retVal = "." + extension;
		}
		return retVal;
	}


	public void clearInMemoryData() {
		referenceData = null;
	}
	
	/**
	 * Returns false when generated content is asked for but absent, when the file is missing, when
	 * the expected MD5 is null, or when any exception is thrown (it is logged, not rethrown).
	 */
	public final boolean contentMatchesMD5(boolean generatedContent) {
		if (generatedContent && !hasGeneratedContent())
			return false;
		
		boolean retVal = false;
		Context context = ResourceStore.getInstance().getContext();

		try {
			File file = context.getFileStreamPath(getContentFilename(generatedContent));
			if (!file.exists()) {
				return false;
			}

			String md5 = generatedContent ? generatedContentMD5 : contentMD5;
			String contentMD5 = Utils.md5ChecksumForFileContents(file);
			// Ignores case, so a hex digest in either case matches.
			retVal = (md5 != null && md5.equalsIgnoreCase(contentMD5));
		}
		catch (Exception ex) {
			FormsLog.logErrorLocally("Resource", "contentMatchesMD5", ex);
		}

		return retVal;
	}

	public Collection<String> getAllDatabaseNames() {
		// A set, so duplicate database names are collapsed.
		Set<String> retVal = new HashSet<String>();

		// Reference Data tables
		ReferenceDataSqlHelper.addDatabaseNames(this, retVal);

		return retVal;
	}

	public Collection<String> getAllFilePaths() {
		Context context = ResourceStore.getInstance().getContext();
		Collection<String> files = new HashSet<String>();
		
		files.add(context.getFileStreamPath(getContentFilename(false)).getAbsolutePath());
		// The generated file path is listed only when both its MD5 and MIME type are non-empty.
		if (hasGeneratedContent()) {
			files.add(context.getFileStreamPath(getContentFilename(true)).getAbsolutePath());
		}
		
		return files;
	}

	public File getContent() {
		Context context = ResourceStore.getInstance().getContext();
		return context.getFileStreamPath(getContentFilename(false));
	}
	
	/**
	 * Example: identifier "abc", version 3, "image/png" gives "Resource-abc-v3.png". Generated
	 * tabular content gives "Resource-abc-generated-v3.dm_tabular". Because the version is in the
	 * name, a new version gets a new file. The prefix must match deleteAllResourceFiles.
	 */
	public final String getContentFilename(boolean generatedContent) {
		String extension = getFileExtensionForMimeType(generatedContent ? generatedMimeType : mimeType);
		
		StringBuilder filename = new StringBuilder(RESOURCE_FILE_PREFIX);
		filename.append(identifier);
		filename.append(generatedContent ? "-generated" : "");
		filename.append("-v").append(Integer.toString(version));
		filename.append(extension);
		
		return filename.toString();
	}

	public String getContentMD5() {
		return contentMD5;
	}

	public String getDescription() {
		return description;
	}

	public String getGeneratedContentMD5() {
		return generatedContentMD5;
	}

	public String getGeneratedMimeType() {
		return generatedMimeType;
	}
	
	public String getIdentifier() {
		return identifier;
	}

	public String getMimeType() {
		return mimeType;
	}

	/**
	 * Copy content for this resource to public app storage, if it isn't already there, and
	 * return a File object representing the file there.
	 * @return File for public app storage for this resource, or null if that storage is unavailable.
	 */
	public File getPubliclyAccessibleContent() {
        // On the UI thread the copy is only queued, so the returned File may not exist yet. The
        // path is returned even if there is no internal content.
        makePubliclyAccessible();
        File dmStorageDir = Utils.getDeviceMagicExternalStorageDirectory();
        return (dmStorageDir == null) ? null :
            new File(dmStorageDir, getContentFilename(false));
    }

	public ReferenceData getReferenceData() {
		// Loaded lazily and cached until clearInMemoryData. If loading yields null, every call
		// tries again.
		if (referenceData == null) {
			referenceData = ReferenceData.getReferenceData(this, ResourceStore.getInstance().getContext());
		}
		return referenceData;
	}

	public long getServerId() {
		return serverId;
	}

	public int getVersion() {
		return version;
	}

	public boolean hasGeneratedContent() {
		// Both values must be non-null and non-empty to count as having generated content.
		return ((generatedContentMD5 != null) && (generatedContentMD5.length() > 0) &&
				(generatedMimeType != null) && (generatedMimeType.length() > 0));
	}
	
	/**
	 * Copy the resource into {@link Utils#getDeviceMagicExternalStorageDirectory() public
	 * Device Magic storage} if the resource is available and not present there already.
	 * This method is safe to call on the
	 * UI thread, in which case the potentially long-running operation will be moved to a background
	 * thread.
	 * 
	 * If there is an error copying to external storage, an error is logged and the method will
	 * return (it won't throw an exception).
	 */
	public void makePubliclyAccessible() {
		// Re-runs itself on the thread pool and returns at once, so callers on the UI thread
		// cannot rely on the copy having happened.
		if (Utils.isOnUiThread()) {
			FormsApplication.runInThreadPool(new Runnable() {
				public void run() {
					makePubliclyAccessible();
				} });
			return;
		}

        File internalFile = getContent();

        if (!internalFile.exists()) {
            return;
        }

        File dmStorageDir = Utils.getDeviceMagicExternalStorageDirectory();
        if (dmStorageDir == null) {
            return;
        }

        File externalFile = new File(dmStorageDir, getContentFilename(false));
        // An existing external copy is never overwritten. Because the name is versioned, this only
        // skips the same version.
        if (externalFile.exists()) {
            return;
        }

        try {
            Utils.copyFile(internalFile, externalFile);
        }
        catch (IOException ioe) {
            FormsLog.logErrorLocally("Resource", "makePubliclyAccessible", ioe);
        }
    }

	public boolean needsToDownloadContent() {
		// True whenever the file is missing, does not match, or contentMD5 is null.
		return !contentMatchesMD5(false);
	}
	
	public boolean needsToDownloadGeneratedContent() {
		return hasGeneratedContent() && !contentMatchesMD5(true);
	}
	
	/**
	 * Does any post-processing of generated content that was downloaded to internal storage.
	 * Failure during this process does not result in deleting the generated content.
	 * @throws Exception If an Exception is encountered.
	 * @see #storeGeneratedContent(InputStream)
	 */
	public void processGeneratedContent()
		throws Exception
	{
		if (!hasGeneratedContent())
			return; // Nothing to do.
		
		// Only tabular reference data needs processing. The type comparison ignores case.
		if (!DEVICE_MAGIC_REFERENCE_DATA_MIME_TYPE.equalsIgnoreCase(generatedMimeType)) {
			return; // No processing required.
		}
		
		Context context = ResourceStore.getInstance().getContext();
		
		// ReferenceData resources require a database to be created when requested on the
		// first call to getReferenceData()
		if (getReferenceData() == null) {
			// There was no reference data SQLite database generated for this resource, so create
			// it now.
			try (InputStream stream = Okio.buffer(Okio.source(context.openFileInput(getContentFilename(true)))).inputStream();
					JsonReader tabularContentStream = new JsonReader(new InputStreamReader(stream, Charsets.UTF_8))) {
				ReferenceData.generate(this, tabularContentStream, context);
			}
		}
	}

	/**
	 * Stores the content file for the resource.
	 * @param stream The {@link InputStream} for the resource content.
	 * @throws Exception Various possible exception types can be thrown including {@link IOException}.
	 */
	public void storeContent(InputStream stream) throws Exception {
        storeContentStream(stream, false);
        FormsLog.logInfo("Resource", "Content for resource " + identifier + " version " +
                Integer.toString(version) + " stored successfully.");
    }
	
	/**
	 * Overwrites the target file, then verifies its MD5. On any failure, including a mismatch, the
	 * file is deleted and the exception is rethrown, so no unverified content is left behind.
	 */
	public final void storeContentStream(InputStream inStream, boolean generatedContent)
		throws Exception
	{
		String filename = getContentFilename(generatedContent);
		Context context = ResourceStore.getInstance().getContext();
		File outFile = context.getFileStreamPath(filename);

		try {
			try (BufferedSource bufferedSource = Okio.buffer(Okio.source(inStream));
					BufferedSink buffer = Okio.buffer(Okio.sink(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
				// The sink is closed before the MD5 check, so the checksum sees the fully flushed
				// file.
				buffer.writeAll(bufferedSource);
			}

			// For generated content without a generated MD5 this always fails, which is why
			// storeGeneratedContent checks first.
			if (!contentMatchesMD5(generatedContent)) {
				throw new ResourceException();
			}
		} catch (Exception ex) {
			if (outFile.exists() && !outFile.delete()) {
				FormsLog.logErrorLocally("Resource", "storeContentStream", "Failed to delete invalid content file '" + filename + "'");
			}
			throw ex;
		}
	}

    public void storeGeneratedContent(InputStream stream)
		throws Exception
	{
		// In this case the stream is left unread and is not closed here.
		if (!hasGeneratedContent()) {
            FormsLog.logError(ResourceStore.getInstance().getContext(), "Resource", "storeGeneratedContent",
                "Resource without generated content received it.");
		} else {
    		storeContentStream(stream, true);
            FormsLog.logInfo("Resource", "Generated content for resource " + identifier + " version " +
                Integer.toString(version) + " stored successfully.");
		}
    }

	// Parcelable implementation

	public int describeContents() {
		return 0;
	}

	/**
	 * Field order must match Resource(Parcel). -1 stands for "no SQL key". referenceData is not
	 * parceled and reloads lazily.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(hasSqlKey() ? getSqlKey() : -1);
		dest.writeLong(serverId);

		dest.writeString(identifier);
		dest.writeInt(version);
		dest.writeString(contentMD5);
		dest.writeString(mimeType);
		dest.writeString(generatedContentMD5);
		dest.writeString(generatedMimeType);
		dest.writeString(description);
	}

	public static final Creator<Resource> CREATOR = new Creator<Resource>() {

		public Resource createFromParcel(Parcel in) {
			return new Resource(in);
		}

		public Resource[] newArray(int size) {
			// Clamps negative sizes so the array allocation cannot throw.
			return new Resource[Math.max(size, 0)];
		}
	};

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    public Resource(Parcel in) {
		long sqlKey = in.readLong();
		if (sqlKey != -1) {
			setSqlKey(sqlKey);
		}
		serverId = in.readLong();

		identifier = in.readString();
		version = in.readInt();
		contentMD5 = in.readString();
		mimeType = in.readString();
		generatedContentMD5 = in.readString();
		generatedMimeType = in.readString();
		description = in.readString();
	}
}
