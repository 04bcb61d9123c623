/*
 * Creates a Handler on a given Looper. It prefers an asynchronous handler, whose messages are not
 * held back by synchronization barriers, and otherwise falls back to a plain Handler. The
 * main-looper dispatcher is built once, and a failure leaves it null.
 */
package app.util

import android.os.Build
import android.os.Handler
import android.os.Looper

/**
 * Handler 兼容工具：API 28+ 通过 Handler.createAsync 创建异步 Handler；
 * 低版本反射调用 Handler(Looper, Callback, async=true)，该构造器不存在时使用标准 Handler(looper)。
 */
object HandlerCompat {
    // 基于主线程 Looper 创建调度器，创建失败时为 null
    private val mainDispatcher: MainHandlerDispatcher? =
        runCatching { MainHandlerDispatcher(createMainHandler(Looper.getMainLooper())) }.getOrNull()

    fun createMainHandler(looper: Looper): Handler {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Other reflection failures here, or in the constructor lookup below, propagate to the
            // caller. Only NoSuchMethodException falls back.
            return Handler::class.java
                .getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, looper) as Handler
        }
        return try {
            Handler::class.java
                .getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java,
                    Boolean::class.javaPrimitiveType,
                )
                .newInstance(looper, null, true)
        } catch (_: NoSuchMethodException) {
            Handler(looper)
        }
    }
}
