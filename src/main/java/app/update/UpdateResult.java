package app.update;

/** What an update check found: Available, UpToDate or Failed. */
public sealed interface UpdateResult permits Available, Failed, UpToDate {
}
