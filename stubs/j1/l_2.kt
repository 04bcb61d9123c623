// Stand-in for kotlin.text.StringsKt.startsWith: hands on to it.
@file:JvmName("l_2")
package j1

fun y(s: String, p: String, ic: Boolean) = s.startsWith(p, ic)
