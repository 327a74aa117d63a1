package x;

/** kotlin.SynchronizedLazyImpl under its shrunk name: the value is computed once, on first use. */
public final class e_2 implements a_2 {
    private kotlin.jvm.functions.Function0 initializer;
    private Object value;

    public e_2(kotlin.jvm.functions.Function0 initializer) {
        this.initializer = initializer;
    }

    @Override
    public synchronized Object a() {
        if (this.initializer != null) {
            this.value = this.initializer.invoke();
            this.initializer = null;
        }
        return this.value;
    }
}
