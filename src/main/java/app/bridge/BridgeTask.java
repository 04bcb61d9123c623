/*
 * Runnable that carries a bridge, reply proxy and payload and, when run, hands all three to one of
 * three static NativeBridge delivery methods chosen by kind.
 */
package app.bridge;

import androidx.webkit.JavaScriptReplyProxy;

import art.chugao.app.bridge.NativeBridge;

public final class BridgeTask implements Runnable {
    public final int kind;

    public final NativeBridge bridge;

    public final JavaScriptReplyProxy replyProxy;
    public final String payload;
    public BridgeTask(NativeBridge bridge, JavaScriptReplyProxy replyProxy, String payload,int kind) {
		this.kind=kind;
        this.bridge = bridge;
        this.replyProxy = replyProxy;
        this.payload = payload;
    }

    @Override
    public void run() {
		// Kind 0 selects deliverReply and kind 1 selects deliverResult; every other value,
		// including negatives, falls to deliverMessage.
		switch (kind) {
			case 0:{
				 NativeBridge.deliverReply(bridge, replyProxy, payload);
				 break;
			}
			case 1:{
				NativeBridge.deliverResult(bridge, replyProxy, payload);
			}break;
			default:{
				NativeBridge.deliverMessage(bridge, replyProxy, payload);
			}break;
		}


    }
    
}
