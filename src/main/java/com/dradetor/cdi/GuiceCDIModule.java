/*
 * Installs the CDI layer into Guice. configure(IGuiceConfig) widens classpath scanning, and
 * configure() binds the bean manager, the provider, the adapter and the container APIs, then
 * builds the deployment under the extensions of BceDeployment. Inside that block the order
 * matters: discovery and enhancement come first, then built-in, interceptor and producer bindings,
 * observer discovery and, only when extensions are active, component registration, synthesis and
 * scope bindings, and validation comes last. Anything needing the Injector gets a Provider,
 * because the injector does not exist while configure() runs. Lastly a JakartaCDIProvider is
 * installed so that the static CDI lookup returns GuicedCDI.
 */
package com.dradetor.cdi;

import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.dradetor.client.services.IGuiceConfig;
import com.dradetor.client.services.lifecycle.IGuiceConfigurator;
import com.dradetor.client.services.lifecycle.IGuiceModule;
import com.dradetor.client.utils.Discovery;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.context.RequestScoped;
import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.Default;
import jakarta.enterprise.inject.spi.Bean;
import jakarta.enterprise.inject.spi.BeanContainer;
import jakarta.enterprise.inject.spi.BeanManager;
import jakarta.enterprise.inject.spi.InjectionPoint;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GuiceCDIModule
        extends AbstractModule
        implements IGuiceModule<GuiceCDIModule>, IGuiceConfigurator<GuiceCDIModule> {

    /**
     * Scanning of annotations, fields and methods, non-public ones included, is switched on only
     * when the runtime is not SPI-only; otherwise the config is returned unchanged.
     */
    @Override
    public IGuiceConfig<?> configure(IGuiceConfig<?> config) {
        // SPI-only runtimes skip annotation and member scanning.
        if (!Discovery.isSpiOnly()) {
            config.setAnnotationScanning(true)
                    .setFieldInfo(true)
                    .setMethodInfo(true)
                    .setIgnoreClassVisibility(true)
                    .setIgnoreFieldVisibility(true)
                    .setIgnoreMethodVisibility(true);
        }
        return config;
    }

    @Override
    protected void configure() {
        bind(GuiceCDIBeanManager.class)
                .in(Singleton.class);

        bind(ICDIProvider.class).to(GuiceCDIProvider.class)
                .in(Singleton.class);

        bind(GuiceCDIBeanManagerAdapterImpl.class)
                .in(Singleton.class);

        // BeanManager and BeanContainer resolve to the singleton container
        // adapter.
        bindContainerApi(BeanManager.class);
        bindContainerApi(BeanContainer.class);

        // InjectionPoint metadata is resolved lazily through the lifecycle
        // each time it is requested.
        var lifecycle = getProvider(CdiLifecycle.class);
        // These providers may be called only after the injector is built, so the lambda defers
        // both lookups until an InjectionPoint is actually requested, each time asking the
        // lifecycle afresh.
        var manager = getProvider(GuiceCDIBeanManagerAdapterImpl.class);
        var metadata = (Provider<InjectionPoint>)
                () -> lifecycle.get().injectionPoint(manager.get(), true);
        // One provider serves both the unqualified and the @Default InjectionPoint keys.
        bind(InjectionPoint.class).toProvider(metadata);
        bind(InjectionPoint.class).annotatedWith(Default.class)
                .toProvider(metadata);

        // Under the deployment's extensions: discovers and enhances beans,
        // binds built-ins, interceptors, producers and observers, registers
        // components and synthetic beans when extensions are active, then
        // validates the deployment.
        var bce = new BceDeployment();
        // Bound as this very instance, so GuiceCDIBeanManager.withExtensions later wraps calls in
        // the same deployment that ran this block.
        bind(BceDeployment.class).toInstance(bce);
        bce.using(() -> {
            bce.discoverAndEnhance();

            var builtins = new BuiltinBindings(binder());
            builtins.configure();
            var interceptors = CdiInterceptors.configure(binder(), bce);
            Set<Bean<?>> producers = ProducerMethods.configure(binder());

            // A Provider, because no injector exists yet; the observer code receives it to resolve
            // instances later.
            var injector = getProvider(Injector.class);
            List<CdiObservers.Notification> observers = CdiObservers.discover(injector);

            // Without active extensions, component registration and synthesis are skipped, the
            // managed beans' scopes still bind, and only the base producers and observers pass on.
            if (bce.active()) {
                // Managed beans, producers and the built-in CDI metadata beans
                // are registered as components.
                var components = new LinkedHashSet<Bean<?>>(ManagedBean.discover(null));
                components.addAll(producers);
                components.addAll(GuiceCDIBeanManagerAdapter.builtinMetadata());
                bce.registerComponents(components, observers, interceptors.types());

                // Synthetic beans and observers are bound and registered
                // before the enhanced component scopes bind.
                bce.synthesize();
                // Synthetic beans are bound into this binder and their observers get the injector
                // provider; both are then registered as components with no interceptor types.
                var synthetics = bce.synthesis.bindBeans(binder());
                var syntheticObservers = bce.synthesis.bindObservers(injector);
                bind(BceSynthesis.class).toInstance(bce.synthesis);
                bce.registerComponents(synthetics, syntheticObservers, List.of());

                // Runs only after synthetic beans are bound and registered, and only over the
                // discovered components, not the synthetics.
                bindEnhancedScopes(components);

                // Synthetic beans and observers join the producer and
                // observer sets.
                producers = new LinkedHashSet<>(producers);
                producers.addAll(synthetics);
                observers.addAll(syntheticObservers);
            } else {
                bindEnhancedScopes(ManagedBean.discover(null));
            }
            // Reached in both branches; producers and observers include synthetics only when
            // extensions were active.
            CdiDependencyBindings.configure(binder(), producers, interceptors);
            CdiObservers.configure(binder(), injector, observers, bce);

            // Validation runs last, after every binding in this block is in place; the null return
            // is only the result of using.
            bce.validate();
            return null;
        });

        // Register the CDI provider with Jakarta CDI.
        bind(JakartaCDIProvider.class)
                .in(Singleton.class);
        try {
            // Sets the static Jakarta provider; if one is already installed the exception is
            // swallowed and the earlier provider stays in place.
            jakarta.enterprise.inject.spi.CDI.setCDIProvider(new JakartaCDIProvider());
        } catch (IllegalStateException ignored) {
            // A CDIProvider is already installed.
        }
    }

    /**
     * Binds managed beans in their application, request or singleton scope
     * when the bean class is not already annotated with that scope.
     */
    private void bindEnhancedScopes(Set<Bean<?>> managed) {
        // Example: a ManagedBean whose scope is RequestScoped but whose class carries no
        // @RequestScoped gets bind(type).in(RequestScoped.class); Dependent beans, other Bean
        // kinds and other scopes are skipped.
        for (var bean : managed) {
            if (!(bean instanceof ManagedBean)) {
                continue;
            }
            var scope = bean.getScope();
            if (scope == Dependent.class) {
                continue;
            }
            var type = bean.getBeanClass();
            // Already scope-annotated: Guice applies the scope itself.
            if (type.isAnnotationPresent(scope)) {
                continue;
            }
            // Only application, request and singleton scopes are bound here.
            if (scope != ApplicationScoped.class
                    && scope != RequestScoped.class
                    && scope != jakarta.inject.Singleton.class) {
                continue;
            }
            bind(type).in(scope);
        }
    }

    private void bindContainerApi(Class<? super BeanManager> api) {
        // The unqualified, @Default and @Any keys all link to the adapter, which is bound as a
        // singleton, so the three resolve to one instance.
        bind(api).to(GuiceCDIBeanManagerAdapterImpl.class);
        bind(api).annotatedWith(Default.class)
                .to(GuiceCDIBeanManagerAdapterImpl.class);
        bind(api).annotatedWith(Any.class)
                .to(GuiceCDIBeanManagerAdapterImpl.class);
    }

    @Override
    public Integer sortOrder() {
        // Returns Integer.MAX_VALUE - 200, a fixed position relative to other modules' sort
        // orders.
        return Integer.MAX_VALUE - 200;
    }
}
