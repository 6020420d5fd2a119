/*
 * Sends every message to Android's log and to Diagnostics, and for logError also writes one XML
 * event file per call under files/events. writeEventFile and firstErrorFile share the class lock
 * and the eventCount counter, so file names stay distinct and a reader never sees a file still
 * being written. File names begin with the zero-padded write time, so sorting the names puts them
 * in time order.
 */
package com.britetix.android.forms;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * App-wide logging. Everything goes to Android's log and to the diagnostics log (which only
 * records while diagnostics logging is on). logError also writes an event file to
 * files/events, which ReportEventTask posts to the server oldest first:
 * <pre>
 * &lt;event&gt;&lt;time/&gt;&lt;app_version/&gt;&lt;class/&gt;&lt;method/&gt;&lt;message/&gt;[&lt;stack_trace/&gt;]&lt;/event&gt;
 * </pre>
 */
public final class FormsLog {

    /**
     * Added to each event file name so two events written in the same millisecond get different
     * names; it is changed only inside the synchronized writeEventFile.
     */
    private static int eventCount;

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
        Diagnostics.info(tag, message);
    }

    public static void logWarning(String className, String method, String message) {
        Log.w(className, method + ": " + message);
        Diagnostics.warning(className, method, message);
    }

    public static void logErrorLocally(String className, String method, String message) {
        Log.e(className, method + ": " + message);
        Diagnostics.error(className, method, message);
    }

    /**
     * Android's log gets the whole throwable, while Diagnostics gets the class name, the message
     * and one string per frame of tr itself, with no frames from its causes.
     */
    public static void logErrorLocally(String className, String method, @NonNull Throwable tr) {
        Log.e(className, method + ": " + tr, tr);
        Vector<String> stack = new Vector<>();
        for (StackTraceElement element : tr.getStackTrace()) {
            stack.add(element.toString());
        }
        Diagnostics.throwable(className, method, tr.getClass().getName(), tr.getMessage(), stack);
    }

    /**
     * @param context the application context is used when null
     */
    public static void logError(@Nullable Context context, String className, String method, String message) {
        // Logs locally first, so the message reaches Android's log and Diagnostics even if writing
        // the event file then fails.
        logErrorLocally(className, method, message);
        writeEventFile(context, className, method, message, null);
    }

    public static void logError(@Nullable Context context, String className, String method, @NonNull Throwable tr) {
        logErrorLocally(className, method, tr);
        // The event message is tr.toString(), the class name plus the message, and the full trace
        // goes into stack_trace.
        writeEventFile(context, className, method, tr.toString(), tr);
    }

    /**
     * File names start with the time written, so the first by name is the oldest.
     *
     * @return null when there is no event file
     */
    @Nullable
    public static synchronized File firstErrorFile(Context context) {
        File dir = eventsDir(context);
        String[] names = dir.list();
        // list() returns null while the directory does not exist yet, which is the case before the
        // first event is written.
        if (names == null || names.length == 0) {
            return null;
        }
        // A 13-digit millisecond prefix makes name order match time order:
        // "1700000000000-00002.xml" sorts before "1700000000001-00000.xml".
        Arrays.sort(names);
        return new File(dir, names[0]);
    }

    private static File eventsDir(Context context) {
        return new File(context.getFilesDir(), "events");
    }

    /**
     * Synchronized with firstErrorFile, so a file is never handed out half written.
     */
    private static synchronized void writeEventFile(@Nullable Context context, String className, String method,
                                                    String message, @Nullable Throwable tr) {
        // A null context falls back to the application context.
        File dir = eventsDir(context != null ? context : FormsApplication.getAppContext());
        // For example, time 1700000000123 and count 7 give "1700000000123-00007.xml".
        File file = new File(dir, String.format(Locale.US, "%013d-%05d.xml", System.currentTimeMillis(), eventCount++));
        // Creates the directory before the stream is opened, because the first event would
        // otherwise fail to open; it does nothing when the directory exists.
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(out, "UTF-8");
            xml.startDocument("UTF-8", null);
            xml.startTag(null, "event");
            // Device-local time with a numeric zone offset such as +0100, rather than the
            // millisecond value in the name.
            addElement(xml, "time", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date()));
            addElement(xml, "app_version", BuildConfig.VERSION_NAME);
            addElement(xml, "class", className);
            addElement(xml, "method", method);
            addElement(xml, "message", message);
            if (tr != null) {
                StringWriter stackTrace = new StringWriter();
                tr.printStackTrace(new PrintWriter(stackTrace));
                addElement(xml, "stack_trace", stackTrace.toString());
            }
            xml.endTag(null, "event");
            xml.endDocument();
        } catch (Exception e) {
            // A failure is logged only to Android's log, not through logError, so it cannot start
            // another event write; the partial file is deleted so it is never posted.
            Log.e("FormsLog", "writeEventFile: " + e, e);
            file.delete();
        }
    }

    private static void addElement(XmlSerializer xml, String name, String text) throws IOException {
        xml.startTag(null, name);
        // String.valueOf turns a null value into the text "null", so a null message or version
        // still gives a complete element.
        xml.text(String.valueOf(text));
        xml.endTag(null, name);
    }
}
