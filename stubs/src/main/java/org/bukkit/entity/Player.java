// Stand-in for the Bukkit server API: a player kept as plain state (health, food, saturation,
// absorption, effects, metadata, permissions, open inventory). It is public because the plugin
// calls some of its methods by reflection on its class.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.attribute.Attributable;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player implements CommandSender, OfflinePlayer, Attributable {
    private final Server server;
    private final String name;
    private final UUID uniqueId;
    private final AttributeInstance maxHealth = new AttributeInstance(20.0);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final Map<String, List<MetadataValue>> metadata = new HashMap<>();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Inventory crafting = new Inventory(5, "Crafting");
    private boolean online;
    private boolean op;
    private boolean dead;
    private World world;
    private double health = 20.0;
    private double absorption;
    private int foodLevel = 20;
    private float saturation = 5.0f;
    private int noDamageTicks;
    private InventoryView openInventory;

    public Player(Server server, String name, UUID uniqueId) {
        this.server = server;
        this.name = name;
        this.uniqueId = uniqueId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    // Stand-in hook for the console: the player comes online in a world, fully healed and fed.
    public void join(World joinWorld) {
        online = true;
        dead = false;
        world = joinWorld;
        health = maxHealth.getValue();
        foodLevel = 20;
        saturation = 5.0f;
    }

    // Stand-in hook for the console: the player leaves and stays known as an offline player.
    public void quit() {
        online = false;
        openInventory = null;
    }

    // Nothing is shown to a player who is not connected.
    @Override
    public void sendMessage(String message) {
        if (online) server.print("[" + name + "] " + Server.strip(message));
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public class Spigot {
        // Printed as the plain text, then each part's click command in brackets.
        public void sendMessage(BaseComponent... components) {
            StringBuilder line = new StringBuilder(BaseComponent.toPlainText(components));
            for (BaseComponent component : components) {
                if (component.getClickEvent() != null) line.append(" [").append(component.getClickEvent().getValue()).append(']');
            }
            Player.this.sendMessage(line.toString());
        }
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean value) {
        op = value;
    }

    // Stand-in hook for the console: a per-player setting, which wins over op and the default.
    public void setPermission(String node, boolean value) {
        permissions.put(node, value);
    }

    @Override
    public boolean hasPermission(String node) {
        if (permissions.containsKey(node)) return permissions.get(node);
        if (op) return true;
        String declared = server.getPermissionDefault(node);
        return "true".equals(declared) || "not op".equals(declared);
    }

    public World getWorld() {
        return world;
    }

    // Stand-in hook for the console: the move itself; the console fires PlayerChangedWorldEvent.
    public void setWorld(World newWorld) {
        world = newWorld;
    }

    public Location getLocation() {
        return new Location(world);
    }

    public double getHealth() {
        return health;
    }

    // As on a real server, health outside 0 … max is refused and health 0 kills the player.
    public void setHealth(double value) {
        if (value < 0 || value > getMaxHealth()) {
            throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + "(" + value + ")");
        }
        health = value;
        if (value == 0 && !dead) die();
    }

    public double getMaxHealth() {
        return maxHealth.getValue();
    }

    public void setMaxHealth(double value) {
        maxHealth.setBaseValue(value);
        health = Math.min(health, value);
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        return attribute == Attribute.GENERIC_MAX_HEALTH ? maxHealth : null;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int value) {
        foodLevel = value;
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float value) {
        saturation = value;
    }

    public double getAbsorptionAmount() {
        return absorption;
    }

    public void setAbsorptionAmount(double value) {
        if (value < 0) throw new IllegalArgumentException("Absorption must not be negative");
        absorption = value;
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    public boolean addPotionEffect(PotionEffect effect) {
        EntityPotionEffectEvent event = new EntityPotionEffectEvent(this);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        if (!effects.containsKey(type)) return;
        EntityPotionEffectEvent event = new EntityPotionEffectEvent(this);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) effects.remove(type);
    }

    public boolean isDead() {
        return dead;
    }

    // Fires EntityDamageEvent; unless it is cancelled the final damage comes off the health.
    public void damage(double amount) {
        if (dead) return;
        EntityDamageEvent event = new EntityDamageEvent(this, amount);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) setHealth(Math.max(0, health - event.getFinalDamage()));
    }

    private void die() {
        dead = true;
        PlayerDeathEvent event = new PlayerDeathEvent(this, name + " died");
        Bukkit.getPluginManager().callEvent(event);
        if (event.getDeathMessage() != null) server.print("[death] " + Server.strip(event.getDeathMessage()));
    }

    // Stand-in hook for the console: PlayerRespawnEvent, then max health, food 20, saturation 5.
    public void respawn() {
        if (!dead) throw new IllegalStateException(name + " is not dead");
        Bukkit.getPluginManager().callEvent(new PlayerRespawnEvent(this, getLocation()));
        dead = false;
        health = getMaxHealth();
        foodLevel = 20;
        saturation = 5.0f;
    }

    public int getNoDamageTicks() {
        return noDamageTicks;
    }

    public void setNoDamageTicks(int ticks) {
        noDamageTicks = ticks;
    }

    // One value per plugin under each key, as on a real server.
    public void setMetadata(String key, MetadataValue value) {
        removeMetadata(key, value.getOwningPlugin());
        metadata.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    public List<MetadataValue> getMetadata(String key) {
        return new ArrayList<>(metadata.getOrDefault(key, new ArrayList<>()));
    }

    public boolean hasMetadata(String key) {
        return !metadata.getOrDefault(key, new ArrayList<>()).isEmpty();
    }

    public void removeMetadata(String key, JavaPlugin plugin) {
        List<MetadataValue> values = metadata.get(key);
        if (values != null) values.removeIf(value -> value.getOwningPlugin() == plugin);
    }

    public InventoryView openInventory(Inventory inventory) {
        openInventory = new InventoryView(inventory, this);
        return openInventory;
    }

    public void closeInventory() {
        openInventory = null;
    }

    // With nothing open this is the player's own crafting view, never null.
    public InventoryView getOpenInventory() {
        return openInventory != null ? openInventory : new InventoryView(crafting, this);
    }
}
