package com.sytanex.nebulos.api.keepalive;

/**
 * Keep-alive service for the primehack process.
 */
public final class KeepAlivePrimehack extends KeepAliveService {
}
