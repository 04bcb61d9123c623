// Stand-in for kotlin.jvm.internal.Intrinsics: hands on to it.
@file:JvmName("Intrinsics")
package intrinsics

import kotlin.jvm.internal.Intrinsics as I

fun areEqual(x: Any?, y: Any?) = I.areEqual(x, y)
fun checkNotNull(o: Any?) = I.checkNotNull(o)
fun checkNotNullExpressionValue(o: Any?, s: String?) = I.checkNotNullExpressionValue(o, s)
fun checkNotNullParameter(o: Any?, s: String?) = I.checkNotNullParameter(o, s)
