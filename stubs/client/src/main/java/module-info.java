/*
 * Stand-in for the host module: starts and stops the injector with its plug-ins found through
 * ServiceLoader, scans the application modules with ClassGraph, owns Vert.x and the call scope.
 */
module com.dradetor.client {
    requires transitive com.google.guice;
    requires transitive com.google.common;
    requires transitive aopalliance;
    requires transitive io.github.classgraph;
    requires transitive io.vertx.core;
    requires transitive io.smallrye.mutiny;

    exports com.dradetor.client;
    exports com.dradetor.client.scopes;
    exports com.dradetor.client.services;
    exports com.dradetor.client.services.lifecycle;
    exports com.dradetor.client.utils;

    uses com.dradetor.client.services.lifecycle.IGuiceConfigurator;
    uses com.dradetor.client.services.lifecycle.IGuiceModule;
    uses com.dradetor.client.services.lifecycle.IGuicePostStartup;
    uses com.dradetor.client.services.lifecycle.IGuicePreDestroy;
    uses com.dradetor.client.services.lifecycle.IOnCallScopeExit;
}
