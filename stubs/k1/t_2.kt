// Stand-ins for dead copies k1/y_2.kt, l1/b_2.java: t_2 (c, f, k; k's result K), s_2 CoroutinesInternalError, k_2 CompletedExceptionally, p_2 the real keys, M_2/T_2 Job.
package k1

object t_2 { fun c(x: Any?, t: Throwable) {}; fun f(m: Int) = false; fun k(x: Any?, y: Any?, z: Any?): t_2? = null; fun K() = true }

class s_2(m: String, t: Throwable) : Error(m, t)

class k_2(val a: Throwable)

object p_2 { @JvmField val a = kotlinx.coroutines.CoroutineExceptionHandler; @JvmField val b = kotlinx.coroutines.Job }

interface M_2 { fun a(): Boolean }

interface T_2 { fun s(): java.util.concurrent.CancellationException }
