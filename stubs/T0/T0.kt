// Stand-ins for dead copies k1/y_2.kt, l1/b_2.java: d_2 Continuation, i_2 CoroutineContext, a_2 AbstractCoroutineContextElement (extends it), g CoroutineExceptionHandler.
package T0

interface d_2<T> { val b: i_2; fun e(): i_2; fun g(r: Any?) }

interface i_2 { fun i(k: Any?): Any? }

abstract class a_2(k: kotlin.coroutines.CoroutineContext.Key<*>) : kotlin.coroutines.AbstractCoroutineContextElement(k)

interface g { @Throws(Exception::class) fun e(c: i_2, t: Throwable) }
