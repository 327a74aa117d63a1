/*
 * Runs one step of the main screen's UI, chosen by an integer id fixed at construction. Each step
 * either starts an activity, shows a text page through MainActivity, saves a consent record, or
 * builds a new MenuAction with another id and passes it to runAfterLogin or checkAndRun. These
 * chains link the ids: 3 leads to 12, 7 to 13, 8 to 14, and any unmatched id to 11. Ids 3 and 12
 * share the activity's stopped flag: 3 sets it and 12 clears it, after working on the activity's
 * updater. Every path returns Unit.
 */
package app.menu;

import android.content.Intent;

import com.cyvevel.rdpwatch.MainActivity;
import com.cyvevel.rdpwatch.RdpActivity;
import com.cyvevel.rdpwatch.androidremote.AndroidRemoteActivity;
import com.cyvevel.rdpwatch.auth.AuthActivity;

import app.ui.UpdateChecker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.Charsets;

/**
 * One callback type whose behaviour depends on id. Each call to invoke() runs exactly one menu
 * action, and ids without their own case fall through to default.
 */
public final class MenuAction implements Function0 {
    /**
     * Selects the switch case in invoke(); final, so one instance always runs the same action.
     */
    public final int id;
    /**
     * The screen every action works on; chained actions are built on this same activity.
     */
    public final MainActivity activity;

    /**
     * Any int is accepted; an id with no case is not rejected here but runs the default branch
     * later.
     */
    public MenuAction(MainActivity mainActivity, int i) {
        this.id = i;
        this.activity = mainActivity;
    }

    /**
     * Dispatches on id and returns Unit.INSTANCE, since Function0 must return a value even when
     * there is none to give.
     */
    @Override
    public final Object invoke() {
        switch (this.id) {
            // Id 0 starts AuthActivity with a plain explicit intent that carries no extras.
            case 0:
                activity.startActivity(new Intent(activity, AuthActivity.class));
                break;
            case 1:
                // Id 1 passes a fixed title and a long fixed body to the static showHomeDetail;
                // cases 2, 4 and 5 use the same call with other fixed text.
                MainActivity.showHomeDetail(activity, "完整教程", "当前开放范围\n默认仅开放公网 RDP 远程桌面。受制于成本、网速、流畅度与画质体验等，暂时不开放安卓手机远程控制和用户电脑远程控制。功能开放状态以服务器云控为准；下方安卓教程供恢复开放后使用。\n\n1. 选择你的角色\n主页选择“我是控制端”或“我是被控端”。手表一般用作控制端；手机也可以安装同一应用作为被控端。双方登录本人统一账号，最多五台本人设备同时授权。\n\n2. 登录与授权\n账号页支持账号密码、注册、手机扫描二维码和已有系列应用的一键授权。首次联网校验版本、签名及登录状态，更新在登录通过后检测；可选更新可暂不安装。\n\n3. 连接 Windows\nWindows 需启用远程桌面并具备公网可达 IP/域名、端口和账号密码。在“公网 RDP 远程桌面”中填写自己的信息，端口常用 3389，用户名默认 administrator，域按需填写。默认不提供任何服务器或密码。首次 TLS 证书确认前请核对服务端指纹；不要接受不明变化。选择 NLA 或 TLS，自动模式也禁止明文传统 RDP。\n\n4. 控制 Windows\n单击左键，双击双击；长按右键；拖动模式可拖动窗口，指针模式可移动指针。双指缩放/平移，表冠/滚轮滚动。悬浮按钮打开键盘、组合键、触控模式和适合屏幕；长按切换指针模式，拖动可调整按钮位置。设置可调整远程分辨率与常亮。进入后台会释放 Windows 连接，返回后可使用已保存的加密配置重连。\n\n5. 准备安卓被控端\n在手机主动选择“我是被控端”，按顺序打开无障碍、允许通知，按需手动允许电池优化豁免/厂商自启动。点击“确认激活并共享屏幕”后接受系统录屏提示。这里只共享屏幕与操作，不采集音频。激活后本机会出现在同账号控制端的设备列表；12位纯数字连接码是备用入口，不要发送给陌生人。\n\n6. 连接安卓\n控制端选择“连接安卓”，在“本人已激活设备”中点选手机即可直接连接，无需输入连接码。列表支持自动与手动刷新；也可展开“使用数字连接码”，填写12位数字备用码。仅允许同账号本人设备；被控端激活后持续监听，手表上线后直接传输画面，无需逐次确认。单击/双击点击，长按长按，“远端滑动”模式下单指滑动操作手机；“平移画面”模式下单指移动观看范围，双指始终可以缩放和平移。控制球与Windows相同：点击打开操作菜单，长按切换触控模式，拖动调整位置。菜单可按宽度放大、适合屏幕、输入文字，安卓快捷操作提供返回、主页及最近任务。画面按双方屏幕自动适配，黑边区域不发送坐标。\n\n7. 流畅与安全\n优先使用稳定 Wi-Fi。安卓默认最长边1280像素、最高24帧，放大时请求最高1920像素；网络拥塞时降低清晰度，网络恢复后自动提升，使用硬件编解码并自适应码率。直连失败且未配置独立中继时会明确提示；重连需重新创建会话。视频不经过主站；跨网可使用配置好的独立 TURN 服务器。\n\n8. 随时停止\n被控端可在应用中或通知栏点“停止共享”。录屏撤销、无障碍关闭、账号失效、云控拒绝、连接到期或长时间失联会停止会话。不要为了保活关闭系统安全防护。\n\n9. 购买与帮助\n没有公网 Windows 电脑，或需要安卓高性能云手机、高性能云电脑，可加入 QQ 群 123456789 联系群主购买。开发者：示例开发者。主页可随时重新查看教程、隐私政策、用户协议和更新。\n");
                break;
            case 2:
                MainActivity.showHomeDetail(activity, "购买与联系", "没有公网 IP Windows 电脑，或需要安卓高性能云手机、高性能云电脑，可加入 QQ 交流群 123456789 联系群主购买。\n开发者：示例开发者\n邮箱：support@remote-app.example");
                break;
            case 3:
                // stopped is set before the follow-up is queued, and only id 12 resets it to
                // false, so it stays true until that follow-up actually runs.
                activity.stopped = true;
                // Id 12 is not run here; it is handed to runAfterLogin, which decides when to call
                // it.
                activity.runAfterLogin(new MenuAction(activity, 12));
                break;
            case 4:
                // Same title and body as id 15, but shown through showHomeDetail with no task
                // argument.
                MainActivity.showHomeDetail(activity, "隐私政策", "远程桌面LINK 隐私政策\n版本：2026年10月6日\n开发者：示例开发者；联系邮箱：support@remote-app.example；交流群：123456789。\n\n一、功能与必要信息\n本应用用于连接你有权使用的 Windows 远程桌面或经持有人明确同意的安卓设备。首次同意之前，不联网登录、不申请录屏或无障碍、不启动远程连接。统一账号服务处理账号标识、应用版本、发布签名指纹、随机安装标识、设备型号、登录 IP 和登录时间，用于登录、版本与签名云控、风控及故障定位。账号密码仅通过 HTTPS 发送，登录令牌在本机由 Android Keystore/AES-GCM 加密保存。\n\n二、远程内容\nWindows 端点与域由你填写；密码仅在主动选择保存时通过本机 Keystore 加密保存。主站不获取 Windows 密码、桌面图像或剪贴板内容。Windows TLS 证书首次连接需由你核对，证书变化需再次确认；使用 NLA/TLS。\n安卓画面经系统 MediaProjection 授权后通过 WebRTC DTLS-SRTP 传输，操作经加密 DataChannel 传输。主站只转发有限的 SDP/ICE 连接信息和会话状态；连接双方会获知网络地址。配置独立 TURN 中继时会传输加密媒体，不在主站中转视频。连接码属于敏感信息，只提供给本人可信控制端。内置 Cloudflare STUN（stun.cloudflare.com）帮助发现公网网络地址，其可获知连接源IP，不传输屏幕内容；你配置的独立 TURN 服务商会处理加密媒体和网络地址。\n\n三、权限与停止\n被控端每次激活均需你主动操作并接受系统录屏授权，可能展示通知、密码输入等敏感画面，请提前关闭。无障碍仅用于本次授权会话的点击、滑动、返回、主页和输入；不采集或上传界面节点。通知权限用于展示持续共享状态与停止按钮；前台服务、屏幕常亮和可选电池优化设置用于会话保活，不保证厂商限制下永久后台运行。不申请麦克风、通讯录、定位或照片权限。随时通过通知或应用按钮停止；关闭无障碍后停止接收操作，录屏授权撤销时立即停止。\n\n四、保存、共享与删除\n服务器不录制或保存远程画面、音频、输入文本、密码和剪贴板内容。本机键盘草稿以Keystore/AES-GCM加密保存，Windows连接密码和草稿仅在选择保存密码时保留，可在本机清除。SDP/ICE 信令仅为连接协商暂存，连接结束立即删除，失联后十分钟到期清理。连接会话、设备、耗时、客户端上报的字节数、帧率、丢包率和失败原因用于统计，保留三十天；统计不视为运营商计费流量。基础账号与安全事件按统一账号政策保存。未委托广告或行为分析 SDK。内置 FreeRDP、WebRTC、ZXing、AndroidX 在本机提供协议、视频、二维码和界面能力，不自行收集营销信息。依法必须披露时仅提供必要信息。\n你可清除本机密码和草稿、退出账号、删除账号或联系我们删除远控记录。账号删除入口：https://www.remote-app.example/app/profile.php 。隐私政策：https://www.remote-app.example/app/desktop-link/privacy.php 。政策变更需重新同意。未成年人需在监护人同意和指导下使用。\n");
                break;
            case 5:
                MainActivity.showHomeDetail(activity, "用户协议", "远程桌面LINK 用户协议\n仅控制本人或已明确授权的设备；禁止偷拍、监听、非法访问、绕过安全授权和共享账号。开启被控模式意味着在当前会话中向获准控制端共享屏幕并接受操作。激活后，同账号本人控制端可直接反复连接，直至你停止激活。主站管理台只能查看连接元数据，不能查看屏幕或代替持有人授权。\nWindows 使用者需自行准备可达的 RDP 服务和合法系统许可，核对 TLS 证书。软件不会替你开放公网端口或关闭防火墙。连接速度受网络、设备编码解码能力和系统限制影响；控制端断线后可重新连接；被控端保持你已授权的激活状态。系统撤销录屏、结束服务或重启后需再次激活。\n应用介绍不代表云手机或云电脑已购买。需要公网 Windows 电脑、安卓高性能云手机或高性能云电脑，可加入交流群 123456789 联系群主咨询购买，购买前确认价格、配置、期限和售后。\n");
                break;
            case 6:
                // NOTICE.md first, then the bundled license files in name order
                try {
                    // list can return null, so the next check turns null into an empty array. With
                    // no entries the joined string is empty and the page ends with two bare
                    // newlines.
                    String[] names = activity.getAssets().list("licenses");
                    if (names == null) {
                        names = new String[0];
                    }
                    if (names.length != 0) {
                        // The array is copied and then sorted, so unordered names such as ["b",
                        // "a"] become ["a", "b"] before joining.
                        names = Arrays.copyOf(names, names.length);
                        if (names.length > 1) {
                            Arrays.sort(names);
                        }
                    }
                    String licenses
 = CollectionsKt.joinToString(ArraysKt.asList(names), "\n\n", "", "", -1, "...", new MainCallback(activity, 1));
                    // NOTICE.md has to exist in assets. If it does not, open throws an IOException
                    // and no page is shown.
                    InputStream inputStreamOpen = activity.getAssets().open("NOTICE.md");
                    Charset charset = Charsets.UTF_8;
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStreamOpen, charset);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);
                    String allText;
                    try {
                        // readText reads the whole stream into memory in one call.
                        allText = TextStreamsKt.readText(bufferedReader);
                    } catch (Throwable e) {
                        // On a read failure the reader is closed first and any close error is
                        // attached to e, so the read error is the one that propagates.
                        CloseableKt.closeFinally(bufferedReader, e);
                        throw e;
                    }
                    // Closing the BufferedReader also closes the reader and asset stream it wraps.
                    bufferedReader.close();
                    // The notice text comes first and the license list after it, separated by one
                    // blank line.
                    MainActivity.showHomeDetail(activity, "开源许可", allText + "\n\n" + licenses
);
                } catch (IOException e) {
                    // Failures from list, open or read escape unchecked, because invoke() declares
                    // no checked exceptions.
                    throw sneakyThrow(e);
                }
                break;
            case 7:
                // Id 13, which opens RdpActivity, is given to checkAndRun together with PUBLIC_RDP
                // rather than started directly.
                activity.checkAndRun(ClientType.PUBLIC_RDP, new MenuAction(activity, 13));
                break;
            case 8:
                // Like id 7, but with ANDROID_REMOTE and follow-up 14. That follow-up starts
                // AndroidRemoteActivity without the host extra.
                activity.checkAndRun(ClientType.ANDROID_REMOTE, new MenuAction(activity, 14));
                break;
            case 9:
                RemoteFeaturePolicy remoteFeaturePolicy = FeatureGate.gate;
                // The page appears only when checkEnabled returns true for USER_PC_REMOTE. When it
                // is false this case does nothing more.
                if (FeatureGate.checkEnabled(activity, ClientType.USER_PC_REMOTE, false)) {
                    // The MenuActionTask is built with the controller name and descriptor and
                    // passed as showDetailPage's third argument.
                    activity.showDetailPage("用户电脑远控", "用户电脑远控尚未接入。当前请使用公网 RDP 远程桌面。", new MenuActionTask(0, activity, MainActivity.class, "controller", "controller()V", 0, 0, 0));
                }
                break;
            case 10:
                activity.showHomePage();
                break;
            case 11:
                // Reached through the default branch. It differs from id 14 only by the boolean
                // "host" extra set to true.
                activity.startActivity(new Intent(activity, AndroidRemoteActivity.class).putExtra("host", true));
                break;
            case 12:
                // setVisible(true) runs before the visible check, so that check only fails if
                // setVisible leaves visible false.
                activity.updater.setVisible(true);
                UpdateChecker updateChecker = activity.updater;
                if (updateChecker.visible) {
                    // While a check is already running, no second check starts; the request is
                    // only recorded in pendingToast.
                    if (updateChecker.checking) {
                        updateChecker.pendingToast = true;
                    } else {
                        updateChecker.checkUpdate(true);
                    }
                }
                // Clears the flag set by id 3. It is cleared even when no check was started.
                activity.stopped = false;
                break;
            case 13:
                activity.startActivity(new Intent(activity, RdpActivity.class));
                break;
            case 14:
                activity.startActivity(new Intent(activity, AndroidRemoteActivity.class));
                break;
            case 15:
                // Same text as id 4, but shown with showDetailPage and a MenuActionTask built with
                // the showConsent name and final argument 2. Id 16 uses 3 instead.
                activity.showDetailPage("隐私政策", "远程桌面LINK 隐私政策\n版本：2026年10月6日\n开发者：示例开发者；联系邮箱：support@remote-app.example；交流群：123456789。\n\n一、功能与必要信息\n本应用用于连接你有权使用的 Windows 远程桌面或经持有人明确同意的安卓设备。首次同意之前，不联网登录、不申请录屏或无障碍、不启动远程连接。统一账号服务处理账号标识、应用版本、发布签名指纹、随机安装标识、设备型号、登录 IP 和登录时间，用于登录、版本与签名云控、风控及故障定位。账号密码仅通过 HTTPS 发送，登录令牌在本机由 Android Keystore/AES-GCM 加密保存。\n\n二、远程内容\nWindows 端点与域由你填写；密码仅在主动选择保存时通过本机 Keystore 加密保存。主站不获取 Windows 密码、桌面图像或剪贴板内容。Windows TLS 证书首次连接需由你核对，证书变化需再次确认；使用 NLA/TLS。\n安卓画面经系统 MediaProjection 授权后通过 WebRTC DTLS-SRTP 传输，操作经加密 DataChannel 传输。主站只转发有限的 SDP/ICE 连接信息和会话状态；连接双方会获知网络地址。配置独立 TURN 中继时会传输加密媒体，不在主站中转视频。连接码属于敏感信息，只提供给本人可信控制端。内置 Cloudflare STUN（stun.cloudflare.com）帮助发现公网网络地址，其可获知连接源IP，不传输屏幕内容；你配置的独立 TURN 服务商会处理加密媒体和网络地址。\n\n三、权限与停止\n被控端每次激活均需你主动操作并接受系统录屏授权，可能展示通知、密码输入等敏感画面，请提前关闭。无障碍仅用于本次授权会话的点击、滑动、返回、主页和输入；不采集或上传界面节点。通知权限用于展示持续共享状态与停止按钮；前台服务、屏幕常亮和可选电池优化设置用于会话保活，不保证厂商限制下永久后台运行。不申请麦克风、通讯录、定位或照片权限。随时通过通知或应用按钮停止；关闭无障碍后停止接收操作，录屏授权撤销时立即停止。\n\n四、保存、共享与删除\n服务器不录制或保存远程画面、音频、输入文本、密码和剪贴板内容。本机键盘草稿以Keystore/AES-GCM加密保存，Windows连接密码和草稿仅在选择保存密码时保留，可在本机清除。SDP/ICE 信令仅为连接协商暂存，连接结束立即删除，失联后十分钟到期清理。连接会话、设备、耗时、客户端上报的字节数、帧率、丢包率和失败原因用于统计，保留三十天；统计不视为运营商计费流量。基础账号与安全事件按统一账号政策保存。未委托广告或行为分析 SDK。内置 FreeRDP、WebRTC、ZXing、AndroidX 在本机提供协议、视频、二维码和界面能力，不自行收集营销信息。依法必须披露时仅提供必要信息。\n你可清除本机密码和草稿、退出账号、删除账号或联系我们删除远控记录。账号删除入口：https://www.remote-app.example/app/profile.php 。隐私政策：https://www.remote-app.example/app/desktop-link/privacy.php 。政策变更需重新同意。未成年人需在监护人同意和指导下使用。\n", new MenuActionTask(0, activity, MainActivity.class, "showConsent", "showConsent()V", 0, 0, 2));
                break;
            case 16:
                activity.showDetailPage("用户协议", "远程桌面LINK 用户协议\n仅控制本人或已明确授权的设备；禁止偷拍、监听、非法访问、绕过安全授权和共享账号。开启被控模式意味着在当前会话中向获准控制端共享屏幕并接受操作。激活后，同账号本人控制端可直接反复连接，直至你停止激活。主站管理台只能查看连接元数据，不能查看屏幕或代替持有人授权。\nWindows 使用者需自行准备可达的 RDP 服务和合法系统许可，核对 TLS 证书。软件不会替你开放公网端口或关闭防火墙。连接速度受网络、设备编码解码能力和系统限制影响；控制端断线后可重新连接；被控端保持你已授权的激活状态。系统撤销录屏、结束服务或重启后需再次激活。\n应用介绍不代表云手机或云电脑已购买。需要公网 Windows 电脑、安卓高性能云手机或高性能云电脑，可加入交流群 123456789 联系群主咨询购买，购买前确认价格、配置、期限和售后。\n", new MenuActionTask(0, activity, MainActivity.class, "showConsent", "showConsent()V", 0, 0, 3));
                break;
            case 17:
                // Mode 0 is Context.MODE_PRIVATE. apply() saves in the background, so the steps
                // below run without waiting for the write.
                activity.getSharedPreferences("store_consent", 0).edit().putString("policy", "2026-10-06").apply();
                // The home page is shown first, then the tutorial dialog, and then refreshTask
                // runs on the caller's thread.
                activity.showHomePage();
                activity.showTutorialDialog();
                activity.refreshTask.run();
                break;
            case 18:
                // Id 18 ends the activity that owns this callback.
                this.activity.finish();
                break;
            case 19:
                activity.showRoleChoice();
                break;
            default:
                // Any id outside 0 to 19, including negatives, routes to id 11 through checkAndRun
                // with ANDROID_REMOTE.
                activity.checkAndRun(ClientType.ANDROID_REMOTE, new MenuAction(activity, 11));
                break;
        }
        return Unit.INSTANCE;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred at the call site, and the cast is unchecked, so the original exception is
        // thrown unchanged. The RuntimeException return type only exists so callers can write
        // throw and keep the compiler's flow analysis happy.
        throw (T) thrown;
    }
}
