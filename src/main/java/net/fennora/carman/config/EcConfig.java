package net.fennora.carman.config;

/**
 * SDK options handed to preInit.
 */
public class EcConfig {
}
