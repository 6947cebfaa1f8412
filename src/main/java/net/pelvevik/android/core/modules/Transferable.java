package net.pelvevik.android.core.modules;

/**
 * Configuration that the Core hands to its modules.
 */
public interface Transferable {
}
