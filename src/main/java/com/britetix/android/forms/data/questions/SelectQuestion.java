/*
 * A single- or multi-select question whose options come from one of two providers, chosen once in
 * the constructor. A StaticOptionsProvider serves items embedded in the form definition. A
 * ResourceOptionsProvider lazily pulls labels and values from two columns of a reference table
 * inside a stored resource. It caches them until clearInMemoryCache resets it, and it logs and
 * reports zero items when extraction fails. The public item getters delegate to the provider and
 * replace null with an empty string; getExtraAttributes writes the multiselect flag and every
 * non-empty options setting back out.
 */
package com.britetix.android.forms.data.questions;

import android.text.TextUtils;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.data.ReferenceColumn;
import com.britetix.android.forms.data.ReferenceData;
import com.britetix.android.forms.data.ReferenceTable;
import com.britetix.android.forms.data.Resource;
import com.britetix.android.forms.data.ResourceStore;
import com.britetix.android.forms.data.answers.AnswerListener;
import com.britetix.android.forms.data.answers.SelectAnswer;
import com.britetix.android.forms.data.expressions.DataModelNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class SelectQuestion extends Question {
    
    public static final String MULTISELECT_ATTRIBUTE_NAME = "IsMultiselect";
    public static final String OPTIONS_RESOURCE_ATTRIBUTE_NAME = "OptionsResource";
    public static final String OPTIONS_TABLE_ATTRIBUTE_NAME = "OptionsTable";
    public static final String OPTIONS_IDENTIFIER_COLUMN_ATTRIBUTE_NAME = "OptionsIdentifierColumn";
    public static final String OPTIONS_TEXT_COLUMN_ATTRIBUTE_NAME = "OptionsTextColumn";
    
    /**
     * Item indexes are zero-based for every provider.
     */
    public interface OptionsProvider {
        int getItemCount(); 
        String getItemLabel(int itemIndex);
        String getItemValue(int itemIndex);
        Iterator<QuestionItem> getStaticItems();
        void clearInMemoryCache();
    }
    
    // An options provider that uses items statically embedded
    // in the form definition to determine the options.
    public class StaticOptionsProvider implements OptionsProvider {
        
        public Vector<QuestionItem> items;
        
        public StaticOptionsProvider(ProtoQuestion protoQuestion) {
            // Items are taken from the proto once and are never refreshed, which is why
            // clearInMemoryCache has nothing to do here.
            items = protoQuestion.getItems();
        }    

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public String getItemLabel(int itemIndex) {
            return items.elementAt(itemIndex).getLabel();
        }

        @Override
        public String getItemValue(int itemIndex) {
            return items.elementAt(itemIndex).getValue();
        }
        
        @Override
        public Iterator<QuestionItem> getStaticItems() {
            return items.iterator();
        }
        
        @Override
        public void clearInMemoryCache() {
            // Do nothing.
        }
    }
    
    // An options provider that uses a resource column
    // to determine the available options.
    public class ResourceOptionsProvider implements OptionsProvider {
        
        public ReferenceColumn labels;
        public ReferenceColumn values;
        public int itemCount;
        /**
         * Set only after all lookups succeed. While it is false, every access tries extraction
         * again.
         */
        public boolean resourceExtractionSuccessful; 
        
        @Override
        public int getItemCount() {
            // Reports zero items when extraction fails, so a caller looping up to the count never
            // reaches the column getters.
            return optionsAvailable() ? itemCount : 0;
        }

        @Override
        public String getItemLabel(int itemIndex) {                   
            // Column rows are one-based, so item index 0 reads row 1.
            return optionsAvailable() ? labels.getRowValue(itemIndex + 1) : "";
        }

        @Override
        public String getItemValue(int itemIndex) {        
            return optionsAvailable() ? values.getRowValue(itemIndex + 1) : "";
        }
        
        @Override
        public Iterator<QuestionItem> getStaticItems() {
            // Resource-backed options have no embedded items.
            return null;
        }
        
        @Override
        public void clearInMemoryCache() {
            // After this reset, the next access re-reads the resource, for example after it has
            // changed.
            resourceExtractionSuccessful = false;
            itemCount = 0;
            values = null; 
            labels = null; 
        }
        
        public final boolean optionsAvailable() {
            // Each call made after a failure retries the extraction and logs the failure again.
            if (!resourceExtractionSuccessful) {
                extractResource();
            }
            
            return resourceExtractionSuccessful;
        }

        /**
         * Synchronized, and the flag is checked again inside, so a thread that waited while
         * another finished extraction returns at once.
         */
        public final synchronized void extractResource() {   
            if (resourceExtractionSuccessful) {
                return;
            }
            
            // Each stage of resource, reference data, table and two columns must exist; the first
            // one missing is logged and leaves the flag false.
            Resource resource = ResourceStore.getInstance().getResource(optionsResource);
            if (resource == null) {
                resourceExtractionFailed("options resource not found");
                return;
            }
            
            ReferenceData data = resource.getReferenceData();
            if (data == null) {
                resourceExtractionFailed("options resource has no reference data");
                return;
            }        
                        
            ReferenceTable table = data.getTable(optionsTable);
            if (table == null) {
                resourceExtractionFailed("options table not found in resource");
                return;
            }
            
            ReferenceColumn identifierColumn = table.getColumn(optionsIdentifierColumn);
            if (identifierColumn == null) {
                resourceExtractionFailed("identifier column not found in options table");
                return;
            }
            
            ReferenceColumn textColumn = table.getColumn(optionsTextColumn);
            if (textColumn == null) {
                resourceExtractionFailed("text column not found in options table");
                return;
            }
            
            // Use the row count of the shorter column; a blank column is not allowed.
            int minIndex = Math.min(identifierColumn.getMaxRowIndex(), textColumn.getMaxRowIndex());
            // For example, an identifier column with 10 rows and a text column with 8 rows give 8
            // items (rows 1 to 8); if either column has no rows, extraction fails.
            if (minIndex <= 0) {
                resourceExtractionFailed("an options column is blank");
                return;
            }
            
            // Labels come from the text column and values from the identifier column.
            labels = textColumn;
            values = identifierColumn;
            itemCount = minIndex;
            
            // The flag is set last, after the columns and count are in place.
            resourceExtractionSuccessful = true;
        }
        
        /**
         * Clears the flag and logs the question path with all four options settings, so the
         * failing step can be traced to its configuration.
         */
        public final void resourceExtractionFailed(String message) {  
            resourceExtractionSuccessful = false;
            FormsLog.logErrorLocally(
                ResourceOptionsProvider.class.getName(), 
                "extractResource", 
                "Select Question at path " + getPath() + 
                " failed to extract options from resource " + optionsResource + 
                ", table " + optionsTable + 
                ", identifier column " + optionsIdentifierColumn +
                ", text column " + optionsTextColumn + 
                " : " + message);
        }
    }
    
    public boolean isMultiselect;
    public String optionsResource;
    public String optionsTable;
    public String optionsIdentifierColumn;
    public String optionsTextColumn;
    public OptionsProvider optionsProvider;
    
    public SelectQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);
        
        // Boolean.parseBoolean gives true only for "true" in any case; a missing attribute gives
        // false.
        isMultiselect = Boolean.parseBoolean(protoQuestion.getExtraAttribute(MULTISELECT_ATTRIBUTE_NAME));
        // These settings are read without cleanString, so they keep any surrounding spaces;
        // TextUtils.isEmpty treats null and "" alike below.
        optionsResource = protoQuestion.getExtraAttribute(OPTIONS_RESOURCE_ATTRIBUTE_NAME);
        optionsTable = protoQuestion.getExtraAttribute(OPTIONS_TABLE_ATTRIBUTE_NAME);
        optionsIdentifierColumn = protoQuestion.getExtraAttribute(OPTIONS_IDENTIFIER_COLUMN_ATTRIBUTE_NAME);
        optionsTextColumn = protoQuestion.getExtraAttribute(OPTIONS_TEXT_COLUMN_ATTRIBUTE_NAME);          
        // A null or empty options resource selects the static provider; otherwise options are read
        // from the resource.
        optionsProvider = (TextUtils.isEmpty(optionsResource) ? 
                                    new StaticOptionsProvider(protoQuestion) :
                                    new ResourceOptionsProvider());
    }
    
    @Override
    public void clearInMemoryCache() {
        // Only the resource provider holds anything to clear.
        optionsProvider.clearInMemoryCache();
    }
    
    @Override
    public HashMap<String, String> getExtraAttributes() {
        HashMap<String, String> extraAttributes = getNonNullExtraAttributes();
        // The multiselect key is always written, even when false, so this method never returns
        // null.
        extraAttributes.put(MULTISELECT_ATTRIBUTE_NAME, Boolean.toString(isMultiselect));
        
        // Only non-empty attributes are included.
        if (!TextUtils.isEmpty(optionsResource)) {
            extraAttributes.put(OPTIONS_RESOURCE_ATTRIBUTE_NAME, optionsResource);
        }
        if (!TextUtils.isEmpty(optionsTable)) {
            extraAttributes.put(OPTIONS_TABLE_ATTRIBUTE_NAME, optionsTable);
        }
        if (!TextUtils.isEmpty(optionsIdentifierColumn)) {
            extraAttributes.put(OPTIONS_IDENTIFIER_COLUMN_ATTRIBUTE_NAME, optionsIdentifierColumn);
        }
        if (!TextUtils.isEmpty(optionsTextColumn)) {
            extraAttributes.put(OPTIONS_TEXT_COLUMN_ATTRIBUTE_NAME, optionsTextColumn);
        }
        
        return extraAttributes;
    }
    
    public int getItemCount() {
        return optionsProvider.getItemCount();
    }
    
    public String getItemLabel(int itemIndex) {
        String itemLabel = optionsProvider.getItemLabel(itemIndex);
        // The static provider gives back trimmed, non-null labels, while the resource provider
        // returns raw column values, which may be null; null becomes "".
        return itemLabel == null ? "" : itemLabel;
    }   
    
      public String getItemValue(int itemIndex) {
          String itemValue = optionsProvider.getItemValue(itemIndex);
          return itemValue == null ? "" : itemValue;
    }    
    
    @Override
    public Iterator<QuestionItem> getStaticItems() {
        // Returns the embedded items for the static provider and null for the resource provider.
        return optionsProvider.getStaticItems();
    }
    
    @Override
    public Type getType() {
        return Type.SELECT;
    }    
    
    public boolean isMultiselect() {
        return isMultiselect;
    }    
    
    @Override
    public SelectAnswer createAnswer(DataModelNode parent, AnswerListener listener) {
        return new SelectAnswer(this, parent, listener);
    }
}
