/*
 * Implements CDI `Instance` lookup on top of the Guice-backed bean manager. Each instance holds a
 * required type and a qualifier set. `select` builds a narrowed copy that shares the same
 * reference map, owner, lifecycle and injection site. Resolution always goes through `candidates`,
 * which asks the manager for beans and filters them with `eligibleBeans`. Handles create their
 * object lazily and record it in the shared identity map, so `destroy(T)` can find it later. For
 * an injected instance, dependent objects are handed to the lifecycle so they are destroyed
 * together with the instance that owns them.
 */
package com.dradetor.cdi;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.context.RequestScoped;
import jakarta.enterprise.context.spi.AlterableContext;
import jakarta.enterprise.context.spi.CreationalContext;
import jakarta.enterprise.inject.AmbiguousResolutionException;
import jakarta.enterprise.inject.Instance;
import jakarta.enterprise.inject.UnsatisfiedResolutionException;
import jakarta.enterprise.inject.spi.Bean;
import jakarta.enterprise.util.TypeLiteral;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class CdiInstance<T> implements Instance<T> {
    private final GuiceCDIBeanManagerAdapter manager;
    private final Type type;
    private final Set<Annotation> qualifiers;
    /**
     * Identity-keyed map from each object handed out to the handle that created it. It is shared
     * by every selection derived from the same root and wrapped in a synchronized map because
     * handles can be used from several threads.
     */
    private final Map<Object, Handle<?>> references;
    /**
     * Root of a select chain; the constructor substitutes `this` for null, so `adopt` always names
     * the instance that `injected` registered with the lifecycle.
     */
    private final CdiInstance<?> owner;
    private final CdiLifecycle lifecycle;
    private final CdiInjectionPoint site;

    CdiInstance(GuiceCDIBeanManagerAdapter manager, Type type, Set<Annotation> qualifiers) {
        this(manager, type, qualifiers, Collections.synchronizedMap(new IdentityHashMap<>()),
                null, null, null);
    }

    /**
     * Builds an instance bound to an injection site and registers it with the lifecycle. When the
     * lifecycle destroys it, its reference map is emptied. This registered object is the owner
     * that later `adopt` calls attach dependents to.
     */
    static CdiInstance<?> injected(GuiceCDIBeanManagerAdapter manager, Type type, Set<Annotation> qualifiers,
                                   CdiLifecycle lifecycle, CdiInjectionPoint site) {
        var instance = new CdiInstance<>(manager, type, qualifiers,
                Collections.synchronizedMap(new IdentityHashMap<>()), null, lifecycle, site);
        lifecycle.register(instance, ignored -> instance.references.clear());
        return instance;
    }

    private CdiInstance(GuiceCDIBeanManagerAdapter manager, Type type, Set<Annotation> qualifiers,
                        Map<Object, Handle<?>> references, CdiInstance<?> owner,
                        CdiLifecycle lifecycle, CdiInjectionPoint site) {
        this.manager = manager;
        this.type = type;
        // `Set.copyOf` makes the set immutable and rejects null qualifiers.
        this.qualifiers = Set.copyOf(qualifiers);
        this.references = references;
        this.owner = owner == null ? this : owner;
        this.lifecycle = lifecycle;
        this.site = site;
    }

    /**
     * Checks the added qualifiers alone and then the merged set. `LinkedHashSet` keeps inherited
     * qualifiers first and drops equal duplicates. The new instance takes the requested type but
     * shares references, owner, lifecycle and site, so its handles still report to the same root.
     */
    private <U extends T> Instance<U> selection(Type required, Annotation[] additional) {
        manager.validateQualifiers(additional);
        Set<Annotation> combined = new LinkedHashSet<>(qualifiers);
        combined.addAll(Arrays.asList(additional));
        manager.validateQualifiers(combined.toArray(Annotation[]::new));
        return new CdiInstance<>(manager, required, combined, references, owner, lifecycle, site);
    }

    @Override
    public Instance<T> select(Annotation... additional) {
        return selection(type, additional);
    }

    @Override
    public <U extends T> Instance<U> select(Class<U> subtype, Annotation... additional) {
        return selection(subtype, additional);
    }

    @Override
    public <U extends T> Instance<U> select(TypeLiteral<U> subtype, Annotation... additional) {
        return selection(subtype.getType(), additional);
    }

    /**
     * Recomputed on every call, with no caching, so `isUnsatisfied`, `isAmbiguous`, `getHandle`
     * and iteration always reflect the manager's current beans.
     */
    @SuppressWarnings("unchecked")
    private Set<Bean<T>> candidates() {
        return GuiceCDIBeanManagerAdapter.eligibleBeans((Set<Bean<T>>) (Set<?>) manager.getBeans(type,
                qualifiers.toArray(Annotation[]::new)));
    }

    @Override
    public boolean isUnsatisfied() {
        return candidates().isEmpty();
    }

    @Override
    public boolean isAmbiguous() {
        return candidates().size() > 1;
    }

    @Override
    public T get() {
        return getHandle().get();
    }

    /**
     * Requires exactly one candidate: zero throws `UnsatisfiedResolutionException`, two or more
     * throws `AmbiguousResolutionException`. The returned handle creates nothing until its `get`
     * is called.
     */
    @Override
    public Handle<T> getHandle() {
        Set<Bean<T>> beans = candidates();
        if (beans.isEmpty()) {
            throw new UnsatisfiedResolutionException("No bean matches " + type + " " + qualifiers);
        }
        if (beans.size() > 1) {
            throw new AmbiguousResolutionException("Multiple beans match " + type + " " + qualifiers);
        }
        return new Reference(beans.iterator().next());
    }

    @Override
    public Iterator<T> iterator() {
        // Every element comes from a fresh handle, so one full iteration creates one object per
        // matching bean, and each is recorded in the reference map.
        return handlesStream().map(Handle::get).iterator();
    }

    @Override
    public Iterable<Handle<T>> handles() {
        // The lambda reruns `candidates` each time `iterator()` is called, so repeated iterations
        // yield new handles rather than reusing earlier ones.
        return () -> candidates().stream().<Handle<T>>map(Reference::new).iterator();
    }

    /**
     * First looks for the handle that created the object. If none exists, checks only request- and
     * application-scoped candidates, asking each bean's context whether it holds this object.
     * Anything else, such as a dependent object not obtained here, throws
     * `IllegalArgumentException`.
     */
    @Override
    public void destroy(T instance) {
        Objects.requireNonNull(instance, "instance");
        Handle<?> handle = references.get(instance);
        if (handle != null) {
            handle.destroy();
            return;
        }
        for (Bean<T> bean : candidates()) {
            if (bean.getScope() != RequestScoped.class && bean.getScope() != ApplicationScoped.class) {
                continue;
            }
            CdiNormalContext context = (CdiNormalContext) manager.getContext(bean.getScope());
            if (context.owns(bean, instance)) {
                context.destroy(bean);
                return;
            }
        }
        throw new IllegalArgumentException("Unknown contextual reference");
    }

    /**
     * Lazily created reference to one bean. `get` and `destroy` synchronize on the handle, and
     * `destroyed` never goes back to false.
     */
    private final class Reference implements Handle<T> {
        private final Bean<T> bean;
        private CreationalContext<T> context;
        private T value;
        private boolean destroyed;

        Reference(Bean<T> bean) {
            this.bean = bean;
        }

        @Override
        public Bean<T> getBean() {
            return bean;
        }

        @Override
        public synchronized T get() {
            if (destroyed) {
                throw new IllegalStateException("Contextual reference has been destroyed");
            }
            if (context == null) {
                var creation = manager.createCreationalContext(bean);
                // When the instance was injected, a fresh injection point keeps the site's bean,
                // owner, member and extensions but carries this selection's type and qualifiers.
                var selected = site == null ? null
                        : new CdiInjectionPoint(site.getBean(), site.owner(), site.site(),
                        type, qualifiers, site.extensions());
                value = (T) manager.getReference(bean, type, creation, selected);
                // Only dependent beans of an injected instance are adopted. If the creational
                // context reports a producer product, that product is adopted in place of the raw
                // value. `adopt` throws `IllegalStateException` once the owning instance is gone;
                // the new object is then destroyed before rethrowing.
                if (lifecycle != null && bean.getScope() == Dependent.class) {
                    try {
                        var product = creation instanceof CdiCreationalContext<?> owned
                                ? owned.product(bean, value) : null;
                        lifecycle.adopt(owner, product == null ? value : product);
                    } catch (IllegalStateException failure) {
                        bean.destroy(value, creation);
                        throw failure;
                    }
                }
                // Assigned only after adoption succeeds, so a failed `get` leaves the handle
                // uncreated and a later call tries again.
                context = creation;
                references.put(value, this);
            }
            return value;
        }

        /**
         * A dependent object is cleared from the handle before `bean.destroy` runs, so the handle
         * counts as destroyed even if destruction throws. A normal-scoped bean is destroyed
         * through its context, which removes the contextual instance itself. A context that is not
         * alterable throws and leaves the handle unchanged.
         */
        @Override
        public synchronized void destroy() {
            if (context == null || destroyed) {
                return;
            }
            if (bean.getScope() == Dependent.class) {
                T target = value;
                CreationalContext<T> creation = context;
                clear();
                bean.destroy(target, creation);
                return;
            }
            if (!(manager.getContext(bean.getScope()) instanceof AlterableContext active)) {
                throw new UnsupportedOperationException("Context cannot destroy " + bean.getScope());
            }
            active.destroy(bean);
            clear();
        }

        /**
         * The two-argument `remove` unmaps the value only while it still points to this handle, so
         * another handle that stored the same object keeps its entry.
         */
        private void clear() {
            references.remove(value, this);
            context = null;
            value = null;
            destroyed = true;
        }

        @Override
        public void close() {
            destroy();
        }
    }
}
