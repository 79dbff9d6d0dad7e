package com.galletor.plugins.engine;

/**
 * Options for starting an engine. EngineManager passes them on as they are; no option is set yet.
 */
public class EngineOptions {
}
