package h;

/** kotlin.NoWhenBranchMatchedException under its shrunk name. */
public class b_2 extends kotlin.NoWhenBranchMatchedException {
}
