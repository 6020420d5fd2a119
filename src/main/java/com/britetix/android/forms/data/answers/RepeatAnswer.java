package com.britetix.android.forms.data.answers;

import android.content.Context;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.R;
import com.britetix.android.forms.controllers.QuestionController;
import com.britetix.android.forms.controllers.RepeatQuestionController;
import com.britetix.android.forms.controllers.SubformQuestionController;
import com.britetix.android.forms.data.FormException;
import com.britetix.android.forms.data.ReferenceColumn;
import com.britetix.android.forms.data.ReferenceData;
import com.britetix.android.forms.data.ReferenceTable;
import com.britetix.android.forms.data.Resource;
import com.britetix.android.forms.data.ResourceStore;
import com.britetix.android.forms.data.Submission;
import com.britetix.android.forms.data.XmlWriter;
import com.britetix.android.forms.data.expressions.DataModelNode;
import com.britetix.android.forms.data.questions.RepeatQuestion;
import com.britetix.android.forms.presentation.viewmodels.FormCompletion;
import com.britetix.android.forms.util.Utils;

import java.io.IOException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Stores the user's repetitive responses to a particular repeat question.
 * 
 */
public class RepeatAnswer extends Answer {
	public RepeatQuestion question;	
	/**
	 * A subform always holds exactly one group, created in the constructor. addAnswer and
	 * deleteAnswer refuse to change that count.
	 */
	public Vector<AnswerGroup> answers;	
	/**
	 * Initializes the RepeatAnswer from the provided RepeatQuestion.
	 * 
	 * @param question the RepeatQuestion associated with this answer
	 */		
	public RepeatAnswer(RepeatQuestion question, DataModelNode parent, AnswerListener listener) {	
		super(parent, listener);
		this.answers = new Vector<AnswerGroup>();
		Utils.assertTrue(question != null);
		this.question = question;
		
		// The single subform group is created here, because later code reads firstElement()
		// without checking for emptiness.
		if (question.isSubform()) {
			AnswerGroup ag = new AnswerGroup(this);
			this.answers.add(ag);
			ag.parseExpressions();
		}
	}	
	
	/**
	 * Adds an additional AnswerGroup for this answer. Allows repeating questions to have multiple responses.
	 */	
	public void addAnswer() {
		// Don't allow repeats in subforms
		if (this.question.isSubform()) {
			throw new IllegalStateException("Cannot add an answer to a subform");
		}
		
		AnswerGroup ag = new AnswerGroup(this);
		this.answers.add(ag);
		ag.parseExpressions();
		// The repeat is marked dirty because its list of groups changed, even if every child is
		// still clean.
		this.isDirty = true;
		answerChanged();		
	}
	
	@Override
	public void addFilePaths(Map<String, String> paths) {
		for (AnswerGroup answerGroup : this.answers) {
			for (Answer answer : answerGroup.answers) {
				answer.addFilePaths(paths);
			}
		}
	}
	
	@Override
	public void addListener(AnswerListener listener) {
		super.addListener(listener);
		for (AnswerGroup answerGroup : this.answers) {
			for (Answer answer : answerGroup.answers) {
				answer.addListener(listener);
			}
		}
	}	
	
	/*
	 * For a repeat (not a subform), one answer group is added per row of the bound reference table.
	 */
	@Override
	public void applyDataBinding() {
		if (this.question.isSubform()) {
			// In a subform the data binding is applied to the children of the single AnswerGroup
			Utils.assertTrue(this.answers.size() == 1);
			
			for (Answer element: this.answers.firstElement().answers) {
				element.applyDataBinding();
			}
			
		} else {		
			// Not subform - do repeat processing here on this answer elements
			
			// Is there any data binding for this RepeatAnswer?	
			ReferenceTable binding = null;
			String refDataId = this.question.getDataBindingResourceIdentifier();
			if (refDataId != null) {
				Resource refDataResource = ResourceStore.getInstance().getResource(refDataId);
				if (refDataResource != null) {
					ReferenceData refData = refDataResource.getReferenceData();
					if (refData != null) {
						String bindingTable = this.question.getDataBindingTableIdentifier();
						if (bindingTable != null) {
							binding = refData.getTable(bindingTable);
						}
					}
				}
			}
			
			if (binding != null) {
				// Prepare for iteration through the possible rows in our databinding
				for (int index = 1; index <= binding.getRowCount(); index++) {		
					
					// For each row in the databinding reference data we add an answer to this repeat element
					addAnswer();
					
					// Get the last answer that we added to this repeat element
					AnswerGroup group = this.answers.lastElement();

					// Go through each of the answers in the answer group and apply the databinding data for
					// the row we are processing 
					for (Answer answer: group.answers) {
						
						String column = answer.getQuestion().getDataBindingColumn();
						if (column != null) {
							ReferenceColumn refDataColumn = binding.getColumn(column);
							if (refDataColumn != null) {
								String valueToBind = refDataColumn.getRowValue(index);
								try {
									// A value that fails to parse is logged, and binding goes on
									// with the next answer, which keeps its previous value.
									answer.parseAnswer(valueToBind);
								} catch (Exception e) {
									FormsLog.logErrorLocally(
											"AnswerGroup",
											"applyDataBindingsForGroup",
											"Failed to databind answer '" + valueToBind + "' to question '" + answer.getQuestion().getPath()  +"' from column '" + column + "' for row number '" + Integer.toString(index) + "' : " + e.getClass().getName() + " - " + e.getMessage());
								}
							}
						}
					}
				}
			}		
		}
	}	
	
	@Override
	public void calculate(InitialAnswers initialAnswers, Submission submission) {		
		// Relevance
		if (!isRelevant()) {
			clearAnswer();
			initialValueMayNeedSetting = true;
			return;
		}
		
		//NULL check
		if (this.initialValueMayNeedSetting) {
			if (initialAnswers != null) {
				initialAnswers.setToInitialValues(this, submission);
			}
		}
		// Cleared even when initialAnswers is null, so initial values are attempted only once per
		// relevant period.
		this.initialValueMayNeedSetting = false;
		// A read-only repeat skips both child and own calculation.
		if (isReadonly()) {
			return;
		}
		for(AnswerGroup answerGroup : this.answers) {
			for (Answer answer : answerGroup.answers) {
				answer.calculate(initialAnswers, submission);
			}
		}
		
		// Calculation
		super.calculate(null, submission);
	}
	
	@Override
	public int childCount() {
		return this.answers.size();
	}	
	
	@Override
	public void clearAnswer() {
		// A subform keeps its single group - clear out its contents instead
		if (this.question.isSubform()) {
			// This relies on the subform invariant of exactly one group.
			for (Answer subformAnswer : this.answers.firstElement().answers) {
				subformAnswer.clearAnswer();
			}
		} else {
			if (!this.answers.isEmpty()) {
				for (AnswerGroup answerGroup : this.answers) {
					// Listeners are detached and files discarded before the groups are dropped
					// from the list.
					answerGroup.removeAllListeners();
					answerGroup.discardFiles();
				}
				this.answers.clear();
				this.isDirty = true;
				answerChanged();
			}
		}
	}

	@Override
	public void clone(Answer answer, Context context) {
		RepeatAnswer source = (RepeatAnswer) answer;
		this.answers = new Vector<AnswerGroup>(source.answers.size());
		for (int i = 0; i < source.answers.size(); i++) {
			AnswerGroup ag = source.answers.elementAt(i);
			AnswerGroup copy = new AnswerGroup(this);
			// Children are matched by position, so both groups must have the same child layout,
			// which holds when both come from the same question.
			for (int index = 0; index < copy.answers.length; index++) {
				copy.answers[index].clone(ag.answers[index], context);
			}
			this.answers.add(copy);
		}
		super.clone(answer, context);
	}
	
	@Override
	public QuestionController createController() {
		if (this.question.isSubform()) {
			return new SubformQuestionController(this);
		}
		return new RepeatQuestionController(this);
	}
	
	/**
	 * Deletes the AnswerGroup at the provided index into the list of answers.
	 * 
	 * @param index
	 *            the index of the AnswerGroup to delete
	 */
	public void deleteAnswer(int index) {
		if (this.question.isSubform()) {
			throw new IllegalStateException("Cannot remove an answer from a subform");
		}
		// An index out of range is ignored without error or notification.
		if (index >= 0 && index < this.answers.size()) {
			AnswerGroup ag = this.answers.elementAt(index);
			ag.removeAllListeners();
			ag.discardFiles();
			this.answers.remove(index);
			this.isDirty = true;
			answerChanged();
		}
	}
	
	@Override
	public void discardFiles() {
		super.discardFiles();
		for (AnswerGroup group : this.answers) {
			group.discardFiles();
		}
	}	
	
	/**
	 * Returns the FormCompletion status of the answer at the provided index.
	 * 
	 * @param index
	 *            index of the answer that you wish to determine the FormCompletion status for
	 * @return FormCompletion status of the answer at the provided index
	 */
	public FormCompletion getAnswerFormCompletionByIndex(int index) {
		int total = 0;
		int completed = 0;
		// elementAt throws for an index outside the range 0 to childCount()-1.
		for (Answer answer : this.answers.elementAt(index).answers) {
			FormCompletion fc = answer.getFormCompletion();
			completed += fc.getQuestionsCompleted();
			total += fc.getTotalQuestions();
		}
		return new FormCompletion(total, completed);
	}
	
	/**
	 * Returns the string to use for the summary of the answer at the provided index.
	 * 
	 * @param index
	 *            index of the answer that you wish to summarise
	 * @return summary of the answer at the provided index
	 */
	public String getAnswerSummary(int index) {
		String result = this.answers.elementAt(index).getPreview();
		if (result != null){
			return result.trim();
		}
		return result;		
	}	
	
	@Override
	public Vector<DataModelNode> getChildren(String selector) {
		if (this.answers.isEmpty()) {
			// Returns null rather than an empty vector when there are no instances. Groups lacking
			// the child are skipped, so the result can be shorter than childCount().
			return null;
		} else {
			Vector<DataModelNode> result = new Vector<DataModelNode>();
			for (AnswerGroup group : this.answers) {
				DataModelNode answer = group.getChild(selector);
				if (answer != null) {
					result.add(answer);
				}
			}
			return result;
		}
	}	
	
	@Override
	public FormCompletion getFormCompletion() {
		int total = 0;
		int completed = 0;
		for (AnswerGroup answerGroup : this.answers) {
			for (Answer answer : answerGroup.answers) {
				FormCompletion fc = answer.getFormCompletion();
				completed += fc.getQuestionsCompleted();
				total += fc.getTotalQuestions();
			}
		}
		return new FormCompletion(total, completed);
	}
	
	/**
	 * Returns the path to the provided index (e.g., "APath[1]")
	 * 
	 * @param index
	 *            index of the answer instance
	 * @return path to the provided index (e.g., "APath[1]")
	 */
	public String getPath(int index) {
		// The index is appended as given. For example, path "/a/r" and index 0 give "/a/r[0]".
		return super.getPath() + "[" + Integer.toString(index) + "]";
	}	
	
	@Override
	public String getPreviewableAnswer() {
		// Repeats have no preview of their own
		return null;
	}	
	
	@Override
	public RepeatQuestion getQuestion() {
		return this.question;
	}	
	
	@Override
	public String getSavableAnswer() {
		// Repeats are saved through each of their instances, never directly
		throw new IllegalStateException("Repeating answers cannot be directly saved RepeatAnswer.getSavableAnswer() ");
	}

	@Override	
	public String getValidationError(Context context) {		
		// Checks run in order: base error, too few, too many, then children. Only the first error
		// found is returned.
		String result = super.getValidationError(context);
		if (result == null) {
			if (question.hasMinOccurs()) {
				if (this.answers.size() < this.question.getMinOccurs()) {
					result = context.getString(R.string.repeat_answer_too_few_error);
				}
			}
			
			if (result == null) {
				if (question.hasMaxOccurs()) {
					if (this.answers.size() > this.question.getMaxOccurs()) {
						result = context.getString(R.string.repeat_answer_too_many_error);
					}
				}
				
				if (result == null) {
					for (AnswerGroup answerGroup : this.answers) {
						if (!answerGroup.validate()) {
							result = context.getString(R.string.repeat_answer_child_error);
							break;
						}
					}
				}
			}
		}
		return result;
	}	
	
	@Override
	public boolean hasAnswer() {
		return !this.answers.isEmpty();
	}	
	
	@Override
	public void initialValueHasBeenSet() {
		for(AnswerGroup answerGroup : this.answers) {
			for (Answer answer : answerGroup.answers) {
				answer.initialValueHasBeenSet();
			}
		}
		super.initialValueHasBeenSet();
	}
	
	@Override
	public boolean isDirty() {
		// Dirty if any child in any group is dirty, otherwise the repeat's own flag decides.
		for (AnswerGroup answerGroup : this.answers) {
			boolean childDirty = false;
			for (Answer answer : answerGroup.answers) {
				if (answer.isDirty()) {
					childDirty = true;
					break;
				}
			}
			if (childDirty) {
				return true;
			}
		}
		return super.isDirty();
	}	
	
	/**
	 * Determines if the answer at the provided index is valid.
	 * 
	 * @param index
	 *            index of the answer that you wish to determine the validity of
	 * @return <code>true</code> if the answer is valid, <code>false</code> if there are answer(s) that have not been answered
	 */
	public boolean isValid(int index) {
		return this.answers.elementAt(index).validate();
	}	
	
	/**
	 * Creates an iterator for the collection of Answer objects.
	 */
	public Iterator<Answer> iterator() {
		return new RepeatAnswerIterator(this);
	}		
	
	@Override
	public void parseAnswer(String answer) throws ParseException {
		// Only null or empty text is accepted, and it clears the repeat.
		if (answer != null && answer.length() != 0) {
			throw new ParseException("Repeating answers cannot be directly parsed (RepeatAnswer.parseAnswer)", 0);
		}
		clearAnswer();
	}

	@Override
	public void parseExpressions() throws FormException {
		super.parseExpressions();
		for (AnswerGroup group : this.answers) {
			group.parseExpressions();
		}
	}	
	
	@Override
	public void removeAllListeners() {
		super.removeAllListeners();

		for (AnswerGroup answerGroup : this.answers) {
			answerGroup.removeAllListeners();
		}
	}

	@Override
	public boolean removeListener(AnswerListener listener) {
		boolean result = super.removeListener(listener);
		for (AnswerGroup answerGroup : this.answers) {
			boolean childResult = false;
			for (Answer answer : answerGroup.answers) {
				// |= is used instead of a short-circuit, so the listener is removed from every
				// child.
				childResult |= answer.removeListener(listener);
			}
			result |= childResult;
		}
		return result;
	}	
	
	@Override
	public void saveAnswer(XmlWriter writer, boolean onlyIfActive) throws IOException {
		// One element per group, all with the same attributes. Children that are unanswered or
		// irrelevant are left out.
		for (AnswerGroup group : this.answers) {
			writer.startElement(getQuestion().getIdentifier(),
					getAttributes());
			
			for (Answer answer : group.answers) {
				if (answer.hasAnswer() && answer.isRelevant()) {
					answer.saveAnswer(writer, onlyIfActive);
				}
			}
			
			writer.endElement();
		}
	}	
	
	@Override
	public void setClean() {
		for(AnswerGroup answerGroup : this.answers) {
			for (Answer answer : answerGroup.answers) {
				answer.setClean();
			}
		}
		super.setClean();
	}
	
	/**
	 * Validates all of the answers in this answer list to see if any are invalid.
	 * 
	 * @return <code>true</code> if all answers are valid, <code>false</code> if there are answer(s) that
	 *         have not been answered
	 */
	@Override
	public boolean validate() {
		// An irrelevant repeat always counts as valid.
		if (!isRelevant()) {
			return true;
		}
		boolean result = super.validate();
		for (AnswerGroup answerGroup : this.answers) {
			// &= does not short-circuit, so every group is validated even after a failure.
			result &= answerGroup.validate();
		}
		if (this.question.hasMinOccurs()) {
			if (this.answers.size() < this.question.getMinOccurs()) {
				result = false;
			}
		}
		if (this.question.hasMaxOccurs()) {
			if (this.answers.size() > this.question.getMaxOccurs()) {
				result = false;
			}
		}
		return result;
	}	
	
	@Override
	public AnswerGroup getChild(int index) {
		// If the child does not yet exist, we need to create it
		while (this.answers.size() <= index) {
			addAnswer();
		}
		return this.answers.elementAt(index);	
	}
	
	public String getPath(AnswerGroup child) {
		for (int index = 0; index < this.answers.size(); index++) {
			// Matched by identity, not equality. Returns null if the group does not belong to this
			// repeat.
			if (this.answers.elementAt(index) == child) {
				return getPath(index); // This is the path to the instance
			}
		}
		return null;
	}
	
	@Override
	public DataModelNode getChild(String identifier) {
		// Children are looked up in the first instance, creating it if needed
		if (this.answers.isEmpty()) {
			// A lookup on an empty repeat creates its first instance, so this query changes the
			// answer.
			addAnswer();
		}
		return this.answers.firstElement().getChild(identifier);
	}		
}
