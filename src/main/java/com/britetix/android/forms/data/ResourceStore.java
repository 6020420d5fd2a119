package com.britetix.android.forms.data;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.britetix.android.forms.data.sql.ReferenceDataSqlHelper;
import com.britetix.android.forms.data.sql.ResourcesSqlHelper;
import com.britetix.android.forms.net.PullResourceTask;
import com.britetix.android.forms.net.ServerConnector;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Cache of resources that the application loads into memory from SQL.
 */
public class ResourceStore {

	public static final String ACTION_RESOURCE_DOWNLOADED = "com.britetix.android.forms.ACTION_RESOURCE_DOWNLOADED";

	public static final String CATEGORY_RESOURCES = "com.britetix.android.forms.CATEGORY_RESOURCES";

	/**
	 * Shared instance. context and sqlHelper stay null until loadFromSql runs, and Resource
	 * methods read the context through getInstance.
	 */
	public static ResourceStore singleton = new ResourceStore();
	

	public ResourcesSqlHelper sqlHelper;

	public Context context;

	/**
	 * Map of resource identifiers to Resource instances.
	 */
	public Map<String, Resource> resourcesByIdentifier = new HashMap<String, Resource>();

	/**
	 * Set of resource identifiers that forms are known to depend on. This set is useful to
	 * avoid prematurely downloading resources that no form is yet known to need.
	 */
	public Set<String> knownDependentIdentifiers = new HashSet<String>();

	/**
	 * Map of resources whose download has been deferred because no form is yet known to depend
	 * on them. This map provides a convenience for keeping track of those downloads. 
	 */
	public Map<String, Resource> deferredDownloadsByIdentifier = new HashMap<String, Resource>();

	public static ResourceStore getInstance() {
		return singleton;
	}
	
	public synchronized void clearInMemoryResourceData() {
		for (Resource resource : resourcesByIdentifier.values()) {
			resource.clearInMemoryData();
		}
	}
	
	/**
	 * Side effects: every dependent ID is recorded as known, and every missing deferred resource
	 * starts downloading. The loop does not stop at the first gap, so all of them start. A form
	 * with no dependents reports available.
	 */
	public synchronized boolean dependentResourcesAreAvailable(Form form) {
		boolean available = true;

		String [] dependentResourceIDsFromForms = form.getDependentResources();
		if (dependentResourceIDsFromForms != null && dependentResourceIDsFromForms.length > 0) {
			for (int i = 0; i < dependentResourceIDsFromForms.length; i++) {
				String resourceID = dependentResourceIDsFromForms[i];
				knownDependentIdentifiers.add(resourceID);

				// If any resource is missing, we'll need to hold off opening the form until download
				// is complete.
				if (!resourcesByIdentifier.containsKey(resourceID)) {
					available = false;

					Resource deferredResource = deferredDownloadsByIdentifier.get(resourceID);
					if (deferredResource != null) {
						// Previously deferred resource, so begin the download now.
						updateResource(null, deferredResource, false);
					}
				}
			}
		}

		return available;
	}

	public Context getContext() {
		return context;
	}

	public synchronized Resource getResource(String identifier) {
		return resourcesByIdentifier.get(identifier);
	}

	/**
	 * Adds to the map without clearing it first, and replaces the context and helper.
	 */
	public final synchronized void loadFromSql(Context context) {
		this.context = context;
		sqlHelper = new ResourcesSqlHelper(context);

		Resource[] resources = sqlHelper.getResources();
		for (Resource resource : resources) {
			resourcesByIdentifier.put(resource.getIdentifier(), resource);
		}
	}
	
	public synchronized void pullResourceSucceeded(Resource resource) throws ResourceException {
		// Persisted first. If this throws, the in-memory map, the deferred map and the broadcast
		// are all left unchanged.
		sqlHelper.updateResource(resource);

		String identifier = resource.getIdentifier();
		resourcesByIdentifier.put(identifier, resource);

		deferredDownloadsByIdentifier.remove(identifier);

		// Sent after the map update, so receivers can already look up the new resource.
		Intent intent = new Intent(ACTION_RESOURCE_DOWNLOADED);
		intent.addCategory(CATEGORY_RESOURCES);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	public synchronized void reset() {
		resourcesByIdentifier.clear();
		if (sqlHelper != null) {
			sqlHelper.reset();
		}
		Resource.deleteAllResourceFiles(context);
		ReferenceDataSqlHelper.deleteAllReferenceDatabases(context);
	}

	public synchronized void snapshotResources(Set<Resource> allResources) {
		for (Resource resource : resourcesByIdentifier.values()) {
			allResources.add(resource);
		}
	}

	/**
	 * Not synchronized itself; the shown callers hold the store's lock. Versions are compared only
	 * for equality, so a lower version also triggers a download.
	 */
	public final void updateResource(Resource existingResource, Resource newResource, boolean defer) {
		if (existingResource != null && existingResource.getVersion() == newResource.getVersion()) {
			return;
		}
		
		String resourceID = newResource.getIdentifier();
		// Deferred only until some form is recorded as depending on this ID.
		if (defer && !knownDependentIdentifiers.contains(resourceID)) {
			deferredDownloadsByIdentifier.put(resourceID, newResource);
		}
		else { // Download immediately.
			ServerConnector.queueTask(context, new PullResourceTask(newResource));
		}
	}

	/**
	 * Replaces the existing list of resource IDs with the given list of resources and
	 * removes the resources that are no longer listed.
	 * @param resources The list of resources that should replace the existing collection.
	 * @param defer Whether any new resources should be downloaded immediately or deferred until the
	 * next possible open of a form.
	 */
	public synchronized void updateResources(Vector<Resource> resources, boolean defer) {
		// With nothing held and nothing listed, no downloads are queued and no SQL cleanup runs.
		if (resourcesByIdentifier.isEmpty() && resources.isEmpty()) {
			return;
		}

		// Update resource store
		Map<String, Resource> newResources = new HashMap<String, Resource>();
		for (Resource newResource : resources) {
			String resourceID = newResource.getIdentifier();
			Resource oldResource = resourcesByIdentifier.get(resourceID);
			updateResource(oldResource, newResource, defer);
			if (oldResource != null) {
				// Only retain this resource if it was known previously. Otherwise it isn't yet located.
				newResources.put(resourceID, oldResource);
			}
		}
		// IDs missing from the incoming list drop out of memory here, and their stored data is
		// deleted next.
		resourcesByIdentifier = newResources;

		// Delete data for resources no longer in the list
		sqlHelper.deleteRemovedResources(newResources.keySet());
	}
}
