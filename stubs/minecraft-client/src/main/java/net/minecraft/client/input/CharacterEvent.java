// Stand-in for Minecraft's CharacterEvent: one typed character (a Unicode code point).
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
    public CharacterEvent(final int codepoint) {
        this(codepoint, 0);
    }

    public boolean isAllowedChatCharacter() {
        return codepoint >= 32 && codepoint != 127 && Character.isValidCodePoint(codepoint);
    }

    public String codepointAsString() {
        return Character.toString(codepoint);
    }
}
