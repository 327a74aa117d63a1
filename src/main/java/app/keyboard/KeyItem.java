package app.keyboard;

/** A key of the catalogue: its label and virtual-key code. */
public final class KeyItem extends KeyOption {
    public KeyItem(String label, int code) {
        super(label, code);
    }
}
