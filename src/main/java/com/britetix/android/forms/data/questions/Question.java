/*
 * Models one form question, built from deserialized ProtoQuestion data. The constructor passes
 * every text field through cleanString, so a blank value is stored as null and null means "absent"
 * everywhere below. Two static factories turn an input-type name into a Type and a Type into the
 * matching concrete subclass. The flags and data-binding column are written back as a string map
 * by getBaseExtraAttributes. Subclasses supply getType and createAnswer, may add their own keys by
 * overriding getExtraAttributes, and may override the hooks that return null, false or do nothing
 * here (children, static items, data binding, cache clearing).
 */
package com.britetix.android.forms.data.questions;

import com.britetix.android.forms.data.FormException;
import com.britetix.android.forms.data.answers.Answer;
import com.britetix.android.forms.data.answers.AnswerListener;
import com.britetix.android.forms.data.expressions.DataModelNode;
import com.britetix.android.forms.data.sql.SqlEntity;
import com.britetix.android.forms.util.Utils;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Abstract base for all question kinds; subclasses read their own extra attributes after calling
 * this constructor.
 */
public abstract class Question extends SqlEntity {
    
    // Extra attribute names.
    public static final String GEOSTAMP_ANSWER_ATTRIBUTE_NAME = "Geostamp";
    public static final String TIMESTAMP_ANSWER_ATTRIBUTE_NAME = "Timestamp";
    /**
     * This key is read from the proto extras in the constructor and written back by
     * getBaseExtraAttributes, so one constant serves both directions.
     */
    public static final String DATA_BINDING_COLUMN_ATTRIBUTE_NAME = "DataBindingColumn";
    
    // The different question type identifiers.
    public enum Type {
        /**
         * questionFromType has a case for each of these constants, while typeFromInputTypeName can
         * produce only some of them.
         */
        BARCODE, BOOLEAN, DATE, DATE_TIME, DECIMAL, EMAIL, IMAGE, INTEGER, LOCATION, PASSWORD, PHONE_NUMBER, 
        REPEAT, RESOURCE, SELECT, SIGNATURE, SKETCH, STRING, TIME;
    }
    
    // Question identifier, path and basics.
    public String identifier;
    /**
     * Like the other string fields, this is trimmed and is null when the source was blank.
     */
    public String path;
    public String staticTitle;                 
    public String dynamicTitle;    // Expression
    public String staticDescription; 
    public String dynamicDescription; // Expression
    
    // Validation expressions for question.
    public String required;
    /**
     * These hold expression text, not evaluated results; null when the proto gave none.
     */
    public String readonly;
    public String relevant;
        
    // Calculated field related expression and summary for question. 
    public String calculated;
    public String constraint;   
    public String constraintError;
    public String answerSummary; 
    public String calculatedInitialAnswer;
    public String optionsFilter;
    /**
     * Copied straight from the proto flag; boolean fields skip cleanString.
     */
    public boolean isHidden;
    
    public boolean geostampAnswer;         // whether the answer is geostamped
    public boolean timestampAnswer;        // whether the answer is timestamped
    public String dataBindingColumn;       // identifier for column to bind answer to
    
    // Construct a question from deserialized question data.    
    public Question(ProtoQuestion protoQuestion) {        
        // cleanString turns a whitespace-only identifier into null, so the check below rejects
        // blank identifiers as well as missing ones; for example, "  q1 " is stored as "q1".
        identifier = cleanString(protoQuestion.getIdentifier());
        Utils.assertTrue(identifier != null && identifier.length() > 0);            
        
        path = cleanString(protoQuestion.getPath());
        // The path gets the same non-empty check as the identifier; the remaining strings may be
        // null.
        Utils.assertTrue(path != null && path.length() > 0);
        
        staticTitle = cleanString(protoQuestion.getStaticTitle());
        dynamicTitle = cleanString(protoQuestion.getDynamicTitle());
        staticDescription = cleanString(protoQuestion.getStaticDescription());
        dynamicDescription = cleanString(protoQuestion.getDynamicDescription());
        
        required = cleanString(protoQuestion.getRequired());
        readonly = cleanString(protoQuestion.getReadonly());
        relevant = cleanString(protoQuestion.getRelevant());
        
        calculated = cleanString(protoQuestion.getCalculated());
        constraint = cleanString(protoQuestion.getConstraint());
        constraintError = cleanString(protoQuestion.getConstraintError());
        answerSummary = cleanString(protoQuestion.getAnswerSummary());
        calculatedInitialAnswer = cleanString(protoQuestion.getCalculatedInitialAnswer());
        optionsFilter = cleanString(protoQuestion.getOptionsFilter());
        // The three flags are read directly from the proto and are not cleaned.
        isHidden = protoQuestion.isHidden();        
        geostampAnswer = protoQuestion.mustGeostamp();
        timestampAnswer = protoQuestion.mustTimestamp();
        // Cleaned like the other strings, so a blank column attribute leaves dataBindingColumn
        // null, and getBaseExtraAttributes then omits the key.
        dataBindingColumn = cleanString(protoQuestion.getExtraAttribute(DATA_BINDING_COLUMN_ATTRIBUTE_NAME));
    }
            
    // Utilities --------------------------------------------------------------------------------------------------------------------------------------
 
    public static String cleanString(String value) {
        // Null passes through. Otherwise the value is trimmed, and an empty result becomes null: "
        // " gives null and " a b " gives "a b".
        if (value == null) {
            return null;
        } else {
            value = value.trim();
            return value.length() == 0 ? null : value;
        }
    } 
    
    /**
     * Maps each Type constant to a new instance of its subclass, passing along the same proto; the
     * default branch throws FormException for any constant without a case.
     */
    public static Question questionFromType(Type type, ProtoQuestion protoQuestion) throws FormException {
        switch (type) {
        case BARCODE:
            return new BarcodeQuestion(protoQuestion);
        case BOOLEAN:
            return new BooleanQuestion(protoQuestion);
        case DATE:
            return new DateQuestion(protoQuestion);
        case DATE_TIME:
            return new DateTimeQuestion(protoQuestion);
        case DECIMAL:
            return new DecimalQuestion(protoQuestion);
        case EMAIL:
            return new EmailQuestion(protoQuestion);
        case IMAGE:
            return new ImageQuestion(protoQuestion);
        case INTEGER:
            return new IntegerQuestion(protoQuestion);
        case LOCATION:
            return new LocationQuestion(protoQuestion);
        case PASSWORD:
            return new PasswordQuestion(protoQuestion);
        case PHONE_NUMBER:
            return new PhoneNumberQuestion(protoQuestion);
        case REPEAT:
            return new RepeatQuestion(protoQuestion);
        case RESOURCE:
            return new ResourceQuestion(protoQuestion);
        case SELECT:
            return new SelectQuestion(protoQuestion);
        case SIGNATURE:
            return new SignatureQuestion(protoQuestion);
        case SKETCH:
            return new SketchQuestion(protoQuestion);
        case STRING:
            return new StringQuestion(protoQuestion);
        case TIME:
            return new TimeQuestion(protoQuestion); 
        default:
            throw new FormException("Question.questionFromType unrecognized question type " + type.name());
        }
    }
    
    public static Type typeFromInputTypeName(String inputTypeName) throws FormException {
        // A null or empty name defaults to STRING. A name made only of spaces is not empty, so it
        // falls through to the exception.
        if (inputTypeName == null || inputTypeName.length() == 0) {
            return Type.STRING;
        } else if ("integer".equalsIgnoreCase(inputTypeName)) {
            return Type.INTEGER;
        } else if ("decimal".equalsIgnoreCase(inputTypeName)) {
            return Type.DECIMAL;
        } else if ("boolean".equalsIgnoreCase(inputTypeName)) {
            return Type.BOOLEAN;
        } else if ("date".equalsIgnoreCase(inputTypeName)) {
            return Type.DATE;
        } else if ("time".equalsIgnoreCase(inputTypeName)) {
            return Type.TIME;
        } else if ("datetime".equalsIgnoreCase(inputTypeName)) {
            return Type.DATE_TIME;
        } else if ("dm:gpsLocation".equalsIgnoreCase(inputTypeName)) {
            return Type.LOCATION;
        } else if ("dm:email".equalsIgnoreCase(inputTypeName)) {
            return Type.EMAIL;
        } else if ("dm:phoneNumber".equalsIgnoreCase(inputTypeName)) {
            return Type.PHONE_NUMBER;
        } else if ("dm:barcode".equalsIgnoreCase(inputTypeName)) {
            return Type.BARCODE;
        } else if ("dm:password".equalsIgnoreCase(inputTypeName)) {
            return Type.PASSWORD;
        } else if ("dm:resource".equalsIgnoreCase(inputTypeName)) {
                return Type.RESOURCE;
        } else {
            // Any other name throws FormException; REPEAT, SELECT, IMAGE, SIGNATURE and SKETCH are
            // never returned from here.
            throw new FormException("Question.typeFromInputTypeName unrecognized input question type: " + inputTypeName);
        }
    }
    
    // Accessors --------------------------------------------------------------------------------------------------------------------------------------
    
    public abstract Type getType();
    
    public String getIdentifier() {
        return identifier;
    }
    
    public String getPath() {
        return path;
    }       
    
    public String getStaticTitle() {
        return staticTitle;
    }

    /**
     * The expression getters return the stored expression text, or null when the question has
     * none.
     */
    public String getDynamicTitleExpression() {
        return dynamicTitle;
    }
    
    public String getStaticDescription() {
        return staticDescription;
    }    
    
    public String getDynamicDescriptionExpression() {
        return dynamicDescription;
    }
    
    public String getRequiredExpression() {
        return required;
    }
    
    /**
     * Get the column identifier this question's answer is bound to.
     */
    public String getDataBindingColumn() {
        return dataBindingColumn;
    }
    
    public String getReadonlyExpression() {
        return readonly;
    }
    
    public String getRelevantExpression() {
        return relevant;
    }
    
    public String getCalculatedExpression() {
        return calculated;
    }
    
    public String getConstraintExpression() {
        return constraint;
    }
    
    public String getConstraintError() {
        return constraintError;
    }
    
    public String getAnswerSummaryExpression() {
        return answerSummary;
    }
     
    public String getCalculatedInitialAnswerExpression() {
        return calculatedInitialAnswer;
    }
    
    public String getOptionsFilterExpression() {
        return optionsFilter;
    }
    
    /**
     * Returns the extra attributes common to all questions, or null if there are none.
     */
    public final HashMap<String, String> getBaseExtraAttributes() {
        // Returns null when no flag is set and there is no binding column. Otherwise it builds a
        // new map on each call, so a caller may add entries without affecting other callers.
        if (geostampAnswer || timestampAnswer || dataBindingColumn != null) {
            HashMap<String, String> baseExtraAttributes = new HashMap<String, String>();
            
            if (geostampAnswer) {
                // Flags are written as the string "true"; for example, geostamp on with column "c"
                // gives {Geostamp: "true", DataBindingColumn: "c"}.
                baseExtraAttributes.put(Question.GEOSTAMP_ANSWER_ATTRIBUTE_NAME, Boolean.TRUE.toString());
            }
            
            if (timestampAnswer) {
                baseExtraAttributes.put(Question.TIMESTAMP_ANSWER_ATTRIBUTE_NAME, Boolean.TRUE.toString());
            }
                       
            if (dataBindingColumn != null) {
                baseExtraAttributes.put(Question.DATA_BINDING_COLUMN_ATTRIBUTE_NAME, dataBindingColumn);
            }
            
            return baseExtraAttributes;
        } else {
            return null;
        }
    }
    
    /**
     * Subclasses override this to add their own keys. The base version may return null.
     */
    public HashMap<String, String> getExtraAttributes() {                 
        return getBaseExtraAttributes();
    }    
    
    /**
     * Return a HashMap containing the base extra attributes of the question.
     * If there are no extra attributes an empty HashMap will be created and returned.
     */
    public HashMap<String, String> getNonNullExtraAttributes() {
        // This calls getBaseExtraAttributes, not getExtraAttributes, so a subclass override can
        // use it without calling itself.
        HashMap<String, String> extraAttributes = getBaseExtraAttributes();
        return extraAttributes != null ? extraAttributes : new HashMap<String, String>();
    }
    
    /**
     * False here; RepeatQuestion overrides it to consult its binding fields or its children.
     */
    public boolean usesDataBinding() {
        return false;
    }
    
    //  Indicates that the question requires a background location fix.  
    public boolean needsBackgroundLocation() {
        // In the base class only the geostamp flag counts; RepeatQuestion also checks its
        // children.
        return geostampAnswer;
    }
    
    public boolean geostampAnswer() {
        return geostampAnswer;
    }
    
    public boolean timestampAnswer() {
        return timestampAnswer;
    }
    
    public boolean isHidden() {
        return isHidden;
    }   
        
    // Related Questions ------------------------------------------------------------------------------------------------------------------------------
    
    public Iterator<Question> getChildren() {
        // Null for questions that have no children, so callers must check for null before
        // iterating; RepeatQuestion returns its child iterator.
        return null;
    }
    
    // Answer -----------------------------------------------------------------------------------------------------------------------------------------
    
    public abstract Answer createAnswer(DataModelNode parent, AnswerListener listener);        
    
    /**
     * Does nothing here; SelectQuestion overrides it so its options provider can drop cached
     * options.
     */
    public void clearInMemoryCache() {
        
    }
    
    // Question Items ---------------------------------------------------------------------------------------------------------------------------------
    
    public Iterator<QuestionItem> getStaticItems() {
        // Null unless a subclass provides embedded items, as SelectQuestion does with static
        // options.
        return null;
    }
}
