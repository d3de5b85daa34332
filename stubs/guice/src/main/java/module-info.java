/*
 * Stand-in for the injector module: a small Guice-style injector with the gee hooks, through which
 * the container supplies its scope, qualifier, injection-point and provider rules as services.
 */
module com.google.guice {
    requires transitive com.google.common;
    requires transitive aopalliance;
    requires transitive jakarta.inject;
    requires net.bytebuddy;

    exports com.google.inject;
    exports com.google.inject.binder;
    exports com.google.inject.spi;
    exports com.google.inject.gee;
    exports com.google.inject.matcher;
    exports com.google.inject.name;
    exports com.google.inject.util;
    exports com.google.inject.internal;
    exports com.google.inject.internal.aop;

    uses com.google.inject.gee.ProviderAdapter;
    uses com.google.inject.gee.BindScopeProvider;
    uses com.google.inject.gee.InjectionPointProvider;
    uses com.google.inject.gee.BindingAnnotationProvider;
    uses com.google.inject.gee.NamedAnnotationProvider;
    uses com.google.inject.gee.InjectorAnnotationsProvider;
    uses com.google.inject.gee.ScopeAnnotationProvider;
}
