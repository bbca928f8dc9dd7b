/*
 * Groups players so that members share health, and optionally food, saturation and potion effects,
 * and stores those groups in data.yml in the plugin folder. Two maps hold the same Group objects,
 * one keyed by group id and one by member UUID, and each method that adds or removes members
 * updates both so lookups stay in step. Invites are kept one per target, each with a scheduled
 * expiry task. When auto-save is enabled, membership changes are written through saveData, and the
 * constructor loads the file before any other call.
 */
package me.ug88.healthsync.managers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.ug88.healthsync.HealthSync;
import me.ug88.healthsync.objects.Group;
import me.ug88.healthsync.utils.VersionSupport;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class LinkManager {
    private final HealthSync plugin;
    /**
     * Keyed by group id; saveData and the totals read from this map.
     */
    private final Map<UUID, Group> groups;
    /**
     * Maps each member UUID to the same Group instance held in groups, so per-player lookups cost
     * one get; it must change whenever membership changes.
     */
    private final Map<UUID, Group> playerGroupMap;
    /**
     * Target UUID to the id of the group they were invited to, so each target holds at most one
     * pending invite.
     */
    private final Map<UUID, UUID> pendingInvites;
    /**
     * Target UUID to the scheduler id of that invite's expiry task, kept so removeInvite can
     * cancel it.
     */
    private final Map<UUID, Integer> inviteTasks;
    private File dataFile;
    private FileConfiguration dataConfig;

    public LinkManager(HealthSync plugin) {
        this.plugin = plugin;
        this.groups = new HashMap<>();
        this.playerGroupMap = new HashMap<>();
        this.pendingInvites = new HashMap<>();
        this.inviteTasks = new HashMap<>();
        // If the folder or file cannot be created, loadData logs the error and dataConfig stays
        // null, so later saveData calls return without writing.
        loadData();
    }

    /**
     * Returns silently when the sender is in no group; the target is invited to the sender's
     * current group.
     */
    public void sendInvite(Player sender, Player target) {
        Group group = getPlayerGroup(sender);
        if (group == null) {
            return;
        }

        // Drops any earlier invite and cancels its timer, so only the newest invite can expire and
        // send messages.
        removeInvite(target);

        pendingInvites.put(target.getUniqueId(), group.getId());
        
        // The delay of 1200 ticks is 60 seconds at the standard 20 ticks per second.
        int taskId = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The two-argument remove succeeds only if the entry still points at this group, so an
            // invite that was accepted or removed expires without messages.
            if (pendingInvites.remove(target.getUniqueId(), group.getId())) {
                inviteTasks.remove(target.getUniqueId());
                if (sender.isOnline()) {
                    sender.sendMessage(ChatColor.YELLOW + "Invite to " + target.getName() + " has expired.");
                }
                if (target.isOnline()) {
                    target.sendMessage(ChatColor.YELLOW + "Invite from " + sender.getName() + " has expired.");
                }
            }
        }, 1200L).getTaskId();

        // This line runs before the delayed task can fire, so the id is always stored in time for
        // removeInvite.
        inviteTasks.put(target.getUniqueId(), taskId);
    }

    /**
     * Returns null both when there is no invite and when the invited group has since been
     * disbanded, because disbandGroup leaves invites in place.
     */
    public Group getPendingInviteGroup(Player target) {
        UUID groupId = pendingInvites.get(target.getUniqueId());
        return groupId != null ? groups.get(groupId) : null;
    }

    /**
     * With no pending invite both removals return null and no task is cancelled.
     */
    public void removeInvite(Player target) {
        pendingInvites.remove(target.getUniqueId());
        Integer taskId = inviteTasks.remove(target.getUniqueId());
        if (taskId != null) {
            Bukkit.getScheduler().cancelTask(taskId);
        }
    }

    /**
     * A null result means the owner is already in a group; callers must treat it as failure.
     */
    public Group createGroup(Player owner, String name) {
        if (getPlayerGroup(owner) != null) {
            return null;
        }

        Group group = new Group(owner.getUniqueId(), name);
        groups.put(group.getId(), group);
        playerGroupMap.put(owner.getUniqueId(), group);
        
        if (plugin.getConfigManager().isAutoSaveEnabled()) {
            saveData();
        }
        return group;
    }

    /**
     * Each member loses their player-to-group entry before the group itself is removed, and online
     * members are told with the player placeholder set to "console".
     */
    public void disbandGroup(Group group) {
        if (group == null) return;

        for (UUID memberId : group.getMembers()) {
            playerGroupMap.remove(memberId);
            Player player = Bukkit.getPlayer(memberId);
            if (player != null) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("player", "console");
                player.sendMessage(plugin.getConfigManager().getMessage("info.group-disbanded", placeholders));
            }
        }

        groups.remove(group.getId());
        if (plugin.getConfigManager().isAutoSaveEnabled()) {
            saveData();
        }
    }

    /**
     * The size is checked before adding, so with the default max of 5 a group that already has 5
     * members rejects the joiner with the group-full message.
     */
    public boolean addPlayerToGroup(Group group, Player player) {
        if (group == null || player == null) {
            return false;
        }

        int maxSize = plugin.getConfigManager().getConfig().getInt("settings.max-linked-players", 5);
        if (group.getSize() >= maxSize) {
            player.sendMessage(plugin.getConfigManager().getMessage("errors.group-full", "max", String.valueOf(maxSize)));
            return false;
        }

        // Picks the first online member other than the joiner who is in an enabled world; the
        // joiner takes that member's stats, and keeps their own if there is none.
        Player existingMember = group.getOnlineMembers().stream()
            .filter(p -> !p.getUniqueId().equals(player.getUniqueId()))
            .filter(p -> plugin.getConfigManager().isWorldEnabled(p.getWorld()))
            .findFirst()
            .orElse(null);

        if (existingMember != null) {
            syncStats(existingMember, player);
        }

        // Members are notified before addMember runs, so the list comes from the group as it was
        // before the join.
        for (Player member : group.getOnlineMembers()) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("player", player.getName());
            member.sendMessage(plugin.getConfigManager().getMessage("info.player-joined-group", placeholders));
        }

        group.addMember(player.getUniqueId());
        playerGroupMap.put(player.getUniqueId(), group);

        if (plugin.getConfigManager().isAutoSaveEnabled()) {
            saveData();
        }
        return true;
    }
    
    public void kickPlayer(Group group, Player player) {
        if (group == null || player == null) return;
        
        kickPlayer(group, player.getUniqueId());
    }

    /**
     * Removes the member and their mapping; an emptied group is deleted, otherwise a departing
     * owner hands ownership to another member.
     */
    public void kickPlayer(Group group, UUID playerId) {
        if (group == null || playerId == null) return;
        
        group.removeMember(playerId);
        playerGroupMap.remove(playerId);

        if (group.getSize() == 0) {
            groups.remove(group.getId());
        } else if (group.getOwnerId().equals(playerId)) {
            if (group.getSize() > 0) {
                // The heir is whichever UUID the member collection yields first, so its iteration
                // order decides the new owner.
                UUID newOwner = group.getMembers().iterator().next();
                group.setOwnerId(newOwner);
                Player newOwnerPlayer = Bukkit.getPlayer(newOwner);
                if (newOwnerPlayer != null) {
                    newOwnerPlayer.sendMessage(plugin.getConfigManager().getMessage("info.group.new-owner"));
                }
            } else {
                groups.remove(group.getId());
            }
        }

        if (plugin.getConfigManager().isAutoSaveEnabled()) {
            saveData();
        }
    }

    public Group getPlayerGroup(Player player) {
        return playerGroupMap.get(player.getUniqueId());
    }

    public Group getPlayerGroup(UUID uuid) {
        return playerGroupMap.get(uuid);
    }

    public Group getGroup(UUID groupId) {
        return groups.get(groupId);
    }

    /**
     * HashMap.values() is a live view, so later group changes show through it and callers should
     * not change it while groups are being edited.
     */
    public Collection<Group> getAllGroups() {
        return groups.values();
    }

    /**
     * Sums member counts across groups; a UUID listed in two groups is counted twice.
     */
    public int getTotalLinkedPlayers() {
        return groups.values().stream()
            .mapToInt(Group::getSize)
            .sum();
    }

    /**
     * Counts groups, not pairs of linked players.
     */
    public int getTotalLinks() {
        return groups.size();
    }

    /**
     * Does nothing when the player is in a disabled world or in no group, and sends the
     * confirmation only when some other online member in an enabled world supplied stats.
     */
    public void syncPlayerToGroup(Player player) {
        if (!plugin.getConfigManager().isWorldEnabled(player.getWorld())) {
            return;
        }

        Group group = getPlayerGroup(player);
        if (group == null) {
            return;
        }

        Player existingMember = group.getOnlineMembers().stream()
            .filter(p -> !p.getUniqueId().equals(player.getUniqueId()))
            .filter(p -> plugin.getConfigManager().isWorldEnabled(p.getWorld()))
            .findFirst()
            .orElse(null);

        if (existingMember != null) {
            syncStats(existingMember, player);
            player.sendMessage(plugin.getConfigManager().color("&aSynced stats with your group!"));
        }
    }

    /**
     * Health is always copied; food and saturation only when hunger linking is on, after which the
     * hunger listener's cache for the target is refreshed so it matches the values just set;
     * effects only when effect sync is on.
     */
    public void syncStats(Player source, Player target) {
        if (source == null || target == null) return;

        VersionSupport vs = plugin.getVersionSupport();
        
        vs.setHealth(target, source.getHealth());
        if (plugin.getConfigManager().isLinkHunger()) {
            vs.setFoodLevel(target, source.getFoodLevel());
            vs.setSaturation(target, source.getSaturation());
            
            if (plugin.getHungerListener() != null) {
                plugin.getHungerListener().updatePlayerCache(target);
            }
        }
        
        if (plugin.getConfigManager().isEffectSyncEnabled()) {
            plugin.getEffectManager().syncPotionEffects(source, target);
        }
    }

    public Set<Player> getLinkedPlayers(Player player) {
        Group group = getPlayerGroup(player);
        // Players in no group get an empty set rather than null.
        if (group == null) return Collections.emptySet();
        
        return group.getOnlineMembers();
    }

    /**
     * Returns false when p1 has no group, even if p2 also has none.
     */
    public boolean areLinked(Player p1, Player p2) {
        Group g1 = getPlayerGroup(p1);
        Group g2 = getPlayerGroup(p2);
        
        return g1 != null && g1.equals(g2);
    }

    public void removePlayer(Player player) {
        Group group = getPlayerGroup(player);
        if (group != null) {
            kickPlayer(group, player);
        }
    }

    /**
     * Reloads from scratch, clearing both maps first, and creates the folder and an empty data.yml
     * when missing.
     */
    public void loadData() {
        try {
            if (!plugin.getDataFolder().exists()) {
                if (!plugin.getDataFolder().mkdirs()) {
                    throw new IOException("Failed to create plugin directory");
                }
            }

            dataFile = new File(plugin.getDataFolder(), "data.yml");
            if (!dataFile.exists()) {
                if (!dataFile.createNewFile()) {
                    throw new IOException("Failed to create data.yml");
                }
            }

            dataConfig = YamlConfiguration.loadConfiguration(dataFile);
            groups.clear();
            playerGroupMap.clear();

            if (dataConfig.contains("groups")) {
                ConfigurationSection groupsSection = dataConfig.getConfigurationSection("groups");
                for (String groupIdStr : groupsSection.getKeys(false)) {
                    // Each group is parsed inside its own try, so a bad id, a missing owner or a
                    // bad member UUID logs a warning and skips only that group.
                    try {
                        UUID groupId = UUID.fromString(groupIdStr);
                        ConfigurationSection groupSection = groupsSection.getConfigurationSection(groupIdStr);
                        
                        String name = groupSection.getString("name", "Unknown Group");
                        // A missing owner gives null here and UUID.fromString(null) throws, which
                        // the per-group catch handles.
                        UUID owner = UUID.fromString(groupSection.getString("owner"));
                        List<String> memberStrings = groupSection.getStringList("members");
                        
                        Set<UUID> members = new HashSet<>();
                        for (String m : memberStrings) {
                            members.add(UUID.fromString(m));
                        }

                        Group group = new Group(groupId, owner, name, members);
                        groups.put(groupId, group);

                        // If one UUID appears in two groups, the group loaded later wins in
                        // playerGroupMap.
                        for (UUID member : members) {
                            playerGroupMap.put(member, group);
                        }
                    } catch (Exception e) {
                        plugin.getLogger().warning("Failed to load group " + groupIdStr + ": " + e.getMessage());
                    }
                }
            }

            // The count covers only the groups that loaded without error.
            plugin.getLogger().info("Loaded " + groups.size() + " groups.");
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to load data: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void saveData() {
        // Returns without writing when loadData failed before the file and config were set up.
        if (dataConfig == null || dataFile == null) {
            return;
        }

        // Clears the whole section first so that disbanded groups do not stay in the file.
        dataConfig.set("groups", null);

        for (Group group : groups.values()) {
            // Each group is stored as groups.<id> with name, owner and members, all UUIDs written
            // as strings, which is the layout loadData reads back.
            String path = "groups." + group.getId().toString();
            dataConfig.set(path + ".name", group.getName());
            dataConfig.set(path + ".owner", group.getOwnerId().toString());

            List<String> memberStrings = new ArrayList<>();
            for (UUID member : group.getMembers()) {
                memberStrings.add(member.toString());
            }
            dataConfig.set(path + ".members", memberStrings);
        }

        try {
            // A failed write is only logged; the groups in memory are unchanged and the next save
            // writes them all again.
            dataConfig.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save data file: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
