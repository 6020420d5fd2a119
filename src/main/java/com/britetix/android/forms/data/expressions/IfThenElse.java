/*
 * Chooses between two expressions at evaluation time using a boolean condition, and forwards each
 * value request to whichever branch is chosen. effectiveExpr makes the choice afresh on every
 * call, so the result follows changes in the condition's inputs. Type checks require both branches
 * to share a type. validate checks that the condition is boolean and that all three parts are
 * non-null.
 */
package com.britetix.android.forms.data.expressions;

/**
 * In-line if-then-else conditional.
 */
public final class IfThenElse extends Expression {

    public Expression ifExpr, thenExpr, elseExpr;

    public IfThenElse(Expression ifExpr, Expression thenExpr, Expression elseExpr) {
        this.ifExpr = ifExpr;
        this.thenExpr = thenExpr;
        this.elseExpr = elseExpr;
    }

    @Override
    public BooleanValue asBoolean() {
        return effectiveExpr().asBoolean();
    }

    @Override
    public DateTimeValue asDateTime() {
        return effectiveExpr().asDateTime();
    }

    @Override
    public NumericValue asNumeric() {
        return effectiveExpr().asNumeric();
    }

    public final Expression effectiveExpr() {
        // A condition with no value selects the else branch, just as false does; e.g. an
        // unanswered condition yields elseExpr.
        return (ifExpr.hasValue() && ifExpr.asBoolean().getBooleanValue()) ? thenExpr : elseExpr;
    }

    @Override
    public String getValue() { return effectiveExpr().getValue(); }

    @Override
    public boolean hasValue() {
        return effectiveExpr().hasValue();
    }

    @Override
    public boolean isBoolean() {
        // Both branches must agree, since either may be chosen at run time.
        return thenExpr.isBoolean() && elseExpr.isBoolean();
    }

    @Override
    public boolean isDateTime() {
        return thenExpr.isDateTime() && elseExpr.isDateTime();
    }

    @Override
    public boolean isNumeric() {
        return thenExpr.isNumeric() && elseExpr.isNumeric();
    }

    @Override
    public void substituteNode(DataModelNode oldNode, DataModelNode newNode) {
        ifExpr.substituteNode(oldNode, newNode);
        thenExpr.substituteNode(oldNode, newNode);
        elseExpr.substituteNode(oldNode, newNode);
    }

    @Override
    public void validate() {
        // Checked before the branches, so a non-boolean condition fails first.
        if (ifExpr == null || !ifExpr.isBoolean()) {
            throw new IllegalStateException("if expression must be non-null boolean");
        }
        ifExpr.validate();

        if (thenExpr == null) { throw new IllegalStateException("then expression cannot be null"); }
        thenExpr.validate();

        if (elseExpr == null) { throw new IllegalStateException("else expression cannot be null"); }
        elseExpr.validate();
    }
}
