/*
 * Collects initial answers in one of two ways: as a tree built by balanced groupStart, add and
 * groupEnd calls, or as path-value pairs through add(path, value). getAnswers flattens the tree
 * into the answers map only while that map is still null and then caches it, so once the map
 * exists, later tree additions never reach it. groupsAppearToBePrepopulated is set when a repeat
 * beyond its first instance is seen. It decides whether plain repeats are filled and whether a
 * path built from ancestor names is tried.
 */
package com.britetix.android.forms.data.answers;

import android.content.Context;
import android.text.TextUtils;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.data.FormException;
import com.britetix.android.forms.data.Submission;
import com.britetix.android.forms.data.expressions.DataModelNode;

import java.io.File;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/*
 * Contains the initial answers of a form.
 *
 * Internally, we keep a tree-structured representation of groups and values. This is then
 * flattened into a map from path to value. A group that occurs more than once gets an index
 * from its second occurrence on:
 *      /group/question1
 *      /group/repeatingGroup1/...
 *      /group/repeatingGroup1[1]/... // starting at [1] is not a typo
 */
public final class InitialAnswers {
    /**
     * Its identifier is left out of flattened paths.
     */
    public Group root;
    /**
     * add and groupEnd check against this group, and groupStart nests under it; it becomes null
     * after the root's own groupEnd.
     */
    public Group current;
    public HashMap<String,String> answers;
    /**
     * When true, setAnswers writes base64-encoded paths as files; setAnswers resets it after one
     * pass.
     */
    public boolean convertFromBase64;

    public HashMap<String, Integer> indices; // transient data needed while flattening the hierarchy into a list
    public boolean groupsAppearToBePrepopulated;

    public class Group {
        public String identifier;
        public Group parent;
        public Vector<Object> children = new Vector<Object>(); // Value or Group

        public Group(String identifier, Group parent) {
            this.identifier = identifier;
            this.parent = parent;
        }
    }
    public class Value {
        public String identifier;
        public String value;

        public Value(String identifier, String value) {
            this.identifier = identifier;
            this.value = value;
        }
    }

    public InitialAnswers(String rootIdentifier, boolean groupsAppearToBePrepopulated) {
        root = new Group(rootIdentifier, null);
        current = root;
        this.groupsAppearToBePrepopulated = groupsAppearToBePrepopulated;
    }

    public void add(String path, String identifier, String value) {
        // Checks that the caller's position matches the tree, e.g. with current group g, path
        // /form/g passes while /form/h throws.
        if (!path.endsWith(current.identifier)) {
            throw new IllegalStateException("InitialAnswers structure unbalanced adding '" + path + "/" + identifier + "'");
        }

        current.children.add(new Value(identifier, value));
    }

    /**
     * indices holds the highest index used so far for each group path. The first visit stores 0,
     * and each later visit increments it, appends it to the path and marks the data as
     * prepopulated.
     */
    public final void addToAnswers(Group group, String path) {
        String myPath = path + "/" + group.identifier;
        if (indices.containsKey(myPath)) {
            Integer index = indices.get(myPath) + 1;
            indices.put(myPath, index);
            myPath += "[" + index + "]"; // e.g. foo[1], foo[2], etc

            groupsAppearToBePrepopulated = true;
        }
        else {
            indices.put(myPath, 0); // mark this path as having been traversed
        }


        for (Object child: group.children) {
            if (child instanceof Value) {
                Value value = (Value)child;
                answers.put(myPath + "/" + value.identifier, value.value);
            }
            else if (child instanceof Group) {
                addToAnswers((Group)child, myPath);
            }
            else {
                throw new IllegalStateException("InitialAnswers unrecognized group child '" + child.getClass().getName() + "' near '" + myPath + "'");
            }
        }
    }

    public void convertFromBase64() {
        convertFromBase64 = true;
    }

    public HashMap<String,String> getAnswers() {
        if (answers == null) {
            answers = new HashMap<String,String>();
            indices = new HashMap<String,Integer>();

            addToAnswers(root, ""); // pass "" b/c don't need or want root identifier in the path

            // Each repeated group path also gets an empty entry at its highest index, e.g. three
            // visits to /g/r add key /g/r[2] with value "".
            for (String path: indices.keySet()) {
                int index = indices.get(path);
                if (index > 0) {
                    answers.put(path + "[" + index + "]", "");
                }
            }
        }

        return answers;
    }

    public void groupEnd(String identifier) {
        if (current == null) {
            throw new IllegalStateException("InitialAnswers structure unbalanced near group end '" + identifier + "'");
        }
        if (!current.identifier.equals(identifier)) {
            throw new IllegalStateException("InitialAnswers structure unbalanced near group end '" + identifier + "'");
        }

        current = current.parent;
    }

    public void groupStart(String identifier) {
        Group group = new Group(identifier, current);
        current.children.add(group);
        current = group;
    }

    /**
     * Base64 paths are decoded into files, and their map value is replaced by the file's path; a
     * failed decode removes the path from the map through the iterator. Other paths go to
     * setInitialAnswer, whose third argument is true only when no prepopulated repeats were seen.
     * Each failure is logged, and the loop goes on with the next path.
     */
    public void setAnswers(Submission submission) {
        HashMap<String,String> answers = getAnswers();
        Iterator<String> answersIter = answers.keySet().iterator();

        while (answersIter.hasNext()) {
            String path = answersIter.next();
            String value = answers.get(path);
            try {
                if (convertFromBase64 && submission.isBase64Encoded(path)) {
                    try {
                        File file = submission.setBase64Answer(path, value);
                        if (file == null) {
                            throw new FormException("failed to decode and save base64 answer");
                        }
                        answers.put(path, file.getAbsolutePath());
                    }
                    catch (Exception e) {
                        answersIter.remove();
                        throw e;
                    }
                }
                else {
                    submission.setInitialAnswer(path, value, !groupsAppearToBePrepopulated);
                }
            }
            catch (Exception e) {
                FormsLog.logErrorLocally("InitialAnswers", "setAnswers","Failed to set initial answer with path '" + path + "' to value '" + value + "' in form '" + submission.getForm().getTitle() + "' - " + e.getClass().getName() + ": " + e.getMessage());
            }

        }

        // A later call treats every path as plain text, including those that now hold file paths.
        convertFromBase64 = false;
    }

    public void setToInitialValue(Answer answer, Context context) {
        // A null map means neither getAnswers nor add(path, value) has run yet.
        if (answers == null || answer == null) {
            return;
        }

        String xpath = answer.getPath();
        String initialAnswer = answers.get(xpath);

        if (TextUtils.isEmpty(initialAnswer) && !groupsAppearToBePrepopulated) {
            // Fall back to the path built from the node names of the answer's ancestors.
            StringBuilder absPath = new StringBuilder("/");
            DataModelNode node = answer.getParent();
            while (node != null) {
                absPath.insert(0, node.getNodeName());
                absPath.insert(0, "/");
                node = node.getParent();
            }

            absPath.append(answer.getNodeName());
            initialAnswer = answers.get(absPath.toString());
        }

        if (TextUtils.isEmpty(initialAnswer)) {
            return;
        }

        try {
            answer.parseInitialAnswer(context, initialAnswer);
        }
        catch (ParseException e) {
            FormsLog.logErrorLocally("InitialAnswers", "setToInitialValue", e);
        }
    }

    public void setToInitialValues(RepeatAnswer repeat, Submission submission) {
        // Subforms are always filled; plain repeats only when prepopulated repeats were seen.
        // Every path starting with the repeat's path is passed on, with false as the third
        // argument.
        if (!repeat.getQuestion().isSubform()) {
            // normal repeat (i.e. not a subform)
            if (!groupsAppearToBePrepopulated) {
                return;
            }
        }

        if (answers == null) {
            return;
        }

        String repeatPrefix = repeat.getPath();
        Iterator<String> iter = answers.keySet().iterator();
        while (iter.hasNext()) {
            String path = iter.next();
            if (!path.startsWith(repeatPrefix)) {
                continue;
            }
            String value = answers.get(path);

            try {
                submission.setInitialAnswer(path, value, false);
            }
            catch (ParseException e) {
                FormsLog.logErrorLocally("InitialAnswers", "setToInitialValues", "Failed to set initial answer with path '" + path + "' to value '" + value + "' in form '" + submission.getForm().getTitle() + "' - " + e.getClass().getName() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Writes straight into the flattened map, bypassing the tree.
     */
    public void add(String path, String value) {
        if (answers == null) {
            answers = new HashMap<String,String>();
        }

        // set the flag if this answer is for a repeat beyond the first instance
        for (int i = 0; i < path.length() - 1; i++) {
            // Marks prepopulation when '[' is followed by anything but '0', e.g. /g/r[1]/q or
            // /g/r[10]/q set it, while /g/r[0]/q does not.
            if (path.charAt(i) == '[' && (path.charAt(i+1) != '0')) {
                groupsAppearToBePrepopulated = true;
                break;
            }
        }

        answers.put(path, value);
    }
}
