/*
 * Coroutine block that asks BrowserLauncher to open a URL for the host activity. invoke copies the
 * block via create with the same bridge and URL and runs invokeSuspend once. invokeSuspend casts
 * the bridge's host to MainActivity and returns whatever openCustomTab returns.
 */
package app.bridge;

import art.chugao.app.MainActivity;
import art.chugao.app.bridge.NativeBridge;

import app.webview.BrowserLauncher;
import continuations.Continuation;
import coroutines.SuspendBlock;
import functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import runtime.Stdlib;
import kotlin.Unit;
import k1.CoroutineScope;

public final class OpenUrlAction extends SuspendBlock implements Function2 {
    public final NativeBridge bridge;
    public final String url;

    public OpenUrlAction(NativeBridge nativeBridge, String str, Continuation continuation) {
        super(2, continuation);
        this.bridge = nativeBridge;
        this.url = str;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        return ((OpenUrlAction) create((Continuation) obj2, coroutineScope)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Continuation continuation, Object obj) {
        return new OpenUrlAction(this.bridge, this.url, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Stdlib.throwOnFailure(obj);
        MainActivity activity = (MainActivity) this.bridge.host;
        // Calling getClass makes a null host fail with NullPointerException here, before the URL
        // is checked.
        activity.getClass();
        String url = this.url;
        Intrinsics.checkNotNullParameter(url, "url");
        return BrowserLauncher.INSTANCE.openCustomTab(activity, url);
    }
}
