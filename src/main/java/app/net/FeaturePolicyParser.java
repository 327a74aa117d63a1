package app.net;

import java.util.LinkedHashMap;

import org.json.JSONObject;

import app.menu.ClientType;
import app.menu.RemoteFeaturePolicy;
import app.menu.RemoteFeatureRule;

/**
 * Reads the server's feature_policy, {"public_rdp": {"enabled": true, "message": ""}, ...}. A
 * missing policy or type keeps the default: only public RDP is open.
 */
public final class FeaturePolicyParser {
    private FeaturePolicyParser() {
    }

    public static RemoteFeaturePolicy parse(JSONObject policy) {
        LinkedHashMap rules = new LinkedHashMap();
        for (ClientType type : ClientType.values()) {
            boolean enabled = type == ClientType.PUBLIC_RDP;
            String message = defaultMessage(type);
            JSONObject rule = policy == null ? null : policy.optJSONObject(type.name().toLowerCase(java.util.Locale.ROOT));
            if (rule != null) {
                enabled = rule.optBoolean("enabled", enabled);
                String given = rule.optString("message", "");
                if (!given.isEmpty()) {
                    message = given;
                }
            }
            rules.put(type, new RemoteFeatureRule(message, enabled));
        }
        return new RemoteFeaturePolicy(rules);
    }

    private static String defaultMessage(ClientType type) {
        switch (type) {
            case ANDROID_REMOTE:
                return "安卓手机远控暂未开放";
            case USER_PC_REMOTE:
                return "用户电脑远控暂未开放";
            default:
                return "公网 RDP 远程桌面暂未开放";
        }
    }
}
