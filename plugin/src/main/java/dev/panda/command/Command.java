package dev.panda.command;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the handler of a command. A name with a dot is a subcommand: "kit.give" runs for
 * "/kit give ...". Each alias is routed the same way.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Command {

    String name();

    String permission() default "";

    String[] aliases() default {};

    boolean inGameOnly() default true;
}
