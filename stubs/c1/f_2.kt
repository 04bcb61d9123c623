// Stand-in for kotlin.jvm.internal.Intrinsics: hands on to it.
@file:JvmName("f_2")
package c1

import kotlin.jvm.internal.Intrinsics as I

fun a(x: Any?, y: Any?) = I.areEqual(x, y)
fun b(o: Any?) = I.checkNotNull(o)
fun d(o: Any?, s: String?) = I.checkNotNullExpressionValue(o, s)
fun e(o: Any?, s: String?) = I.checkNotNullParameter(o, s)
