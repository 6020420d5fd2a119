// Stand-in for jonathanfinerty.once.Amount (not served): how many times a tag must have been marked done.
package jonathanfinerty.once;

public final class Amount {

    private final int count;

    private Amount(int count) {
        this.count = count;
    }

    public static Amount exactly(int count) {
        return new Amount(count);
    }

    boolean matches(int doneCount) {
        return doneCount == count;
    }
}
