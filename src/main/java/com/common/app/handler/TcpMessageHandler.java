/*
 * Adapts the TCP client's message callback to the client task. Each message is wrapped in a
 * one-element array and passed, with the stored task, to ClientTask.publishMessage.
 */
package com.common.app.handler;

import app.config.TcpClient;

import com.tormelia.MagicTable.Services.TcpServices;

/**
 * Hands each message from the table to the task's onProgressUpdate.
 */
public class TcpMessageHandler implements TcpClient.MessageListener {
    public final TcpServices.ClientTask task;

    public TcpMessageHandler(TcpServices.ClientTask task) {
        this.task = task;
    }

    @Override
    public void onMessage(String message) {
        TcpServices.ClientTask.publishMessage(task, new String[]{message});
    }
}
