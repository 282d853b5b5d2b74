/*
 * Stand-in for the sing-box core's setup options: the paths LibboxRuntime hands over.
 */
package io.nekohasekai.libbox;

public final class SetupOptions {
    public String basePath;
    public String workingPath;
    public String tempPath;
}
