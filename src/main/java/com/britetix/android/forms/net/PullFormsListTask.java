package com.britetix.android.forms.net;

import com.britetix.android.forms.FormsApplication;
import com.britetix.android.forms.data.Form;
import com.britetix.android.forms.data.FormException;
import com.britetix.android.forms.data.FormStore;
import com.britetix.android.forms.presentation.Theme;
import com.britetix.android.forms.util.Utils;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>Retrieves the list of forms from the application server and updates the form store
 * and the theme.</p>
 */
public class PullFormsListTask extends ServerTask {

    public static final String CATEGORY_PULL_FORM_LIST = "com.britetix.android.forms.CATEGORY_PULL_FORM_LIST";

    /**
     * Set from the forms_list themeIdentifier attribute during parseList, then passed to
     * Theme.update. It is an empty string, not null, when the attribute is absent.
     */
    public String themeIdentifier;

    @Override
    public String getCategory() {
        return CATEGORY_PULL_FORM_LIST;
    }

    /**
     * Scans a form element for a single child of the given name. All valid XML forms
     * list elements must have at most one child element of each type -- for example, each form
     * must have exactly one title, and may have at most one description.
     * @param formNode The "form" node that holds metadata about an individual form.
     * @param nodeName The child node to seek.
     * @return Returns the text content of the child if it exists, or null if it doesn't.
     * @throws ServerTaskException Thrown if the metadata format is violated.
     */
    public final String parseFormChild(final Element formNode, final String nodeName) throws ServerTaskException {

        // Only direct element children are searched, with names compared case-insensitively. A
        // missing child gives null, and an empty child gives an empty string.
        Utils.assertTrue(nodeName != null && nodeName.length() > 0);

        String nodeText = null;
        boolean foundNode = false;

        NodeList formChildren = formNode.getChildNodes();
        for (int i = 0; i < formChildren.getLength(); ++i) {
            Node childNode = formChildren.item(i);
            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                if (nodeName.equalsIgnoreCase(childNode.getNodeName())) {
                    if (foundNode)
                        throw new ServerTaskException("PullFormsListTask.parseFormChild form element has multiple '" + nodeName + "' children");
                    else {
                        nodeText = childNode.getTextContent();
                        foundNode = true;
                    }
                }
            }
        }

        return nodeText;
    }

    /** Given a forms list metadata document, returns all of the forms defined in that metadata. */
    public final Vector<Form> parseList(final Document listXml) throws ServerTaskException, FormException {

        if (listXml == null) {
            // this situation should never occur
            throw new ServerTaskException("PullFormsListTask.parseList missing list document");
        }

        Element formsListElement = listXml.getDocumentElement();
        if ((formsListElement == null) || !"forms_list".equalsIgnoreCase(formsListElement.getNodeName())) {
            throw new ServerTaskException("PullFormsListTask.parseList Invalid forms list root element");
        }

        // though the theme is not parsed as part of list of forms, it is in the forms_list node.
        // therefore, i handle this processing step here where we extract all data from the XML
        themeIdentifier = formsListElement.getAttribute("themeIdentifier");

        Vector<Form> forms = new Vector<Form>();
        NodeList formElements = formsListElement.getChildNodes();
        for (int i = 0; i < formElements.getLength(); ++i) {
            Node node = formElements.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                // Only form elements may appear under forms_list; whitespace and other non-element
                // nodes are skipped.
                if (!"form".equalsIgnoreCase(node.getNodeName()))
                    throw new ServerTaskException("PullFormsListTask.parseList Unrecognized form element '" + node.getNodeName() + "'");
                Utils.assertTrue("form".equalsIgnoreCase(node.getNodeName()));
                Utils.assertTrue(Node.ELEMENT_NODE == node.getNodeType());
                Element formElement = (Element) node;

                // A missing identifier gives null, which Long.parseLong rejects like any
                // non-numeric text. Untrimmed text such as " 42" also fails.
                long serverId = 0;
                try {
                    serverId = Long.parseLong(parseFormChild(formElement, "identifier"));
                } catch (NumberFormatException e) {
                    throw new ServerTaskException("PullFormsListTask.parseForm unable to parse identifier", e);
                }

                String title = parseFormChild(formElement, "title");
                if (title == null || title.trim().length() == 0) {
                    throw new ServerTaskException("PullFormsListTask.parseForm missing title");
                }

                // Description, version and submission URL are optional and may be null.
                String discussion = parseFormChild(formElement, "description");
                String version = parseFormChild(formElement, "version");
                String submissionUrl = parseFormChild(formElement, "submission_url");

                String isOneShotString = parseFormChild(formElement, "is_oneshot");
                boolean isOneShotValue = false;
                if (isOneShotString != null) {

                    // Compared after trimming and lowercasing: " TRUE " gives true, empty or
                    // "false" gives false, and any other value such as "yes" throws.
                    isOneShotString = isOneShotString.trim().toLowerCase();
                    if ("true".equals(isOneShotString))
                        isOneShotValue = true;
                    else if ((isOneShotString.length() > 0) && !"false".equals(isOneShotString)) {
                        throw new ServerTaskException("PullFormsListTask.parseForm unrecognized is_oneshot value '" + isOneShotString + "'");
                    }
                }

                // Every form in the list is stamped with the current time.
                forms.add(new Form(serverId, title, version, discussion, false, isOneShotValue, false, new Date(), submissionUrl));
            }
        }

        return forms;
    }

    /**
     * Pulls the list of forms and updates the form store and the theme.
     */
    @Override
    public void run(final ServerConnector serverConnector) {

        try {
            started(serverConnector);

            // pull the full list of forms from the server
            String url = ServerConnection.deviceUri().appendPath("forms").build().toString();

            Document doc = ServerConnection.httpGetDocument(url, serverConnector);
            Vector<Form> forms = parseList(doc);

            // Forms are stored before the theme is updated, so if the theme update fails the task
            // is reported failed even though the forms are already saved.
            FormStore.getInstance().updateForms(forms);

            Theme.update(serverConnector, themeIdentifier);

            succeeded(serverConnector);

        } catch (ServerResponseException e) {

            failed(serverConnector, e);

            final ServerResponse response = e.response;
            // Only a 404 is treated as the local state conflicting with the server, and the task
            // is marked failed first.
            if (response.statusCode == 404)
                FormsApplication.stateInConflictWithServer(response.deviceMagicError);

        } catch (IOException e) {

            failed(serverConnector);

        } catch (Exception e) {
            failed(serverConnector, e);
        }
    }
}
