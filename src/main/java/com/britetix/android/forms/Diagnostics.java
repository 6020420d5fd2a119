/*
 * Appends timestamped diagnostic entries to a private diagnostics.log file and uploads that file
 * to the server. The error, info, warning and throwable helpers return at once unless diagnostics
 * logging is on. Otherwise they format their lines and pass them to log(Vector), which stamps the
 * time and queues writeToLogFile on the thread pool. The two log overloads do not check the flag
 * themselves. submitToServer likewise queues submitLogFileToServer, which posts the file and then
 * empties it. Writing and uploading are both static synchronized on the same class lock, so an
 * append cannot land between a post and the truncation that follows it.
 */
package com.britetix.android.forms;

import android.content.Context;

import com.britetix.android.forms.net.ServerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import okio.BufferedSink;
import okio.Okio;

public final class Diagnostics {

    public static void error( String className, String method, String message ) {
        if ( !FormsApplication.isDiagnosticsLoggingOn() )
            return;

        Vector<String> logData = new Vector<>();
        logData.add( "ERROR: " + className + "." + method + " : " + message );
        log( logData );
    }

    public static void info( String className, String message ) {
        if ( !FormsApplication.isDiagnosticsLoggingOn() )
            return;

        Vector<String> logData = new Vector<>();
        logData.add( "INFO: " + className + " : " + message );
        log( logData );
    }

    public static void log( String log ) {
        Vector<String> data = new Vector<>();
        data.add( log );
        log( data );
    }

    /**
     * Holds the class lock shared with writeToLogFile. If the post throws, control jumps to the
     * catch and skips truncation, so the same entries are kept for the next upload.
     */
    public static synchronized void submitLogFileToServer( final Context context ) {
        System.out.println( "Starting upload of diagnostics log to server." );
        try {
            File logFile = FormsApplication.instance.getFileStreamPath( "diagnostics.log" );

            // A missing or zero-length file means nothing has been logged since the last upload,
            // so no request is made.
            if ( !logFile.exists() || 0 == logFile.length() ) {
                System.out.println( "Diagnostics log is empty - not uploading." );
                return;
            } else {
                System.out.println( "Uploading " + logFile.length() + " byte diagnostic log." );
            }

            ServerConnection.postToDiagnosticsLog( logFile, context );

            // After each upload clear the log file for next time.
            try ( FileOutputStream outputStream = new FileOutputStream( logFile ) ) {
                FileChannel channel = outputStream.getChannel();
                channel.truncate( 0 );
            }
        } catch ( Exception e ) {
            System.err.println( "Posting diagnostics log to server failed with " + e.getClass().getName() + " : " + e.getMessage() );
        }
    }

    public static void submitToServer( final Context context ) {
        if ( !FormsApplication.isDiagnosticsLoggingOn() )
            return;

        // Queues the upload so that the caller returns before the network and file work runs.
        FormsApplication.runInThreadPool( new Runnable() {

            @Override
            public void run() {
                submitLogFileToServer( context );
            }

        } );
    }

    public static void throwable( String className, String method, String throwableName, String message, Vector<String> stack ) {
        if ( !FormsApplication.isDiagnosticsLoggingOn() )
            return;

        Vector<String> logData = new Vector<>();
        logData.add( "EXCEPTION: " + throwableName + " thrown in " + className + "." + method );
        // The message is indented by two spaces and each stack line by four. For example, message
        // "boom" gives the line "  boom at ".
        logData.add( "  " + message + " at " );
        if ( stack != null ) {
            for ( String line : stack ) {
                logData.add( "    " + line );
            }
        }
        log( logData );
    }

    public static void warning( String className, String method, String message ) {
        if ( !FormsApplication.isDiagnosticsLoggingOn() )
            return;

        Vector<String> logData = new Vector<>();
        logData.add( "WARNING: " + className + "." + method + " : " + message );
        log( logData );
    }

    public static synchronized void writeToLogFile( String data ) {
        // Null or empty text is ignored, so no empty append or log message is produced.
        if ( null == data || 0 == data.length() )
            return;

        try {
            System.out.println( "Writing " + data.length() + " characters to diagnostics log." );
            // MODE_APPEND adds to the end of the app-private file and creates the file if it is
            // absent.
            try ( OutputStream outputStream = FormsApplication.instance.openFileOutput( "diagnostics.log", Context.MODE_APPEND ) ) {
                try ( BufferedSink buffered = Okio.buffer( Okio.sink( outputStream ) ) ) {
                    buffered.writeUtf8( data );
                }
            }
        } catch ( Exception e ) {
            System.err.println( "Writing to diagnostics log file failed with " + e.getClass().getName() + " : " + e.getMessage() );
        }
    }

    public static void log( Vector<String> data ) {
        // A new formatter on every call means no SimpleDateFormat instance is shared across
        // threads, since that class is not thread-safe.
        final SimpleDateFormat isoDateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US );
        // Only the first line gets the timestamp. For example, info("Sync", "done") yields the
        // timestamp, a space, "INFO: Sync : done" and a newline.
        final StringBuilder builder = new StringBuilder( isoDateFormat.format( new Date() ) + " " );
        if ( null == data || data.isEmpty() ) {
            builder.append( "(no log data)" );
            builder.append( '\n' );
        } else {
            for ( String line : data ) {
                builder.append( line );
                builder.append( '\n' );
            }
        }

        // The text is fully built before it is queued, so the background write receives a finished
        // string.
        FormsApplication.runInThreadPool( new Runnable() {

            @Override
            public void run() {
                writeToLogFile( builder.toString() );
            }

        } );
    }

}
