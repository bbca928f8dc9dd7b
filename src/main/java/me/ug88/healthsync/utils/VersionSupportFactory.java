package me.ug88.healthsync.utils;

import me.ug88.healthsync.versions.LegacyVersionSupport;
import me.ug88.healthsync.versions.ModernVersionSupport;

import org.bukkit.Bukkit;

public class VersionSupportFactory {
    /**
     * Expects a package-style version such as "v1_8_R3", where the part after the first underscore
     * is taken as the major number: 8 gives legacy, and "v1_20_R1" gives 20 and modern. If there
     * are fewer than two parts, it reads the Bukkit version instead, where "1.20.1-R0.1-SNAPSHOT"
     * split on dots and dashes also yields 20, and so does "1.20-R0.1-SNAPSHOT".
     */
    public static VersionSupport getVersionSupport(String version) throws UnsupportedVersionException {
        try {
            int majorVersion;
            
            try {
                // Try to extract version from package name (v1_X_RX)
                String[] parts = version.split("_");
                if (parts.length >= 2) {
                    majorVersion = Integer.parseInt(parts[1]);
                } else {
                    // Try to get version from Bukkit version
                    String bukkitVersion = Bukkit.getBukkitVersion();
                    String[] versionParts = bukkitVersion.split("[.-]");
                    if (versionParts.length >= 2) {
                        majorVersion = Integer.parseInt(versionParts[1]);
                    } else {
                        throw new UnsupportedVersionException("Could not parse version from: " + bukkitVersion);
                    }
                }
            } catch (NumberFormatException e) {
                // A non-numeric segment becomes an UnsupportedVersionException carrying the input
                // string.
                throw new UnsupportedVersionException("Failed to parse version number from: " + version);
            }

            String debugInfo = String.format(
                "Version Info:%n" +
                "Package Version: %s%n" +
                "Bukkit Version: %s%n" +
                "Server Version: %s%n" +
                "Detected Major Version: %d",
                version,
                Bukkit.getBukkitVersion(),
                Bukkit.getVersion(),
                majorVersion
            );
            
            // Logged on every call.
            Bukkit.getLogger().info(debugInfo);

            // All versions 1.12 and below use legacy support
            if (majorVersion <= 12) {
                return new LegacyVersionSupport();
            } 
            
            // All versions 1.13 and above use modern support
            return new ModernVersionSupport();

        } catch (Exception e) {
            String errorMessage = String.format(
                "Failed to determine server version.%n" +
                "Server Info:%n" +
                "- Package Version: %s%n" +
                "- Bukkit Version: %s%n" +
                "- Server Version: %s%n" +
                "Error: %s",
                version,
                Bukkit.getBukkitVersion(),
                Bukkit.getVersion(),
                e.getMessage()
            );
            throw new UnsupportedVersionException(errorMessage, e);
        }
    }

    // Helper method to check if a version is legacy (1.12 and below)
    public static boolean isLegacyVersion() {
        // Checks the Bukkit version first. As a fallback it reads the fourth package segment, for
        // example "v1_12_R1" from the server class package, which gives 12 and legacy. Any failure
        // returns false, so the server is treated as modern.
        try {
            String bukkitVersion = Bukkit.getBukkitVersion();
            String[] versionParts = bukkitVersion.split("[.-]");
            if (versionParts.length >= 2) {
                int majorVersion = Integer.parseInt(versionParts[1]);
                return majorVersion <= 12;
            }

            // Try to get version from server package
            String version = Bukkit.getServer().getClass().getPackage().getName().split("\\.")[3];
            String[] parts = version.split("_");
            if (parts.length < 2) return false;

            int majorVersion = Integer.parseInt(parts[1]);
            return majorVersion <= 12;
        } catch (Exception e) {
            return false;
        }
    }

    // Helper method to get detailed version information
    private static String getDetailedVersionInfo() {
        return String.format(
            "Server Version Information:%n" +
            "- Package Version: %s%n" +
            "- Bukkit Version: %s%n" +
            "- Server Version: %s%n" +
            "- Server Name: %s",
            Bukkit.getServer().getClass().getPackage().getName(),
            Bukkit.getBukkitVersion(),
            Bukkit.getVersion(),
            Bukkit.getName()
        );
    }
}
