/* Stand-in for the injector's Names: creates @Named instances. */
package com.google.inject.name;

import java.lang.annotation.Annotation;

/**
 * Creates {@link Named} instances that follow the annotation equals and hashCode contract.
 */
public final class Names {
    private Names() {
    }

    public static Named named(String name) {
        return new NamedImpl(name);
    }

    private record NamedImpl(String value) implements Named {
        @Override
        public Class<? extends Annotation> annotationType() {
            return Named.class;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Named named && value.equals(named.value());
        }

        @Override
        public int hashCode() {
            return 127 * "value".hashCode() ^ value.hashCode();
        }

        @Override
        public String toString() {
            return "@" + Named.class.getName() + "(\"" + value + "\")";
        }
    }
}
