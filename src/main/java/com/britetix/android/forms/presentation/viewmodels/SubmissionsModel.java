/*
 * Holds the data for one submissions list row: ids, title, description, upload state, progress and
 * two dates. It has public fields with plain getters and setters and no logic. Only dateSubmitted
 * and progressPercentage get non-null starting values; the other object fields stay null until
 * set.
 */
package com.britetix.android.forms.presentation.viewmodels;

import com.britetix.android.forms.data.Submission;

import java.util.Date;

public class SubmissionsModel {

  public long sqlKey;
  public String description;
  public String title;
  public String idToServer;
  /**
   * Unlike dateSubmitted, this date has no default and stays null until set.
   */
  public Date lastUpdated;
  public long identifier;
  /**
   * Starts at 0 until set; no range check, so values outside 0 to 100 are stored as given.
   */
  public int progressPercentage = 0;
  public Submission.State uploadState;
  /**
   * Defaults to the time this model is created, so a row built without setDateSubmitted still has
   * a non-null date.
   */
  public Date dateSubmitted = new Date();

  public Date getDateSubmitted() {
    return dateSubmitted;
  }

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

  public Submission.State getUploadState() {
    return uploadState;
  }

  public void setDateSubmitted(Date dateSubmitted) {
    this.dateSubmitted = dateSubmitted;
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

  public void setTitle(String title) {
    this.title = title;
  }

  public void setUploadState(Submission.State uploadState) {
    this.uploadState = uploadState;
  }
}
