/*
 * Offers static error and message logging hooks whose bodies are empty, so calls to them have no
 * effect.
 */
package dk.melnovex.tunnel;

import dk.melnovex.spnego.utils.Log;

class TunnelServletLog {

    static void logError(Log log, String source, String method, String message, Throwable error) {
    }

    static void log(Log log, String source, String method, String message) {
    }
}
