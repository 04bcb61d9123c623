/*
 * An abstract Runnable whose run obtains a dispatched continuation from b(), computes a state with
 * i(), and hands the continuation's g either f(state) or a failure wrapped by R0.f_2.o. Subclasses
 * supply i and b and may override a, f and c. Any throwable escaping run's steps goes to h, which
 * wraps it in s_2 with a fatal-error message and passes it to t_2.c with b().e().
 */
package k1

import java.util.concurrent.CancellationException

abstract class y_2(@JvmField var c: Int) : o1.i_2(0L, false) {
    abstract fun i(): Any?

    open fun a(cause: CancellationException) {}

    open fun f(state: Any?): Any? = state

    abstract fun b(): T0.d_2<*>

    /**
     * Yields the a field when state is a k_2, otherwise null; a null result sends the state
     * through f rather than the failure path.
     */
    open fun c(state: Any?): Throwable? = (state as? k_2)?.a

    fun h(exception: Throwable) {
        val error = s_2(
            "Fatal exception in coroutines machinery for $this. " +
                "Please read KDoc to 'handleFatalException' method and report this incident to maintainers", exception
        )
        t_2.c(b().e(), error)
    }

    final override fun run() {
        // If b() throws or is not an m1.c_2, h handles it and run returns without calling any
        // continuation.
        val dispatched = try {
            b() as m1.c_2<*>
        } catch (exception: Throwable) {
            h(exception)
            return
        }
        val continuation = dispatched.e
        val context = continuation.b
        try {
            val oldValue = m1.d_2.g(context, dispatched.g)
            val undispatched = if (oldValue !== m1.d_2.c) t_2.k(continuation, context, oldValue) else null
            try {
                val state = i()
                val exception = c(state)
                // The job is looked up only when c(state) gave no exception and t_2.f(c) holds;
                // with a non-null exception, job stays null and that exception is passed on.
                val job = if (exception == null && t_2.f(c))
                    context.i(p_2.b) as M_2? else
                        null
                // A job whose a() is false overrides the computed state: its s() cause goes to a()
                // and, wrapped, to continuation.g, and f is not called.
                if (job != null && !job.a()) {
                    val cause = (job as T_2).s()
                    a(cause)
                    continuation.g(R0.f_2.o(cause))
                } else {
                    if (exception != null) {
                        continuation.g(R0.f_2.o(exception))
                    } else {
                        continuation.g(f(state))
                    }
                }
            } finally {
                // The thread context is restored unless an undispatched coroutine still owns it.
                if (undispatched == null || undispatched.K()) {
                    m1.d_2.c(context, oldValue)
                }
            }
        } catch (fatalException: Throwable) {
            h(fatalException)
        }
    }
}
