package cern.nxcals.ds.importer.common;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ThreadFactory;

public final class Utils {

    private Utils() {
    }

    /**
     * Threads are not daemons, so a running scheduler keeps the program alive until it is shut
     * down.
     */
    public static ThreadFactory createThreadFactory(String nameFormat) {
        // Each %d in nameFormat takes a count from 0, so "x-%d" names the first thread x-0.
        return new ThreadFactoryBuilder().setNameFormat(nameFormat).setDaemon(false).build();
    }
}
