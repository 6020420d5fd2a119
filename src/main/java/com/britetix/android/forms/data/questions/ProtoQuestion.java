/*
 * Mutable holder for a question's parsed definition: identity, path, expression strings, items,
 * child questions and a map of extra attributes. Parsing code fills it through setters and add
 * methods, and question subclasses read it in their constructors, as the barcode and image
 * questions do through getExtraAttribute. Collections and the attribute map start null and are
 * created on first add, so the has methods and getExtraAttribute check for null before use.
 * Several setters store values as extra attributes under fixed keys rather than in fields.
 */
package com.britetix.android.forms.data.questions;

import android.text.TextUtils;

import com.britetix.android.forms.data.FormException;
import com.britetix.android.forms.util.Utils;

import java.util.HashMap;
import java.util.Vector;

/**
 *  A representation of a question, complete enough to create a non-proto Question in its place.
 */
public class ProtoQuestion {

    public String identifier;
    public String path;
    public Vector<QuestionItem> items;
    public HashMap<String, String> extraAttributes;
    public Vector<Question> children;
    /**
     * Questions start hidden until setHidden(false) is called.
     */
    public boolean isHidden = true;
    public String type;
    public String answerSummary;
    public String calculated;
    public String calculatedInitialAnswer;
    public String required;
    public String readonly;
    public String relevant;
    public String constraint;
    public String constraintError;
    public String optionsFilter;
    public String dynamicDescription;
    public String dynamicTitle;
    public String staticTitle;
    public String staticDescription;

    /**
     * Accepts "true", "true()" or "yes" ignoring case but without trimming, so " true" or "1" give
     * false, as do null and the empty string.
     */
    public static boolean isTrue(String expr) {
        if (TextUtils.isEmpty(expr)) {
            return false;
        }
        return "true".equalsIgnoreCase(expr) || "true()".equalsIgnoreCase(expr)
            || "yes".equalsIgnoreCase(expr);
    }

    public ProtoQuestion(String identifier, String path) {
        this.identifier = identifier;
        this.path = path;
    }

    public void addChild(Question child) throws FormException {
        // Rejects a null child through Utils.assertTrue before the list is created or changed.
        Utils.assertTrue(child != null);
        if (children == null) {
            children = new Vector<Question>();
        }
        children.add(child);
    }

    /**
     * The map is created lazily; a repeated key replaces the earlier value, and null keys or
     * values are stored as HashMap allows.
     */
    public void addExtraAttribute(String key, String value) {
        if (extraAttributes == null) {
            extraAttributes = new HashMap<String, String>();
        }
        extraAttributes.put(key, value);
    }

    public void addItem(QuestionItem item) {
        Utils.assertTrue(item != null);
        if (items == null) {
            items = new Vector<QuestionItem>();
        }
        items.add(item);
    }

    public String getAnswerSummary() {
        return this.answerSummary;
    }

    public String getCalculated() {
        return this.calculated;
    }

    public String getCalculatedInitialAnswer() {
        return this.calculatedInitialAnswer;
    }

    public Vector<Question> getChildren() {
        return this.children;
    }

    public String getConstraint() {
        return this.constraint;
    }

    public String getConstraintError() {
        return this.constraintError;
    }

    public String getDynamicDescription() {
        return this.dynamicDescription;
    }

    public String getDynamicTitle() {
        return this.dynamicTitle;
    }

    /**
     * Returns null both when no attribute was ever added and when the key is absent.
     */
    public String getExtraAttribute(String key) {
        return extraAttributes != null ? extraAttributes.get(key) : null;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public Vector<QuestionItem> getItems() {
        return this.items;
    }

    public String getOptionsFilter() {
        return this.optionsFilter;
    }

    public String getPath() {
        return this.path;
    }

    public String getReadonly() {
        return this.readonly;
    }

    public String getRelevant() {
        return this.relevant;
    }

    public String getRequired() {
        return this.required;
    }

    public String getStaticDescription() {
        return this.staticDescription;
    }

    public String getStaticTitle() {
        return this.staticTitle;
    }

    public String getType() {
        return this.type;
    }

    /**
     * Not trimmed, so an answer summary of only spaces counts as present, unlike trimmed checks
     * such as hasCalculated.
     */
    public boolean hasAnswerSummary() {
        return answerSummary != null && answerSummary.length() > 0;
    }

    public boolean hasCalculated() {
        // Trims first, so an expression of only whitespace counts as absent.
        return calculated != null && calculated.trim().length() > 0;
    }

    public boolean hasCalculatedInitialAnswer() {
        return calculatedInitialAnswer != null && calculatedInitialAnswer.length() > 0;
    }

    public boolean hasChildren() {
        // getChildren returns null until addChild runs, so check this first.
        return children != null && children.size() > 0;
    }

    public boolean hasConstraint() {
        return constraint != null && constraint.trim().length() > 0;
    }

    public boolean hasConstraintError() {
        return constraintError != null && constraintError.trim().length() > 0;
    }

    public boolean hasDynamicDescription() {
        return dynamicDescription != null && dynamicDescription.trim().length() > 0;
    }

    public boolean hasDynamicTitle() {
        return dynamicTitle != null && dynamicTitle.trim().length() > 0;
    }

    public boolean hasExtraAttributes() {
        return extraAttributes != null && extraAttributes.size() > 0;
    }

    public boolean hasItems() {
        return items != null && items.size() > 0;
    }

    public boolean hasOptionsFilter() {
        // Like hasType and hasCalculatedInitialAnswer, this checks length without trimming.
        return optionsFilter != null && optionsFilter.length() > 0;
    }

    public boolean hasReadonly() {
        return readonly != null && readonly.trim().length() > 0;
    }

    public boolean hasRelevant() {
        return relevant != null && relevant.trim().length() > 0;
    }

    public boolean hasRequired() {
        return required != null && required.trim().length() > 0;
    }

    public boolean hasType() {
        return type != null && type.length() > 0;
    }

    /**
     * A null value gives false; any other value goes through isTrue, so "Yes" counts as true.
     */
    public boolean isExtraAttributeTrue(String key) {
        String attributeValue = getExtraAttribute(key);
        return attributeValue != null && isTrue(attributeValue);
    }

    public boolean isHidden() {
        return isHidden;
    }

    /**
     * Reads the Geostamp attribute written by setGeostamp and applies the isTrue rules, so a
     * missing attribute means false.
     */
    public boolean mustGeostamp() {
        return isTrue(getExtraAttribute("Geostamp"));
    }

    public boolean mustTimestamp() {
        return isTrue(getExtraAttribute("Timestamp"));
    }

    public void setAnswerSummary(String answerSummary) {
        this.answerSummary = answerSummary;
    }

    public void setCalculated(String calculated) {
        this.calculated = calculated;
    }

    public void setCalculatedInitialAnswer(String calculatedInitialAnswer) {
        this.calculatedInitialAnswer = calculatedInitialAnswer;
    }

    public void setConstraint(String constraint) {
        this.constraint = constraint;
    }

    public void setConstraintError(String constraintError) {
        this.constraintError = constraintError;
    }

    /**
     * The data binding setters keep their values in the extra attributes map under fixed keys, so
     * they are read back through getExtraAttribute rather than getters.
     */
    public void setDataBindingColumn(String dataBindingColumn) {
        addExtraAttribute("DataBindingColumn", dataBindingColumn);
    }

    public void setDataBindingResource(String dataBindingResource) {
        addExtraAttribute("DataBindingResource", dataBindingResource);
    }

    public void setDataBindingTable(String dataBindingTable) {
        addExtraAttribute("DataBindingTable", dataBindingTable);
    }

    public void setDynamicDescription(String dynamicDescription) {
        this.dynamicDescription = dynamicDescription;
    }

    public void setDynamicTitle(String dynamicTitle) {
        this.dynamicTitle = dynamicTitle;
    }

    /**
     * Stored as raw text; mustGeostamp interprets it later with isTrue.
     */
    public void setGeostamp(String geostamp) {
        addExtraAttribute("Geostamp", geostamp);
    }

    public void setHidden(boolean isHidden) {
        this.isHidden = isHidden;
    }

    public void setOptionsFilter(String optionsFilter) {
        this.optionsFilter = optionsFilter;
    }

    public void setReadonly(String readonly) {
        this.readonly = readonly;
    }

    public void setRelevant(String relevant) {
        this.relevant = relevant;
    }

    public void setRequired(String required) {
        this.required = required;
    }

    public void setStaticDescription(String staticDescription) {
        this.staticDescription = staticDescription;
    }

    public void setStaticTitle(String staticTitle) {
        this.staticTitle = staticTitle;
    }

    /**
     * Read back by mustTimestamp under the same Timestamp key.
     */
    public void setTimestamp(String timestamp) {
        addExtraAttribute("Timestamp", timestamp);
    }

    public void setType(String type) {
        this.type = type;
    }
}
