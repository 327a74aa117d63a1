package app.call;

import com.cyvevel.rdpwatch.androidremote.RemoteHostService;

/** The screen capture permission ended: sharing stops, on the service's thread. */
public final class ViewToggleTask {
    public final RemoteHostService service;

    public ViewToggleTask(RemoteHostService service) {
        this.service = service;
    }

    public final void call() {
        this.service.handler.post(new HostTask(this.service, "录屏授权已结束，已停止共享", 0));
    }
}
