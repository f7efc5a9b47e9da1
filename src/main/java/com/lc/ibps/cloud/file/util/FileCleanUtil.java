/*
 * Periodically deletes aged preview files. When enabled, autoClean schedules a task that walks the
 * openOffice folder under the office output directory, picks files whose names contain
 * TIMEOUT_STR, and deletes those last modified at least one interval before the run.
 * getOfficOutputDir supplies that directory, falling back to the application base path.
 */
package com.lc.ibps.cloud.file.util;

import cn.hutool.core.io.FileUtil;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.framework.id.SystemClock;
import com.lc.ibps.base.web.util.AppFileUtil;
import com.lc.ibps.cloud.utils.ScheduledUtil;
import com.lc.ibps.components.upload.util.UploadUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 预览文件清理工具类
 */
public class FileCleanUtil {
    private FileCleanUtil() {
    }

    private final static Logger LOGGER = LoggerFactory.getLogger(FileCleanUtil.class);
    /**
     * Marker matched anywhere in a file name; files without it are never deleted by the cleaner.
     */
    public static String TIMEOUT_STR = ".timeout.";

    public static void autoClean() {
        boolean isOpen = AppUtil.getProperty("auto.clean.preview.file.open", Boolean.class, true);
        if (isOpen) {
            // Interval in minutes, used both as the scheduling period and as the age limit.
            long period = AppUtil.getProperty("auto.clean.preview.file.interval", Long.class, 60L);
            // Age limit in seconds: the default 60 minutes gives 3600.0, so a file must be at
            // least that old when a run reaches it.
            final double BEFORE_SECONDS = period * 60d;
            // 任务执行体
            Function<Void, Void> execution = new Function<Void, Void>() {
                @Override
                public Void apply(Void t) {
                    try {
                        String path = getOfficOutputDir();
                        String filePath = UploadUtil.mergeAbsolutePath(path, "openOffice");
                        // One timestamp per run, so every file is judged against the same moment.
                        long currentTime = SystemClock.now();
                        // hutool's loopFiles also descends into subdirectories.
                        List<File> timeoutFiles = FileUtil.loopFiles(filePath, new FileFilter() {
                            @Override
                            public boolean accept(File pathname) {
                                return pathname.getName().contains(TIMEOUT_STR);
                            }
                        });
                        if (BeanUtils.isNotEmpty(timeoutFiles)) {
                            for (File timeoutFile : timeoutFiles) {
                                long lastModified = timeoutFile.lastModified();
                                double diffSeconds = SystemClock.diff(currentTime, lastModified);
                                if (diffSeconds >= BEFORE_SECONDS) {
                                    FileUtil.del(timeoutFile);
                                    LogUtil.debug(LOGGER, "Removing preview file ==> {}", timeoutFile.getAbsolutePath());
                                }
                            }
                        }
                        LogUtil.info(LOGGER, "Clean preview file successful by portal");
                    } catch (Exception e) {
                        // A failed run is logged as a warning and the task still returns null
                        // normally.
                        LOGGER.warn(e.getMessage(), e);
                    }
                    return null;
                }
            };
            // 开始启动执行
            ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(1, "auto-clean-preview-file", 1, period, TimeUnit.MINUTES, execution);
        }
    }

    public static String getOfficOutputDir() {
        // An empty or missing office.outputDir falls back to AppFileUtil's base path.
        String dir = AppUtil.getProperty("office.outputDir");
        if (BeanUtils.isEmpty(dir)) {
            return AppFileUtil.getBasePath();
        }
        return dir;
    }
}
