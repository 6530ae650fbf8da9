package dev.panda.rank.impl;

import dev.panda.rank.RankManager;

import net.milkbowl.vault.chat.Chat;

/**
 * Chosen when Vault's chat provider is PermissionsEx, so the rank data comes, as in Zoom, from the
 * chat that RankManager found. Lookups are for online players.
 */
public class PermissionsEx extends Zoom {

    @Override
    protected Chat getChat() {
        return RankManager.getInstance().getChat();
    }
}
