/*
 * Holds the display and lookup data for one dispatch list row: title, description, Form.State,
 * last error and two numeric ids. The fields are public and mirrored by plain getters and setters
 * with no checks.
 */
package com.britetix.android.forms.presentation.viewmodels;

import com.britetix.android.forms.data.Form;

public class DispatchModel {

  public String title;
  public String description;
  public Form.State formState;
  /**
   * identifier and sqlKey are separate longs; both read as 0 until set.
   */
  public long identifier;
  /**
   * Stays null until a caller sets it.
   */
  public String lastError;
  public long sqlKey;

  public String getDescription() {
    return description;
  }

  public Form.State getFormState() {
    return formState;
  }

  public long getIdentifier() {
    return identifier;
  }

  public String getLastError() {
    return lastError;
  }

  public long getSqlKey() {
    return sqlKey;
  }

  public String getTitle() {
    return title;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setFormState(Form.State formState) {
    this.formState = formState;
  }

  public void setIdentifier(long identifier) {
    this.identifier = identifier;
  }

  public void setLastError(String lastError) {
    this.lastError = lastError;
  }

  public void setSqlKey(long sqlKey) {
    this.sqlKey = sqlKey;
  }

  public void setTitle(String title) {
    this.title = title;
  }
}
