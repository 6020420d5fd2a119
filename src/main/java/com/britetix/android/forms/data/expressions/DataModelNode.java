/*
 * Tree node of the data model that expressions navigate, with children by index or name, parent
 * and root links, a name and a path.
 */
package com.britetix.android.forms.data.expressions;

import java.util.Vector;

public interface DataModelNode {
    int childCount();
    DataModelNode getChild(int index);
    DataModelNode getChild(String name);
    Vector<DataModelNode> getChildren(String name);

    DataModelNode getParent();
    DataModelNode getRoot();

    String getNodeName();

    String getPath();
}
