/** Stand-in for Brigadier's ArgumentType (Brigadier is not available here). */
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    T parse(String token);
}
