/*
 * Coroutine exception handler that, on API levels below 28, forwards uncaught exceptions to the
 * Thread class's hidden pre-handler. It looks up Thread.getUncaughtExceptionPreHandler by
 * reflection on first use and caches the Method, or null. On API 28 and above the handler does
 * nothing.
 */
package l1;

import T0.a_2;
import T0.g;
import T0.i_2;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import k1.p_2;

/**
 * 在 API 28 以下，把协程中未捕获的异常交给线程的 uncaught exception pre-handler。
 */
public final class b_2 extends a_2 implements g {

    // 值为 this 表示尚未查找 getUncaughtExceptionPreHandler
    private volatile Object _preHandler;

    @Override
    public void e(i_2 context, Throwable exception) throws IllegalAccessException, InvocationTargetException {
        if (Build.VERSION.SDK_INT < 28) {
            Object preHandler = _preHandler;
            Method getMethod;
            // Once the lookup has run, the cached Method or null is reused. Concurrent first calls
            // may each look it up, but they store the same result.
            if (preHandler != this) {
                getMethod = (Method) preHandler;
            } else {
                try {
                    getMethod = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
                } catch (Throwable unused) {
                    getMethod = null;
                }

                Method method;
                if (getMethod != null) {
                    int modifiers = getMethod.getModifiers();
                    // Only a public static method is accepted, because it is invoked with a null
                    // receiver below.
                    method = Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) ?
                                    getMethod : null;
                } else {
                    method = getMethod;
                }

                // Null is cached too, so a missing or unsuitable method is not looked up again.
                _preHandler = method;
                getMethod = method;
            }

            // The returned pre-handler is used only when it implements UncaughtExceptionHandler,
            // and it receives the current thread along with the exception.
            preHandler = getMethod != null ? getMethod.invoke(null) : null;
            Thread.UncaughtExceptionHandler e =
                            preHandler instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler)preHandler : null;

            if (e != null) {
                e.uncaughtException(Thread.currentThread(), exception);
            }
        }
    }

    public b_2() {
        super(p_2.a);
        _preHandler = this;
    }
}
