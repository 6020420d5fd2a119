/*
 * Checked exception for resource content errors; Resource.storeContentStream throws the
 * no-argument form when a stored file fails its MD5 check, then deletes that file and rethrows.
 */
package com.britetix.android.forms.data;

public class ResourceException extends Exception {
	public static final long serialVersionUID = 7158145653613777823L;
	
	public ResourceException() {
		super();
	}

	public ResourceException(String detailMessage) {
		super(detailMessage);
	}

	public ResourceException(Throwable throwable) {
		super(throwable);
	}

	public ResourceException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
