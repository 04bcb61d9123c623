// Stand-in for kotlin.coroutines.Continuation: extends it.
package continuations

interface Continuation<T> : kotlin.coroutines.Continuation<T>
