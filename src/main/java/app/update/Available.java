package app.update;

import c1.f_2;

/**
 * Result that carries the newer version's name. Equality and hash use versionName alone, so two
 * results with the same name are equal.
 */
public final class Available implements app.update.UpdateResult {


    public final String versionName;


    public Available(String versionName) {
        f_2.e(versionName, "versionName");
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

        if (!f_2.a(this.versionName, available.versionName)) {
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
