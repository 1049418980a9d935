/*
 * A single sink method; implementations decide where the messages go.
 */
package com.elvovia.ad.internal.logger;

/**
 * Where the SDK writes its diagnostic messages.
 */
public interface AdLogger {
    void log(String message);
}
