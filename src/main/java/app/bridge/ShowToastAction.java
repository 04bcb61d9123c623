/*
 * Coroutine block that shows a short toast with the ad_cache_failed string resource on the host's
 * activity. invoke copies the block via create with the same host, runs invokeSuspend once and
 * returns Unit whatever that produced.
 */
package app.bridge;

import android.widget.Toast;

import art.chugao.app.MainActivity;
import art.chugao.app.R;
import continuations.Continuation;
import coroutines.SuspendBlock;
import functions.Function2;
import runtime.Stdlib;
import kotlin.Unit;
import k1.CoroutineScope;
import host.BridgeHost;

public final class ShowToastAction extends SuspendBlock implements Function2 {
	public final BridgeHost host;
	public ShowToastAction(BridgeHost host, Continuation continuation) {
		super(2, continuation);
		this.host = host;
	}

	@Override
	public final Object invoke(Object obj, Object obj2) {
		CoroutineScope coroutineScope = (CoroutineScope) obj;
		ShowToastAction showToastAction = (ShowToastAction) create((Continuation) obj2, coroutineScope);
		Unit unit = Unit.INSTANCE;
		showToastAction.invokeSuspend(unit);
		return unit;
	}

	@Override
	public final Continuation create(Continuation continuation, Object obj) {
		return new ShowToastAction(host, continuation);
	}

	@Override
	public final Object invokeSuspend(Object obj) {
		Stdlib.throwOnFailure(obj);
		// Toast.makeText needs a thread with a Looper, so this block has to run on the main thread
		// or another looper thread.
		MainActivity activity = (MainActivity) host.activity;
		Toast.makeText(activity, R.string.ad_cache_failed, Toast.LENGTH_SHORT).show();
		return Unit.INSTANCE;
	}
}
