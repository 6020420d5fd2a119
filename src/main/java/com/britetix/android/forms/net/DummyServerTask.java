/*
 * A ServerTask with no behaviour of its own, built from a Parcel through the superclass
 * constructor.
 */
package com.britetix.android.forms.net;

import android.os.Parcel;

public class DummyServerTask extends ServerTask {

    public DummyServerTask(Parcel parcel) {
        super(parcel);
    }
}
