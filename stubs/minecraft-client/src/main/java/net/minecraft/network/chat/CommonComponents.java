// Stand-in for Minecraft's CommonComponents: only the shared texts TAERRA's mod uses.
package net.minecraft.network.chat;

/** Shared button texts and separators. */
public final class CommonComponents {
    public static final Component EMPTY = Component.empty();
    public static final Component GUI_DONE = Component.translatable("gui.done");
    public static final Component GUI_CANCEL = Component.translatable("gui.cancel");
    public static final Component GUI_BACK = Component.translatable("gui.back");
    public static final Component GUI_YES = Component.translatable("gui.yes");
    public static final Component GUI_NO = Component.translatable("gui.no");
    public static final Component GUI_OK = Component.translatable("gui.ok");
    public static final Component OPTION_ON = Component.translatable("options.on");
    public static final Component OPTION_OFF = Component.translatable("options.off");
    public static final Component SPACE = Component.literal(" ");
    public static final Component ELLIPSIS = Component.literal("...");

    private CommonComponents() {
    }

    public static Component optionStatus(final boolean on) {
        return on ? OPTION_ON : OPTION_OFF;
    }

    /** "caption: value", as options show it. */
    public static MutableComponent optionNameValue(final Component caption, final Component value) {
        return Component.translatable("options.generic_value", caption, value);
    }
}
