// Stand-in for Minecraft's SoundManager: the stand-in client plays no sound; it only counts requests.
package net.minecraft.client.sounds;

import java.util.concurrent.atomic.AtomicInteger;

/** Silent sound manager (Minecraft.getSoundManager returns it); UI click sounds are counted, not played. */
public class SoundManager {
    private final AtomicInteger played = new AtomicInteger();

    /** Records one sound request. */
    public void playClick() {
        played.incrementAndGet();
    }

    public int playedCount() {
        return played.get();
    }

    public void stop() {
    }
}
