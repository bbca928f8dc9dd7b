// Stand-in for the Minecraft server's console: it starts the stand-in Server, loads and enables
// every jar in plugins/, then turns each typed line into a player, command, event or tick until
// "stop" or the end of input, and disables the plugins. Not a game: nothing moves between lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Each input line is trimmed and passed to interpret, and any RuntimeException is turned into a
 * printed error so reading goes on. A line of the form "name: /command" is dispatched as that
 * command, from the console sender when the name is "console" and otherwise from an online player.
 * Any other line is split on whitespace and chosen by its first word. Event lines build the event
 * and pass it to the plugin manager, some before changing the player, and "tick" advances the
 * scheduler.
 */
public class Console {
    private static final Pattern COMMAND = Pattern.compile("(\\S+): /(.+)");
    private final Server server;

    public Console(Server server) {
        this.server = server;
    }

    // java -jar server-standin.jar [server folder]; the folder holds plugins/.
    public static void main(String[] args) throws IOException {
        Server server = new Server(new File(args.length > 0 ? args[0] : "."), System.out);
        server.loadPlugins();
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            console.run(line);
        }
        server.shutdown();
        System.exit(0);
    }

    // An unknown line, player or value prints an error line and the console goes on.
    public void run(String line) {
        try {
            interpret(line.trim(), line);
        } catch (RuntimeException e) {
            server.print("[error] " + line.trim() + ": " + e.getMessage());
        }
    }

    private void interpret(String line, String raw) {
        if (line.isEmpty() || line.startsWith("#")) return;
        Matcher command = COMMAND.matcher(line);
        if (command.matches()) {
            server.dispatchCommand(command.group(1).equals("console") ? server.getConsoleSender() : online(command.group(1)), command.group(2));
            return;
        }
        String[] word = line.split("\\s+");
        switch (word[0]) {
            case "join": {
                Player player = server.getOfflinePlayer(word[1]);
                player.join(server.getWorld(word.length > 2 ? word[2] : "world"));
                call(new PlayerJoinEvent(player));
                break;
            }
            case "quit": {
                Player player = online(word[1]);
                call(new PlayerQuitEvent(player));
                player.quit();
                break;
            }
            case "op":
            case "deop":
                server.getOfflinePlayer(word[1]).setOp(word[0].equals("op"));
                break;
            case "perm":
                server.getOfflinePlayer(word[1]).setPermission(word[2], Boolean.parseBoolean(word[3]));
                break;
            case "tab":
                // The raw line keeps a trailing space, which asks for the next argument.
                server.print("[tab] " + String.join(", ", server.tabComplete(online(word[1]), raw.substring(raw.indexOf('/') + 1))));
                break;
            case "damage":
                online(word[1]).damage(Double.parseDouble(word[2]));
                break;
            case "heal": {
                Player player = online(word[1]);
                EntityRegainHealthEvent event = new EntityRegainHealthEvent(player, Double.parseDouble(word[2]));
                call(event);
                if (!event.isCancelled()) player.setHealth(Math.min(player.getMaxHealth(), player.getHealth() + event.getAmount()));
                break;
            }
            case "health":
                online(word[1]).setHealth(Double.parseDouble(word[2]));
                break;
            case "maxhealth":
                online(word[1]).setMaxHealth(Double.parseDouble(word[2]));
                break;
            case "food": {
                Player player = online(word[1]);
                player.setFoodLevel(Integer.parseInt(word[2]));
                if (word.length > 3) player.setSaturation(Float.parseFloat(word[3]));
                break;
            }
            case "effect":
                online(word[1]).addPotionEffect(new PotionEffect(PotionEffectType.valueOf(word[2].toUpperCase()),
                        Integer.parseInt(word[3]) * 20, word.length > 4 ? Integer.parseInt(word[4]) : 0));
                break;
            case "absorption":
                online(word[1]).setAbsorptionAmount(Double.parseDouble(word[2]));
                break;
            case "eat":
                call(new PlayerItemConsumeEvent(online(word[1])));
                break;
            case "world": {
                Player player = online(word[1]);
                World from = player.getWorld();
                player.setWorld(server.getWorld(word[2]));
                call(new PlayerChangedWorldEvent(player, from));
                break;
            }
            case "respawn":
                online(word[1]).respawn();
                break;
            case "click": {
                InventoryClickEvent event = new InventoryClickEvent(online(word[1]).getOpenInventory(), Integer.parseInt(word[2]));
                call(event);
                server.print("[click] " + word[1] + " slot " + word[2] + (event.isCancelled() ? " cancelled" : " not cancelled"));
                break;
            }
            case "inv":
                printInventory(online(word[1]));
                break;
            case "status":
                printStatus(online(word[1]));
                break;
            case "tick":
                for (int i = word.length > 1 ? Integer.parseInt(word[1]) : 1; i > 0; i--) {
                    server.getScheduler().tick();
                }
                break;
            default:
                throw new IllegalArgumentException("unknown line");
        }
    }

    private Player online(String name) {
        Player player = server.getPlayer(name);
        if (player == null) throw new IllegalArgumentException("no player " + name + " is online");
        return player;
    }

    private void call(Event event) {
        server.getPluginManager().callEvent(event);
    }

    private void printInventory(Player player) {
        InventoryView view = player.getOpenInventory();
        server.print("[inv] " + player.getName() + ": " + Server.strip(view.getTitle()));
        for (int slot = 0; slot < view.getTopInventory().getSize(); slot++) {
            ItemStack item = view.getTopInventory().getItem(slot);
            if (item == null) continue;
            List<String> parts = new ArrayList<>();
            parts.add(item.getType() + " " + Server.strip(String.valueOf(item.getItemMeta().getDisplayName())));
            if (item.getItemMeta().getLore() != null) item.getItemMeta().getLore().forEach(lore -> parts.add(Server.strip(lore)));
            server.print("[inv]   " + slot + ": " + String.join(" | ", parts));
        }
    }

    private void printStatus(Player player) {
        List<String> effects = new ArrayList<>();
        player.getActivePotionEffects().forEach(e -> effects.add(e.getType() + " " + e.getDuration() / 20 + "s " + e.getAmplifier()));
        server.print("[status] " + player.getName() + " health " + player.getHealth() + "/" + player.getMaxHealth()
                + " food " + player.getFoodLevel() + " saturation " + player.getSaturation()
                + " absorption " + player.getAbsorptionAmount() + " effects " + effects
                + " world " + player.getWorld().getName() + " online " + player.isOnline() + " dead " + player.isDead());
    }
}
