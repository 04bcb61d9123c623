// Stand-in for kotlin.text StringsKt.startsWith, Charsets and Regex (its nativePattern): hands on to them.
package strings

fun startsWith(s: String, p: String, ic: Boolean) = s.startsWith(p, ic)

object Charsets { @JvmField val UTF_8 = kotlin.text.Charsets.UTF_8 }

class Regex(p: String) { @JvmField val nativePattern = kotlin.text.Regex(p).toPattern() }
