/*
 * Stand-in for the sing-box core's override options; LibboxRuntime passes an empty one.
 */
package io.nekohasekai.libbox;

public final class OverrideOptions {
}
