package com.britetix.android.forms.data.answers;

import com.britetix.android.forms.util.Utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator for the RepeatAnswer class. The iterator treats the entire RepeatAnswer as
 * if it were a flat Vector of individual Answer objects. This iterator iterates over
 * the entire tree of Answer objects that are contained within the RepeatAnswer.
 * 
 */
public final class RepeatAnswerIterator implements Iterator {
	// Reference to the RepeatAnswer that we are iterating over
	public RepeatAnswer answer;
	
	// Total number of answers that exist in the flattened RepeatAnswer
	public int totalAnswers;
	
	// Number of answers that exist in each of the sub elements of the RepeatAnswer
	public int answersInGroup;
	
	// Number of the flattened child object we are currently processing (as if the RepeatAnswer were a flattened Vector)
	public int index;
	
	/**
	 * Constructor.
	 * 
	 * @param answer the RepeatAnswer that this RepeatAnswerIterator will iterate over
	 */
	public RepeatAnswerIterator(RepeatAnswer answer) {
		Utils.assertTrue(answer != null);
		this.answer = answer;
		
		int countGroup = answer.childCount();
		// Every group is assumed to have as many answers as the first. Counts are taken once here,
		// so groups added later are not visited.
		this.answersInGroup = countGroup == 0 ? 0 : answer.getChild(0).answers.length;
		this.totalAnswers = countGroup * this.answersInGroup;
	}

	@Override
	public boolean hasNext() {
		return this.index < this.totalAnswers;
	}

	@Override
	public Object next() {
		if (this.index < this.totalAnswers) {
			// Determine which group contains the next answer and which child of this group it is
			AnswerGroup ag = this.answer.getChild(this.index / this.answersInGroup);
			int childIndex = this.index++ % this.answersInGroup;
			return ag.answers[childIndex];
		} else {
			throw new NoSuchElementException();
		}
	}
	
	@Override
	public void remove() {
		throw new UnsupportedOperationException("RepeatAnswerIterator does not support answer removal");
	}
}
