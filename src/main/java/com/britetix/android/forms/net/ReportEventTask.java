package com.britetix.android.forms.net;

import com.britetix.android.forms.FormsLog;

import java.io.File;
import java.io.IOException;

// Report error log, if one exists
public class ReportEventTask extends ServerTask {
	public static final String CATEGORY_REPORT_ERROR = "com.britetix.android.forms.CATEGORY_REPORT_ERROR";


	@Override
	public String getCategory() {
		return CATEGORY_REPORT_ERROR;
	}


	/**
	 * Synchronized so two tasks cannot post and delete the same first file at once. Returns true
	 * when a file was handled, false when none remain.
	 */
	public synchronized static boolean postEventFile(ServerConnector connector) throws IOException, ServerTaskException {
		
		// Build HTTP URI
		String httpUri = ServerConnection.deviceUri().appendPath("error_report").build().toString();
	
		// Return false if there is no event report to upload
		File eventFile = FormsLog.firstErrorFile(connector);
		if ((eventFile == null) || !eventFile.exists()) {
			return false;
		}
		
		// If the event file has something in it, then POST it to the server
		// If sending fails, then the event file is deleted and not sent again
		if (eventFile.length() > 10) {
			ServerResponse response = ServerConnection.httpPost(httpUri, eventFile, "text/xml; charset=utf-8", connector);
			if (response.failed()) {
				// The file is deleted before throwing, so a rejected report is not retried.
				eventFile.delete();
				throw new ServerResponseException(response);
			}
			else {
				FormsLog.logInfo("ReportEventTask", "Successfully uploaded error report, status: " + response.getStatusLine());
			}
		}
		
		// Remove the handled event file; returning true lets the caller check for another one
		if (eventFile.delete() == false) {
			throw new ServerTaskException("ReportEventTask.postEventFile unable to delete event file");
		}
		return true;
	}


	@Override
	public void run(final ServerConnector connector) {
		try {
			started(connector);
			if (postEventFile(connector)) {
				// Rather than looping, this queues a fresh task for the next file. The chain ends
				// when postEventFile returns false.
				ServerConnector.queueTask(connector, new ReportEventTask());
			}
			succeeded(connector);
		}
		catch (IOException e) {
			failed(connector);
			FormsLog.logErrorLocally("ReportEventTask", "run", e);
		}
		catch (ServerTaskException e) {
			failed(connector, e);
		}
	}
}
