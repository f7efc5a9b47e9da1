/*
 * Polls a folder for one named file and wakes threads waiting on a shared AtomicBoolean when it
 * appears; each start call creates its own listener, observer and monitor, which stop after the
 * file shows up or ten seconds pass.
 */
package com.lc.ibps.cloud.file.listener;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 等待其它请求生成的文件：文件出现时唤醒在lock上等待的线程
 */
public class PdfFileAlterationListenerAdaptor extends FileAlterationListenerAdaptor {
	private static final Logger LOGGER = LoggerFactory.getLogger(PdfFileAlterationListenerAdaptor.class);
	private static final long INTERVAL_MILLIS = 200;
	private static final long TIMEOUT_MILLIS = 10 * 1000;

	private final AtomicBoolean lock;
	private final long started = System.currentTimeMillis();
	private FileAlterationMonitor monitor;
	private boolean stopping;

	private PdfFileAlterationListenerAdaptor(AtomicBoolean lock) {
		this.lock = lock;
	}

	/**
	 * 开始监视文件，文件出现（或已存在）时 lock 置为false并notifyAll，随后停止监视；文件一直不出现时超时停止
	 */
	public static void start(AtomicBoolean lock, File file) throws Exception {
		File folder = file.getAbsoluteFile().getParentFile();
		folder.mkdirs();
		PdfFileAlterationListenerAdaptor listener = new PdfFileAlterationListenerAdaptor(lock);
		FileAlterationObserver observer = new FileAlterationObserver(folder, new NameFileFilter(file.getName()));
		observer.addListener(listener);
		listener.monitor = new FileAlterationMonitor(INTERVAL_MILLIS, observer);
		listener.monitor.start();
		// A file already present when the monitor starts is in the observer's first snapshot and
		// raises no create event, so it is reported here.
		if (file.exists()) {
			listener.onFileCreate(file);
		}
	}

	@Override
	public void onFileCreate(File file) {
		// Waiters synchronize on the same object; setting the flag inside the lock keeps a waiter
		// from missing the wake-up between its check and its wait.
		synchronized (lock) {
			lock.set(false);
			lock.notifyAll();
		}
		stopMonitor();
	}

	@Override
	public void onStop(FileAlterationObserver observer) {
		// onStop fires after every 200 ms poll, so the timeout is checked once per poll; on
		// timeout, lock is left unchanged.
		if (System.currentTimeMillis() - started > TIMEOUT_MILLIS) {
			stopMonitor();
		}
	}

	/**
	 * 监视线程里不能直接stop（stop会等待监视线程结束）
	 */
	private synchronized void stopMonitor() {
		// Both the existence check in start and a poll can report the file, so a second stop
		// request is ignored.
		if (stopping) {
			return;
		}
		stopping = true;
		new Thread(() -> {
			try {
				monitor.stop();
			} catch (Exception e) {
				LOGGER.warn(e.getMessage(), e);
			}
		}).start();
	}
}
