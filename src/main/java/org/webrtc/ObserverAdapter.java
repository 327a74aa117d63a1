/*
 * Kotlin one-argument callbacks selected by kind: most kinds only null-check or accept their
 * argument and return Unit, kind 2 formats a byte as hex, and kind 0 or any unlisted kind turns a
 * virtual-key code into a display label.
 */
package org.webrtc;

import app.result.Result;
import app.update.verify.UpdateHelper;

import java.util.List;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.Locale;

import app.keyboard.KeyCatalog;
import app.keyboard.KeyOption;

import kotlin.Unit;

/**
 * Several callbacks share this class and are chosen by kind.
 */
public final class ObserverAdapter
implements Function1 {
    public final int kind;

    public ObserverAdapter(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object object) {
        switch (this.kind) {
            case 6: {
                Intrinsics.checkNotNullParameter((SessionDescription)object, "it");
                return Unit.INSTANCE;
            }
            case 5: {
                Intrinsics.checkNotNullParameter((SessionDescription)object, "it");
                return Unit.INSTANCE;
            }
            case 4: {
                Result result = (Result)object;
                return Unit.INSTANCE;
            }
            case 3: {
                VideoTrack track = (VideoTrack)object;
                Intrinsics.checkNotNullParameter(track, "it");
                return Unit.INSTANCE;
            }
            case 2: {
                // Two lowercase hex digits; negative bytes are shown unsigned, so 10 gives 0a and
                // -1 gives ff.
                return String.format("%02x", (byte)object);
            }
            case 1: {
                Result result = (Result)object;
                return Unit.INSTANCE;
            }
            default: 
        }
        // A null argument fails on unboxing here.
        int vk = (Integer)object;
        // Look up the display label of the virtual key
        List keys
 = KeyCatalog.combinedKeys;
        int size = keys
.size();
        int index = 0;
        Object keyOption;
        // Linear scan; the first entry with a matching virtualKey wins, and reaching the end
        // leaves keyOption null.
        do {
            if (index >= size) {
                keyOption = null;
                break;
            }
            keyOption = keys
.get(index);
            ++index;
        } while (((KeyOption)keyOption).virtualKey != vk);
        KeyOption option = (KeyOption)keyOption;
        String label;
        // Without a matching entry or label, the code falls back to uppercase hex: 27 becomes VK
        // 0x1B.
        if (option != null && (label = option.label) != null) {
            return label;
        }
        UpdateHelper.checkRadix(16);
        String hex = Integer.toString(vk, 16);
        Intrinsics.checkNotNullExpressionValue(hex, "toString(...)");
        String upper = hex.toUpperCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(upper, "toUpperCase(...)");
        return "VK 0x".concat(upper);
    }
}
