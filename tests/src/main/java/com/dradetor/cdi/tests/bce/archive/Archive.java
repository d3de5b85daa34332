/*
 * Classes BceTest loads as a class-path extension archive of their own: an extension, a bean, and
 * extensions whose phase methods break the signature rules.
 */
package com.dradetor.cdi.tests.bce.archive;

import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.inject.build.compatible.spi.BeanInfo;
import jakarta.enterprise.inject.build.compatible.spi.BuildCompatibleExtension;
import jakarta.enterprise.inject.build.compatible.spi.Discovery;
import jakarta.enterprise.inject.build.compatible.spi.Messages;
import jakarta.enterprise.inject.build.compatible.spi.Registration;
import jakarta.enterprise.inject.build.compatible.spi.ScannedClasses;
import jakarta.enterprise.inject.build.compatible.spi.Validation;
import jakarta.inject.Named;

/**
 * Holds the archive's classes. Each nested extension but Extension breaks one rule on phase method
 * signatures.
 */
public final class Archive {
    private Archive() {
    }

    /**
     * Declares no phase methods, so it is an extension without any signature to reject.
     */
    public static class Extension implements BuildCompatibleExtension {
    }

    /**
     * The only bean here; its name "archived" lets it be looked up by name.
     */
    @Dependent
    @Named("archived")
    public static class Bean {
    }

    public static class NotVoid implements BuildCompatibleExtension {
        /**
         * Phase methods must return void, and this one returns int.
         */
        @Discovery
        public int discover() {
            return 0;
        }
    }

    public static class WrongService implements BuildCompatibleExtension {
        @Validation
        public void validate(ScannedClasses scan) {
        }
    }

    public static class TwoModels implements BuildCompatibleExtension {
        /**
         * Two BeanInfo parameters: a registration method may take only one model parameter.
         */
        @Registration(types = Object.class)
        public void register(BeanInfo bean, BeanInfo other, Messages messages) {
        }
    }
}
