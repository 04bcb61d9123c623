// Stand-in for kotlinx.coroutines.android.HandlerContext (dead copies app/util/HandlerCompat.kt, l1/c_2.java): holds its Handler.
package app.util

class MainHandlerDispatcher(@JvmField val c: android.os.Handler)
