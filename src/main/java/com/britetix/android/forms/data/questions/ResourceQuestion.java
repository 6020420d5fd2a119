/*
 * A question that refers to a stored resource by an identifier read from the "resourceIdentifier"
 * extra attribute. As a side effect of construction, the constructor looks that identifier up in
 * the ResourceStore singleton and, if a resource is found, marks it publicly accessible.
 * getExtraAttributes writes the identifier back, and createAnswer returns a ResourceAnswer.
 */
package com.britetix.android.forms.data.questions;

import com.britetix.android.forms.data.Resource;
import com.britetix.android.forms.data.ResourceStore;
import com.britetix.android.forms.data.answers.AnswerListener;
import com.britetix.android.forms.data.answers.ResourceAnswer;
import com.britetix.android.forms.data.expressions.DataModelNode;

import java.util.HashMap;

public class ResourceQuestion extends Question {

    public static final String RESOURCE_ATTRIBUTE_NAME = "resourceIdentifier";

    public String resourceIdentifier;
    
    public ResourceQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);
        
        resourceIdentifier = cleanString(protoQuestion.getExtraAttribute(RESOURCE_ATTRIBUTE_NAME));
             
        // Make the referenced resource publicly accessible.
        Resource resource = ResourceStore.getInstance().getResource(resourceIdentifier);
        // If the lookup finds nothing, construction still succeeds and nothing is marked.
        if (resource != null) {
            resource.makePubliclyAccessible();
        }
    }
        
    @Override
    public HashMap<String, String> getExtraAttributes() {                 
        // With no identifier, the base map is returned as is and may be null; otherwise the
        // identifier is added to a non-null copy of it.
        if (resourceIdentifier == null) {
            return super.getExtraAttributes();
        } else {
            HashMap<String, String> extraAttributes = getNonNullExtraAttributes();
            extraAttributes.put(RESOURCE_ATTRIBUTE_NAME, resourceIdentifier);
            return extraAttributes;
        }
    }
    
    public String getResourceIdentifier() {
        return resourceIdentifier;
    }
    
    @Override
    public Type getType() {
        return Type.RESOURCE;
    }
    
    @Override
    public ResourceAnswer createAnswer(DataModelNode parent, AnswerListener listener) {
        return new ResourceAnswer(this, parent, listener);
    }
}
