package com.britetix.android.forms.data.expressions;

import com.britetix.android.forms.util.Utils;

import java.util.Vector;

/**
 * Utility class for parsing expression strings and generating the corresponding abstract syntax tree (Expression hierarchy).
 */
public final class ExpressionParser {

    /**
     * Relative node paths resolve from this node, and it is also handed to deferred terms and to
     * function argument lists.
     */
    public DataModelNode startNode;
    public Expression expression;

    /**
     * Parses the given tokens into an expression tree, resolving node paths relative to the start node.  The
     * validated result is available in {@link #expression}.
     *
     * @param startNode the node that relative paths start from
     * @param tokens the tokens of the expression source string
     */
    public ExpressionParser(DataModelNode startNode, Vector<Token> tokens) {
        // With null tokens both fields stay null and nothing is parsed.
        if (tokens == null) return;
        this.startNode = startNode;
        // Covers the whole token list, with an inclusive end index. Terms are resolved immediately
        // rather than deferred.
        expression = parse(tokens, 0, tokens.size() - 1, false);
        // Validation runs once on the finished tree. Its IllegalStateException is not wrapped like
        // the parsing errors.
        if (expression != null) expression.validate();
    }

    /**
     * Parses the given string as an expression and returns the resulting abstract syntax tree (nested instances of
     * the <code>Expression</code> class).
     *
     * @param startNode the node that relative paths start from
     * @param text the expression source string
     * @return the Expression instance describing the syntax tree, or <code>null</code> if the text is <code>null</code>,
     * is an empty string or yields no tokens
     * @throws IllegalArgumentException if the text is not successfully parsed or is not valid
     */
    public static Expression parse(DataModelNode startNode, String text) {
        if (text == null || text.length() == 0) return null;
        Vector<Token> tokens = new Tokenizer(text).tokens;
        // Text made only of separators can yield no tokens, and then there is no expression.
        return tokens == null || tokens.size() == 0 ? null : new ExpressionParser(startNode, tokens).expression;
    }

    /**
     * Advances an index into a node path past the next path separator (e.g., from the start of "node2" in
     * "/node1/node2/node3" to the start of "node3").
     *
     * @param text the path to match
     * @param start the starting position
     * @return the position after the next separator, or the text length plus one if there is none
     */
    public final int advanceNodeTerm(String text, int start) {
        // For "a/bc" from 0 this returns 2; from 2 it finds no '/' and returns 5, so substring(2,
        // 5 - 1) is "bc".
        for (int end = start; end < text.length(); end += 1) {
            char ch = text.charAt(end);
            if (ch == '/') return end + 1;
        }
        // Length plus one lets callers cut the last segment with position - 1 and detect the end
        // with position >= length.
        return text.length() + 1;
    }

    /**
     * Advances an index into the token list to the focus of a matching closing brace (paren, bracket, etc.).
     *
     * @param tokens the token list being examined
     * @param start the starting position
     * @param openingBrace if we encounter this ...
     * @param closingBrace ... before we encounter this then we have a nesting level to track
     * @return the updated position
     */
    public final int findMatchingBrace(Vector<Token> tokens, int start, char openingBrace, char closingBrace) {
        // Nesting starts at 1 because the caller passes the index just after the opening brace.
        // The result is the index of the closing brace.
        for (int nest = 1, pos = start; pos < tokens.size(); pos += 1) {
            Token token = tokens.elementAt(pos);
            String symbol = token.value;
            // Quoted literals are skipped, so a "(" inside a string never counts as a brace.
            if (token.tokenType != 3 && symbol != null && symbol.length() == 1) {
                char ch = symbol.charAt(0);
                if (ch == openingBrace) {
                    nest += 1;
                }
                else
                if (ch == closingBrace) {
                    nest -= 1;
                    if (nest == 0) return pos;
                }
            }
        }
        // Reached when the tokens run out while a brace is still open.
        throw new IllegalArgumentException("No matching '" + closingBrace + "' brace " + "found");
    }

    /**
     * Advances an index into the token list to the focus of a matching keyword, respecting any matching parentheses
     * or brackets that would scope when the keyword is applicable.
     *
     * @param tokens the token list being examined
     * @param start the starting position
     * @param keyword the keyword being targeted for finding
     * @return the updated position
     */
    public final int findMatchingKeyword(Vector<Token> tokens, int start, String keyword) {
        Utils.assertTrue(keyword != null && keyword.length() > 0);
        for (int pos = start; pos < tokens.size(); pos += 1) {
            Token token = tokens.get(pos);
            // A quoted token never matches, even if its text equals the keyword.
            if (token.tokenType == 3) continue;
            String symbol = token.value;
            // Keywords match case-insensitively, so "THEN" also ends an if condition.
            if (keyword.equalsIgnoreCase(symbol)) return pos;
            else {
                if ("(".equals(symbol)) {
                    // This jumps to the closing brace, and the loop's increment steps past it. A
                    // keyword inside the group belongs to that group and is not matched.
                    pos = findMatchingBrace(tokens, ++pos, '(', ')');
                }
                else
                if ("[".equals(symbol)) {
                    pos = findMatchingBrace(tokens, ++pos, '[', ']');
                }
            }
        }
        throw new IllegalArgumentException("No matching '" + keyword + "' " + "found");
    }

    /**
     * Counts the unquoted "if" keywords in the token range [start, end), skipping parenthesised and bracketed groups.
     */
    private int countIfKeywords(Vector<Token> tokens, int start, int end) {
        int count = 0;
        for (int pos = start; pos < end; pos += 1) {
            Token token = tokens.get(pos);
            if (token.tokenType == 3) continue;
            if ("if".equalsIgnoreCase(token.value)) count += 1;
            else if ("(".equals(token.value)) pos = findMatchingBrace(tokens, pos + 1, '(', ')');
            else if ("[".equals(token.value)) pos = findMatchingBrace(tokens, pos + 1, '[', ']');
        }
        return count;
    }

    /**
     * Inserts a parsed expression into the tree being built, according to what the parsing state expects next.
     */
    public final void insert(Expression expression, ParsingState state) {
        // The expectation codes are: 1 for a value, 2 for a binary operator, and 3 for the
        // argument list of the function just inserted.
        switch (state.expectation) {
        case 1: {
                // what we want next is a value (a constant, function call, or sub-expression)
                if (state.root == null) state.root = expression;
                else {
                    /*
                     * chain values if they'll follow a unary operator
                     */
                    Expression parent = state.lastInserted;
                    // A value that is not the first one must become the operand of the last
                    // inserted unary or binary operator.
                    if (parent instanceof NumericUnaryExpression) {
                        ((NumericUnaryExpression)parent).setOperand(expression);
                    }
                    else
                        if (parent instanceof BinaryOperator) {
                            ((BinaryOperator)parent).setRight(expression);
                        }
                        else {
                            throw new IllegalArgumentException("values not separated by an operator");
                        }
                }

                /*
                 * determine what we'll want to process as the next token, if any
                 */
                if (expression instanceof Function) {
                    Function function = (Function)expression;
                    if (function.hasArgs()) {
                        /* the arguments are already set, so an operator follows */
                        state.expectation = 2;
                    }
                    else {
                        /* the argument list follows */
                        state.expectation = 3;

                        /* the function decides whether the terms in its argument list get deferred parsing */
                        state.deferExpressionParsingInList = function.deferArgumentParsing();
                    }
                    }
                    else if (expression instanceof NumericUnaryExpression) {
                        /* if a value to operate on follows (sub-expression, function call, constant, etc.), we'll
                         * process it and it will get inserted as an operand of this unary operator.
                         */
                        state.expectation = 1;
                    }
                    else {
                        /* ... or a binary operator follows */
                        state.expectation = 2;
                    }
                    // lastInserted is the node that the next operand attaches to, or that the next
                    // operator climbs from.
                    state.lastInserted = expression;
                }
                break;
            case 2: {
                    /*
                     * what we want next is an operator
                     */
                    if (!(expression instanceof BinaryOperator)) {
                        throw new IllegalArgumentException("expecting binary operator");
                    }
                    if (state.root == null) {
                        throw new IllegalArgumentException("first operand cannot be a binary operator");
                    }
                    // Precedence climbing starts here. Because equal precedence also climbs, "a -
                    // b - c" becomes (a - b) - c, while "a + b * c" stops at Add and yields a + (b
                    // * c).
                    double precedence = ((Operator)expression).getPrecendence();
                    Expression branch = state.lastInserted;
                    Expression parent = branch.getParent();

                    // Every ancestor visited is cast to Operator.
                    while (parent != null && precedence <= ((Operator)parent).getPrecendence()) {
                        branch = parent;
                        parent = parent.getParent();
                    }
                    // When the climb passes the root, the new operator becomes the root and the
                    // old tree becomes its left operand.
                    if (parent == null) {
                        // operator may be promoted to the top of the new tree
                        state.root = expression;
                    }
                    else
                        if (parent instanceof NumericUnaryExpression) ((NumericUnaryExpression)parent).setOperand(expression);
                        else
                            if (parent instanceof BinaryOperator) ((BinaryOperator)parent).setRight(expression);
                            else {
                                throw new IllegalStateException("Unexpected " + parent.getClass().getName() + " expression parent");
                            }

                    ((BinaryOperator)expression).setLeft(branch);
                    state.expectation = 1;
                    state.lastInserted = expression;
                }
                break;
            case 3: {
                    /*
                     * what we want next is the args for the previously inserted function
                     */
                    ExpressionList arguments;
                    // Empty parentheses parse to null, so the function receives a null argument
                    // list.
                    if (expression == null) arguments = null;
                    else if (expression instanceof ExpressionList) arguments = (ExpressionList)expression;
                    else {
                        // A single argument is wrapped so that functions always receive an
                        // ExpressionList.
                        arguments = new ExpressionList();
                        arguments.addItem(expression);
                    }
                    Expression previous = state.lastInserted;
                    if (!(previous instanceof Function)) {
                        throw new IllegalStateException("missing function before argument list");
                    }
                    Function function = (Function)previous;
                    function.setArgs(arguments, startNode);
                    state.expectation = 2;
                    // The defer flag applied only to this function's own argument list, so it is
                    // cleared once the list is attached.
                    state.deferExpressionParsingInList = false;
                }
                break;
            default:
                throw new IllegalStateException("unrecognized next parsing state task " + state.expectation);
            }
        }

    /**
     * Scans through tokens for the specified range and builds up the expression hierarchy for this parser starting
     * from the first token.
     *
     * @see #parse(Vector, int, ParsingState)
     *
     * @param tokens the token list
     * @param start the starting position in the tokens
     * @param end the ending position in the tokens
     * @param deferExpressionParsingInList whether terms that are not keywords get parsed as deferred expression nodes
     * @return the expression-tree root, or the list of expressions if the range holds a comma separated list
     * @throws IllegalArgumentException if any error appears during parsing
     */
    public final Expression parse(Vector<Token> tokens, int start, int end, boolean deferExpressionParsingInList) {
        // Each range gets a fresh state, so a parenthesized group builds its own subtree before it
        // is inserted as one value.
        ParsingState state = new ParsingState();
        state.deferExpressionParsingInList = deferExpressionParsingInList;
        for (int position = start; position <= end; ) {
            try {
                // The returned position may skip many tokens, for example a whole brace group or
                // an if/then/else.
                position = parse(tokens, position, state);
                // A function's own flag holds only until its argument list is attached; then this
                // range's flag applies again to the remaining items.
                if (state.expectation != 3) state.deferExpressionParsingInList = deferExpressionParsingInList;
            }
            catch (Exception error) {
                // Errors from nested ranges are caught again at each level, so the same prefix can
                // repeat in the message.
                String message = error.getMessage();
                StringBuffer _message = new StringBuffer("Expression parsing failed");
                if (message != null && message.length() > 0) {
                    _message.append(" - ");
                    _message.append(message);
                }
                if (tokens != null) {
                    // The reported token is where this step started, for example the "(" of a
                    // group that failed inside.
                    String token = tokens.elementAt(position).value;
                    _message.append(", at token '");
                    _message.append(token);
                    _message.append('\'');
                }
                if (tokens != null && position > 0) {
                    Token previous = tokens.elementAt(position - 1);
                    _message.append(", after '");
                    _message.append(previous.value);
                    _message.append('\'');
                }
                if (tokens != null && position < tokens.size() - 1) {
                    Token next = tokens.elementAt(position + 1);
                    _message.append(", before '");
                    _message.append(next.value);
                    _message.append('\'');
                }
                throw new IllegalArgumentException(_message.toString());
            }
        }
        // Commas store only the items before them, so the last item is added here. In "a, b, c", c
        // is appended here; after a trailing comma the root is null and nothing is added.
        if (state.list != null) {
            if (state.root != null) state.list.addItem(state.root);
            return state.list;
        }
        return state.root;
    }

    /**
     * Builds up the expression hierarchy for this parser and at the current position in the token list.
     *
     * @param tokens the token list
     * @param start the starting position in the tokens
     * @param state the current parsing state
     * @return the updated token position
     */
    public final int parse(Vector<Token> tokens, int start, ParsingState state) {
        Token token = tokens.elementAt(start);
        // Quoted literals bypass brace, comma and keyword handling, so a string such as "if" is
        // plain text.
        if (token.tokenType != 3) {
            /*
             * unquoted term type
             */
            if ("(".equals(token.value)) {
                int end = findMatchingBrace(tokens, start + 1, '(', ')');
                // The group inherits the defer flag, which is how a Function's argument list gets
                // deferred parsing.
                Expression subexpression = parse(tokens, start + 1, end - 1, state.deferExpressionParsingInList);
                insert(subexpression, state);
                return end + 1;
            }
            if ("[".equals(token.value)) {
                /* list index, a postfix operator
                 */
                int end = findMatchingBrace(tokens, start + 1, '[', ']');
                // The index expression is never deferred. ListIndexer is inserted as a binary
                // operator with the index as its right operand, so "[" must follow a value.
                Expression subexpression = parse(tokens, start + 1, end - 1, false);
                insert(new ListIndexer(), state);
                insert(subexpression, state);
                return end + 1;
            }
            if (",".equals(token.value)) {
                // appending operand, so build ExpressionList of function arguments
                if (state.list == null) state.list = new ExpressionList();
                // The root is stored as it stands, which is null for an empty item such as the
                // middle one in "a,,b".
                state.list.addItem(state.root);
                state.root = null; // resume scanning for the next list item
                // The next list item starts out expecting a value. Since root is now null, that
                // value becomes the new root.
                state.expectation = 1;
                return start + 1;
            }
            if ("if".equalsIgnoreCase(token.value)) {
                Utils.assertTrue("if".equalsIgnoreCase(tokens.get(start).value));
                int thenPos = findMatchingKeyword(tokens, start + 1, "then");
                // Rejects a missing condition, as in "if then ...". The next check does the same
                // for a missing then clause.
                if (start + 1 >= thenPos) throw new IllegalArgumentException("Empty if expression");
                int elsePos = findMatchingKeyword(tokens, thenPos + 1, "else");
                // Each unparenthesised if nested in the then clause takes one else of its own.
                for (int pending = countIfKeywords(tokens, thenPos + 1, elsePos); pending > 0; ) {
                    int next = findMatchingKeyword(tokens, elsePos + 1, "else");
                    pending += countIfKeywords(tokens, elsePos + 1, next) - 1;
                    elsePos = next;
                }
                if (thenPos + 1 >= elsePos) throw new IllegalArgumentException("Empty then expression");
                Expression condition = parse(tokens, start + 1, thenPos - 1, false);
                Expression thenClause = parse(tokens, thenPos + 1, elsePos - 1, false);
                int endExpression = elsePos + 1;
                ParsingState elseState = new ParsingState();
                // The else clause has no closing keyword, so it ends at its first complete
                // operand. In "if c then 1 else 2 + 3" the else clause is 2, and "+ 3" applies to
                // the whole if expression.
                while (endExpression < tokens.size()) {
                    endExpression = parse(tokens, endExpression, elseState);
                    if (elseState.expectation == 2) {
                        break;
                    }
                }
                Expression elseClause = elseState.root;
                IfThenElse ifThenElse = new IfThenElse(condition, thenClause, elseClause);
                insert(ifThenElse, state);
                // Parsing continues after the else operand in the caller's state.
                return endExpression;
            }
        }

        /*
         * unquoted term type, operator, or boolean or numeric constant
         */
        Expression expression = null;
        String term = token.value;
        int termType = token.tokenType;
        // Type 1 is an unquoted term, 2 an operator, and 3 a quoted string literal.
        switch (termType) {
            case 1: {
                    // A number is tried before any keyword. A term that matches no keyword leaves
                    // expression null and is treated as a node path below.
                    com.britetix.android.forms.data.expressions.Number number = com.britetix.android.forms.data.expressions.Number.tryParse(term);
                    if (number != null) expression = new NumericConstant(number);
                    else if ("false".equalsIgnoreCase(term)) expression = new FalseConstant();
                    else if ("true".equalsIgnoreCase(term)) expression = new TrueConstant();
                    else if ("div".equalsIgnoreCase(term)) expression = new Divide();
                    else if ("mod".equalsIgnoreCase(term)) expression = new Modulus();
                    else if ("not".equalsIgnoreCase(term)) expression = new LogicalNot();
                    else if ("and".equalsIgnoreCase(term)) expression = new LogicalAnd();
                    else if ("or".equalsIgnoreCase(term)) expression = new LogicalOr();
                    else if ("xor".equalsIgnoreCase(term)) expression = new LogicalXor();
                    else if ("eq".equalsIgnoreCase(term)) expression = new EqualTo();
                    else if ("ne".equalsIgnoreCase(term)) expression = new NotEqualTo();
                    else if ("lt".equalsIgnoreCase(term)) expression = new LessThan();
                    else if ("le".equalsIgnoreCase(term)) expression = new LessThanOrEqualTo();
                    else if ("gt".equalsIgnoreCase(term)) expression = new GreaterThan();
                    else if ("ge".equalsIgnoreCase(term)) expression = new GreaterThanOrEqualTo();
                    else if ("max".equalsIgnoreCase(term)) expression = new Maximum();
                    else if ("min".equalsIgnoreCase(term)) expression = new Minimum();
                    else if ("ave".equalsIgnoreCase(term)) expression = new Average();
                    else if ("sum".equalsIgnoreCase(term)) expression = new Sum();
                    else if ("floor".equalsIgnoreCase(term)) expression = new Floor();
                    else if ("ceil".equalsIgnoreCase(term)) expression = new Ceil();
                    else if ("round".equalsIgnoreCase(term)) expression = new Round();
                    else if ("power".equalsIgnoreCase(term)) expression = new Power();
                    else if ("concat".equalsIgnoreCase(term)) expression = new Concat();
                    else if ("contains".equalsIgnoreCase(term)) expression = new Contains();
                    else if ("lowercase".equalsIgnoreCase(term)) expression = new Lowercase();
                    else if ("uppercase".equalsIgnoreCase(term)) expression = new Uppercase();
                    else if ("strlen".equalsIgnoreCase(term)) expression = new StringLength();
                    else if ("substring".equalsIgnoreCase(term)) expression = new Substring();
                    else if ("number".equalsIgnoreCase(term)) expression = new ToNumber();
                    else if ("hasvalue".equalsIgnoreCase(term)) expression = new HasValue();
                    else if ("now".equalsIgnoreCase(term)) expression = new CurrentDateTime();
                    else if ("addyears".equalsIgnoreCase(term)) expression = new AddYears();
                    else if ("addmonths".equalsIgnoreCase(term)) expression = new AddMonths();
                    else if ("adddays".equalsIgnoreCase(term)) expression = new AddDays();
                    else if ("addhours".equalsIgnoreCase(term)) expression = new AddHours();
                    else if ("addminutes".equalsIgnoreCase(term)) expression = new AddMinutes();
                    else if ("addseconds".equalsIgnoreCase(term)) expression = new AddSeconds();
                    else if ("datestr".equalsIgnoreCase(term)) expression = new DateString();
                    else if ("year".equalsIgnoreCase(term)) expression = new Year();
                    else if ("month".equalsIgnoreCase(term)) expression = new Month();
                    else if ("day".equalsIgnoreCase(term)) expression = new Day();
                    else if ("hour".equalsIgnoreCase(term)) expression = new Hour();
                    else if ("minute".equalsIgnoreCase(term)) expression = new Minute();
                    else if ("second".equalsIgnoreCase(term)) expression = new Second();
                    else if ("date".equalsIgnoreCase(term)) expression = new CreateDate();
                    else if ("datetime".equalsIgnoreCase(term)) expression = new CreateDateTime();
                    else if ("time".equalsIgnoreCase(term)) expression = new CreateTime();
                    else if ("dm_timestamp".equalsIgnoreCase(term)) expression = new Timestamp();
                    else if ("dm_geostamp".equalsIgnoreCase(term)) expression = new Geostamp();
                    else if ("dm_latitude".equalsIgnoreCase(term)) expression = new Latitude();
                    else if ("dm_longitude".equalsIgnoreCase(term)) expression = new Longitude();
                    else if ("dm_device_identifier".equalsIgnoreCase(term)) expression = new DeviceIdentifier();
                    else if ("lookup".equalsIgnoreCase(term)) expression = new Lookup();
                    else if ("count".equalsIgnoreCase(term)) expression = new Count();
                    break;
                }
            case 3: {
                    expression = new StringLiteral(term); // literal string
                    break;
                }
            case 2: {
                    if (term == null || term.length() == 0) {
                        throw new IllegalArgumentException("Empty operator");
                    }
                    if (term.length() == 1) {
                        switch (term.charAt(0)) {
                            case '+': expression = new Add(); break;
                            // When a value is expected, '-' is negation, as in "2 * -3". Otherwise
                            // the variant is picked from the value just before the operator, not
                            // from the whole left subtree.
                            case '-': expression = state.expectation == 1 ? new Negate() : state.lastInserted.isDateTime() ? new SubtractDateTime() : new Subtract(); break;
                            case '*': expression = new Multiply(); break;
                            case '<': expression = state.lastInserted.isDateTime() ? new LessThanDateTime() : new LessThan(); break;
                            case '>': expression = state.lastInserted.isDateTime() ? new GreaterThanDateTime() : new GreaterThan(); break;
                            case '=': expression = new EqualTo(); break;
                            // Matched closing braces are consumed with their group, so one that
                            // reaches this point has no opener.
                            case ']': throw new IllegalArgumentException("Mismatched closing brace");
                            case ')': throw new IllegalArgumentException("Mismatched closing brace");
                        }
                    }
                    // Only the two-character operators are still unresolved here.
                    if (expression == null) {
                        if (">=".equals(term)) {
                            expression = state.lastInserted.isDateTime() ? new GreaterThanOrEqualToDateTime() : new GreaterThanOrEqualTo();
                        }
                        else
                            if ("<=".equals(term)) {
                                expression = state.lastInserted.isDateTime() ? new LessThanOrEqualToDateTime() : new LessThanOrEqualTo();
                            }
                            else
                                if ("!=".equals(term)) {
                                    expression = new NotEqualTo();
                                }
                                else {
                                    throw new IllegalArgumentException("Operator '" + term + "' is not implemented or invalid");
                                }
                    }
                    break;
                }
            default: {
                    throw new IllegalStateException("Token with value '" + term + "'" + "has unrecognized type " + termType);
                }
        }
        /*
         * a term that is no keyword is either deferred or resolved as a path to a data model node
         */
        if (expression == null) {
            if (state.deferExpressionParsingInList) {
                // The raw term is kept with the start node and resolved later instead of now.
                DeferredExpressionNode deferredSource = new DeferredExpressionNode(term, startNode);
                expression = deferredSource;
            }
            else {
                // Any break out of this block leaves expression null and ends in the error below.
                resolve: {
                    if (term != null && term.length() != 0 && startNode != null) {
                        DataModelNode node;
                        int position = 0;
                        // An absolute path must begin with the root node's name. For example,
                        // "/form/a" resolves only if the root is named "form".
                        if (term.charAt(0) == '/') {
                            // an absolute path has to start with the name of the root node
                            if (term.length() == 1) break resolve;
                            // For "/form/a" this returns 6, so the name is substring(1, 5), which
                            // is "form".
                            position = advanceNodeTerm(term, 1);
                            if (position == -1) break resolve;
                            node = startNode.getRoot();
                            String name = term.substring(1, position - 1);
                            if (name == null || !name.equals(node.getNodeName())) break resolve;
                            if (position >= term.length()) {
                                expression = new NodeExpression(node);
                                break resolve;
                            }
                        }
                        else node = startNode;
                        // Each segment is resolved in turn: "." stays on the current node, ".."
                        // moves to the parent, and any other name looks up a child.
                        for (int previousPosition = position; ;) {
                            position = advanceNodeTerm(term, previousPosition);
                            if (position == -1) break;
                            String name = term.substring(previousPosition, position - 1);
                            if (name != null && name.length() != 0) {
                                if (!".".equals(name)) {
                                    if ("..".equals(name)) node = node.getParent();
                                    else {
                                        node = node.getChild(name);
                                    }
                                }
                            }
                            else node = null;
                            if (node == null) break;
                            // For "a/b" the first pass ends at 2, which is less than 3, so
                            // resolution continues. The second pass ends at 4, which is at least
                            // 3, so "b" is the target node.
                            if (position >= term.length()) {
                                expression = new NodeExpression(node);
                                break;
                            }
                            previousPosition = position;
                        }
                    }
                }
                if (expression == null) {
                    // A term that is not a keyword also fails here when there is no start node.
                    throw new IllegalArgumentException("Parsing term '" + term + "' is not implemented or the term is invalid");
                }
            }
        }
        // Every single token goes through insert, whose expectation checks reject misplaced values
        // and operators.
        insert(expression, state);

        /* one token has been consumed
         */
        return start + 1;
    }
}
