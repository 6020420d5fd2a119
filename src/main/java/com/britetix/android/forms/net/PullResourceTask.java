/*
 * Downloads a resource's content and its generated content from the server's resources endpoint,
 * then hands the resource to ResourceStore. run calls downloadContent and then
 * downloadGeneratedContent, and each returns early when the resource reports nothing to fetch. It
 * then runs processGeneratedContent and pullResourceSucceeded. The Resource travels through
 * Intents as a parcelable extra, through writeToIntent and restoreFromIntent.
 */
package com.britetix.android.forms.net;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.britetix.android.forms.data.Resource;
import com.britetix.android.forms.data.ResourceStore;

import java.io.IOException;

public class PullResourceTask extends ServerTask {

    public static final String EXTRA_RESOURCE_PARCEL = "com.britetix.android.forms.EXTRA_RESOURCE_PARCEL";

    public static final String CATEGORY_PULL_RESOURCE = "com.britetix.android.forms.CATEGORY_PULL_RESOURCE";

    @Override
    public String getCategory() {
        return CATEGORY_PULL_RESOURCE;
    }

    public Resource resource;

    public PullResourceTask() {
    }

    public PullResourceTask(final Resource resource) {
        this.resource = resource;
    }

    /**
     * Requests resources/<serverId> with the resource's MIME type, for example resources/42 for
     * server ID 42, and the callback stores the response entity on the resource.
     */
    public final void downloadContent(final ServerConnector serverConnector) throws Exception {

        if (!resource.needsToDownloadContent()) {
            return;
        }

        Uri.Builder uriBuilder = ServerConnection.deviceUri();
        uriBuilder.appendPath("resources");
        uriBuilder.appendPath(Long.toString(resource.getServerId()));

        Uri uri = uriBuilder.build();

        ServerConnection.httpGet(uri.toString(), resource.getMimeType(), (response, entity) -> resource.storeContent(entity), true, serverConnector);
    }

    /**
     * Uses the same path as downloadContent plus generated=true, giving
     * resources/42?generated=true, and stores the result as generated content under the generated
     * MIME type.
     */
    public final void downloadGeneratedContent(final ServerConnector serverConnector) throws Exception {

        if (!resource.needsToDownloadGeneratedContent()) {
            return;
        }

        Uri.Builder uriBuilder = ServerConnection.deviceUri();
        uriBuilder.appendPath("resources");
        uriBuilder.appendPath(Long.toString(resource.getServerId()));
        uriBuilder.appendQueryParameter("generated", "true");

        Uri uri = uriBuilder.build();

        ServerConnection.httpGet(uri.toString(), resource.getGeneratedMimeType(), (response, entity) -> resource.storeGeneratedContent(entity), true, serverConnector);
    }

    @Override
    public void restoreFromIntent(@NonNull Intent data) {
        super.restoreFromIntent(data);
        resource = data.getParcelableExtra(EXTRA_RESOURCE_PARCEL);
    }

    @Override
    public void run(final ServerConnector serverConnector) {

        try {
            started(serverConnector);

            downloadContent(serverConnector);
            downloadGeneratedContent(serverConnector);
            // Runs even when both downloads were skipped.
            resource.processGeneratedContent();

            // Reached only when all three steps above finish without throwing; any exception skips
            // the store update.
            ResourceStore.getInstance().pullResourceSucceeded(resource);

            succeeded(serverConnector);

        } catch (IOException e) {
            // Network errors are reported without a cause; other exceptions are passed to failed.
            failed(serverConnector);
        } catch (Exception tr) {
            failed(serverConnector, tr);
        }
    }

    /**
     * Must stay in step with restoreFromIntent, which reads the same parcelable extra key.
     */
    @Override
    public void writeToIntent(@NonNull Intent data) {
        super.writeToIntent(data);
        data.putExtra(EXTRA_RESOURCE_PARCEL, resource);
    }
}
