/*
 * Builds a zip archive of the app's private files and databases on external storage, reporting
 * progress and the outcome through a Listener. start runs the whole export synchronously on the
 * calling thread. readFiles and readDatabases collect the files and add their sizes to
 * bytesToWrite. zipFiles then writes them and reports a percentage after each entry. Any exception
 * along the way is passed to the listener as a failure message rather than thrown.
 */
package com.britetix.android.forms.data;

import android.content.Context;
import android.text.TextUtils;

import com.britetix.android.forms.R;
import com.britetix.android.forms.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DataExporter {
    public Context context;
    /**
     * Filled by readDatabases and walked by zipFiles, so it stays null, and zipFiles throws
     * NullPointerException, unless readDatabases ran first.
     */
    public Vector<File> databases;
    /**
     * Filled by readFiles; zipFiles walks it before the databases, so the same call order applies.
     */
    public Vector<File> files;
    public Listener listener;
    /**
     * Sum of the lengths of all collected files and databases, used as the denominator of the
     * progress percentage; it is never reset, so each read call adds to the existing total.
     */
    public long bytesToWrite;

    /**
     * Callbacks may be skipped entirely, because every call site checks for a null listener first.
     */
    public interface Listener {
        void exportProgressed(String message);

        void exportSuccessful(File file);

        void exportFailed(String message);
    }

    /**
     * Both read methods must run before zipFiles, which walks the lists they build. A failure
     * becomes the exception class name plus ": " and its message when that message is non-empty,
     * e.g. "java.io.IOException: Unable to access external storage."; with no message only the
     * class name is sent.
     */
    public static void start(Context context, Listener listener) {
        try {
            DataExporter exporter = new DataExporter(context, listener);
            exporter.readFiles();
            exporter.readDatabases();
            File exportFile = exporter.zipFiles();
            if (listener != null) {
                listener.exportSuccessful(exportFile);
            }
        } catch (Exception e) {
            if (listener != null) {
                String name = e.getClass().getName();
                if (!TextUtils.isEmpty(e.getMessage())) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(name);
                    sb.append(": ");
                    sb.append(e.getMessage());
                    name = sb.toString();
                }
                listener.exportFailed(name);
            }
        }
    }

    public DataExporter(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Lists names from Context.fileList and resolves each with getFileStreamPath. It keeps only
     * existing, non-hidden regular files, so directories are skipped.
     */
    public final void readFiles() {
        CharSequence message = this.context.getResources().getText(R.string.settings_export_data_reading_files_list_description);
        Listener listener = this.listener;
        String progressMessage = message.toString();
        if (listener != null) {
            listener.exportProgressed(progressMessage);
        }
        this.files = new Vector<>();
        for (String fileName : this.context.fileList()) {
            File file = this.context.getFileStreamPath(fileName);
            if (file.exists() && file.isFile() && !file.isHidden()) {
                this.files.add(file);
                this.bytesToWrite += file.length();
            }
        }
    }

    /**
     * Same filtering as readFiles, applied to Context.databaseList entries resolved through
     * getDatabasePath; zipFiles archives the results under "databases".
     */
    public final void readDatabases() {
        CharSequence message = this.context.getResources().getText(R.string.settings_export_data_reading_databases_list_description);
        Listener listener = this.listener;
        String progressMessage = message.toString();
        if (listener != null) {
            listener.exportProgressed(progressMessage);
        }
        this.databases = new Vector<>();
        for (String databaseName : this.context.databaseList()) {
            File databaseFile = this.context.getDatabasePath(databaseName);
            if (databaseFile.exists() && databaseFile.isFile() && !databaseFile.isHidden()) {
                this.databases.add(databaseFile);
                this.bytesToWrite += databaseFile.length();
            }
        }
    }

    /**
     * Reports an integer percentage of bytesToWrite: with 2000 bytes to write and 500 written, 100
     * * 500 / 2000 = 25. Multiplying before dividing keeps integer division from rounding to zero.
     * When nothing is to be written the divisor would be zero, so 100 is reported instead. The
     * string resource is a format pattern that receives the percent as a long.
     */
    public final void updateListenerOfWriteProgress(long bytesWritten) {
        CharSequence message = this.context.getResources().getText(R.string.settings_export_data_zipping_files_description);
        long percent = this.bytesToWrite != 0 ? (100 * bytesWritten) / this.bytesToWrite : 100;
        Listener listener = this.listener;
        String progressMessage = String.format(message.toString(), percent);
        if (listener != null) {
            listener.exportProgressed(progressMessage);
        }
    }

    /**
     * Copies one file into a new archive entry in 10 KB chunks. The entry is named
     * directory/fileName, or just fileName when directory is null or empty. The input stream is
     * closed even if a read or write throws. The returned size is the file's length, which
     * zipFiles adds to its running total.
     */
    public final long writeZipEntry(File file, String directory, ZipOutputStream zipOutputStream) throws IOException {
        String name = TextUtils.isEmpty(directory) ? file.getName() : directory + "/" + file.getName();
        zipOutputStream.putNextEntry(new ZipEntry(name));
        InputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
        try {
            byte[] buffer = new byte[10240];
            int count;
            while ((count = bufferedInputStream.read(buffer)) != -1) {
                zipOutputStream.write(buffer, 0, count);
            }
        } finally {
            bufferedInputStream.close();
        }
        zipOutputStream.closeEntry();
        return file.length();
    }

    /**
     * Writes into a file named with a millisecond timestamp and a .data suffix, in the directory
     * Utils returns. A null directory aborts with IOException before anything is written. Regular
     * files go under "files/" and databases under "databases/", and the zip stream is closed on
     * success and on failure.
     */
    public final File zipFiles() throws IOException {
        CharSequence message = this.context.getResources().getText(R.string.settings_export_data_writing_export_description);
        Listener listener = this.listener;
        String progressMessage = message.toString();
        if (listener != null) {
            listener.exportProgressed(progressMessage);
        }
        // Locale.US keeps the timestamp digits and separators the same whatever the device
        // language is.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US).format(new Date());
        StringBuilder sb = new StringBuilder();
        sb.append("DeviceMagicExport-");
        sb.append(timestamp);
        sb.append(".data");
        String fileName = sb.toString();
        File deviceMagicExternalStorageDirectory = Utils.getDeviceMagicExternalStorageDirectory();
        if (deviceMagicExternalStorageDirectory == null) {
            throw new IOException("Unable to access external storage.");
        }
        File file = new File(deviceMagicExternalStorageDirectory, fileName);
        ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        long bytesWritten = 0;
        try {
            for (int i = 0; i < this.files.size(); i++) {
                bytesWritten += writeZipEntry(this.files.get(i), "files", zipOutputStream);
                updateListenerOfWriteProgress(bytesWritten);
            }
            for (int i = 0; i < this.databases.size(); i++) {
                bytesWritten += writeZipEntry(this.databases.get(i), "databases", zipOutputStream);
                updateListenerOfWriteProgress(bytesWritten);
            }
            return file;
        } finally {
            zipOutputStream.close();
        }
    }
}
