package com.britetix.android.forms.net;

import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.britetix.android.forms.ApplicationState;
import com.britetix.android.forms.FormsApplication;
import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.data.FormException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okio.Okio;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// Requests assignment from the server.
public final class RequestAssignmentTask extends ServerTask {

    // If the request assignment task returns a Bad Request error back from the server
    // then we should warn the user right away to check their organization ID
    public static final String ACTION_TASK_FAILED_WITH_BAD_ORG_ID =
            "com.britetix.android.forms.ACTION_TASK_FAILED_WITH_BAD_ORG_ID";

    public static final String CATEGORY_REQUEST_ASSIGNMENT =
            "com.britetix.android.forms.CATEGORY_REQUEST_ASSIGNMENT";


	@Override
	public String getCategory() {
		return CATEGORY_REQUEST_ASSIGNMENT;
	}


	/**
	 * Builds <client_assignment> with <organization_key> and <operator_name> children, in that
	 * order.
	 */
	public final Document buildPayload() throws ParserConfigurationException {
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		Document doc = docBuilder.newDocument();
		Element clientAssignmentEl = doc.createElement("client_assignment");
		doc.appendChild(clientAssignmentEl);
		
		Element orgKeyEl = doc.createElement("organization_key");
		orgKeyEl.appendChild(doc.createTextNode(FormsApplication.getOrgKey()));
		clientAssignmentEl.appendChild(orgKeyEl);
		
		Element operatorNameEl = doc.createElement("operator_name");
		operatorNameEl.appendChild(doc.createTextNode(FormsApplication.getOperatorName()));
		clientAssignmentEl.appendChild(operatorNameEl);
		
		return doc;
	}


	// Parse supposed redirect document, extracting the alternative server URL from the document
	public final String parseServerRedirectUrl(Document doc) throws FormException {
		Element rootEl = doc.getDocumentElement();		
		if ((rootEl == null) || !"device_magic_server_redirection".equalsIgnoreCase(rootEl.getNodeName())) {
			throw new FormException("RequestAssignmentTask.parseServerRedirectUrl missing or invalid root redirect element");
		}
		
		// Ensure exactly one server_url element exists and that it contains a valid URL
		NodeList serverUrlElements = rootEl.getElementsByTagName("server_url");
		if ((serverUrlElements == null) || (serverUrlElements.getLength() != 1)) {
			throw new FormException("RequestAssignmentTask.parseServerRedirectUrl expecting exactly one server URL element");
		}
		Node serverUrlEl = serverUrlElements.item(0);
		String alternativeServerUrl = serverUrlEl.getTextContent();
		// Emptiness is checked on the raw text. The value returned is trimmed.
		if (TextUtils.isEmpty(alternativeServerUrl)) {
            throw new FormException("RequestAssignmentTask.parseServerRedirectUrl empty server URL");
		}
		
		// This seems kinda crummy, if we "parse a URL" but never use the result,
		// but if the URL is weird enough to not parse then we really don't want to
		// roll with it anyway.
		try {
			// The URL is built only to validate it. A missing or unknown protocol throws
			// MalformedURLException.
			new URL(alternativeServerUrl);
		} catch (MalformedURLException e) {
			throw new FormException("RequestAssignmentTask.parseServerRedirectUrl invalid server URL: " + alternativeServerUrl);
		}
		
		return alternativeServerUrl.trim();
	}

	
	@Override
	public void run(final ServerConnector connector) {
		try {
			started(connector);
			String httpUri = ServerConnection.deviceUri().appendPath("join_organization").build().toString();
			Document payload = buildPayload();
			// The response is handled in a callback because status 303 needs to read the
			// response body (all other responses don't read the body)
			ServerConnection.httpPost(httpUri, payload, (response, responseBody)
					-> processServerResponse(connector, response, responseBody), false, connector);
		}
        catch (IOException e) {
            failed(connector);
        }
        catch (Exception e) {
            failed(connector, e);
        }
	}

	/**
	 * This is the asynchronous response handler. The 303 branch catches every exception so nothing
	 * escapes it.
	 */
	public void processServerResponse(ServerConnector connector, ServerResponse response, InputStream responseBody) {
		int responseCode = response.statusCode;
		switch (responseCode) {
		case 200: // The server returned an assignment
		case 202: // The server accepted the request for assignment but is not able to assign the client
			// 200 and 202 both leave the app waiting for assignment.
			FormsApplication.updateState(ApplicationState.ASSIGNMENT_PENDING);
			succeeded(connector);
			break;
		case 303: // The server is telling us that we are registered on the wrong server
			
			// Use server-supplied alternative server URL
			try {
                // try-with-resources closes the buffered body after parsing, even when parsing
                // throws.
                InputStream bufferedInput = Okio.buffer(Okio.source(responseBody)).inputStream();
                try (InputStream input = bufferedInput) {
                    Document responseDoc =
                            DocumentBuilderFactory.newInstance().newDocumentBuilder()
                                    .parse(input);
                    String alternativeServerUrl = parseServerRedirectUrl(responseDoc);
                    // A redirect that cannot be applied is logged, and the task still reports
                    // success.
                    if (!FormsApplication.redirectedToAlternateServerAtAssignmentRequest(alternativeServerUrl)) {
                        FormsLog.logError(connector, getClass().getName(),
                                "processServerRedirectResponse", "Failed to redirect to alternate server URL " + alternativeServerUrl);
                    }
                    succeeded(connector);
                }
			}
			// this consumes all errors; handler for asynchronous response
			// MUST NOT THROW ERRORS
			catch (Exception e) {
				failed(connector, "RequestAssignmentTask.processServerRedirectResponse - " + e.getClass() + " : " + e.getMessage());
			}
			break;
        case 400:

            // inform the user that their org key must be wrong, and we can't
            // dispatch the request
            Intent intent = new Intent(ACTION_TASK_FAILED_WITH_BAD_ORG_ID);
            intent.addCategory(CATEGORY_REQUEST_ASSIGNMENT);
            LocalBroadcastManager.getInstance(connector)
                    .sendBroadcast(intent);
            break;
		case 409: // The server's assignment state conflicts with the client's
			// A 409 is reported as success once the conflict is flagged.
			FormsApplication.stateInConflictWithServer(response.deviceMagicError);
			succeeded(connector);
			break;
		default:
			// Any other status, including other 2xx and 3xx codes, is a failure.
			failed(connector, "RequestAssignmentTask.processResponse unexpected HTTP response: " + response.getStatusLine());
		}
	}
}
