/*
 * Delivers one Submission to the server in steps that can resume after a failure. Binary answer
 * files go first: each is posted, then confirmed by comparing MD5 checksums, with progress kept in
 * BinaryUploadTracker so a retry skips finished steps. The submission is then written to a
 * temporary XML file and posted either to the device submissions endpoint or to the form's custom
 * URL, after which delivery is verified or the server is told of the custom-URL upload. The
 * submission's uploaded flag records whether the XML post got through and is reset when the
 * follow-up check fails; the final outcome is reported to FormStore and, on success, optionally to
 * analytics.
 */
package com.britetix.android.forms.net;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.britetix.android.forms.FormsApplication;
import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.data.FormException;
import com.britetix.android.forms.data.FormStore;
import com.britetix.android.forms.data.Submission;
import com.britetix.android.forms.data.XmlWriter;
import com.britetix.android.forms.data.answers.Answer;
import com.britetix.android.forms.util.LabelUtils;
import com.britetix.android.forms.util.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import okio.BufferedSource;
import okio.Okio;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SubmissionUploader {

    /**
     * Names of the temporary XML files in the app's file directory start with this; a random UUID
     * makes each name unique.
     */
    public static final String SUBMISSION_FILE_PREFIX = "SubmissionPush-";

	public Submission submission;
	public Context context;

	public SubmissionUploader(@NonNull Submission submission, @NonNull Context context) {
        this.submission = submission;
        this.context = context;
    }

    /**
     * Silently ignores null arguments and does the work on a new thread; anything thrown past
     * upload()'s own handling, such as from the FormStore calls, is only logged.
     */
    public static void upload(Submission submission, Context context) {
	    if (submission == null || context == null)
	        return;

        final SubmissionUploader uploader = new SubmissionUploader(submission, context);
        new Thread(() -> {
            try {
                uploader.upload();
            } catch (Exception e) {
                FormsLog.logError(context, SubmissionUploader.class.getSimpleName(),"upload", e);
            }
        }).start();
    }

    public final void upload() {
        // With a custom URL no binaries are posted (binaryFiles stays null), and the XML carries
        // binary answers as URIs instead.
        boolean submitToCustomUrl = submission.getForm().hasCustomSubmissionURL();
	    Map<String, String> binaryFiles = submitToCustomUrl ? null : submission.getAnswerFilePathsByIdentifier();
	    try {
	        // Once the XML has been accepted, binaries are not revisited, and only the
	        // confirmation step runs again.
	        if (!submission.isUploaded()) {
                submitBinaryFiles(binaryFiles);
            }
            if (submitToCustomUrl) {
                submitXmlToCustomUrl();
            } else {
                submitXmlToServer();
            }
        } catch (Exception e) {
            FormsLog.logError(context, "SubmissionUploader", "upload()", e);
            String message = e.getClass().getName() + ": " + e.getMessage();
            FormStore.getInstance().submissionUploadFailed(submission, message);
            return;
        }

        FormStore.getInstance().submissionUploadSucceeded(submission);
        // Tracker entries are cleared only after the whole submission succeeded.
        if (binaryFiles != null && !binaryFiles.isEmpty()) {
            for (String binaryFileId : binaryFiles.keySet()) {
                BinaryUploadTracker.stopTracking(binaryFileId);
            }
        }

        // The analytics event is sent only when external services are allowed and the org key has
        // no server prefix; its errors are caught and logged so they cannot undo the success
        // already recorded.
        if (FormsApplication.canInteractWithExternalServices() && !Utils.orgKeyHasServerPrefix()) {
            LabelUtils.runOnlyWithOriginalLabel(() -> {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("form_name", submission.getForm().getTitle());
                    bundle.putString("form_namespace", submission.getForm().getModelNamespace());
                    FirebaseAnalytics.getInstance(context).logEvent("form_submitted", bundle);
                } catch (Exception e) {
                    FormsLog.logError(context, SubmissionUploader.class.getName(), "trackSuccessfulSubmission", e);
                }
            });
        }
    }

    /**
     * Sets the flag and persists it through FormStore, so the next attempt knows whether to post
     * the XML again.
     */
    public final void submissionUploadStatusChanged(boolean uploaded) throws FormException {
        submission.setUploaded(uploaded);
        FormStore.getInstance().submissionUploadStatusChanged(submission);
    }

    public final void submitXmlToServer() throws Exception {
        // The XML post is skipped when an earlier attempt already got it through, but verification
        // always runs.
        if (!submission.isUploaded()) {
            FormsLog.logInfo(SubmissionUploader.class.getName(),
                    "Uploading XML for submission " + submission.getIdToServer() + " to server");
            String deviceUrl = ServerConnection.deviceUri().appendPath("submissions").build().toString();
            uploadXml(deviceUrl, false);
            submissionUploadStatusChanged(true);
        }
        try {
            FormsLog.logInfo(getClass().getName(), "Verifying delivery of submission " + submission.getIdToServer() + " to server");
            verifySubmissionUpload();
        } catch (Exception e) {
            // A failed verification marks the submission as not uploaded so the next attempt posts
            // the XML again, then rethrows so upload() records the failure.
            submissionUploadStatusChanged(false);
            throw e;
        }
    }

    /**
     * Same upload-then-confirm pattern as submitXmlToServer, except that confirmation tells the
     * server about the custom-URL delivery instead of querying it.
     */
    public final void submitXmlToCustomUrl() throws FormException, IOException {
        String customUrl = submission.getForm().getCustomSubmissionURL();
        if (!submission.isUploaded()) {
            FormsLog.logInfo(SubmissionUploader.class.getName(),
                    "Uploading XML for submission " + submission.getIdToServer() + " to custom URL " + customUrl);
            uploadXml(customUrl, true);
            submissionUploadStatusChanged(true);
        }
        try {
            FormsLog.logInfo(getClass().getName(), "Notifying server of submission " + submission.getIdToServer()
                    + "upload to custom URL " + customUrl);
            notifyOfCustomUrlSubmission(customUrl);
        } catch (Exception e) {
            submissionUploadStatusChanged(false);
            throw e;
        }
    }

    /**
     * The temporary file is deleted in the finally block whether writing, posting or the response
     * check failed; a failed delete is only logged and does not mask the original error.
     */
    public final void uploadXml(String url, boolean binariesAsUris) throws IOException {
        String xmlFileName = SUBMISSION_FILE_PREFIX + UUID.randomUUID().toString() + ".xml";
        File file = context.getFileStreamPath(xmlFileName);
        try {
            writeSubmissionToFile(file, binariesAsUris);
            ServerResponse response = ServerConnection.httpPost(url, file, "application/xml; charset=utf-8", context);
            if (response.failed()) {
                throw new ServerResponseException(response);
            }
        } finally {
            if (!file.delete()) {
                FormsLog.logErrorLocally(SubmissionUploader.class.getName(), "submitXml", "Failed to delete submission upload XML file.");
            }
        }
    }

    /**
     * Stops at the first file that fails and rethrows after a local log line, so later files in
     * the map's iteration order are left for the next attempt.
     */
    public final void submitBinaryFiles(Map<String, String> fileIdsAndPaths) throws Exception {
        if (fileIdsAndPaths != null && !fileIdsAndPaths.isEmpty()) {
            for (Map.Entry<String, String> fileEntry : fileIdsAndPaths.entrySet()) {
                String imageIdentifer = fileEntry.getKey();
                String imageFilePath = fileEntry.getValue();
                try {
                    submitBinary(imageIdentifer, imageFilePath);
                } catch (Exception e) {
                    String message = "Submission of binary file with identifier " + imageIdentifer
                            + " failed with " + e.getClass().getName() + ": " + e.getMessage();
                    FormsLog.logErrorLocally(SubmissionUploader.class.getName(), "submitBinaryFiles", message);
                    throw e;
                }
            }
        }
    }

    /**
     * Runs two phases, each skipped when the tracker says it is already done: posting the file,
     * then fetching the server's MD5 and matching it against the local file. The assertions after
     * each phase check that the tracker recorded it.
     */
    public final void submitBinary(String identifier, String filePath) throws Exception {
        if (!BinaryUploadTracker.isUploaded(identifier)) {
            FormsLog.logInfo(SubmissionUploader.class.getName(),
                    "Uploading binary file " + identifier + " for submission " + submission.getIdToServer());
            Uri.Builder be = ServerConnection.deviceUri().appendPath("submission_images");
            be.appendQueryParameter("image_identifier", identifier);
            be.appendQueryParameter("submission_identifier", submission.getIdToServer());
            String urlStr = be.build().toString();
            ServerResponse response = ServerConnection.httpPost(urlStr, new File(filePath),
                    URLConnection.guessContentTypeFromName(filePath), context);
            // Checks succeeded() rather than failed() as the other calls do, so any response not
            // counted as a success aborts this binary.
            if (!response.succeeded()) {
                throw new ServerResponseException(response);
            }
            BinaryUploadTracker.uploadCompleted(identifier);
        }
        Utils.assertTrue(BinaryUploadTracker.isUploaded(identifier));

        if (!BinaryUploadTracker.isUploadConfirmed(identifier)) {
            FormsLog.logInfo(SubmissionUploader.class.getName(),
                    "Validating binary file " + identifier + " upload for submission " + submission.getIdToServer());
            Uri.Builder be = ServerConnection.deviceUri().appendPath("submission_images");
            be.appendPath(identifier);
            be.appendPath("get_md5");
            String url = be.build().toString();
            // On a checksum mismatch the tracker entry is dropped, so the next attempt posts the
            // file again instead of only re-checking it.
            ServerConnection.httpGet(url, null, (r, stream) -> {
                try {
                    validateBinaryMd5(new File(filePath), stream);
                } catch (FormException e) {
                    BinaryUploadTracker.stopTracking(identifier);
                    throw e;
                }
            }, true, context);
            BinaryUploadTracker.uploadVerified(identifier);
        }
        Utils.assertTrue(BinaryUploadTracker.isUploadConfirmed(identifier));
    }

    /**
     * Compares the first line of the server response with the local file's MD5, ignoring case, so
     * "ABCD…" matches "abcd…". An empty response makes readUtf8Line return null, which never
     * matches and raises FormException.
     */
    public void validateBinaryMd5(File file, InputStream fileMd5Stream) throws FormException, IOException {
        String binaryFileChecksum = Utils.md5ChecksumForFileContents(file);
        BufferedSource source = Okio.buffer(Okio.source(fileMd5Stream));
        String serverFileChecksum;
        try {
            serverFileChecksum = source.readUtf8Line();
        } catch (Throwable e) {
            try {
                source.close();
            } catch (Throwable closeError) {
                // Ignored so that the original error is rethrown
            }
            throw e;
        }
        source.close();
        if (!binaryFileChecksum.equalsIgnoreCase(serverFileChecksum)) {
            throw new FormException("Server MD5 checksum " + serverFileChecksum
                    + " does not match file MD5 checksum " + binaryFileChecksum + " for binary file " + file.getName());
        }
    }

    /**
     * Both values are sent as query parameters on a form-encoded POST; the response is read before
     * the connection is disconnected, and its status is checked only afterwards.
     */
    public final void notifyOfCustomUrlSubmission(String customUrl) throws IOException {
        ServerResponse response;
        Uri.Builder builder = ServerConnection.deviceUri();
        builder.appendPath("submissions").appendPath("submitted_to_custom_url");
        builder.appendQueryParameter("form_namespace", submission.getForm().getModelNamespace());
        builder.appendQueryParameter("custom_submission_url", customUrl);
        HttpURLConnection connection = ServerConnection.createConnection(builder.build().toString(),
                "POST", "application/x-www-form-urlencoded", context);
        try {
            response = new ServerResponse(connection);
        } finally {
            connection.disconnect();
        }
        if (response.failed()) {
            throw new ServerResponseException(response);
        }
    }

    public final void verifySubmissionUpload() throws IOException, ParserConfigurationException, SAXException, FormException {
        // With an empty submission id nothing is checked and the method returns normally.
        if (!TextUtils.isEmpty(submission.getIdToServer())) {
            Uri.Builder getSubmissionsUrl = ServerConnection.deviceUri().appendPath("submissions.xml");
            getSubmissionsUrl.appendQueryParameter("device_submission_identifier", submission.getIdToServer());
            Document document = ServerConnection.httpGetDocument(getSubmissionsUrl.build().toString(), context);
            if (document != null) {
                NodeList submissionNodes = document.getElementsByTagName("submission");
                // Succeeds as soon as any submission element has a direct child named
                // device_identifier whose text equals this submission's id; a null document or no
                // match falls through to the FormException.
                for (int i = 0; i < submissionNodes.getLength(); i++) {
                    Node submissionNode = submissionNodes.item(i);
                    NodeList childNodes = submissionNode.getChildNodes();
                    for (int j = 0; j < childNodes.getLength(); j++) {
                        String childName = childNodes.item(j).getLocalName();
                        String childValue = childNodes.item(j).getTextContent();
                        if ("device_identifier".equals(childName) && submission.getIdToServer().equals(childValue)) {
                            return;
                        }
                    }
                }
            }
            throw new FormException("Server did not successfully receive submission " + submission.getIdToServer());
        }
    }

    /**
     * Writes an instance root with namespace, ids, device, time and version attributes, then the
     * form's model element holding each answer that has a value and is relevant; binariesAsUris is
     * passed down to every answer.
     */
    public final void writeSubmissionToFile(File file, boolean binariesAsUris) throws IOException {
        XmlWriter writer = new XmlWriter(file);
        try {
            HashMap<String, String> attributes = new HashMap<>();
            attributes.put("xmlns", submission.getForm().getModelNamespace());
            attributes.put("submissionIdentifier", submission.getIdToServer());
            attributes.put("submittingDevice", FormsApplication.deviceId());
            Date writeTime = submission.getSubmittedAt();
            // Produces local time with a numeric zone offset such as -0800; Locale.US keeps the
            // digits ASCII whatever the device locale, and an unsubmitted submission gets the
            // current time.
            DateFormat dateFormat = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZ", Locale.US);
            attributes.put("writeTime", dateFormat.format(writeTime == null ? new Date() : writeTime));
            String formVersion = submission.getForm().getVersion();
            attributes.put("formVersion", formVersion == null ? "" : formVersion);
            writer.startElement("instance", attributes);
            writer.startElement(submission.getForm().getModelName());
            for (Answer answer : submission) {
                if (answer.hasAnswer() && answer.isRelevant()) {
                    answer.saveAnswer(writer, binariesAsUris);
                }
            }
            writer.endElement();
            writer.endElement();
        } finally {
            // Closed in finally so the file handle is released before uploadXml posts or deletes
            // the file.
            writer.close();
        }
    }
}
