// Stand-in for kotlinx.coroutines.scheduling.Task (dead copy k1/y_2.kt): a plain Runnable.
package o1

abstract class i_2(t: Long, b: Boolean) : Runnable
