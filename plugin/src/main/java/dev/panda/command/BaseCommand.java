package dev.panda.command;

/**
 * Building a command registers its @Command handler with the server.
 */
public abstract class BaseCommand {

    public BaseCommand() {
        CommandHandler.register(this);
    }

    public abstract void onCommand(CommandArgs args);
}
