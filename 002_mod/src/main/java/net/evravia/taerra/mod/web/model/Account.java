package net.evravia.taerra.mod.web.model;

/**
 * A signed-in account and the permissions it holds.
 *
 * @param uuid
 *            the player's account
 * @param name
 *            the player's last known name
 */
public record Account(String uuid, String name, boolean teleport, boolean markers, boolean privateGroups, boolean personal,
        boolean render, boolean hide, boolean config) {

}
