// Stand-ins for dead copy k1/y_2.kt: c_2 DispatchedContinuation, d_2 ThreadContextKt (no thread context kept).
package m1

interface c_2<T> { val e: T0.d_2<T>; val g: Any? }

object d_2 { val c = Any(); fun g(x: Any?, y: Any?): Any? = c; fun c(x: Any?, y: Any?) {} }
