/*
 * Reads and writes player health, food, saturation, max health and absorption on the running
 * Bukkit API, preferring the attribute system and falling back to reflective legacy calls. The
 * constructor probes once for the Attribute class and the absorption methods, stores the results
 * in final flags, then caches the reflective Method handles. Each reflective operation checks both
 * its flag and its cached handle before use. Reflective failures are swallowed: getters fall back
 * to 20.0 or 0.0 and setters do nothing.
 */
package me.ug88.healthsync.versions;

import java.lang.reflect.Method;

import me.ug88.healthsync.utils.VersionSupport;

import org.bukkit.entity.Player;

/**
 * Version support implementation for modern versions
 * Uses the newer Attribute system with fallback to legacy methods
 */
public class ModernVersionSupport implements VersionSupport {
    
    /**
     * Set once at construction; the matching Method handles can still be null if their lookup
     * failed, which is why callers test both.
     */
    private final boolean hasAttributes;
    private final boolean hasAbsorption;
    
    // Reflection methods for attribute-based operations
    private Method getAttributeMethod;
    /**
     * In setMaxHealth this handle only serves as a readiness check, since setBaseValue is looked
     * up on every call instead.
     */
    private Method getValueMethod;
    
    // Reflection methods for absorption
    private Method setAbsorptionMethod;
    private Method getAbsorptionMethod;
    
    /**
     * The flags must be computed before initializeReflection, because it reads them to decide
     * which handles to look up.
     */
    public ModernVersionSupport() {
        this.hasAttributes = checkAttributesSupport();
        this.hasAbsorption = checkAbsorptionSupport();
        initializeReflection();
    }
    
    private boolean checkAttributesSupport() {
        try {
            Class.forName("org.bukkit.attribute.Attribute");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
    
    private boolean checkAbsorptionSupport() {
        try {
            Player.class.getMethod("setAbsorptionAmount", double.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
    
    /**
     * A single try covers all lookups, so if an attribute lookup throws, the absorption handles
     * stay null too even when hasAbsorption is true.
     */
    private void initializeReflection() {
        try {
            if (hasAttributes) {
                Class<?> attributeClass = Class.forName("org.bukkit.attribute.Attribute");
                Class<?> attributableClass = Class.forName("org.bukkit.attribute.Attributable");
                getAttributeMethod = attributableClass.getMethod("getAttribute", attributeClass);
                getValueMethod = Class.forName("org.bukkit.attribute.AttributeInstance").getMethod("getValue");
            }
            
            if (hasAbsorption) {
                setAbsorptionMethod = Player.class.getMethod("setAbsorptionAmount", double.class);
                getAbsorptionMethod = Player.class.getMethod("getAbsorptionAmount");
            }
        } catch (Exception e) {
            // Lookup failed; the methods left unset are skipped later
        }
    }

    @Override
    public void setHealth(Player player, double health) {
        // Only the upper bound is clamped: with a max of 20.0, a request of 30.0 sets 20.0, while
        // negative values pass through unchanged.
        player.setHealth(Math.min(health, getMaxHealth(player)));
    }

    @Override
    public void setFoodLevel(Player player, int foodLevel) {
        player.setFoodLevel(foodLevel);
    }

    @Override
    public void setSaturation(Player player, float saturation) {
        player.setSaturation(saturation);
    }

    @Override
    public double getMaxHealth(Player player) {
        if (hasAttributes && getAttributeMethod != null && getValueMethod != null) {
            // The GENERIC_MAX_HEALTH constant is resolved by name on every call; if that field
            // does not exist, the exception drops control to the legacy path below.
            try {
                // Use attribute system with reflection
                Object attribute = Class.forName("org.bukkit.attribute.Attribute")
                    .getField("GENERIC_MAX_HEALTH").get(null);
                Object attributeInstance = getAttributeMethod.invoke(player, attribute);
                // A player without this attribute instance falls through to the legacy lookup
                // instead of returning.
                if (attributeInstance != null) {
                    return (Double) getValueMethod.invoke(attributeInstance);
                }
            } catch (Exception e) {
                // Fallback if attributes not available or failed for this player/instance
            }
        }
        
        // Use traditional getMaxHealth method via reflection
        try {
            // Looked up on the player's runtime class; if the method is absent or fails, the
            // default of 20.0 is returned.
            return (Double) player.getClass().getMethod("getMaxHealth").invoke(player);
        } catch (Exception e) {
            return 20.0; // Default health
        }
    }
    
    @Override
    public void setMaxHealth(Player player, double amount) {
        if (hasAttributes && getAttributeMethod != null && getValueMethod != null) {
            try {
                // Use attribute system with reflection
                Object attribute = Class.forName("org.bukkit.attribute.Attribute")
                    .getField("GENERIC_MAX_HEALTH").get(null);
                Object attributeInstance = getAttributeMethod.invoke(player, attribute);
                if (attributeInstance != null) {
                    Class<?> attributeInstanceClass = Class.forName("org.bukkit.attribute.AttributeInstance");
                    // This changes the base value, so modifiers still apply and getMaxHealth can
                    // afterwards report a different number than amount.
                    attributeInstanceClass.getMethod("setBaseValue", double.class).invoke(attributeInstance, amount);
                    // Returning here keeps the legacy setter from also running after a successful
                    // attribute update.
                    return;
                }
            } catch (Exception e) {
                // Fallback to traditional method
            }
        }
        
        // Use traditional setMaxHealth method via reflection
        try {
            player.getClass().getMethod("setMaxHealth", double.class).invoke(player, amount);
        } catch (Exception e) {
            // Could not set max health using available methods
        }
    }

    @Override
    public String getVersion() {
        return "1.20";
    }

    @Override
    public boolean supportsAbsorption() {
        // Reports true even when hasAbsorption is false, in which case setAbsorption does nothing
        // and getAbsorption returns 0.0.
        return true;
    }

    @Override
    public void setAbsorption(Player player, double amount) {
        if (hasAbsorption && setAbsorptionMethod != null) {
            try {
                setAbsorptionMethod.invoke(player, amount);
            } catch (Exception e) {
                // Failed to set absorption
            }
        }
    }

    @Override
    public double getAbsorption(Player player) {
        if (hasAbsorption && getAbsorptionMethod != null) {
            try {
                // The reflective result is boxed, so it is cast to Double and unboxed for the
                // return.
                return (Double) getAbsorptionMethod.invoke(player);
            } catch (Exception e) {
                // Failed to get absorption - return 0 as fallback
                return 0.0;
            }
        }
        return 0.0;
    }
    
    @Override
    public boolean isLegacyVersion() {
        return false;
    }
}
