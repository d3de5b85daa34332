/**
 * Declares a module that hooks into the DradeTor client lifecycle through startup, pre-destroy,
 * call-scope-exit, configurator and module services. It also implements the com.google.inject.gee
 * provider interfaces for scopes, qualifiers, names, injector annotations and injection points. It
 * discovers ICDIProvider and BuildCompatibleExtension implementations through ServiceLoader.
 */
module com.dradetor.cdi {
    requires transitive com.dradetor.client;
    requires io.smallrye.mutiny;
    requires jakarta.el;
    requires java.xml;
    requires jakarta.cdi;

    exports com.dradetor.cdi;

    // The module both uses and provides ICDIProvider, so ServiceLoader lookups made from here also
    // find GuiceCDIProviderImpl alongside providers from other modules.
    uses com.dradetor.cdi.ICDIProvider;
    uses jakarta.enterprise.inject.build.compatible.spi.BuildCompatibleExtension;

    provides com.dradetor.client.services.lifecycle.IOnCallScopeExit with com.dradetor.cdi.CdiRequestContext.OnExit;
    provides com.dradetor.client.services.lifecycle.IGuicePostStartup with com.dradetor.cdi.CdiPostStartup;
    provides com.dradetor.cdi.ICDIProvider with com.dradetor.cdi.GuiceCDIProviderImpl;
    // GuiceCDIModule is listed under two service interfaces, so a lookup of either
    // IGuiceConfigurator or IGuiceModule finds it.
    provides com.dradetor.client.services.lifecycle.IGuiceConfigurator with com.dradetor.cdi.GuiceCDIModule;
    provides com.dradetor.client.services.lifecycle.IGuicePreDestroy with com.dradetor.cdi.CdiPreDestroy;
    provides com.dradetor.client.services.lifecycle.IGuiceModule with com.dradetor.cdi.GuiceCDIModule;
    provides com.google.inject.gee.ProviderAdapter with com.dradetor.cdi.implementations.JakartaProviderAdapter;
    provides com.google.inject.gee.BindScopeProvider with com.dradetor.cdi.implementations.BindScopeProvision;
    provides com.google.inject.gee.InjectionPointProvider with com.dradetor.cdi.implementations.InjectionPointProvision;
    provides com.google.inject.gee.BindingAnnotationProvider with com.dradetor.cdi.implementations.BindingAnnotationsProvision;
    provides com.google.inject.gee.NamedAnnotationProvider with com.dradetor.cdi.implementations.NamedAnnotationProvision;
    provides com.google.inject.gee.InjectorAnnotationsProvider with com.dradetor.cdi.implementations.InjectorAnnotationsProvision;
    provides com.google.inject.gee.ScopeAnnotationProvider with com.dradetor.cdi.implementations.ScopeAnnotationProvision;

    // BceAnnotations is published as BuildServices so the Jakarta model API can reach its
    // annotation builder factory.
    provides jakarta.enterprise.inject.build.compatible.spi.BuildServices with com.dradetor.cdi.BceAnnotations;

}
