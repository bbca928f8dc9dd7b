// Stand-in for the Bukkit server API: the colours the plugin names, and the & code translation.
package org.bukkit;

public enum ChatColor {
    GREEN('a'), YELLOW('e'), RED('c');

    /**
     * This stub lacks the X and x that Bukkit also translates, so here "&x" stays as typed.
     */
    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRr";
    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00A7" + code;
    }

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && CODES.indexOf(chars[i + 1]) > -1) {
                chars[i] = '\u00A7';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }
}
