// Stand-in for androidx.core.content.ContextCompat.getColor: hands on to it.
@file:JvmName("b_2")
package z

fun a(c: android.content.Context, id: Int) = androidx.core.content.ContextCompat.getColor(c, id)
