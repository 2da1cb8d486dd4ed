// Stand-in server: the console as a command sender. Prints messages as plain English text; is op and
// holds every permission.
package standin.server;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.translation.GlobalTranslator;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.Permission;

public final class ConsoleSender implements ConsoleCommandSender {
    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void sendMessage(Component message) {
        final String text = PlainTextComponentSerializer.plainText()
                .serialize(GlobalTranslator.render(message, Locale.ENGLISH));
        synchronized (System.out) {
            System.out.println(text);
        }
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public boolean hasPermission(Permission permission) {
        return true;
    }
}
