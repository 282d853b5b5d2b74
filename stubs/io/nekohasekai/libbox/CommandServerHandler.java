/*
 * Stand-in for the sing-box core's callback to the app; LibboxRuntime implements it by proxy.
 */
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    void writeDebugMessage(String message);
}
