/*
 * Callbacks for received messages, per-host connect, disconnect and status-change notices, alive
 * signals, and log lines with level and module.
 */
package com.dravavia.ctlink.client;

public interface IctClientListener {
	void onDataReceived(ctClientMessage msg);
	void onConnected(String host);
	void onDisconnected(String host);
	void onUDPAliveReadyToSend();
	void onAliveResponse();
	void onConnectionChange(String host, String event, Integer statusCode);
	void onLogMessage(String level, String module, String logMessage);
}
