/*
 * Builds and runs the app's HTTP requests to its form server. createConnection configures each
 * connection with 30-second timeouts, an Accept header, and headers describing the device, app,
 * organization and operator. The POST and GET helpers then write any body and either pass the
 * response to a ResponseHandler through processRequestWithHandler or read it themselves. The base
 * address is a configured private server URL when one is set, else a built-in default, and
 * deviceUri adds the per-device path that account creation and diagnostics upload extend. The
 * sending helpers disconnect each connection when done, including when sending or handling fails.
 */
package com.britetix.android.forms.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.britetix.android.forms.FormsApplication;
import com.britetix.android.forms.FormsLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import kotlin.text.Charsets;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ServerConnection {

    public static final String XML_CONTENT_TYPE                = "application/xml; charset=utf-8";
    public static final String FORM_URL_ENCODED_CONTENT_TYPE   = "application/x-www-form-urlencoded";
    public static final String DEVICE_MAGIC_ERROR_HEADER_KEY   = "Device-Magic-Error";
    public static final String DEVICE_MAGIC_BASE_URL           = "https://mobileforms.devicemagic.com";

    /**
     * TextUtils.isEmpty treats null and an empty string alike, so either one selects the built-in
     * base URL.
     */
    public static String serverUriBase() {
        String  serverUrl = FormsApplication.getPrivateServerUrl();

        if (TextUtils.isEmpty(serverUrl)) {
            serverUrl = DEVICE_MAGIC_BASE_URL;
        }

        return serverUrl;
    }

    /**
     * Appends api, v2, devices and the device ID as encoded path segments. With no private server
     * set and an ID of abc, the result is the default base followed by /api/v2/devices/abc, to
     * which callers add an endpoint such as create_account.
     */
    public static Uri.Builder deviceUri() {
        return Uri.parse(serverUriBase()).buildUpon()
                .appendPath("api")
                .appendPath("v2")
                .appendPath("devices")
                .appendPath(FormsApplication.deviceId());
    }

    /**
     * Serializes the document to XML and sends it as UTF-8 with a fixed length. The connection is
     * disconnected by processRequestWithHandler, or here if sending the body fails.
     */
    public static void httpPost(String       uri,
                                Document     content,
                                ResponseHandler handler,
                                boolean      requestSuccessRequired,
                                Context      context) throws Exception {
        FormsLog.logInfo("ServerConnection", "Creating POST connection to: " + uri + ", in context of: " + context.getClass().getName());

        StringWriter    out       = new StringWriter();
        byte[]          contentAsBytes;
        HttpURLConnection connection;

        // A Transformer with no stylesheet copies the DOM unchanged, so this writes the document
        // out as XML text.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(content), new StreamResult(out));
        // The body is encoded before connecting so its exact byte length is known. The length
        // counts bytes, not characters, so a name containing é adds two, not one.
        contentAsBytes = out.getBuffer().toString().getBytes(Charsets.UTF_8);

        connection = createConnection(uri, "POST", XML_CONTENT_TYPE, context);
        try {
            connection.setDoOutput(true);
            // Fixed-length streaming sends a Content-Length header and streams the body instead of
            // buffering it, so the bytes written must equal this count exactly.
            connection.setFixedLengthStreamingMode(contentAsBytes.length);

            try (BufferedSink output = Okio.buffer(Okio.sink(connection.getOutputStream()))) {
                output.write(contentAsBytes);
            }
        } catch (Exception e) {
            connection.disconnect();
            throw e;
        }

        processRequestWithHandler(connection, handler, requestSuccessRequired);
    }

    /**
     * Streams a file as the request body and returns only the status, reason phrase and error
     * header; the response body is never read.
     */
    public static ServerResponse httpPost(String       uri,
                                          File         content,
                                          String       contentType,
                                          Context      context) throws IOException {
        HttpURLConnection connection = createConnection(uri, "POST", contentType, context);

        try {
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode((int)content.length());

            try (Source         input  = Okio.buffer(Okio.source(content));
                 BufferedSink   output = Okio.buffer(Okio.sink(connection.getOutputStream()))) {
                output.writeAll(input);
            }

            // ServerResponse reads the status and headers before the finally block disconnects, so
            // the returned object stays usable afterwards.
            return new ServerResponse(connection);

        } finally {
            connection.disconnect();
        }
    }

    /**
     * Uploads the diagnostics log. A failed upload throws, so the caller keeps the log for the
     * next try.
     */
    public static void postToDiagnosticsLog(File logFile, Context context) throws IOException {
        ServerResponse response = httpPost(deviceUri().appendPath("diagnostics_log").build().toString(), logFile, "text/plain; charset=utf-8", context);
        // Only 200, 201 and 202 count as success, so a 204 reply also throws here.
        if (response.failed()) {
            throw new ServerResponseException(response);
        }
    }

    /**
     * Sends a GET and hands the response to the handler; processRequestWithHandler disconnects the
     * connection. contentType is sent as the request's Content-Type header.
     */
    public static void httpGet(String       uri,
                               String       contentType,
                               ResponseHandler handler,
                               boolean      requestSuccessRequired,
                               Context      context) throws Exception {
        HttpURLConnection connection = createConnection(uri, "GET", contentType, context);

        processRequestWithHandler(connection, handler, requestSuccessRequired);
    }

    public static Document httpGetDocument(String  uri, Context context)
    throws IOException,
           ParserConfigurationException,
           SAXException {
        HttpURLConnection connection = createConnection(uri, "GET", XML_CONTENT_TYPE, context);

        try {
            ServerResponse          response  = new ServerResponse(connection);

            // A non-success status throws with the response attached, before any body is parsed.
            if (response.failed()) {
                throw new ServerResponseException(response);
            }

            DocumentBuilderFactory  factory;
            DocumentBuilder         builder;

            factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness makes the parser resolve element and attribute namespaces in the
            // returned document.
            factory.setNamespaceAware(true);
            builder = factory.newDocumentBuilder();

            try (InputStream in = Okio.buffer(Okio.source(connection.getInputStream())).inputStream()) {
                return builder.parse(in);
            }

        } finally {
            // The return above finishes parsing the whole body before this disconnect runs.
            connection.disconnect();
        }
    }

    /**
     * Opens the connection but does not send it. Headers can only be set before the request goes
     * out, which happens on the first call that writes the body or reads the response. Every
     * sending helper in this class starts here, so each request carries the same identifying
     * headers.
     */
    public static HttpURLConnection createConnection(String  uri,
                                                     String  method,
                                                     String  contentType,
                                                     Context context) throws IOException {
        FormsLog.logInfo("ServerConnection",
                         "Creating connection to: " + uri + ", method: " + method +
                         ", content type: " + contentType +
                         ", in context of: " + context.getClass().getName());

        HttpURLConnection connection = (HttpURLConnection)new URL(uri).openConnection();

        // Both values are in milliseconds, so connecting and each read may take up to 30 seconds.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);

        // With a null method, the connection keeps its default of GET.
        if (method != null) {
            connection.setRequestMethod(method);
        }
        connection.setRequestProperty("Accept", "text/xml");

        if (contentType != null) {
            connection.setRequestProperty("Content-Type", contentType);
        }
        connection.setRequestProperty("Pragma","no-cache");
        connection.setRequestProperty("X-DeviceMagic-Android-Brand",        Build.BRAND);
        connection.setRequestProperty("X-DeviceMagic-Android-Display",      Build.DISPLAY);
        connection.setRequestProperty("X-DeviceMagic-Android-Hardware",     Build.HARDWARE);
        connection.setRequestProperty("X-DeviceMagic-Android-Manufacturer", Build.MANUFACTURER);
        connection.setRequestProperty("X-DeviceMagic-Android-Model",        Build.MODEL);
        connection.setRequestProperty("X-DeviceMagic-Android-Product",      Build.PRODUCT);
        connection.setRequestProperty("X-DeviceMagic-Android-Version",      Build.VERSION.RELEASE);
        connection.setRequestProperty("X-DeviceMagic-ClientLocale",         Locale.getDefault().toString());

        String          packageName = context.getPackageName();
        PackageManager  manager     = context.getPackageManager();

        connection.setRequestProperty("X-DeviceMagic-MobileForms-AppPackageName", packageName);
        try {
            // Flags of 0 ask for basic package information only.
            PackageInfo      packageInfo = manager.getPackageInfo(packageName, 0);

            connection.setRequestProperty("X-DeviceMagic-MobileForms-AppVersion", packageInfo.versionName);
            connection.setRequestProperty("X-DeviceMagic-MobileForms-AppVersionCode", Integer.toString(packageInfo.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            // The failure is only logged locally, and the request goes out without the two version
            // headers.
            FormsLog.logErrorLocally("ServerConnection", "setRequestProperties", e);
        }

        // The registration ID header is added only for a registered device.
        if (GCMRegistration.isRegistered(context)) {
            connection.setRequestProperty("X-DeviceMagic-Android-GCM-Registration-ID",  GCMRegistration.getRegistrationID(context));
        }

        String  orgName = FormsApplication.getOrgName();
        // A missing organization or operator is sent as an empty header rather than leaving the
        // header out.
        if (orgName == null) {
            orgName = "";
        }

        connection.setRequestProperty("X-DeviceMagic-MobileForms-Organization", orgName);

        String  operator = FormsApplication.getOperatorName();
        if (operator == null) {
            operator = "";
        }

        connection.setRequestProperty("X-DeviceMagic-MobileForms-Operator", operator);
        connection.setRequestProperty("X-DeviceMagic-MobileForms-AppIdentityToken", FormsApplication.identityToken());

        return connection;
    }

    /**
     * Creating the ServerResponse is what sends the request and reads the status line and headers.
     * With requestSuccessRequired set, any status other than 200, 201 or 202 throws
     * ServerResponseException before the handler runs; otherwise every status reaches the handler.
     */
    public static void processRequestWithHandler(HttpURLConnection connection,
                                                 ResponseHandler   handler,
                                                 boolean           requestSuccessRequired) throws Exception {
        try {
            ServerResponse  response = new ServerResponse(connection);

            if (requestSuccessRequired && response.failed()) {
                throw new ServerResponseException(response);
            }

            if (handler != null) {
                InputStream in;

                // HttpURLConnection.getInputStream throws for statuses of 400 and above, so those
                // read the error stream instead, which may be null when there is no body.
                if (connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
                    in = connection.getInputStream();
                } else {
                    in = connection.getErrorStream();
                }

                try {
                    handler.processResponse(response, in);
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            }

        } finally {
            // Runs on every path, so the connection is released even when the handler throws.
            connection.disconnect();
        }
    }

    /**
     * ResponseHandler processes the response to a request, whether
     * it succeeded or not.
     */
    public interface ResponseHandler {

        /**
         * Process the given server response.  The given InputStream,
         * which may be null, holds the entity body of the response
         * and is closed by the caller.
         */
        void processResponse(ServerResponse response, @Nullable InputStream in) throws Exception;
    }
}
