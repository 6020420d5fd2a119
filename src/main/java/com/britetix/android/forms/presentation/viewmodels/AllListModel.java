/*
 * Holds the data for one row of a combined list as public fields with plain getters and setters,
 * and no logic or checks. It pairs the fields also found in DispatchModel, DraftsModel and
 * SubmissionsModel with a FormType tag, so one class can carry any of those kinds of item. Callers
 * fill it through setters or direct field writes and read it back the same way.
 */
package com.britetix.android.forms.presentation.viewmodels;

import com.britetix.android.forms.data.Form;
import com.britetix.android.forms.data.Submission;

import java.util.Date;

public class AllListModel {

  public long sqlKey;
  public String description;
  public String title;
  public String idToServer;
  /**
   * Unlike SubmissionsModel, this date has no default and stays null until it is set.
   */
  public Date dateSubmitted;
  public Date lastUpdated;
  /**
   * Form-side state; uploadState and draftState below hold Submission.State values, so one row can
   * carry both kinds of state at once.
   */
  public Form.State formState;
  public long identifier;
  public String lastError;
  /**
   * Nothing here checks that this tag agrees with which state fields are filled; the caller that
   * builds the row must keep them consistent.
   */
  public FormType formType;
  /**
   * Starts at 0, so a row whose progress is never set reads as 0; no range check is made on later
   * values.
   */
  public int progressPercentage = 0;
  public boolean submissionValid;
  public Submission.State uploadState;
  public Submission.State draftState;

  public Date getDateSubmitted() {
    return dateSubmitted;
  }

  public String getDescription() {
    return description;
  }

  public Submission.State getDraftState() {
    return draftState;
  }

  public Form.State getFormState() {
    return formState;
  }

  public FormType getFormType() {
    return formType;
  }

  public String getIdToServer() {
    return idToServer;
  }

  public long getIdentifier() {
    return identifier;
  }

  public String getLastError() {
    return lastError;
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

  public boolean isSubmissionValid() {
    return submissionValid;
  }

  public void setDateSubmitted(Date dateSubmitted) {
    this.dateSubmitted = dateSubmitted;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setDraftState(Submission.State draftState) {
    this.draftState = draftState;
  }

  public void setFormState(Form.State formState) {
    this.formState = formState;
  }

  public void setFormType(FormType formType) {
    this.formType = formType;
  }

  public void setIdToServer(String idToServer) {
    this.idToServer = idToServer;
  }

  public void setIdentifier(long identifier) {
    this.identifier = identifier;
  }

  public void setLastError(String lastError) {
    this.lastError = lastError;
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

  public void setUploadState(Submission.State uploadState) {
    this.uploadState = uploadState;
  }

}
