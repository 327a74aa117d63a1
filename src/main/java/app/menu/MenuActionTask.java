package app.menu;

import com.cyvevel.rdpwatch.MainActivity;
import com.cyvevel.rdpwatch.RdpActivity;
import com.cyvevel.rdpwatch.androidremote.AndroidRemoteActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * A bound method reference (receiver::name) as the shrinker left it, one class for every page
 * action; kind chooses the method.
 */
public final class MenuActionTask extends FunctionReferenceImpl implements Function0 {
    public final int kind;

    public MenuActionTask(int arity, Object receiver, Class owner, String name, String signature, int flags, int unused, int kind) {
        super(arity, receiver, owner, name, signature, flags);
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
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
            case 4:
                ((RdpActivity) this.receiver).showSettings();
                break;
            case 5:
                ((RdpActivity) this.receiver).actions();
                break;
            case 6:
                ((RdpActivity) this.receiver).toggleTouchMode();
                break;
            case 7:
                ((RdpActivity) this.receiver).showShortcuts();
                break;
            case 8:
                ((RdpActivity) this.receiver).openKeyboard();
                break;
            case 9:
                ((RdpActivity) this.receiver).fitToScreen();
                break;
            case 12:
                ((RdpActivity) this.receiver).resetToConnection();
                break;
            case 15:
                return ((RdpActivity) this.receiver).touchModeLabel();
            case 13:
                ((AndroidRemoteActivity) this.receiver).actions();
                break;
            case 14:
                ((AndroidRemoteActivity) this.receiver).togglePan();
                break;
            case 16:
                ((AndroidRemoteActivity) this.receiver).showTextInput();
                break;
            default:
                throw new IllegalStateException("MenuActionTask kind " + this.kind);
        }
        return Unit.INSTANCE;
    }
}
