// Stand-in for kotlinx.coroutines.CoroutineScope: extends it.
package k1

interface CoroutineScope : kotlinx.coroutines.CoroutineScope
