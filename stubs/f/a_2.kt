// Stand-in for the percentage clamp (kotlin.ranges coerceIn 0..100): hands on to it.
@file:JvmName("a_2")
package f

fun f(x: Int) = x.coerceIn(0, 100)
