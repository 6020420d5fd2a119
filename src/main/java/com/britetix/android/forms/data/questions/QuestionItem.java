/*
 * Holds one label/value option pair, trimming both parts and storing null as an empty string, so
 * the getters never return null.
 */
package com.britetix.android.forms.data.questions;

public class QuestionItem {

    public String label;
    public String value;
    
    public QuestionItem(String label, String value) {
        this.label = label == null ? "" : label.trim();
        this.value = value == null ? "" : value.trim();
    }
    
    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }    
}
