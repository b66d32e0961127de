/*
 * Holds class-wide state made once at load time, plus per-instance fields for an executor,
 * context, handler, three raw maps and two objects of unshown types.
 */
package com.google.android.gms.common.images;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.internal.zzmd;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public final class ImageManager {
    static final Object sLock;
    static HashSet sPendingUris;
    ExecutorService executor;
    Map imageReceivers;
    b diskCache;
    zzmd memoryCache;
    Context context;
    Handler handler;
    Map pendingImages;
    Map loadTimes;

    static {
        // Both statics are created in the static initializer, so they exist before any instance
        // and are shared by all instances.
        sLock = new Object();
        sPendingUris = new HashSet();
    }
}
