/*
 * Downloads the server's resource list and hands it to the shared ResourceStore. run builds the
 * device URI with a "resources" path and fetches it as an XML document. parseList turns each
 * resource element into a Resource, reading each single child value through parseFormChild.
 * parseList also sets deferResourcesDownload from a root attribute, so it must run before that
 * field is passed to updateResources. Any parse or HTTP problem ends the task through failed, so
 * the store is not updated with a partial list.
 */
package com.britetix.android.forms.net;

import com.britetix.android.forms.FormsApplication;
import com.britetix.android.forms.data.Resource;
import com.britetix.android.forms.data.ResourceStore;
import com.britetix.android.forms.util.Utils;

import java.io.IOException;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// Fetch information about the resources that exist on the server.
public class PullResourcesListTask extends ServerTask {
	public static final String CATEGORY_PULL_RESOURCE_LIST = "com.britetix.android.forms.CATEGORY_PULL_RESOURCE_LIST";
	
	/**
	 * Set by parseList on each parse of a valid root element and read by run straight afterwards,
	 * so its value only means something after a parse.
	 */
	public boolean deferResourcesDownload;


	@Override
	public String getCategory() {
		return CATEGORY_PULL_RESOURCE_LIST;
	}


	// Get child of resource list element
	// Returns null if no element with passed name exists
	// Returns child trim-ed string data
	// Resource element children must exist only once
	public final String parseFormChild(Element resourceElement, String childName) throws ServerTaskException {
		Utils.assertTrue((childName != null) && (childName.length() > 0));
		
		NodeList children = resourceElement.getChildNodes();
		String dataString = null;
		boolean found = false;
		
		for (int i = 0; i < children.getLength(); ++i) {
			Node node = children.item(i);
			// Only element nodes match, and the name comparison ignores case, so whitespace text
			// between children is skipped and an ID element matches "id".
			if ((node.getNodeType() == Node.ELEMENT_NODE) && (childName.equalsIgnoreCase(node.getNodeName()))) {
				// A second matching child aborts the parse instead of picking one, so each child
				// name may appear at most once per resource.
				if (found) {
					throw new ServerTaskException("PullResourcesListTask.parseFormChild resource element has multiple '" + childName + "' children");
				}
				else {
					dataString = node.getTextContent();
					found = true;
				}
			}
		}
		
		// A missing child yields null, and a present one yields its text trimmed, so " 42 "
		// becomes "42".
		return (dataString != null ? dataString.trim() : dataString);
	}


	// Parse document of resources available for sync into list of resource objects
	// Also updates the server-supplied deferResourcesDownload flag
	public final Vector<Resource> parseList(Document doc) throws ServerTaskException {
		if (doc == null) {
			throw new ServerTaskException("PullResourcesListTask.parseList missing list document");
		}

		Element root = doc.getDocumentElement();
		if ((root == null) || !"resource_list".equalsIgnoreCase(root.getNodeName())) {
			throw new ServerTaskException("PullResourcesListTask.parseList - invalid resource list root element");
		}
		// parseBoolean gives true only for "true" in any letter case, so any other value,
		// including an absent attribute, gives false.
		deferResourcesDownload = Boolean.parseBoolean(root.getAttribute("defer_resources_download"));
		
		Vector<Resource> resourcesList = new Vector<Resource>();
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); ++i) {
			Node node = children.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if ("resource".equalsIgnoreCase(node.getNodeName())) {
					Utils.assertTrue("resource".equalsIgnoreCase(node.getNodeName()));
					Utils.assertTrue(Node.ELEMENT_NODE == node.getNodeType());
					Element resource = (Element)node;
					
					// Parse ID
					long id;
					try {
						// A missing id child gives null, and Long.parseLong(null) throws
						// NumberFormatException, so absent and non-numeric ids both end as the
						// same ServerTaskException.
						id = Long.parseLong(parseFormChild(resource, "id"));
					}
					catch (NumberFormatException nfe) {
						throw new ServerTaskException("PullResourcesListTask.parseResource unable to parse id", nfe);
					}
					
					// Parse identifier, don't permit null or empty strings
					String identifier = parseFormChild(resource, "identifier");
					if ((identifier == null) || (identifier.length() == 0)) {
						throw new ServerTaskException("PullFormsList.parseForm missing identifier");
					}
					
					// Parse version
					int version;
					try {
						version = Integer.parseInt(parseFormChild(resource, "version"));
					}
					catch (NumberFormatException nfe) {
						throw new ServerTaskException("PullResourcesListTask.parseResource unable to parse version", nfe);
					}
					
					// Parse MD5, not permitted to be null or empty
					String md5 = parseFormChild(resource, "content_md5");
					if ((md5 == null) || (md5.trim().length() == 0)) {
						throw new ServerTaskException("PullResourcesListTask.parseResource missing content MD5");
					}
					
					// Parse mime type, not permitted to be null or empty
					String mimeType = parseFormChild(resource, "mime_type");
					if ((mimeType == null) || (mimeType.trim().length() == 0)) {
						throw new ServerTaskException("PullResourcesListTask.parseResource missing mime type");
					}
					
					// The generated MD5 and mime type are optional and stay null when their
					// children are absent.
					String generatedMd5 = parseFormChild(resource, "generated_content_md5");
					String generatedMimeType = parseFormChild(resource, "generated_mime_type");
					
					// Parse description, allow null and empty strings
					String description = parseFormChild(resource, "description");
					
					resourcesList.add(new Resource(id, identifier, version, md5, mimeType, generatedMd5, generatedMimeType, description));
				}
				else {
					// Any element other than resource aborts the whole list, while non-element
					// nodes such as whitespace are ignored.
					throw new ServerTaskException("PullResourcesListTask.parseList Unrecognized resource element '" + node.getNodeName() + "'");
				}
			}
		}
		
		return resourcesList;
	}


	@Override
	public void run(final ServerConnector connector) {
		try {
			started(connector);
			
			// Retrieve the list of resources from the server
			String listPath = ServerConnection.deviceUri().appendPath("resources").build().toString();
			Document doc = ServerConnection.httpGetDocument(listPath, connector);
			Vector<Resource> serverResources = parseList(doc);
			ResourceStore store = ResourceStore.getInstance();
			// deferResourcesDownload was just set by parseList above, so this call must stay after
			// the parse.
			store.updateResources(serverResources, deferResourcesDownload);
			
			succeeded(connector);
		}
		catch (ServerResponseException e) {
			failed(connector, e);
			ServerResponse response = e.response;
			// A 404 is reported as a failure and also marks the app state as conflicting with the
			// server, passing on the server's error details.
			if (response.statusCode == 404) {
				FormsApplication.stateInConflictWithServer(response.deviceMagicError);
			}
		}
		catch (IOException e) {
			// Network errors report failure without an exception argument.
			failed(connector);
		}
		catch (Exception e) {
			failed(connector, e);
		}
	}
}
