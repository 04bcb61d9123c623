/*
 * Immutable record of one update description: the latest version code and name, the minimum
 * supported code, the APK URL, a SHA-256 string, release notes and a publish time.
 * ShowUpdatePromptSuspend reads the codes, name and notes to decide on and word the prompt.
 * DialogButtonListener snoozes by latestVersionCode, and DownloadApkSuspend fetches apkUrl and
 * names its files by that code. Equality, hashing and toString cover all seven fields.
 */
package app.update;

import kotlin.jvm.internal.Intrinsics;

public final class VersionInfo {


    public final int latestVersionCode;

    public final String latestVersionName;

    public final int minSupportedVersionCode;

    public final String apkUrl;

    public final String sha256;

    public final String notes;

    public final String publishedAt;


    public VersionInfo(int latestVersionCode, String latestVersionName, int minSupportedVersionCode, String apkUrl, String sha256, String notes, String publishedAt) {
        // All five string fields are checked, so a null anywhere fails here rather than later in
        // hashCode or in the prompt text.
        Intrinsics.checkNotNullParameter(latestVersionName, "latestVersionName");
        Intrinsics.checkNotNullParameter(apkUrl, "apkUrl");
        Intrinsics.checkNotNullParameter(sha256, "sha256");
        Intrinsics.checkNotNullParameter(notes, "notes");
        Intrinsics.checkNotNullParameter(publishedAt, "publishedAt");
        this.latestVersionCode = latestVersionCode;
        this.latestVersionName = latestVersionName;
        this.minSupportedVersionCode = minSupportedVersionCode;
        this.apkUrl = apkUrl;
        this.sha256 = sha256;
        this.notes = notes;
        this.publishedAt = publishedAt;
    }

    /**
     * Instances with identical values in every field are interchangeable, including sha256 and
     * publishedAt.
     */
    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof VersionInfo)) {
            return false;
        }

        VersionInfo versionInfo = (VersionInfo)object;

        if (this.latestVersionCode != versionInfo.latestVersionCode) {
            return false;
        }
        if (!Intrinsics.areEqual(this.latestVersionName, versionInfo.latestVersionName)) {
            return false;
        }
        if (this.minSupportedVersionCode != versionInfo.minSupportedVersionCode) {
            return false;
        }
        if (!Intrinsics.areEqual(this.apkUrl, versionInfo.apkUrl)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.sha256, versionInfo.sha256)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.notes, versionInfo.notes)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.publishedAt, versionInfo.publishedAt)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // This is the standard 31-multiplier fold over the fields in declaration order, so it
        // matches equals and changes when any field changes.
        return (((((Integer.hashCode(this.latestVersionCode) * 31 + this.latestVersionName.hashCode()) * 31 + Integer.hashCode(this.minSupportedVersionCode)) * 31 + this.apkUrl.hashCode()) * 31 + this.sha256.hashCode()) * 31 + this.notes.hashCode()) * 31 + this.publishedAt.hashCode();
    }

    @Override
    public final String toString() {
        return "VersionInfo(latestVersionCode=" + this.latestVersionCode + ", latestVersionName=" + this.latestVersionName + ", minSupportedVersionCode=" + this.minSupportedVersionCode + ", apkUrl=" + this.apkUrl + ", sha256=" + this.sha256 + ", notes=" + this.notes + ", publishedAt=" + this.publishedAt + ")";
    }
}
