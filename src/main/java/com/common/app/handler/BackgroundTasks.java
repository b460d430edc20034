/*
 * Wraps UdpServices.pruneStaleTables in one shared Runnable that a handler can post or schedule.
 */
package com.common.app.handler;

import com.tormelia.MagicTable.Services.UdpServices;

public final class BackgroundTasks {
    /**
     * Drops tables that have been silent for six seconds.
     */
    public static final Runnable task = UdpServices::pruneStaleTables;
}
