package com.britetix.android.forms.data.expressions;

import com.britetix.android.forms.FormsLog;

import java.util.Vector;

/**
 * Helper class for resolving instance data paths.
 */
public final class PathResolver {
	
	/**
	 * Resolves a path; it can return any type of node, and will return the
	 * first one it resolves that matches the path specified, or null if it
	 * cannot resolve the path.
	 * 
	 * NOTE: if the path points to multiple nodes, it will return the the first 
	 * one as it encounters it. 
	 * 
	 * @param context The context node.
	 * @param path The path.
	 * 
	 * @return The resolved node, or null. 
	 */
	public static DataModelNode resolve(DataModelNode context, String path) {
		
		if(path == null || path.length() == 0) {
			return null;
		}
		
		DataModelNode node = null;
		try {
			
			// Checked on the raw string, since tokenize() drops the leading '/'.
			boolean isDocumentRootQualified = path.charAt(0) == '/';
			Vector<Object> pathTokens = tokenize(path);
			if(pathTokens == null || pathTokens.size() == 0) {
				// exceptional
				return null;
			}

			int level = 0;
			if(isDocumentRootQualified) {
				// need to panic if they request to resolve a node that can't be
				// resolved by this data model (e.g., user has specified /data and
				// context up is /data1).
				context = context.getRoot();
				if(!context.getNodeName().equals(pathTokens.elementAt(0))) {
					return null; // can't be resolved with this data model
				}
				level = 1;
			}

			node = context;
			// Takes one child per token, so the first match wins at every step.
			for( ; level < pathTokens.size(); ++level) {
				Object token = pathTokens.elementAt(level);
				
				if(token instanceof Integer) {
					// An index token picks the child at that position of the node reached so far.
					node = node.getChild(((Integer) token).intValue());
				} else {
					node = node.getChild(token.toString()); // could be a name or special token (..)
				}
				
				if(node == null) {
					return null;
				}
			}

		} catch(Exception ex) {
			// Any failure, such as a non-numeric index, is logged and gives null instead of
			// propagating.
			String errorMessage = new StringBuilder("Failed to resolve path ").append(path).append(" ")
					.append(ex.getClass().getName()).toString();
			String message = ex.getMessage();
			FormsLog.logErrorLocally("PathResolver", "resolve",
					message != null && message.length() > 0 ? errorMessage + " - " + message
					: errorMessage);
			node = null;
		}
		return node;
	}
	
	/**
	 * Resolves all of the nodes that satisfy the path expression.
	 * 
	 * @param context The context node.
	 * @param path The path.
	 * 
	 * @return A collection of all of the nodes that the path resolves to.
	 */
	public static Vector<DataModelNode> resolveAll(DataModelNode context, String path) {
		Vector<DataModelNode> result = new Vector<DataModelNode>();
		if(path != null && path.length() > 0) {
			Vector<Object> tokens = tokenize(path);
			if(tokens != null && tokens.size() != 0) {
				DataModelNode node = context;
				int level = 0;
				if(path.charAt(0) == '/') {
					node = node.getRoot();
					// A root-qualified path needs the root name plus at least one more step, so
					// "/data" alone resolves nothing.
					if(tokens.size() < 2 || !node.getNodeName().equals(tokens.firstElement())) {
						return result;
					}
					level = 1;
				}
				resolveAll(node, tokens, level, result);
			}
		}
		return result;
	}
	
	/**
	 * Helper method for tokenizing a path expression.  This method effectively assumes that all path
	 * expressions take the form of ("/"? (name ("[" number "]")?)+) ("/" (name ("[" number "]")?)+)*.
	 * 
	 * @param path The path.
	 * 
	 * @return The tokenized path or null on error.
	 */
	public static Vector<Object> tokenize(String path) {

		boolean mustReadName = true; // overriden false if we successfully read a token, but are still inside a path ('/' and not end of path)
		int level = 0;
		// path must be non-empty; both callers check this before calling.
		if(path.charAt(0) == '/') {
			level = 1;
		}
		
		Vector<Object> result = new Vector<Object>();
		// Example: "/data/item[2]/name" gives ["data", "item", 2, "name"].
		for(int i = level; i < path.length(); i = level + 1) {
			level = i;
			while(level < path.length()) {
				char c = path.charAt(level);
				if(c == '/' || c == '[') {
					break;
				}
				++level;
			}
			
			String token = path.substring(i, level);
			// An empty step, as in "a//b", makes the whole path invalid.
			if(token == null || token.length() == 0) {
				return null;
			}
			
			if(mustReadName) {
				result.add(token);
			} else {
				// readying index value, so must have structre <name>\[<index>\]
				if(token.length() < 2 || token.charAt(token.length() - 1) != ']') {
					return null;
				}
				// A non-numeric index such as "x]" makes the whole path invalid.
				try {
					result.add(Integer.valueOf(token.substring(0, token.length() - 1)));
				} catch(NumberFormatException ex) {
					return null;
				}
			}
			// A ']' followed directly by '[', as in "a[1][2]", is read as another index token.
			mustReadName = (level < path.length() && path.charAt(level) == '/');
			
		}
		
		return result;
	}
	
	public static void resolveAll(DataModelNode context, Vector<Object> path, int level, Vector<DataModelNode> result) {
		
		// level must be below path.size(); each call consumes one token.
		Object token = path.elementAt(level);
		if(token instanceof Integer) {
			int index = ((Integer) token).intValue();
			++level;
			// An out-of-range index adds nothing rather than failing.
			if(index < context.childCount()) {
				context = context.getChild(index);
				if(level == path.size()) {
					result.add(context);
				} else {
					resolveAll(context, path, level, result);
				}
			}
		} else {
			
			String identifier = token.toString();
			
			// need to special case parent (..) if we're at the final token
			boolean isParent = "..".equals(identifier);
			boolean isSelf = ".".equals(identifier);
			if(!isParent && !isSelf) {
				Vector<DataModelNode> children = context.getChildren(identifier);
				if(children == null || children.size() == 0) {
					return;
				} 

				++level;
				if(level == path.size()) {
					// Every child with the same name matches, added in getChildren() order.
					result.addAll(children);
				} else {						
					for(DataModelNode node : children) {
						resolveAll(node, path, level, result);
					}
				}
			} else {
				// Results are not de-duplicated: "a/.." under two "a" children adds the same
				// parent twice.
				if(isParent) {
					// resolve the remaining tokens relative to the parent
					context = context.getParent();
					// Stepping above the root ends this branch with no match.
					if(context == null) {
						return;
					}
				}
				// "." or ".." as the last token adds the current or the parent node itself.
				if(level == path.size() - 1) {
					result.add(context);
				} else {
					resolveAll(context, path, level + 1, result);
				}
			}
		}
		
	}
	
}
