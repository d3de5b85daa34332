/* Stand-in for the injector's TypeListener: hears the types the injector constructs. */
package com.google.inject.spi;

import com.google.inject.TypeLiteral;

/**
 * Called once per injector for each matching type before its first instance.
 */
public interface TypeListener {
    <I> void hear(TypeLiteral<I> type, TypeEncounter<I> encounter);
}
