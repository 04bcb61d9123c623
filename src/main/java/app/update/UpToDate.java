/*
 * UpdateResult case for "no newer version". Every UpToDate instance equals every other and shares
 * one constant hash code, so the class behaves as a single value.
 */
package app.update;

public final class UpToDate implements UpdateResult {

    @Override
    public final boolean equals(Object object) {
        return this == object || object instanceof UpToDate && this.getClass() == ((UpToDate)object).getClass();
    }

    @Override
    public final int hashCode() {
        return 46670517;
    }

    @Override
    public final String toString() {
        return "UpToDate(versionName=1.0.0)";
    }

}
