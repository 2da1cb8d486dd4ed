// Stand-in for WorldGuard's DefaultDomain: the players (by name or UUID) and groups of a region's owners or members.
package com.sk89q.worldguard.domains;

import com.sk89q.worldguard.util.profile.Profile;
import com.sk89q.worldguard.util.profile.cache.ProfileCache;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DefaultDomain {

    private final Set<String> playerNames = ConcurrentHashMap.newKeySet();
    private final Set<UUID> uniqueIds = ConcurrentHashMap.newKeySet();
    private final Set<String> groups = ConcurrentHashMap.newKeySet();

    public void addPlayer(String name) {
        playerNames.add(name);
    }

    public void addPlayer(UUID uniqueId) {
        uniqueIds.add(uniqueId);
    }

    public void addGroup(String group) {
        groups.add(group);
    }

    /** Players by name, players by UUID and groups, all counted. */
    public int size() {
        return playerNames.size() + uniqueIds.size() + groups.size();
    }

    /**
     * Players first, then groups as {@code g:group}, each sorted and joined by ", ". A UUID is shown
     * as the name the cache knows for it, or as the UUID itself when it knows none.
     */
    public String toUserFriendlyString(ProfileCache cache) {
        Stream<String> players = Stream.concat(playerNames.stream(), uniqueIds.stream().map(uniqueId -> {
            Profile profile = cache.getIfPresent(uniqueId);
            return profile != null ? profile.getName() : uniqueId.toString();
        }));
        return Stream.concat(players.sorted(String.CASE_INSENSITIVE_ORDER),
                        groups.stream().sorted(String.CASE_INSENSITIVE_ORDER).map(group -> "g:" + group))
                .collect(Collectors.joining(", "));
    }
}
