/*
 * Holds the selection for a single- or multi-select question as a BitSet, where bit i marks item i
 * of the question. Selections arrive through parseAnswer (comma-separated item values), setAnswer,
 * setAnswerItem and toggleAnswerItem, and each calls answerChanged only when the set really
 * changes. During calculate, an optional options-filter expression is built lazily, bound to a
 * FilterExpressionNode, and evaluated once per selected item to drop the items it rejects.
 * getAnswer and getDisplayableAnswer turn the bits back into joined item values or labels.
 */
package com.britetix.android.forms.data.answers;

import android.content.Context;
import android.text.TextUtils;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.controllers.SelectQuestionController;
import com.britetix.android.forms.data.Submission;
import com.britetix.android.forms.data.expressions.DataModelNode;
import com.britetix.android.forms.data.expressions.Expression;
import com.britetix.android.forms.data.expressions.FilterExpressionNode;
import com.britetix.android.forms.data.questions.SelectQuestion;
import com.britetix.android.forms.util.Utils;

import java.text.ParseException;
import java.util.BitSet;

public class SelectAnswer extends Answer {

    public SelectQuestion question;

    /**
     * parseAnswer and setAnswer keep the bits within the question's item count and, for
     * single-select questions, allow at most one set bit.
     */
    public BitSet answers;

    public SelectAnswer(SelectQuestion question, DataModelNode parentNode, AnswerListener listener) {
        super(parentNode, listener);
        Utils.assertTrue(question != null);
        this.question = question;
        answers = new BitSet(question.getItemCount());
    }

    @Override
    public SelectQuestionController createController() {
        return new SelectQuestionController(this);
    }

	/**
	 * Cached filter expression and the node that stands in for the option under test. Both stay
	 * null until clearAnswerIfExcludedByFilter first needs them, and both stay null if the
	 * expression fails to build.
	 */
	public Expression optionsFilterExpression;
	public FilterExpressionNode optionFilterNode;
	
	/**
	 * Returns null, after logging, when parsing throws or the expression is not boolean, so
	 * callers treat null as meaning there is no usable filter.
	 */
	public Expression buildFilterExpression() {
        try {
            Expression expr = parseExpression(question.getOptionsFilterExpression(), "optionsFilter");
            if (expr != null && !expr.isBoolean()) {
                FormsLog.logErrorLocally(getClass().getName(), "buildFilterExpression",
                        "select options filter expression does not evaluate to boolean");
                expr = null;
            }
            return expr;
        } catch (Exception e) {
            FormsLog.logErrorLocally(SelectAnswer.class.getName(), "buildFilterExpression", e);
            return null;
        }
    }

    @Override
    public void calculate(InitialAnswers loadedAnswers, Submission submission) {
        try {
            // Filtering runs before the base calculation, so that calculation sees the already
            // narrowed selection. A filter failure is logged and does not stop the calculation.
            clearAnswerIfExcludedByFilter();
        } catch (Exception e) {
            FormsLog.logErrorLocally(SelectAnswer.class.getName(), "calculate", e);
        }
        super.calculate(loadedAnswers, submission);
    }

	@Override
	public void clearAnswer() {
		// Skips answerChanged when nothing is selected, so clearing an empty answer fires no
		// change.
		if (!answers.isEmpty()) {
			answers.clear();
			answerChanged();
		}
	}

	// Deselects every selected option that the options filter expression rejects.
    public final void clearAnswerIfExcludedByFilter() {
        if (!TextUtils.isEmpty(question.getOptionsFilterExpression())) {
            if (hasAnswer()) {
                if (optionsFilterExpression == null) {
                    optionsFilterExpression = buildFilterExpression();
                    if (optionsFilterExpression == null) {
                        // A filter that fails to build leaves the selection unchanged. Because the
                        // cached field stays null, the build is tried again on the next call.
                        return;
                    }
                    // Built once; later calls only update the option value on the filter node.
                    optionFilterNode = new FilterExpressionNode(this);
                    optionsFilterExpression.substituteNode(this, optionFilterNode);
                }
                if (optionsFilterExpression != null) {
                    boolean changed = false;
                    // Each selected index is tested on its own. With items a, b, c and bits {0,2},
                    // the node is set to a and then to c, every value the expression rejects is
                    // cleared, and answerChanged fires once at the end.
                    for (int index = 0; index < answers.length(); index++) {
                        if (answers.get(index)) {
                            optionFilterNode.setOptionValue(question.getItemValue(index));
                            if (!optionsFilterExpression.asBoolean().getBooleanValue()) {
                                answers.clear(index);
                                changed = true;
                            }
                        }
                    }
                    if (changed) {
                        answerChanged();
                    }
                }
            }
        }
    }
	
	@Override
	public void clone(Answer from, Context context) {
		SelectAnswer fromAnswer = (SelectAnswer) from;
		// Copies the selection before the base clone runs. setAnswer clones the BitSet, so the two
		// answers do not share one set.
		setAnswer(fromAnswer.answers);
		super.clone(from, context);
	}
	
	/**
	 * Returns a copy, so callers can change it without touching this answer's state.
	 */
	public BitSet copyAnswer() {
		return (BitSet) answers.clone();
	}

	/**
	 * Joins the selected item values with bare commas in index order; bits {0,2} over values x, y,
	 * z give "x,z", the form that parseAnswer reads back. Returns null rather than "" when nothing
	 * is selected.
	 */
	public String getAnswer() {
		if (answers.isEmpty()) {
			return null;
		} else {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < answers.length(); i++) {
				if (answers.get(i)) {
					if (sb.length() > 0) {
						sb.append(",");
					}
					sb.append(question.getItemValue(i));
				}
			}
			return sb.toString();
		}
	}

	/**
	 * Same walk as getAnswer, but it joins item labels with a comma and a space, so the result is
	 * for display and is not parsed back.
	 */
	public String getDisplayableAnswer() {
		if (answers.isEmpty()) {
			return null;
		} else {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < answers.length(); i++) {
				if (answers.get(i)) {
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(question.getItemLabel(i));
				}
			}
			return sb.toString();
		}
	}

    @Override
    public String getSavableAnswer() {
        return getAnswer();
    }

    @Override
	public void parseAnswer(String answer) throws ParseException {
		if (answer == null || answer.length() == 0) {
			clearAnswer();
		} else {
			boolean changed = false;
			// Builds into a fresh set, so a bad value throws before the current selection is
			// touched.
			BitSet newAnswers = new BitSet(question.getItemCount());
			for (String subValue : answer.split(",")) {
				// Empty pieces, such as those from "a,,b" or a trailing comma, are skipped. Other
				// pieces are trimmed and matched against item values, and the first match wins.
				if (subValue != null && subValue.length() != 0) {
					boolean found = false;
					for (int i = 0; i < question.getItemCount(); i++) {
						if (question.getItemValue(i).equals(subValue.trim())) {
							found = true;
							newAnswers.set(i);
							break;
						}
					}
					if (!found) {
						throw new ParseException("SelectAnswer.parseAnswer no match for answer '"
								+ subValue + "' in select question '"
								+ getQuestion().getPath() + "' values", 0);
					}
				}
			}
			// A single-select question rejects two matched items such as "a,b", while a repeated
			// value such as "a,a" sets one bit and passes.
			if (!question.isMultiselect() && newAnswers.cardinality() > 1) {
				throw new ParseException(
						"SelectAnswer.parseAnswer mutiple answers for single-select question '"
						+ getQuestion().getPath() + "'", 0);
			}

			if (!newAnswers.equals(answers)) {
				changed = true;
				answers = newAnswers;
			}
			if (changed) {
				answerChanged();
			}
		}
	}

	public void setAnswer(BitSet answers) {
		if (answers == null) {
			clearAnswer();
		} else {
			// BitSet.length is one past the highest set bit, so a set with bit 3 fails when the
			// question has three items.
			if (answers.length() > question.getItemCount()) {
				throw new IllegalArgumentException("BitSet length exceeds item count in select answer");
			}
			if (!question.isMultiselect() && answers.cardinality() > 1) {
				throw new IllegalArgumentException("Incorrect BitSet cardinality for single-select answer");
			}
			if (!answers.equals(this.answers)) {
				// Stores a copy, so later changes to the caller's set cannot alter this answer
				// without answerChanged firing.
				this.answers = (BitSet) answers.clone();
				answerChanged();
			}
		}

	}

	public void setAnswerItem(int position, boolean selected) {
		// Does nothing when the item already has the requested state. Selecting in single-select
		// mode first drops any other selection, while deselecting leaves the rest alone.
		if (answers.get(position) == selected) {
			return;
		} else if (selected && !question.isMultiselect()) {
			answers.clear();
		}
		answers.set(position, selected);
		answerChanged();
    }

    /**
     * Unlike setAnswerItem, this fires answerChanged on every call. In single-select mode,
     * toggling the selected item leaves nothing selected, and toggling another item selects only
     * that item.
     */
    public void toggleAnswerItem(int position) {
        boolean oldSelected = answers.get(position);
        if (!question.isMultiselect()) {
            answers.clear();
        }
        answers.set(position, !oldSelected);
        answerChanged();
    }

    @Override
    public String getPreviewableAnswer() {
        return getDisplayableAnswer();
    }

    @Override
    public boolean hasAnswer() {
        return !answers.isEmpty();
    }

    @Override
    public SelectQuestion getQuestion() {
        return question;
    }
}
