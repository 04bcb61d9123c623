/*
 * Immutable UpdateResult case that holds a failure message. Equality and the hash code both depend
 * only on that message, compared with Kotlin's null-tolerant areEqual.
 */
package app.update;

import kotlin.jvm.internal.Intrinsics;

public final class Failed implements app.update.UpdateResult {


    public final String message;


    public Failed(String message) {
        this.message = message;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof Failed)) {
            return false;
        }

        Failed failed = (Failed)object;

        if (!Intrinsics.areEqual(this.message, failed.message)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.message.hashCode();
    }

    @Override
    public final String toString() {
        return "Failed(message=" + this.message + ")";
    }
}
