/*
 * One object serves both as slf4j's service provider and as the logger factory that provider
 * returns, so getLoggerFactory hands back this. Markers come from a basic factory, and any MDC
 * data is discarded by the no-op adapter.
 */
package com.brararia.sige.logger;

import org.slf4j.ILoggerFactory;
import org.slf4j.IMarkerFactory;
import org.slf4j.Logger;
import org.slf4j.helpers.BasicMarkerFactory;
import org.slf4j.helpers.NOPMDCAdapter;
import org.slf4j.spi.MDCAdapter;
import org.slf4j.spi.SLF4JServiceProvider;

/**
 * The slf4j binding: slf4j-api finds this provider through META-INF/services, and every
 * LoggerFactory.getLogger then hands out a NativeLoggerAdapter.
 */
public class NativeLoggerFactory implements ILoggerFactory, SLF4JServiceProvider {
    private final IMarkerFactory m_markerFactory = new BasicMarkerFactory();
    private final MDCAdapter m_mdcAdapter = new NOPMDCAdapter();

    @Override
    public Logger getLogger(String aName) {
        // Each call builds a new adapter with no cache, so each getLogger call yields a distinct
        // object, even for the same name.
        return new NativeLoggerAdapter(aName);
    }

    @Override
    public ILoggerFactory getLoggerFactory() {
        return this;
    }

    @Override
    public IMarkerFactory getMarkerFactory() {
        return m_markerFactory;
    }

    @Override
    public MDCAdapter getMDCAdapter() {
        return m_mdcAdapter;
    }

    @Override
    public String getRequestedApiVersion() {
        return "2.0.99";
    }

    /**
     * Nothing is left to set up here: both helper factories are built along with the object.
     */
    @Override
    public void initialize() {
    }
}
