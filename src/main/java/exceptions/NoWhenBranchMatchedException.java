package exceptions;

/** kotlin.NoWhenBranchMatchedException under another package. */
public class NoWhenBranchMatchedException extends kotlin.NoWhenBranchMatchedException {
}
