// Stand-in for kotlin.jvm.functions.Function2: extends it as <Any?, Any?, Any?>, so raw use fits SuspendLambda's Function<Any?>.
package functions

interface Function2 : kotlin.jvm.functions.Function2<Any?, Any?, Any?>
