// Stand-in for kotlin.text.StringsKt (trim, contains, indexOf, indexOfAny, isBlank, lastIndexOf, take): hands on to it.
@file:JvmName("d_2")
package j1

fun K(s: CharSequence) = s.trim()
fun z(s: CharSequence, c: Char) = s.contains(c)
fun B(s: CharSequence, t: String, i: Int, ic: Boolean) = s.indexOf(t, i, ic)
fun C(s: CharSequence, c: Char, ic: Boolean, mask: Int) = s.indexOf(c)
fun D(s: CharSequence, c: CharArray, i: Int, ic: Boolean) = s.indexOfAny(c, i, ic)
fun E(s: CharSequence) = s.isBlank()
fun F(s: CharSequence, c: Char) = s.lastIndexOf(c)
fun J(s: String, n: Int) = s.take(n)
