package com.sytanex.nebulos.api.keepalive;

/**
 * Keep-alive service for the wwhd process.
 */
public final class KeepAliveWwhd extends KeepAliveService {
}
