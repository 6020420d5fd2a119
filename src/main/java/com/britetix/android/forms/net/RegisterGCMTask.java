/*
 * Registers the device for cloud messaging only when GCMRegistration reports that registration is
 * needed, then reports success.
 */
package com.britetix.android.forms.net;

import com.britetix.android.forms.FormsLog;

import java.io.IOException;

// Registers device with Google Cloud Messaging when registration is needed
public class RegisterGCMTask extends ServerTask {
	public static final String CATEGORY_REGISTER_GCM = "com.britetix.android.forms.CATEGORY_REGISTER_GCM";


	@Override
	public String getCategory() {
		return CATEGORY_REGISTER_GCM;
	}


	@Override
	public void run(ServerConnector connector) {
		started(connector);
		try {
			if (GCMRegistration.shouldRegister(connector)) {
				GCMRegistration.register(connector);
			}
			succeeded(connector);
		}
		catch (IOException e) {
			// Network errors are logged on the device only, and the task fails without passing on
			// the exception.
			FormsLog.logErrorLocally("RegisterGCMTask", "run", e);
			failed(connector);
		}
		catch (Exception e) {
			failed(connector, e);
		}
	}
}
