// Stand-in for the Adjust SDK (not the vendor's code): how much the SDK logs.
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT, SUPPRESS
}
