package g0;

/** kotlin.jvm.internal.Ref.ObjectRef under its shrunk name. */
public class k_2 extends app.support.PointHolder {
}
