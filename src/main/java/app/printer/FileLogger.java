package app.printer;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Shared file logger backing {@link PrintLog}.
 * <p>
 * Every {@link LogOwner} gets its own log directory under the app's internal storage,
 * rotated hourly and capped at {@code maxFiles} files.
 */
public class FileLogger {
    /**
     * SimpleDateFormat is not thread-safe. It is only used inside tasks on the single-threaded
     * primary pool, which runs them one at a time.
     */
    private final static SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
    private final static HashSet<LogOwner> owners = new HashSet<>();
    private static volatile boolean initializing = false;
    private static Context appContext;

    static long getAvailableSpace() {
        File path = Environment.getDataDirectory();
        Log.d("AcmeLogManager", "path=" + path.getPath());
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize; // 单位byte
    }

    /**
     * Resolve the root log directory (the app's files dir), requiring at least 20 MB free
     * on the data partition. Returns {@code null} (and logs to logcat) when the path
     * cannot be obtained or there is not enough space — callers MUST treat
     * {@code null} as "cannot write".
     */
    private static String getLogDirectory(Context context) {
        try {
            long availableSpace = getAvailableSpace();
            String path = context.getFilesDir().getAbsolutePath();
            // 20 MB is 20971520 bytes. Free space is measured on the data partition, not on the
            // files dir that is returned.
            if (availableSpace < 20 * 1024 * 1024) {// 手机内存空间不足
                Log.e("AcmeLogManager", "手机内存剩余容量过小，停止写日志。");
                return null;
            }
            return path;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("AcmeLogManager", "请检查读写权限是否获取到");
        return null;
    }

    static boolean prepareOwnerDir(String baseDir, LogOwner owner) {
        try {
            String path = baseDir + File.separator + owner.dirName;
            File dir = new File(path);
            long delay = SystemClock.elapsedRealtime();
            // mkdirs is retried every 20 ms until the directory exists or more than 100 ms have
            // passed, which allows only a handful of attempts.
            while (!dir.exists()) {
                dir.mkdirs();
                Thread.sleep(20);
                if (SystemClock.elapsedRealtime() - delay > 100) {
                    break;
                }
            }
            if (!dir.exists()) {
                Log.d("AcmeLogManager", "创建文件夹失败！" + dir.getAbsolutePath());
                return false;
            }
            owner.setLogDir(dir);
            Log.d("AcmeLogManager", owner.tag + "日志初始化完成");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    static boolean isOwnerReady(LogOwner owner) {
        // Ready requires both a directory and registration. owners uses default identity, so only
        // the same LogOwner instance counts.
        synchronized (owners) {
            return owner != null && owner.logDir != null && owners.contains(owner);
        }
    }

    /**
     * Initialise the log directory for the given {@code owner}.
     * <p>
     * Non-blocking: the actual directory creation runs on the primary pool thread.
     * A call made while another initialisation is running is skipped.
     *
     * @param context  context used to resolve the base log directory; will call
     *                 {@link Context#getApplicationContext()} internally
     * @param owner    the log-owner configuration to initialise
     */
    public static void initOwner(Context context, LogOwner owner) {
        if (context != null && owner != null && owner.isValid()) {
            // This is stored before the initializing check so that later write() calls have a
            // context to retry initialisation with.
            appContext = context.getApplicationContext();

            // The flag is checked here and again on the pool thread. A skipped call is not queued
            // for later.
            if (initializing) {
                Log.d("AcmeLogManager", "owner正在初始化");
                return;
            }
            ThreadPoolHolder.getPrimaryPool().execute(() -> {
                if (initializing) {
                    Log.d("AcmeLogManager", "owner正在初始化");
                    return;
                }
                // Every exit path below clears the flag; a path that left it set would block all
                // later initialisation.
                initializing = true;

                String baseDir = getLogDirectory(appContext);
                if (baseDir == null) {
                    Log.e("AcmeLogManager", "当前无法读写文件，请检查存储卡空间是否足够且授予app读写权限");
                    initializing = false;
                    return;
                }

                // Only a created directory registers the owner; if creation fails, the next
                // write() starts initialisation again.
                if (prepareOwnerDir(baseDir, owner)) {
                    synchronized (owners) {
                        owners.add(owner);
                    }
                }
                initializing = false;
            });
        } else {
            Log.e("AcmeLogManager", "LogOwner参数错误");
        }
    }

    /**
     * Write a single log line to the owner's current log file.
     * <p>
     * Formats as {@code level + "--" + "MM-dd HH:mm:ss" + "--" + content + "\n"}.
     * If the owner has not been initialised yet, initialisation is started and the line is dropped.
     * Appending is serialised per-owner via a synchronized block.
     *
     * @param owner  the log-owner whose directory receives the line
     * @param level  single-char level tag (D / I / E / F)
     * @param string the message body
     */
    public static void write(LogOwner owner, String level, String string) {
        if (owner == null || TextUtils.isEmpty(string)) {
            Log.w("AcmeLogManager", "write log failed for bad params");
            return;
        }
        // The line is dropped, not queued. appContext is still null if no valid context ever
        // reached initOwner, and that call then only logs an error.
        if (!isOwnerReady(owner)) {
            Log.w("AcmeLogManager", "write log failed for not init ,try to init it");
            initOwner(appContext, owner);
            return;
        }

        ThreadPoolHolder.getPrimaryPool().execute(() -> {
            try {
                // The timestamp is taken when the task runs on the pool thread, not when write()
                // was called.
                String timeStr = timeFormat.format(System.currentTimeMillis());
                synchronized (owner) {
                    // Lines collect in memory and reach disk only when append reports a full
                    // buffer, so up to five recent lines may not be in the file yet.
                    if (owner.append(level, "--", timeStr, "--", string, "\n")) {
                        String logData = owner.drainBuffer();
                        // A writer is opened and closed for every flush. If none can be opened,
                        // the drained text is discarded.
                        Writer writer = owner.openWriter();
                        if (writer != null) {
                            try {
                                writer.write(logData);
                                writer.flush();
                            } finally {
                                writer.close();
                            }
                        } else {
                            Log.e("AcmeLogManager", "获取日志文件失败,无法写入！");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Thin wrapper around a per-tag log directory.
     * <p>
     * Each instance owns one subdirectory under the app's log root. Files are
     * hourly (filename {@code yyyyMMdd_HH.log}) and pruned to {@code maxFiles}.
     */
    public static class LogOwner {
        public String tag;
        public String dirName;
        public int maxFiles = 24;
        public int expireHours = 24;
        public long lastFileTime = 0;
        public String fileSuffix = ".log";
        private StringBuffer buffer = new StringBuffer();
        private volatile int bufferCount = 0;
        private File logDir;
        private File currentFile;

        /**
         * @param tag         short identifier used in log messages
         * @param dirName     sub-folder name under the app's log root
         * @param fileExpire  hours before the current hourly file rotates
         * @param maxFiles    maximum files to keep in {@code dirName}
         */
        public LogOwner(String tag, String dirName, int fileExpire, int maxFiles) {
            this.tag = tag;
            // expireHours is at least 1. maxFiles is not clamped here, but isValid rejects values
            // of 0 or less.
            this.expireHours = fileExpire < 1 ? 1 : fileExpire;
            this.maxFiles = maxFiles;
            this.dirName = dirName;
        }

        private boolean hasEnoughSpace(File path) {
            StatFs statfs = new StatFs(path.getAbsolutePath());
            // The value is cast to long before multiplying because both StatFs getters return int
            // and their product can overflow.
            @SuppressWarnings("deprecation")
            long nAvailable = (long) statfs.getAvailableBlocks() * statfs.getBlockSize();
            if (nAvailable < 20 * 1024 * 1024) {// SD卡空间不足
                Log.e("AcmeLogManager", "SD卡剩余容量过小，停止写日志。");
                return false;
            }
            return true;
        }

        private File createLogFile(File path) {
            try {
                if (hasEnoughSpace(path)) {
                    // Names are yyyyMMdd_HH plus the suffix, so calls within the same hour resolve
                    // to the same file. An existing file is reused without being created again.
                    String fileName = new SimpleDateFormat("yyyyMMdd_HH").format(System.currentTimeMillis()) + fileSuffix;
                    File logFile = new File(path.getAbsolutePath(), fileName);
                    long delay = SystemClock.elapsedRealtime();
                    // This uses the same bounded retry as prepareOwnerDir: every 20 ms for up to
                    // about 100 ms.
                    while (!logFile.exists()) {
                        logFile.createNewFile();
                        Thread.sleep(20);
                        if (SystemClock.elapsedRealtime() - delay > 100) {
                            break;
                        }
                    }
                    if (logFile.exists()) {
                        return logFile;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e("AcmeLogManager", "创建日志文件失败");
            return null;
        }

        private boolean isLogFile(File pathname) {
            return pathname.isFile() && pathname.getName().endsWith(fileSuffix);
        }

        /**
         * List the existing log files in {@code logDir} sorted newest-first,
         * prune any beyond {@code maxFiles}, and return the newest one if it
         * hasn't expired (within {@code expireHours}). Returns {@code null}
         * when no valid file exists — the caller will create a fresh one.
         */
        private File findLatestFile(File logDir) {
            SimpleDateFormat timeNaming = new SimpleDateFormat("yyyyMMdd_HH");
            File[] files = logDir.listFiles(this::isLogFile);
            if (files != null && files.length > 0) {
                List<File> fileList = new ArrayList<>(Arrays.asList(files));
                if (files.length > 1) {
                    // Files are sorted newest first by modification time, so the pruning below
                    // removes the oldest.
                    Collections.sort(fileList, (f1, f2) -> f1.lastModified() > f2.lastModified() ? -1 : 1);
                }
                // At least one file is always kept, even if maxFiles were below 1.
                while (fileList.size() > maxFiles && fileList.size() > 1) {
                    fileList.get(fileList.size() - 1).delete();
                    fileList.remove(fileList.size() - 1);
                }
                File topFile = fileList.get(0);
                String name = topFile.getName().replace(fileSuffix, "");
                // 11 is the length of a yyyyMMdd_HH name. Files with other names are never reused
                // but still count toward pruning.
                if (name.length() == 11) {
                    try {
                        Date fileTime = timeNaming.parse(name);
                        // Expiry is measured from the hour in the name, not from the modification
                        // time. With expireHours 1, a file named for 10:00 is reused at 10:40 but
                        // not at 11:05.
                        if ((System.currentTimeMillis() - fileTime.getTime()) < expireHours * 60 * 60 * 1000L) {
                            // Setting the modification time to that hour makes lastFileTime in
                            // getCurrentFile expire on the same schedule.
                            topFile.setLastModified(fileTime.getTime());
                            return topFile;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        /**
         * Return the current rotation file, picking the newest non-expired one
         * from disk when {@link #currentFile} is {@code null} or expired.
         */
        private File getCurrentFile() {
            File dir = logDir;
            if (dir == null) return null;
            if (currentFile != null) {
                if ((System.currentTimeMillis() - lastFileTime) < expireHours * 60 * 60 * 1000L) {
                    return currentFile;
                }
                // After the reset currentFile is null, so the recursion goes at most one level
                // deep.
                resetCurrentFile();
                return getCurrentFile();
            }
            File lastFile = findLatestFile(dir);
            if (lastFile != null) {
                currentFile = lastFile;
                lastFileTime = lastFile.lastModified();
                return lastFile;
            }
            File newFile = createLogFile(dir);
            if (newFile != null) {
                currentFile = newFile;
                // A fresh file's age counts from its creation, not from the start of its hour, so
                // it can stay current past the hour in its name.
                lastFileTime = System.currentTimeMillis();
                return newFile;
            }
            return null;
        }

        private void resetCurrentFile() {
            currentFile = null;
            lastFileTime = 0;
        }

        public boolean isValid() {
            if (TextUtils.isEmpty(tag) || TextUtils.isEmpty(dirName) || maxFiles <= 0) {
                Log.e("AcmeLogManager", "bad params for LogOwner");
                return false;
            }
            return true;
        }

        public Writer openWriter() {
            try {
                File file = getCurrentFile();
                if (file != null) {
                    // Append mode keeps earlier lines, and the encoding is always UTF-8 whatever
                    // the platform default is.
                    return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("AcmeLogManager", "获取日志文件流失败");
                // Forgetting the file makes the next openWriter call resolve or create it again.
                resetCurrentFile();
            }
            return null;
        }

        public String drainBuffer() {
            synchronized (buffer) {
                String msg = buffer.toString();
                buffer.setLength(0);
                bufferCount = 0;
                return msg;
            }
        }

        public void setLogDir(File logDir) {
            this.logDir = logDir;
        }

        /**
         * Queue a log line and return {@code true} when the buffer is full
         * ({@code count > 5} or {@code len > 8192}). The caller is expected to
         * drain the buffer and flush to the underlying file writer.
         */
        public boolean append(String... str) {
            if (str != null && str.length > 0) {
                for (String s : str) {
                    buffer.append(s);
                }
                bufferCount++;
                // bufferCount counts append calls, not strings. The sixth call returns true, as
                // does any call that leaves more than 8192 chars buffered.
                if (bufferCount > 5 || buffer.length() > 8192) {
                    return true;
                }
            }
            return false;
        }
    }

}
