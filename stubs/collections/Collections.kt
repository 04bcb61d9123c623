// Stand-in for kotlin.collections.CollectionsKt.toList: hands on to it.
package collections

fun <T> toList(i: Iterable<T>) = i.toList()
