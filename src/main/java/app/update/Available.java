/*
 * Immutable result carrying the version name of an update that can be installed, one of the
 * UpdateResult cases. Two instances are equal exactly when their version names are equal, and the
 * hash is the name's own hash, so equal results hash alike.
 */
package app.update;

import kotlin.jvm.internal.Intrinsics;

public final class Available implements app.update.UpdateResult {


    public final String versionName;


    public Available(String versionName) {
        // A null name throws here with the parameter named, which is what lets hashCode call
        // versionName.hashCode() without a null check.
        Intrinsics.checkNotNullParameter(versionName, "versionName");
        this.versionName = versionName;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof Available)) {
            return false;
        }

        Available available = (Available)object;

        if (!Intrinsics.areEqual(this.versionName, available.versionName)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.versionName.hashCode();
    }

    @Override
    public final String toString() {
        return "Available(versionName=" + this.versionName + ")";
    }
}
