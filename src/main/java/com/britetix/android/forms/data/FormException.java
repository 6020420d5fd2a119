/*
 * Checked exception for invalid form data, such as an empty title, model name or question list;
 * its four constructors mirror Exception's.
 */
package com.britetix.android.forms.data;

public class FormException extends Exception {
    public static final long serialVersionUID = 1828068284582398094L;

    public FormException() {
    }

    public FormException(String message) {
        super(message);
    }

    public FormException(Throwable cause) {
        super(cause);
    }

    public FormException(String message, Throwable cause) {
        super(message, cause);
    }
}
