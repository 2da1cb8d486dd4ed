// Stand-in for Minecraft's HeaderAndFooterLayout: a screen-wide header (33 px by default), footer
// (33 px) and the contents area between them; header and footer children are centred unless their
// settings say otherwise, contents are centred horizontally 30 px below the header, moved up as far as
// needed to end above the footer.
package net.minecraft.client.gui.layouts;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class HeaderAndFooterLayout implements Layout {
    public static final int DEFAULT_HEADER_AND_FOOTER_HEIGHT = 33;
    /** Space kept between the header and the contents. */
    private static final int CONTENT_MARGIN_TOP = 30;

    private final FrameLayout header = new FrameLayout();
    private final FrameLayout footer = new FrameLayout();
    private final FrameLayout contents = new FrameLayout();
    private final Screen screen;
    private int headerHeight;
    private int footerHeight;

    public HeaderAndFooterLayout(final Screen screen) {
        this(screen, DEFAULT_HEADER_AND_FOOTER_HEIGHT);
    }

    public HeaderAndFooterLayout(final Screen screen, final int height) {
        this(screen, height, height);
    }

    public HeaderAndFooterLayout(final Screen screen, final int headerHeight, final int footerHeight) {
        this.screen = screen;
        this.headerHeight = headerHeight;
        this.footerHeight = footerHeight;
        contents.defaultChildLayoutSetting().align(0.5F, 0F);
    }

    @Override
    public void setX(final int x) {
    }

    @Override
    public void setY(final int y) {
    }

    @Override
    public int getX() {
        return 0;
    }

    @Override
    public int getY() {
        return 0;
    }

    @Override
    public int getWidth() {
        return screen.width;
    }

    @Override
    public int getHeight() {
        return screen.height;
    }

    public int getFooterHeight() {
        return footerHeight;
    }

    public void setFooterHeight(final int height) {
        footerHeight = height;
    }

    public void setHeaderHeight(final int height) {
        headerHeight = height;
    }

    public int getHeaderHeight() {
        return headerHeight;
    }

    public int getContentHeight() {
        return screen.height - headerHeight - footerHeight;
    }

    @Override
    public void visitChildren(final Consumer<LayoutElement> visitor) {
        header.visitChildren(visitor);
        contents.visitChildren(visitor);
        footer.visitChildren(visitor);
    }

    @Override
    public void arrangeElements() {
        header.setMinDimensions(screen.width, headerHeight);
        header.setPosition(0, 0);
        header.arrangeElements();
        footer.setMinDimensions(screen.width, footerHeight);
        footer.arrangeElements();
        footer.setPosition(0, screen.height - footerHeight);
        contents.setMinDimensions(screen.width, 0);
        contents.arrangeElements();
        contents.setPosition(0, Math.min(headerHeight + CONTENT_MARGIN_TOP, screen.height - footerHeight - contents.getHeight()));
    }

    public <T extends LayoutElement> T addToHeader(final T child) {
        return header.addChild(child);
    }

    public <T extends LayoutElement> T addToHeader(final T child, final Consumer<LayoutSettings> settings) {
        return header.addChild(child, settings);
    }

    public void addTitleHeader(final Component title, final Font font) {
        header.addChild(new StringWidget(title, font));
    }

    public <T extends LayoutElement> T addToFooter(final T child) {
        return footer.addChild(child);
    }

    public <T extends LayoutElement> T addToContents(final T child) {
        return contents.addChild(child);
    }

    public void removeChildren() {
        header.removeChildren();
        footer.removeChildren();
        contents.removeChildren();
    }
}
