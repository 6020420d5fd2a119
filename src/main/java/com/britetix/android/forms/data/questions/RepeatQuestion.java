/*
 * A question that groups child questions and can repeat between optional minimum and maximum
 * counts. The bounds and the data-binding resource and table are read from extra attributes in the
 * constructor and written back by getExtraAttributes. A min and max of exactly one makes it a
 * subform. usesDataBinding and needsBackgroundLocation look through the children recursively, and
 * createAnswer returns a RepeatAnswer.
 */
package com.britetix.android.forms.data.questions;

import com.britetix.android.forms.data.answers.AnswerListener;
import com.britetix.android.forms.data.answers.RepeatAnswer;
import com.britetix.android.forms.data.expressions.DataModelNode;
import com.britetix.android.forms.util.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class RepeatQuestion extends Question {
    
    // Extra attribute names.
    public static final String MIN_OCCURS_ATTRIBUTE_NAME = "MinOccurs";
    public static final String MAX_OCCURS_ATTRIBUTE_NAME = "MaxOccurs";
    public static final String DATA_BINDING_RESOURCE_ATTRIBUTE_NAME = "DataBindingResource";
    public static final String DATA_BINDING_TABLE_ATTRIBUTE_NAME = "DataBindingTable";
    
    /**
     * Null means no bound was given; hasMinOccurs and hasMaxOccurs test exactly this.
     */
    public Integer minOccurs;
    public Integer maxOccurs;
    public String dataBindingResourceIdentifier;    
    public String dataBindingTableIdentifier;    
    /**
     * The vector comes from the proto, and addChild appends to it.
     */
    public Vector<Question> children; 
    
    public RepeatQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);
        
        String value;
        
        value = cleanString(protoQuestion.getExtraAttribute(MIN_OCCURS_ATTRIBUTE_NAME));
        // Trimmed by cleanString first, so " 3 " gives 3; a non-numeric value such as "two" makes
        // parseInt throw NumberFormatException out of the constructor.
        minOccurs = value != null ? Integer.valueOf(Integer.parseInt(value)) : null;
        
        value = cleanString(protoQuestion.getExtraAttribute(MAX_OCCURS_ATTRIBUTE_NAME));
        maxOccurs = value != null ? Integer.valueOf(Integer.parseInt(value)) : null;
        
        dataBindingResourceIdentifier = cleanString(protoQuestion.getExtraAttribute(DATA_BINDING_RESOURCE_ATTRIBUTE_NAME));        
        dataBindingTableIdentifier = cleanString(protoQuestion.getExtraAttribute(DATA_BINDING_TABLE_ATTRIBUTE_NAME));
        
        // The proto must report children before its child vector is taken.
        Utils.assertTrue(protoQuestion.hasChildren());
        children = protoQuestion.getChildren();        
    }   
    
    public boolean addChild(Question child) {   
        // Creates the vector on first use when none exists yet.
        if (children == null) {
            children = new Vector<Question>();
        }
        return children.add(child);
    }
    
    public int getChildCount() {
        return children.size();
    }
    
    @Override
    public Iterator<Question> getChildren() {
        return children.iterator();
    }
    
    public String getDataBindingResourceIdentifier() {
        return dataBindingResourceIdentifier;
    }
    
    public String getDataBindingTableIdentifier() {
        return dataBindingTableIdentifier;
    }
    
    @Override
    public HashMap<String, String> getExtraAttributes() {                 
        // determine if we have any extra attributes to add into the base type attributes
        if (minOccurs == null && maxOccurs == null && 
                dataBindingResourceIdentifier == null && dataBindingTableIdentifier == null) {
            // With no repeat-specific values, the result is the base map, which may be null.
            return super.getExtraAttributes();
        }
     
        // Starts from a non-null copy of the base attributes, so the repeat keys are added on top;
        // for example, min 0 and max 5 add MinOccurs "0" and MaxOccurs "5".
        HashMap<String, String> extraAttributes = getNonNullExtraAttributes();
        
        if (minOccurs != null) {
            extraAttributes.put(MIN_OCCURS_ATTRIBUTE_NAME, minOccurs.toString());
        }
        
        if (maxOccurs != null) {
            extraAttributes.put(MAX_OCCURS_ATTRIBUTE_NAME, maxOccurs.toString());
        }
        
        if (dataBindingResourceIdentifier != null) {
            extraAttributes.put(DATA_BINDING_RESOURCE_ATTRIBUTE_NAME, dataBindingResourceIdentifier);
        }
        
        if (dataBindingTableIdentifier != null) {
            extraAttributes.put(DATA_BINDING_TABLE_ATTRIBUTE_NAME, dataBindingTableIdentifier);
        }
        
        return extraAttributes;
    }    
    
    public Integer getMaxOccurs() {
        return maxOccurs;
    }
    
    public Integer getMinOccurs() {
        return minOccurs;
    }
    
    @Override
    public Type getType() {
        return Type.REPEAT;
    }    
    
    public boolean hasMaxOccurs() {
        return maxOccurs != null;
    }
    
    public boolean hasMinOccurs() {
        return minOccurs != null;
    }
    
    // A repeat that occurs exactly once is a subform.
    public boolean isSubform() {
        // Each bound is checked for null before its Integer is unboxed in the comparison; min 1
        // and max 1 gives true, while min 1 with no max gives false.
        return minOccurs != null && minOccurs == 1 && maxOccurs != null && maxOccurs == 1;
    }
    
    //  Indicates that the question requires a background location fix.  
    @Override
    public boolean needsBackgroundLocation() {
        if (geostampAnswer()) {
            return true;
        }
                
        // Recurses through child questions, so a geostamped question nested in an inner repeat
        // also makes this return true.
        for (Question child : children) {            
            if (child.needsBackgroundLocation()) {
                return true;
            }
        }        
        return false;        
    }
    
    @Override
    public boolean usesDataBinding() {
        // For a subform the answer comes only from its children, even if the repeat has its own
        // binding values set.
        if (isSubform()) {
            // sub forms ignore repeat level data binding.
            for (Question child : children) {
                if (child.usesDataBinding()) {
                    return true;
                }
            }
            
            return false;
        } else {
            // recurring questions can be data bound.
            return dataBindingResourceIdentifier != null && dataBindingTableIdentifier != null;
        }
    }
    
    @Override
    public RepeatAnswer createAnswer(DataModelNode parent, AnswerListener listener) {
        return new RepeatAnswer(this, parent, listener);
    }
}
