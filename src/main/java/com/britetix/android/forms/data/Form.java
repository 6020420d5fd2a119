/*
 * Holds one form's metadata and, once loaded, its question tree, with a State that tracks how far
 * loading has got. A new form starts NOT_DOWNLOADED; downloadingDefinition moves it to
 * DOWNLOADING, setModel to LOADING and setQuestions to READY, while setError can switch it to
 * HAS_ERROR at any point. Lookups by path need both setModel and setQuestions to have run, since
 * they read the model name and the question list. The constructor, setModel and setQuestions
 * report invalid input as FormException.
 */
package com.britetix.android.forms.data;

import android.text.TextUtils;

import com.britetix.android.forms.data.answers.InitialAnswers;
import com.britetix.android.forms.data.expressions.PathResolver;
import com.britetix.android.forms.data.questions.Question;
import com.britetix.android.forms.data.questions.RepeatQuestion;
import com.britetix.android.forms.data.sql.SqlEntity;
import com.britetix.android.forms.util.Utils;

import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

public class Form extends SqlEntity implements Iterable<Question> {
    /**
     * Null rather than empty when no URL was given; the constructor turns blank values into null.
     */
    public String customSubmissionURL;
    public String[] dependentResources;
    public String description;
    public long identifier;
    public InitialAnswers initialAnswers;
    public boolean isDeleted;
    public boolean isHidden;
    public boolean isOneshot;
    public String lastError;
    public Date lastUpdate;
    public String modelName;
    public String modelNamespace;
    /**
     * Derived in setQuestions from the top-level questions, like usesDataBinding, and only ever
     * set to true there.
     */
    public boolean needsGeostamping;
    /**
     * Top-level questions only; null until setQuestions runs.
     */
    public Vector<Question> questions;
    public State state;
    public String title;
    public boolean usesDataBinding;
    public String version;

    /**
     * Sorts by title with String.compareTo, which is case-sensitive; the constructor rejects null
     * and empty titles.
     */
    public static class AscendingTitleComparator implements Comparator<Form> {
        public int compare(Form left, Form right) {
            return left.getTitle().compareTo(right.getTitle());
        }
    }

    public enum State {
        NOT_DOWNLOADED,
        DOWNLOADING,
        LOADING,
        READY,
        HAS_ERROR
    }

    /**
     * Linear search that returns the first question whose identifier equals the given object. It
     * returns null when none matches or the iterator itself is null, and it consumes the iterator
     * up to the match.
     */
    public static Question getQuestion(Iterator<Question> iterator, Object identifier) {
        if (iterator == null) {
            return null;
        }
        while (iterator.hasNext()) {
            Question question = iterator.next();
            if (question.getIdentifier().equals(identifier)) {
                return question;
            }
        }
        return null;
    }

    /**
     * The title is trimmed and must be non-empty, otherwise FormException is thrown before any
     * other field is set. Version and description default to empty strings, lastUpdate to the
     * current time, and a blank custom submission URL becomes null.
     */
    public Form(long identifier, String title, String version, String description, boolean isDeleted, boolean isOneshot, boolean isHidden, Date lastUpdate, String customSubmissionURL) throws FormException {
        String trimmedTitle;
        this.identifier = identifier;
        this.state = State.NOT_DOWNLOADED;
        if (title != null) {
            trimmedTitle = title.trim();
        } else {
            trimmedTitle = null;
        }
        this.title = trimmedTitle;
        if (!TextUtils.isEmpty(this.title)) {
            this.version = version != null ? version.trim() : "";
            this.description = description != null ? description.trim() : "";
            this.isDeleted = isDeleted;
            this.isOneshot = isOneshot;
            this.isHidden = isHidden;
            this.lastUpdate = lastUpdate != null ? lastUpdate : new Date();
            this.customSubmissionURL = customSubmissionURL != null ? customSubmissionURL.trim() : null;
            if (TextUtils.isEmpty(this.customSubmissionURL)) {
                this.customSubmissionURL = null;
                return;
            }
            return;
        }
        throw new FormException("Form title cannot be empty");
    }

    /**
     * Name and namespace are trimmed and must both be non-empty. The name is checked first, so if
     * both are blank the error is about the name. The dependent resources array is stored as
     * given.
     */
    public void setModel(String name, String namespace, String[] dependentResources) throws FormException {
        String trimmedNamespace = null;
        String trimmedName = name != null ? name.trim() : null;
        if (!TextUtils.isEmpty(trimmedName)) {
            if (namespace != null) {
                trimmedNamespace = namespace.trim();
            }
            if (!TextUtils.isEmpty(trimmedNamespace)) {
                this.modelName = trimmedName;
                this.modelNamespace = trimmedNamespace;
                this.dependentResources = dependentResources;
                this.state = State.LOADING;
                return;
            }
            throw new FormException("Form model namespace is empty");
        }
        throw new FormException("Form model name is empty");
    }

    /**
     * Rejects a null or empty list. The scan over top-level questions stops as soon as both flags
     * are true; if the first question needs background location and uses data binding, the rest
     * are not visited. The flags are only raised here, never cleared, so a form that already had
     * them keeps them.
     */
    public void setQuestions(Vector<Question> questions, InitialAnswers initialAnswers) throws FormException {
        if (questions == null || questions.size() == 0) {
            throw new FormException("Form definition has no questions");
        }
        this.questions = questions;
        this.initialAnswers = initialAnswers;
        Iterator<Question> iterator = questions.iterator();
        while (true) {
            if (this.needsGeostamping && this.usesDataBinding) {
                break;
            } else if (iterator.hasNext()) {
                Question question = iterator.next();
                if (question.needsBackgroundLocation()) {
                    this.needsGeostamping = true;
                }
                if (question.usesDataBinding()) {
                    this.usesDataBinding = true;
                }
            } else {
                break;
            }
        }
        this.state = State.READY;
    }

    /**
     * Requires a form that is not READY, checked through Utils.assertTrue.
     */
    public void downloadingDefinition() {
        Utils.assertTrue(this.state != State.READY);
        this.state = State.DOWNLOADING;
    }

    /**
     * Any state can move to HAS_ERROR, after which hasDefinition returns false.
     */
    public void setError(String lastError) {
        this.lastError = lastError;
        this.state = State.HAS_ERROR;
    }

    public boolean hasDefinition() {
        return this.state == State.READY;
    }

    /**
     * Copies only the constructor's metadata, with a fresh lastUpdate. Model, questions, error and
     * state are not carried over, so the copy starts NOT_DOWNLOADED.
     */
    public Form duplicate() throws FormException {
        return new Form(this.identifier, this.title, this.version, this.description, this.isDeleted, this.isOneshot, this.isHidden, new Date(), this.customSubmissionURL);
    }

    /**
     * Delegates to each top-level question and does nothing before setQuestions.
     */
    public void clearInMemoryCache() {
        if (this.questions != null) {
            Iterator<Question> iterator = this.questions.iterator();
            while (iterator.hasNext()) {
                iterator.next().clearInMemoryCache();
            }
        }
    }

    public long getIdentifier() {
        return this.identifier;
    }

    public String getModelName() {
        return this.modelName;
    }

    public String getModelNamespace() {
        return this.modelNamespace;
    }

    public String[] getDependentResources() {
        return this.dependentResources;
    }

    public InitialAnswers getInitialAnswers() {
        return this.initialAnswers;
    }

    public boolean needsGeostamping() {
        return this.needsGeostamping;
    }

    public boolean usesDataBinding() {
        return this.usesDataBinding;
    }

    public String getTitle() {
        return this.title;
    }

    public String getVersion() {
        return this.version;
    }

    public String getDescription() {
        return this.description;
    }

    public boolean isOneshot() {
        return this.isOneshot;
    }

    public boolean isHidden() {
        return this.isHidden;
    }

    public void setHidden(boolean isHidden) {
        this.isHidden = isHidden;
    }

    public Date getLastUpdate() {
        return this.lastUpdate;
    }

    public String getCustomSubmissionURL() {
        return this.customSubmissionURL;
    }

    public boolean hasCustomSubmissionURL() {
        return !TextUtils.isEmpty(this.customSubmissionURL);
    }

    public State getState() {
        return this.state;
    }

    /**
     * Returns null until setQuestions runs, so a for-each over the form throws
     * NullPointerException before then.
     */
    public Iterator<Question> iterator() {
        return this.questions == null ? null : this.questions.iterator();
    }

    /**
     * Throws NullPointerException until setQuestions has set the list.
     */
    public int getQuestionCount() {
        return this.questions.size();
    }

    public String getLastError() {
        return this.lastError;
    }

    public boolean isDeleted() {
        return this.isDeleted;
    }

    public void setDeleted() {
        this.isDeleted = true;
    }

    /**
     * Resolves a tokenized path to the chain of questions it passes through, root first. The first
     * token must equal modelName and the second names a top-level question; each later non-Integer
     * token names a child of the previous question. For tokens [modelName, "a", 3, "b"] the result
     * is [a, b], where b is a child of a. Returns null for fewer than two tokens, a different
     * model name, or any unmatched identifier, and needs setModel and setQuestions done first.
     */
    public final Vector<Question> getQuestionHierarchy(String path) {
        Vector<Object> tokens = PathResolver.tokenize(path);
        if (tokens != null && tokens.size() >= 2) {
            if (this.modelName.equals(tokens.firstElement())) {
                Question question = getQuestion(this.questions.iterator(), tokens.elementAt(1));
                if (question == null) {
                    return null;
                }
                Vector<Question> hierarchy = new Vector<>();
                hierarchy.add(question);
                for (int i = 2; i < tokens.size(); i++) {
                    Object token = tokens.elementAt(i);
                    // Integer tokens are repeat indexes, not question identifiers
                    if (!(token instanceof Integer)) {
                        Question child = getQuestion(hierarchy.lastElement().getChildren(), token);
                        if (child == null) {
                            return null;
                        }
                        hierarchy.add(child);
                    }
                }
                return hierarchy;
            }
        }
        return null;
    }

    /**
     * False when the path cannot be resolved; true as soon as any question along the path is a
     * RepeatQuestion that is not a subform.
     */
    public boolean hasNonSubformRepeatQuestionInPath(String path) {
        Vector<Question> questionHierarchy = getQuestionHierarchy(path);
        if (questionHierarchy != null) {
            Iterator<Question> iterator = questionHierarchy.iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                Question question = iterator.next();
                if ((question instanceof RepeatQuestion) && !((RepeatQuestion) question).isSubform()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the deepest question on the path. An empty path and an unresolvable one both become
     * a FormException that quotes the form title.
     */
    public Question getQuestion(String path) throws FormException {
        StringBuilder sb;
        if (path == null || path.length() == 0) {
            sb = new StringBuilder();
            sb.append("Cannot resolve empty question path in form '");
            sb.append(this.title);
            sb.append("'");
            throw new FormException(sb.toString());
        }
        Vector<Question> questionHierarchy = getQuestionHierarchy(path);
        if (questionHierarchy == null || questionHierarchy.isEmpty()) {
            sb = new StringBuilder();
            sb.append("Invalid question path '");
            sb.append(path);
            sb.append("' in form '");
            sb.append(this.title);
            sb.append("'");
            throw new FormException(sb.toString());
        }
        return questionHierarchy.lastElement();
    }
}
