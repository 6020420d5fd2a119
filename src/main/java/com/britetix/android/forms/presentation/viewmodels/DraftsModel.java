/*
 * Holds the data for one draft list row: ids, title, description, last update time, progress and a
 * validity flag. It has public fields with plain getters and setters and no logic, so any
 * consistency between the fields is up to the caller.
 */
package com.britetix.android.forms.presentation.viewmodels;

import java.util.Date;

public class DraftsModel {

  public long sqlKey;
  public String description;
  public String title;
  public String idToServer;
  /**
   * No default value: this stays null until set.
   */
  public Date lastUpdated;
  public long identifier;
  /**
   * Starts at 0 until set; no range check, so values outside 0 to 100 are stored as given.
   */
  public int progressPercentage = 0;
  /**
   * Defaults to false, so a draft reads as not valid until this is set.
   */
  public boolean submissionValid;

  public String getDescription() {
    return description;
  }

  public String getIdToServer() {
    return idToServer;
  }

  public long getIdentifier() {
    return identifier;
  }

  public Date getLastUpdated() {
    return lastUpdated;
  }

  public int getProgressPercentage() {
    return progressPercentage;
  }

  public long getSqlKey() {
    return sqlKey;
  }

  public String getTitle() {
    return title;
  }

  public boolean isSubmissionValid() {
    return submissionValid;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setIdToServer(String idToServer) {
    this.idToServer = idToServer;
  }

  public void setIdentifier(long identifier) {
    this.identifier = identifier;
  }

  public void setLastUpdated(Date lastUpdated) {
    this.lastUpdated = lastUpdated;
  }

  public void setProgressPercentage(int progressPercentage) {
    this.progressPercentage = progressPercentage;
  }

  public void setSqlKey(long sqlKey) {
    this.sqlKey = sqlKey;
  }

  public void setSubmissionValid(boolean submissionValid) {
    this.submissionValid = submissionValid;
  }

  public void setTitle(String title) {
    this.title = title;
  }
}
