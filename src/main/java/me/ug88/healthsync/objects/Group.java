package me.ug88.healthsync.objects;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * A named set of members whose health is shared. Members are kept by UUID, so offline players
 * stay in the group; the owner is always one of the members.
 */
public class Group {
    private final UUID id;
    private final String name;
    private UUID ownerId;
    private final Set<UUID> members;

    /**
     * A new group gets a random id and starts with its owner as the only member.
     */
    public Group(UUID owner, String name) {
        this(UUID.randomUUID(), owner, name, new HashSet<>());
        members.add(owner);
    }

    /**
     * Rebuilds a group read back from data.yml.
     */
    public Group(UUID id, UUID owner, String name, Set<UUID> members) {
        this.id = id;
        this.ownerId = owner;
        this.name = name;
        this.members = members;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public UUID getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(UUID ownerId) {
        this.ownerId = ownerId;
    }

    public Set<UUID> getMembers() {
        return members;
    }

    public int getSize() {
        return members.size();
    }

    public void addMember(UUID playerId) {
        members.add(playerId);
    }

    public void removeMember(UUID playerId) {
        members.remove(playerId);
    }

    public boolean isMember(UUID playerId) {
        return members.contains(playerId);
    }

    /**
     * Looked up on every call, so a member who just joined or quit is counted correctly.
     */
    public Set<Player> getOnlineMembers() {
        Set<Player> online = new HashSet<>();
        for (UUID memberId : members) {
            Player player = Bukkit.getPlayer(memberId);
            if (player != null && player.isOnline()) {
                online.add(player);
            }
        }
        return online;
    }
}
