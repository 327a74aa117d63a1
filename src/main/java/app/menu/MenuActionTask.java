package app.menu;

import com.cyvevel.rdpwatch.MainActivity;
import com.cyvevel.rdpwatch.androidremote.AndroidRemoteActivity;

/**
 * A bound method reference (receiver::name) as the shrinker left it, one class for every page
 * action; kind chooses the method.
 */
public final class MenuActionTask extends internal.Function0Impl implements f0.a_2 {
    public final int kind;

    public MenuActionTask(int arity, Object receiver, Class owner, String name, String signature, int flags, int unused, int kind) {
        super(arity, receiver, owner, name, signature, flags, unused);
        this.kind = kind;
    }

    @Override
    public final Object a() {
        switch (this.kind) {
            case 0:
                ((MainActivity) this.receiver).showRoleChoice();
                break;
            case 1:
                ((MainActivity) this.receiver).showHomePage();
                break;
            case 2:
            case 3:
                ((MainActivity) this.receiver).showConsentPage();
                break;
            case 13:
                ((AndroidRemoteActivity) this.receiver).actions();
                break;
            case 14:
                ((AndroidRemoteActivity) this.receiver).togglePan();
                break;
            default:
                throw new IllegalStateException("MenuActionTask kind " + this.kind);
        }
        return x.f_2.c;
    }
}
