package dev.panda.rank.impl;

/**
 * Takes the rank data through Vault's chat provider, found in the server's services manager, as
 * Zoom does.
 */
public class mCore extends Zoom {
}
