/*
 * An empty interface extended by every listener type, so removeListener accepts any of them.
 */
package telmerex.sdk.api.listener;

public interface EventListener { }
