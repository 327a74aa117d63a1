/*
 * Holds the settings for one remote desktop connection, checks them with validate before use, and
 * lets the password buffer be zeroed in place when RdpSession closes. Every field is final, but
 * the password array stays mutable, so wipePassword changes what every holder of this profile
 * sees. equals and hashCode cover all nine fields, and toString masks the password.
 */
package app.model;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ConnectionProfile {
	public final String host;
	public final int port;
	public final String username;
	public final String domain;
	/**
	 * Kept as a char array so wipePassword can overwrite it; an empty array means
	 * RdpSession.buildArguments adds no password argument.
	 */
	public final char[] password;
	public final ConnectionProtocol securityMode;
	public final RenderMode renderMode;
	public final int desktopWidth;
	public final int desktopHeight;

	public ConnectionProfile(String host, int port, String username, String domain, char[] password, ConnectionProtocol securityMode, RenderMode renderMode, int desktopWidth, int desktopHeight) {
		Intrinsics.checkNotNullParameter(host, "host");
		Intrinsics.checkNotNullParameter(username, "username");
		Intrinsics.checkNotNullParameter(domain, "domain");
		Intrinsics.checkNotNullParameter(securityMode, "securityMode");
		Intrinsics.checkNotNullParameter(renderMode, "renderMode");
		this.host = host;
		this.port = port;
		this.username = username;
		this.domain = domain;
		this.password = password;
		this.securityMode = securityMode;
		this.renderMode = renderMode;
		this.desktopWidth = desktopWidth;
		this.desktopHeight = desktopHeight;
	}

	/**
	 * Sets every char in the whole array to zero, so later readers see a buffer of zero chars with
	 * its original length, not an empty array.
	 */
	public final void wipePassword() {
		char[] password = this.password;
		Arrays.fill(password, 0, password.length, (char) 0);
	}

	/**
	 * Returns null when the profile is usable, otherwise the message of the first failed check,
	 * tested in this order: security mode, blank host, bad host characters, port, blank username,
	 * then resolution. A blank host with port 0 reports the host message, because the port is
	 * checked later.
	 */
	public final String validate() {
		if (securityMode == ConnectionProtocol.RDP) {
			return "发布版不允许传统明文 RDP，请使用 NLA 或 TLS";
		}
		String host = this.host;
		if (StringsKt.isBlank(host)) {
			return "请输入 IP 或域名";
		}
		for (int i = 0; i < host.length(); i++) {
			char charAt = host.charAt(i);
			// Any whitespace, space character or slash in either direction rejects the host.
			if (Character.isWhitespace(charAt) || Character.isSpaceChar(charAt) || charAt == '/' || charAt == '\\') {
				return "IP 或域名格式不正确";
			}
		}
		// Accepts 1 through 65535; port 0 or 65536 falls through to the port message at the end.
		if (1 <= port && port < 65536) {
			if (StringsKt.isBlank(username)) {
				return "请输入用户名";
			}
			int width = desktopWidth;
			// Width must be 320 to 8192 and height 240 to 8192 inclusive; 8192 passes and 8193
			// fails, and either failure gives the same resolution message.
			if (320 <= width && width < 8193) {
				int height = desktopHeight;
				if (240 <= height && height < 8193) {
					return null;
				}
			}
			return "远程分辨率不在支持范围";
		}
		return "端口必须在 1 到 65535 之间";
	}

	@Override
	public final boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof ConnectionProfile)) {
			return false;
		}
		ConnectionProfile connectionProfile = (ConnectionProfile) other;
		if (!Intrinsics.areEqual(host, connectionProfile.host)) {
			return false;
		}
		if (port != connectionProfile.port) {
			return false;
		}
		if (!Intrinsics.areEqual(username, connectionProfile.username)) {
			return false;
		}
		if (!Intrinsics.areEqual(domain, connectionProfile.domain)) {
			return false;
		}
		if (!Intrinsics.areEqual(password, connectionProfile.password)) {
			return false;
		}
		if (securityMode != connectionProfile.securityMode) {
			return false;
		}
		if (renderMode != connectionProfile.renderMode) {
			return false;
		}
		if (desktopWidth != connectionProfile.desktopWidth) {
			return false;
		}
		return desktopHeight == connectionProfile.desktopHeight;
	}

	@Override
	public final int hashCode() {
		// Folds the fields in declaration order with a multiplier of 31, hashing the password by
		// content.
		int hashCode = host.hashCode() * 31;
		Integer boxedPort = port;
		return Integer.hashCode(desktopHeight) + ((Integer.hashCode(desktopWidth) + ((renderMode.hashCode() + ((securityMode.hashCode() + ((Arrays.hashCode(password) + ((domain.hashCode() + ((username.hashCode() + ((boxedPort.hashCode() + hashCode) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
	}

	@Override
	public final String toString() {
		// The password never goes into the text, only a mask.
		String passwordText = "***";
		StringBuilder sb = new StringBuilder("ConnectionProfile(host=");
		sb.append(host);
		sb.append(", port=");
		sb.append(port);
		sb.append(", username=");
		sb.append(username);
		sb.append(", domain=");
		sb.append(domain);
		sb.append(", password=");
		sb.append(passwordText);
		sb.append(", securityMode=");
		sb.append(securityMode);
		sb.append(", renderMode=");
		sb.append(renderMode);
		sb.append(", desktopWidth=");
		sb.append(desktopWidth);
		sb.append(", desktopHeight=");
		sb.append(desktopHeight);
		sb.append(")");
		return sb.toString();
	}
}
