/*
 * Downloads the update APK into the app cache as a suspend lambda and returns the finished File.
 * Bytes stream from the response into a ".part" file in 64 KiB chunks. The coroutine's Job is
 * checked before each read, and a whole-number percentage is passed to the ProgressCallback
 * whenever it changes. Once the stream ends, the byte count is checked against the declared
 * length, and the temp file is renamed over any older APK for the same version code. On failure
 * the partial file is deleted and the response is closed, with close errors attached to the
 * original exception.
 */
package app.update;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.net.CachedResponse;

import kotlinx.coroutines.Job;
import kotlin.coroutines.CoroutineContext;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import support.FileOps;

public final class DownloadApkSuspend extends SuspendLambda implements Function2<Object, Object, Object> {


    public final UpdateManager owner;

    public final VersionInfo info;

    public final ProgressCallback progressCallback;


    public DownloadApkSuspend(UpdateManager updateManager, VersionInfo versionInfo, ProgressCallback progressCallback, Continuation continuation) {
        super(2, continuation);
        this.owner = updateManager;
        this.info = versionInfo;
        this.progressCallback = progressCallback;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // Each invoke builds a fresh instance through create and runs its body at once, so the
        // lambda itself holds no state between runs.
        return ((DownloadApkSuspend)this.create(scope, (Continuation)continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        return new DownloadApkSuspend(this.owner, this.info, this.progressCallback, continuation);
    }


    @Override
    public final Object invokeSuspend(Object result) {
        try {
            ResultKt.throwOnFailure(result);

            UpdateManager updateManager = this.owner;
            File dir = new File(updateManager.activity.getCacheDir(), "updates");

            // An existing directory passes; only a failed mkdirs on a missing one aborts.
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("cannot create update dir");
            }

            VersionInfo versionInfo = this.info;

            // Names depend only on latestVersionCode, so downloading the same version again
            // overwrites the earlier file, while other versions keep their own files.
            File dstFile = new File(dir, "chugao-" + versionInfo.latestVersionCode + ".apk");
            File tmpFile = new File(dir, "chugao-" + versionInfo.latestVersionCode + ".apk.part");

            CachedResponse response = FileOps.copyToCache(
                    versionInfo.apkUrl,
                    314572800L,
                    false,
                    "ChugaoApp/1.0.0"
            );

            try {

                // A length of zero or less counts as unknown, which disables both the progress
                // reports and the completeness check below.
                long length = response.contentLength;

                // 出现异常时删除未完成的临时文件
                try {

                    FileOutputStream stream = new FileOutputStream(tmpFile);
                    long total = 0L;

                    try {

                        InputStream inputStream = response.stream;

                        try {

                            byte[] buffer = new byte[65536];

                            // Starting at -1 makes the first computed percentage, even 0, get
                            // reported.
                            int lastProgress = -1;
                            int read;


                            while (true) {
                                CoroutineContext context = getContext();

                                Intrinsics.checkNotNull(context);

                                // 每读一块前检查协程是否已取消
                                Job job = (Job) context.get(Job.Key);

                                if (job != null && !job.isActive()) {
                                    throw job.getCancellationException();
                                }

                                read = inputStream.read(buffer);
                                if (read < 0) {
                                    break;
                                }

                                stream.write(buffer, 0, read);

                                total += read;

                                if (length > 0) {
                                    // Example: length 2,000,000 and total 655,360 gives 65,536,000
                                    // / 2,000,000 = 32. The product is computed in long, and the
                                    // clamp keeps the value within 0..100 if more bytes arrive
                                    // than declared.
                                    int progress = RangesKt.coerceIn((int) (total * 100 / length), 0, 100);
                                    if (progress != lastProgress) {
                                        lastProgress = progress;
                                        this.progressCallback.invoke(progress);
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            CloseableKt.closeFinally(inputStream, e);
                            throw e;
                        }

                        inputStream.close();
                        stream.flush();
                    } catch (Throwable e) {
                        CloseableKt.closeFinally(stream, e);
                        throw e;
                    }

                    stream.close();

                    // Example: declared 1000 but stream ended at 800, so the download fails and
                    // the part file is removed below.
                    if (length > 0 && total != length) {
                        throw new IOException("incomplete apk");
                    }

                    // The old file is deleted first because File.renameTo's behaviour when the
                    // target exists depends on the platform.
                    if (dstFile.exists() && !dstFile.delete()) {
                        throw new IOException("cannot replace apk");
                    }

                    if (!tmpFile.renameTo(dstFile)) {
                        throw new IOException("cannot commit apk");
                    }
                } catch (Exception e) {
                    // Cancellation from the check above is a CancellationException, which is an
                    // Exception, so a cancelled download also removes its part file.
                    tmpFile.delete();
                    throw e;
                }
            } catch (Throwable e) {
                // closeFinally closes the response and adds any close failure to e as suppressed
                // before rethrowing.
                CloseableKt.closeFinally(response, e);
                throw e;
            }

            response.close();
            return dstFile;
        } catch (Throwable undeclared) {
            // Every throwable, including checked IOException and CancellationException, is
            // rethrown unchanged through rethrow.
            throw rethrow(undeclared);
        }
    }



    /**
     * Throws any Throwable unchecked, so invokeSuspend can rethrow checked exceptions without
     * declaring them.
     * The return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
