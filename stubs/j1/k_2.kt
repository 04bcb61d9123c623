// Stand-in for kotlin.text.StringsKt.toIntOrNull: hands on to it.
@file:JvmName("k_2")
package j1

fun x(s: String) = s.toIntOrNull()
