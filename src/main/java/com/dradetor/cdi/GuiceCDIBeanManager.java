/*
 * Resolves CDI container objects by asking an injected Guice Injector for optional bindings
 * (deployment extensions, synthesis, producer methods, lifecycle), giving null or an empty set
 * when the injector or the binding is absent. Lookups by class or by qualifier go to the injector,
 * or to IGuiceContext when the manager was built without one. Request and application scopes are
 * routed to their normal-context beans, and destroyInstance combines that routing with the
 * lifecycle to tear instances down. explicitBinding and scopedBinding read Guice's binding graph,
 * walking parent injectors or chains of unscoped links, to find the binding that really decides a
 * key.
 */
package com.dradetor.cdi;

import com.google.inject.Binding;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Singleton;
import com.google.inject.spi.BindingScopingVisitor;
import com.google.inject.spi.DefaultBindingScopingVisitor;
import com.google.inject.spi.LinkedKeyBinding;
import com.dradetor.client.IGuiceContext;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.RequestScoped;
import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.Default;
import jakarta.enterprise.inject.literal.NamedLiteral;
import jakarta.enterprise.inject.spi.Bean;

import java.lang.annotation.Annotation;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Injected container API surface.
 *
 * <p>Lifecycle dispatch, owned-instance destruction and scoped-bean resolution
 * live on the {@link CdiLifecycle}/{@link CdiNormalContext} primitives. This
 * bean is a thin lookup shim: it holds the injected {@link Injector} for
 * {@link #withExtensions(Supplier)} and {@link #getBean(Class)} lookups,
 * falling back to {@link IGuiceContext} when no injector is present.
 */
@Singleton
public class GuiceCDIBeanManager {
    /**
     * Null when built through the no-argument constructor; most methods test for that, but
     * isDependentArgument and scopedBinding require it to be set.
     */
    private final Injector injector;

    public GuiceCDIBeanManager() { this(null); }

    @Inject
    public GuiceCDIBeanManager(Injector injector) { this.injector = injector; }

    /** Runs {@code action} under the BCE extensions bound for this container, or directly when none are bound. */
    <T> T withExtensions(Supplier<T> action) {
        // getExistingBinding does not create a just-in-time binding, so with no BceDeployment
        // bound the action simply runs unwrapped and its result is returned.
        var binding = injector == null ? null : injector.getExistingBinding(Key.get(BceDeployment.class));
        return binding == null ? action.get() : binding.getProvider().get().using(action);
    }

    /** Synthetic beans of the bound {@link BceSynthesis}, or an empty set when none is bound. */
    Set<Bean<?>> syntheticBeans() {
        var binding = injector == null ? null : injector.getExistingBinding(Key.get(BceSynthesis.class));
        // Copied into a new LinkedHashSet that keeps the iteration order of beans(); the empty
        // case is the immutable Set.of(), so callers must not add to the result.
        return binding == null ? Set.of() : new LinkedHashSet<>(binding.getProvider().get().beans());
    }

    /** Producer-derived beans bound for this container. */
    Set<Bean<?>> producerBeans() {
        var binding = injector == null ? null : injector.getExistingBinding(Key.get(ProducerMethods.class));
        // Unlike syntheticBeans, the provider's set is returned as is, without a copy.
        return binding == null ? Set.of() : binding.getProvider().get().beans();
    }

    /**
     * The bound {@link CdiLifecycle}, or {@code null} when no injector is
     * present or none is bound.
     */
    CdiLifecycle lifecycle() {
        var binding = injector == null ? null : injector.getExistingBinding(Key.get(CdiLifecycle.class));
        return binding == null ? null : binding.getProvider().get();
    }

    /** Returns the {@link CdiNormalContext} for request or application scope, or {@code null} for other scopes. */
    CdiNormalContext normalContext(Class<? extends Annotation> scope) {
        // Compared by identity with the annotation class; any other scope, such as Dependent or
        // Singleton, yields null, which destroyInstance treats as having no normal context.
        if (scope == RequestScoped.class)   return getBean(CdiRequestContext.class);
        if (scope == ApplicationScoped.class) return getBean(CdiApplicationContext.class);
        return null;
    }

    /**
     * Whether {@code key} has no existing binding, or its effective binding is
     * dependent according to {@link CdiLifecycle#dependent}.
     */
    boolean isDependentArgument(Key<?> key) {
        // A key with no explicit or cached binding counts as dependent; otherwise the decision is
        // made on the binding found at the end of the unscoped link chain.
        Binding<?> binding = injector.getExistingBinding(key);
        return binding == null || CdiLifecycle.dependent(scopedBinding(binding));
    }

    /**
     * Follows unscoped links to the effective binding (interface bindings are
     * links, frequently layered). Depth is bounded by the chain length.
     */
    Binding<?> scopedBinding(Binding<?> binding) {
        // Example: Service linked to ServiceImpl, which is bound in a singleton scope: the
        // unscoped Service link is followed, and the loop stops at ServiceImpl because its visitor
        // answers false; a link that carries its own scope stops at once.
        while (binding instanceof LinkedKeyBinding<?> link
                && binding.acceptScopingVisitor(UNSCOPED)) {
            binding = injector.getBinding(link.getLinkedKey());
        }
        return binding;
    }

    /**
     * Answers true only for a binding with no scoping; scope annotations, scope instances and
     * eager singletons all reach visitOther and answer false.
     */
    private static final BindingScopingVisitor<Boolean> UNSCOPED = new DefaultBindingScopingVisitor<>() {
        @Override public Boolean visitNoScoping() { return true; }
        @Override protected Boolean visitOther() { return false; }
    };

    /**
     * Destroys an instance the CDI way: a client proxy owned by its normal
     * context is destroyed there; otherwise the normal context forgets the
     * instance and the lifecycle destroys it.
     */
    void destroyInstance(Bean<?> bean, Object instance) {
        // Null for scopes other than request and application, in which case the lifecycle alone
        // destroys the instance.
        var scopeContext = normalContext(bean.getScope());
        if (scopeContext != null) {
            // A client proxy held by its own context is destroyed through that context; the return
            // keeps the lifecycle from destroying it a second time.
            if (CdiClientProxy.isProxy(instance) && scopeContext.owns(bean, instance)) {
                scopeContext.destroy(bean);
                return;
            }
            scopeContext.forget(bean, instance);
        }
        var lifecycle = getBean(CdiLifecycle.class);
        // The lifecycle destroys the target it derives from the bean's context key and the
        // instance.
        lifecycle.destroy(lifecycle.target(CdiNormalContext.key(bean), instance));
    }

    /**
     * The explicitly-bound binding for {@code type} with the given qualifiers,
     * searched through the injector and its parents, or {@code null} when none
     * exists or it cannot be matched exactly (type variables, more than one
     * qualifier besides {@code @Any}/{@code @Default}).
     */
    Binding<?> explicitBinding(Type type, Set<Annotation> qualifiers) {
        // With no injector, or with a type variable in the type, no exact Key can be built.
        if (injector == null || hasTypeVariable(type)) return null;
        // @Any and @Default are dropped before keying. Example: {@Any, @Named("x")} leaves one
        // qualifier, so the key becomes Key.get(type, @Named("x")), while {@Any, @Default} gives
        // the unqualified key.
        var keys = qualifiers.stream()
                .filter(q -> !(q instanceof Any) && !(q instanceof Default))
                .toList();
        if (keys.size() > 1) return null;
        var key = keys.isEmpty() ? Key.get(type) : Key.get(type, keys.getFirst());
        // getBindings holds only the injector's own explicit bindings, so the loop checks the
        // child first and then each parent in turn.
        for (Injector current = injector; current != null; current = current.getParent()) {
            var binding = current.getBindings().get(key);
            if (binding != null) return binding;
        }
        return null;
    }

    /** True when the type references a generic parameter that cannot be matched exactly. */
    static boolean hasTypeVariable(Type type) {
        // Recurses through the type. Example: List<T>[] goes to List<T>, then to T, and answers
        // true, while List<String> answers false; the owner type is checked as well, so an inner
        // class of Outer<T> is also caught.
        if (type instanceof GenericArrayType array) return hasTypeVariable(array.getGenericComponentType());
        if (type instanceof WildcardType wildcard) {
            return Arrays.stream(wildcard.getUpperBounds()).anyMatch(GuiceCDIBeanManager::hasTypeVariable)
                    || Arrays.stream(wildcard.getLowerBounds()).anyMatch(GuiceCDIBeanManager::hasTypeVariable);
        }
        if (type instanceof ParameterizedType parameterized) {
            return Arrays.stream(parameterized.getActualTypeArguments()).anyMatch(GuiceCDIBeanManager::hasTypeVariable)
                    || parameterized.getOwnerType() != null && hasTypeVariable(parameterized.getOwnerType());
        }
        return type instanceof TypeVariable;
    }

    public <T> T getBean(Class<T> beanType) {
        return injector == null ? IGuiceContext.get(beanType) : injector.getInstance(beanType);
    }

    public <T> T getBean(Class<T> beanType, String name) {
        return getBean(beanType, NamedLiteral.of(name));
    }

    public <T> T getBean(Class<T> beanType, Annotation qualifier) {
        Key<T> key = Key.get(beanType, qualifier);
        if (injector == null) return IGuiceContext.get(key);
        if (injector.getExistingBinding(key) != null) return injector.getInstance(key);
        // A managed bean is bound under its class key only, so a qualified key with no binding is
        // resolved as the BeanManager resolves it; with no bean either, the injector throws.
        var manager = injector.getInstance(GuiceCDIBeanManagerAdapterImpl.class);
        var bean = manager.resolve(manager.getBeans(beanType, qualifier));
        return bean == null ? injector.getInstance(key)
                : beanType.cast(manager.getReference(bean, beanType, manager.createCreationalContext(bean)));
    }

    /**
     * Holds at most one element, the single instance from getBean; other bindings of the type are
     * never listed.
     */
    public <T> Set<T> getBeans(Class<T> beanType) {
        Set<T> beans = new HashSet<>();
        beans.add(getBean(beanType));
        return beans;
    }

    /**
     * Always reports the bean type as present.
     */
    public <T> boolean containsBean(Class<T> beanType) {
        return true;
    }
}
