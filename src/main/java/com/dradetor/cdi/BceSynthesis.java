/*
 * Collects synthetic beans and synthetic observers that build compatible extensions register
 * during synthesis, then turns them into Guice bindings and observer notifications. Builders are
 * added to two lists and configured through fluent calls. bindBeans and bindObservers must run
 * after configuration, because they check that a creator or callback is present and attach the
 * injector provider that every later call uses. Each bean gets a private key made from its class
 * plus a numbered binding annotation. A scoped value carries the current injection point into
 * creator and disposer code while it runs.
 */
package com.dradetor.cdi;

import com.google.inject.Binder;
import com.google.inject.BindingAnnotation;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.binder.ScopedBindingBuilder;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.context.RequestScoped;
import jakarta.enterprise.context.spi.CreationalContext;
import jakarta.enterprise.event.ObserverException;
import jakarta.enterprise.event.Reception;
import jakarta.enterprise.event.TransactionPhase;
import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.Default;
import jakarta.enterprise.inject.IllegalProductException;
import jakarta.enterprise.inject.build.compatible.spi.InvokerInfo;
import jakarta.enterprise.inject.build.compatible.spi.Parameters;
import jakarta.enterprise.inject.build.compatible.spi.SyntheticBeanBuilder;
import jakarta.enterprise.inject.build.compatible.spi.SyntheticBeanCreator;
import jakarta.enterprise.inject.build.compatible.spi.SyntheticBeanDisposer;
import jakarta.enterprise.inject.build.compatible.spi.SyntheticComponents;
import jakarta.enterprise.inject.build.compatible.spi.SyntheticObserver;
import jakarta.enterprise.inject.build.compatible.spi.SyntheticObserverBuilder;
import jakarta.enterprise.inject.literal.NamedLiteral;
import jakarta.enterprise.inject.spi.Annotated;
import jakarta.enterprise.inject.spi.Bean;
import jakarta.enterprise.inject.spi.DefinitionException;
import jakarta.enterprise.inject.spi.EventContext;
import jakarta.enterprise.inject.spi.EventMetadata;
import jakarta.enterprise.inject.spi.InjectionPoint;
import jakarta.enterprise.lang.model.AnnotationInfo;
import jakarta.enterprise.lang.model.declarations.ClassInfo;
import jakarta.enterprise.lang.model.types.Type;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Member;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

final class BceSynthesis implements SyntheticComponents {
    /**
     * Wrapper so the scoped value can carry an injection point that is null, as it is for
     * non-dependent beans and during disposal.
     */
    private record Lookup(InjectionPoint point) {}

    /**
     * Binding annotation used only to tell apart the keys of synthetic beans, so two synthetic
     * beans of the same class never share one binding.
     */
    @BindingAnnotation
    @Retention(RetentionPolicy.RUNTIME)
    private @interface ComponentKey {
        int value();
    }

    // Bound while a synthetic creator or disposer runs, carrying the current injection point
    private static final ScopedValue<Lookup> LOOKUP = ScopedValue.newInstance();

    /**
     * True only inside the creator call started by produce or the disposer call started by
     * dispose, because LOOKUP is bound nowhere else in this class.
     */
    static boolean syntheticLookup() {
        return LOOKUP.isBound();
    }

    /**
     * Throws NoSuchElementException when called outside a bound scope, so check syntheticLookup
     * first; the result may be null for non-dependent beans and during disposal.
     */
    static InjectionPoint injectionPoint() {
        return LOOKUP.get().point();
    }

    /**
     * The position of a bean in this list equals the id in its key, so entries must only ever be
     * appended.
     */
    private final List<SyntheticBean<?>> beans = new ArrayList<>();
    private final List<SyntheticNotification<?>> observers = new ArrayList<>();

    /**
     * Read once when each observer is created, so it must be set before addObserver; changing it
     * later does not touch observers already added.
     */
    Class<?> declaringExtension;

    @Override
    public <T> SyntheticBeanBuilder<T> addBean(Class<T> beanClass) {
        // The id is the list size taken before the add, so ids run 0, 1, 2 in registration order;
        // the third bean of any class gets a key of its class with ComponentKey value 2.
        var bean = new SyntheticBean<>(beanClass, beans.size());
        beans.add(bean);
        return bean;
    }

    @Override
    public <T> SyntheticObserverBuilder<T> addObserver(Class<T> eventType) {
        return observer(eventType);
    }

    @Override
    public <T> SyntheticObserverBuilder<T> addObserver(Type eventType) {
        return observer(BceModel.javaType(eventType));
    }

    private <T> SyntheticObserverBuilder<T> observer(java.lang.reflect.Type eventType) {
        var observer = new SyntheticNotification<T>(declaringExtension, eventType);
        observers.add(observer);
        return observer;
    }

    /**
     * Returns the beans without binding them; their qualifiers do not yet hold the Default and Any
     * additions made in bind.
     */
    List<Bean<?>> beans() {
        return List.copyOf(beans);
    }

    /**
     * The provider is lazy and only resolves once the injector exists, which is why beans store it
     * instead of an Injector. A bean with no creator throws DefinitionException and stops the
     * loop, leaving earlier beans already bound.
     */
    List<Bean<?>> bindBeans(Binder binder) {
        var provider = binder.getProvider(Injector.class);
        for (var bean : beans) {
            bean.bind(binder, provider);
        }
        return List.copyOf(beans);
    }

    /**
     * A missing callback throws DefinitionException at the first such observer; earlier ones
     * already hold the injector provider.
     */
    List<CdiObservers.Notification> bindObservers(Provider<Injector> injector) {
        for (var observer : observers) {
            observer.bind(injector);
        }
        return List.copyOf(observers);
    }

    /**
     * Hand-written annotation instance for keys; equals accepts any ComponentKey with the same
     * value, so it matches a real annotation instance as well as another BeanId.
     */
    private record BeanId(int value) implements ComponentKey {
        @Override
        public Class<? extends Annotation> annotationType() {
            return ComponentKey.class;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof ComponentKey key && value == key.value();
        }

        // Follows the java.lang.annotation.Annotation hashCode contract
        @Override
        public int hashCode() {
            // Multiplication binds tighter than XOR, giving (127 times the hash of the member
            // name) XOR the value's hash; for value 2 that is (127 * "value".hashCode()) ^ 2.
            return 127 * "value".hashCode() ^ Integer.hashCode(value);
        }
    }

    /**
     * State shared by bean and observer builders: qualifiers, named parameters handed back to
     * creators, disposers and observers, and the injector provider, which stays null until bind
     * runs.
     */
    private abstract static class Component implements Parameters {
        final Set<Annotation> qualifiers = new LinkedHashSet<>();
        final Map<String, Object> parameters = new LinkedHashMap<>();
        Provider<Injector> injector;

        void parameter(String name, Object value) {
            // A null name or value throws NullPointerException; a repeated name replaces the
            // earlier value while keeping its first insertion position.
            parameters.put(Objects.requireNonNull(name), BceAnnotations.copyArray(Objects.requireNonNull(value)));
        }

        @Override
        public <T> T get(String name, Class<T> type) {
            return get(name, type, null);
        }

        @Override
        @SuppressWarnings({"unchecked", "unused"})
        public <T> T get(String name, Class<T> type, T defaultValue) {
            var value = parameters.get(name);
            // A missing name yields defaultValue, which is null through the two-argument overload;
            // stored values are converted to the requested type and passed through copyArray on
            // every read.
            return value == null ? defaultValue : (T) BceAnnotations.copyArray(BceAnnotations.asJavaValue(value, type));
        }
    }

    static final class SyntheticBean<T> extends Component implements SyntheticBeanBuilder<T>, Bean<T> {
        private final Class<T> beanClass;
        final Key<T> key;
        /**
         * Object is always among the bean types, whatever type calls add.
         */
        private final Set<java.lang.reflect.Type> types = new LinkedHashSet<>(Set.of(Object.class));
        private final Set<Class<? extends Annotation>> stereotypes = new LinkedHashSet<>();
        /**
         * Stays Dependent unless scope is called, which also decides whether a null product is
         * allowed and whether an injection point is looked up.
         */
        private Class<? extends Annotation> scope = Dependent.class;
        private Integer priority;
        private boolean alternative;
        private String name;
        private Class<? extends SyntheticBeanCreator<T>> creator;
        private Class<? extends SyntheticBeanDisposer<T>> disposer;

        SyntheticBean(Class<T> beanClass, int id) {
            this.beanClass = beanClass;
            key = Key.get(beanClass, new BeanId(id));
        }

        @Override
        public SyntheticBeanBuilder<T> type(Class<?> value) {
            types.add(value);
            return this;
        }

        @Override
        public SyntheticBeanBuilder<T> type(ClassInfo value) {
            return type(BceModel.javaClass(value));
        }

        @Override
        public SyntheticBeanBuilder<T> type(Type value) {
            types.add(BceModel.javaType(value));
            return this;
        }

        @Override
        public SyntheticBeanBuilder<T> qualifier(Class<? extends Annotation> value) {
            return qualifier(BceAnnotations.annotation(value));
        }

        @Override
        public SyntheticBeanBuilder<T> qualifier(AnnotationInfo value) {
            return qualifier(BceAnnotations.annotation(value));
        }

        @Override
        public SyntheticBeanBuilder<T> qualifier(Annotation value) {
            qualifiers.add(value);
            return this;
        }

        @Override
        public SyntheticBeanBuilder<T> scope(Class<? extends Annotation> value) {
            scope = value;
            return this;
        }

        @Override
        public SyntheticBeanBuilder<T> alternative(boolean value) {
            alternative = value;
            return this;
        }

        @Override
        public SyntheticBeanBuilder<T> priority(int value) {
            priority = value;
            return this;
        }

        @Override
        public SyntheticBeanBuilder<T> name(String value) {
            name = value;
            return this;
        }

        @Override
        public SyntheticBeanBuilder<T> stereotype(Class<? extends Annotation> value) {
            stereotypes.add(value);
            return this;
        }

        @Override
        public SyntheticBeanBuilder<T> stereotype(ClassInfo value) {
            // asSubclass throws ClassCastException when the class is not an annotation type.
            return stereotype(BceModel.javaClass(value).asSubclass(Annotation.class));
        }

        @Override
        public SyntheticBeanBuilder<T> createWith(Class<? extends SyntheticBeanCreator<T>> value) {
            creator = value;
            return this;
        }

        @Override
        public SyntheticBeanBuilder<T> disposeWith(Class<? extends SyntheticBeanDisposer<T>> value) {
            disposer = value;
            return this;
        }

        @Override
        public SyntheticBeanBuilder<T> withParam(String name, boolean value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticBeanBuilder<T> withParam(String name, boolean[] value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticBeanBuilder<T> withParam(String name, int value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticBeanBuilder<T> withParam(String name, int[] value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticBeanBuilder<T> withParam(String name, long value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticBeanBuilder<T> withParam(String name, long[] value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticBeanBuilder<T> withParam(String name, double value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticBeanBuilder<T> withParam(String name, double[] value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticBeanBuilder<T> withParam(String name, String value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticBeanBuilder<T> withParam(String name, String[] value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticBeanBuilder<T> withParam(String name, Enum<?> value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticBeanBuilder<T> withParam(String name, Enum<?>[] value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticBeanBuilder<T> withParam(String name, Class<?> value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticBeanBuilder<T> withParam(String name, Class<?>[] value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticBeanBuilder<T> withParam(String name, ClassInfo value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticBeanBuilder<T> withParam(String name, ClassInfo[] value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticBeanBuilder<T> withParam(String name, AnnotationInfo value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticBeanBuilder<T> withParam(String name, AnnotationInfo[] value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticBeanBuilder<T> withParam(String name, Annotation value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticBeanBuilder<T> withParam(String name, Annotation[] value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticBeanBuilder<T> withParam(String name, InvokerInfo value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticBeanBuilder<T> withParam(String name, InvokerInfo[] value) {
            parameter(name, value);
            return this;
        }

        void bind(Binder binder, Provider<Injector> injector) {
            if (creator == null) {
                throw new DefinitionException("No creation function for synthetic bean " + beanClass);
            }
            this.injector = injector;
            // A name adds a Named qualifier only when no Named qualifier was given, so an explicit
            // Named keeps priority over name.
            if (name != null && qualifiers.stream().noneMatch(Named.class::isInstance)) {
                qualifiers.add(NamedLiteral.of(name));
            }
            // An empty set also passes allMatch. With no qualifiers and name "x" the result is
            // Named "x", Default and Any; with one custom qualifier Foo it is Foo and Any, with no
            // Default.
            if (qualifiers.stream().allMatch(qualifier -> qualifier instanceof Any || qualifier instanceof Named)) {
                qualifiers.add(Default.Literal.INSTANCE);
            }
            qualifiers.add(Any.Literal.INSTANCE);
            // Every lookup of the key that the scope does not cache calls produce.
            ScopedBindingBuilder binding = binder.bind(key).toProvider(this::produce);
            // Only these three scopes are applied to the binding; Dependent and any other scope
            // stay unscoped, so produce runs on each lookup.
            if (scope == ApplicationScoped.class || scope == RequestScoped.class || scope == Singleton.class) {
                binding.in(scope);
            }
        }

        /**
         * Gets a fresh creator instance from the injector on every call and runs it with LOOKUP
         * bound, so creator code can read the current injection point.
         */
        @SuppressWarnings({"unchecked", "unused"})
        private T produce() {
            var active = injector.get();
            var manager = active.getInstance(GuiceCDIBeanManagerAdapterImpl.class);
            var lifecycle = active.getInstance(CdiLifecycle.class);
            // Only Dependent beans ask the lifecycle for the current injection point; when none is
            // active, a ProgrammaticPoint describing the bean itself is used.
            InjectionPoint site = scope == Dependent.class
                    ? lifecycle.injectionPoint(manager, false) : null;
            if (scope == Dependent.class && site == null) {
                site = new ProgrammaticPoint(this);
            }
            T value = ScopedValue.where(LOOKUP, new Lookup(site)).call(() ->
                    active.getInstance(creator).create(manager.createInstance(), this));
            // A null product is accepted only for Dependent beans; any other scope throws
            // IllegalProductException.
            if (value == null && scope != Dependent.class) {
                throw new IllegalProductException("Null product for synthetic bean " + beanClass);
            }
            // The disposer is registered with the lifecycle for this key and value only when both
            // exist, so null products are never disposed.
            if (disposer != null && value != null) {
                lifecycle.produced(key, value, item -> dispose(active, manager, value));
            }
            return value;
        }

        /**
         * Runs the disposer inside a lifecycle invocation with LOOKUP bound to a null point, so
         * syntheticLookup is true but injectionPoint returns null during disposal.
         */
        private void dispose(Injector active, GuiceCDIBeanManagerAdapterImpl manager, T value) {
            var lifecycle = active.getInstance(CdiLifecycle.class);
            try (var call = lifecycle.invocation()) {
                call.obtain(null, () -> {
                    ScopedValue.where(LOOKUP, new Lookup(null)).run(() ->
                            active.getInstance(disposer).dispose(value, manager.createInstance(), this));
                    return null;
                });
            }
        }

        /**
         * Null when priority was never called, unlike the observer's priority, which has a fixed
         * default.
         */
        Integer priority() {
            return priority;
        }

        @Override
        public Class<?> getBeanClass() {
            return beanClass;
        }

        @Override
        public Set<java.lang.reflect.Type> getTypes() {
            // Copies, so callers cannot change the builder's sets through the result.
            return Set.copyOf(types);
        }

        @Override
        public Set<Annotation> getQualifiers() {
            // Before bindBeans this holds only qualifiers added explicitly, with no Named, Default
            // or Any added yet.
            return Set.copyOf(qualifiers);
        }

        @Override
        public Class<? extends Annotation> getScope() {
            return scope;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Set<Class<? extends Annotation>> getStereotypes() {
            return Set.copyOf(stereotypes);
        }

        @Override
        public boolean isAlternative() {
            return alternative;
        }

        @Override
        public Set<InjectionPoint> getInjectionPoints() {
            // Synthetic beans declare no injection points; dependencies are resolved by the
            // creator itself.
            return Set.of();
        }

        /**
         * For a normal scope with an active context the instance comes from that context by key;
         * otherwise it comes from the injector, which calls produce through the binding. A
         * CdiCreationalContext takes over creation so it can track the product.
         */
        @Override
        public T create(CreationalContext<T> ctx) {
            var active = injector.get();
            var manager = active.getInstance(GuiceCDIBeanManager.class);
            var normal = manager.normalContext(scope);
            Supplier<T> factory = () -> normal == null
                    ? active.getInstance(key) : normal.target(key);
            return ctx instanceof CdiCreationalContext<?> creation
                    ? creation.create(this, factory, false) : factory.get();
        }

        /**
         * When the creational context tracked a product for this instance, the lifecycle destroys
         * that product; otherwise the bean manager destroys the instance directly.
         */
        @Override
        public void destroy(T instance, CreationalContext<T> ctx) {
            CdiLifecycle.destroyContextual(() -> {
                var manager = injector.get().getInstance(GuiceCDIBeanManager.class);
                var product = ctx instanceof CdiCreationalContext<?> owned
                        ? owned.product(this, instance) : null;
                if (product == null) {
                    manager.destroyInstance(this, instance);
                } else {
                    manager.lifecycle().destroy(product);
                }
            }, ctx);
        }
    }

    /**
     * Injection point used when a Dependent bean is produced with no active point: its type is the
     * bean class and its only qualifier is Default.
     */
    private record ProgrammaticPoint(Bean<?> bean) implements InjectionPoint {
        @Override
        public java.lang.reflect.Type getType() {
            return bean.getBeanClass();
        }

        @Override
        public Set<Annotation> getQualifiers() {
            return Set.of(Default.Literal.INSTANCE);
        }

        @Override
        public Bean<?> getBean() {
            // No bean, member or annotated element exists for this point, so these accessors
            // return null and callers must allow for that.
            return null;
        }

        @Override
        public Member getMember() {
            return null;
        }

        @Override
        public Annotated getAnnotated() {
            return null;
        }

        @Override
        public boolean isDelegate() {
            return false;
        }

        @Override
        public boolean isTransient() {
            return false;
        }
    }

    /**
     * Observer builder that also acts as the notification used for event delivery; the callback
     * class is looked up again through each invocation.
     */
    private static final class SyntheticNotification<T> extends Component
            implements SyntheticObserverBuilder<T>, CdiObservers.Notification {
        private Class<?> declaringClass;
        private final java.lang.reflect.Type type;
        /**
         * Default used when priority is never called.
         */
        private int priority = DEFAULT_PRIORITY;
        private boolean async;
        /**
         * Observers run in the firing call unless another transaction phase is set.
         */
        private TransactionPhase transaction = TransactionPhase.IN_PROGRESS;
        private Class<? extends SyntheticObserver<T>> callback;

        SyntheticNotification(Class<?> declaringClass, java.lang.reflect.Type type) {
            this.declaringClass = declaringClass;
            this.type = type;
        }

        @Override
        public SyntheticObserverBuilder<T> declaringClass(Class<?> value) {
            declaringClass = value;
            return this;
        }

        @Override
        public SyntheticObserverBuilder<T> declaringClass(ClassInfo value) {
            return declaringClass(BceModel.javaClass(value));
        }

        @Override
        public SyntheticObserverBuilder<T> qualifier(Class<? extends Annotation> value) {
            return qualifier(BceAnnotations.annotation(value));
        }

        @Override
        public SyntheticObserverBuilder<T> qualifier(AnnotationInfo value) {
            return qualifier(BceAnnotations.annotation(value));
        }

        @Override
        public SyntheticObserverBuilder<T> qualifier(Annotation value) {
            qualifiers.add(value);
            return this;
        }

        @Override
        public SyntheticObserverBuilder<T> priority(int value) {
            priority = value;
            return this;
        }

        @Override
        public SyntheticObserverBuilder<T> async(boolean value) {
            async = value;
            return this;
        }

        @Override
        public SyntheticObserverBuilder<T> transactionPhase(TransactionPhase value) {
            transaction = value;
            return this;
        }

        @Override
        public SyntheticObserverBuilder<T> observeWith(Class<? extends SyntheticObserver<T>> value) {
            callback = value;
            return this;
        }

        @Override
        public SyntheticObserverBuilder<T> withParam(String name, boolean value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticObserverBuilder<T> withParam(String name, boolean[] value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticObserverBuilder<T> withParam(String name, int value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticObserverBuilder<T> withParam(String name, int[] value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticObserverBuilder<T> withParam(String name, long value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticObserverBuilder<T> withParam(String name, long[] value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticObserverBuilder<T> withParam(String name, double value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticObserverBuilder<T> withParam(String name, double[] value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticObserverBuilder<T> withParam(String name, String value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticObserverBuilder<T> withParam(String name, String[] value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticObserverBuilder<T> withParam(String name, Enum<?> value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticObserverBuilder<T> withParam(String name, Enum<?>[] value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticObserverBuilder<T> withParam(String name, Class<?> value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticObserverBuilder<T> withParam(String name, Class<?>[] value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticObserverBuilder<T> withParam(String name, ClassInfo value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticObserverBuilder<T> withParam(String name, ClassInfo[] value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticObserverBuilder<T> withParam(String name, AnnotationInfo value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticObserverBuilder<T> withParam(String name, AnnotationInfo[] value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticObserverBuilder<T> withParam(String name, Annotation value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticObserverBuilder<T> withParam(String name, Annotation[] value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticObserverBuilder<T> withParam(String name, InvokerInfo value) {
            parameter(name, value);
            return this;
        }

        @Override
        public SyntheticObserverBuilder<T> withParam(String name, InvokerInfo[] value) {
            parameter(name, value);
            return this;
        }

        /**
         * Fails fast when observeWith was never called; otherwise it only stores the provider that
         * notify needs, so notify must not run before this.
         */
        void bind(Provider<Injector> provider) {
            if (callback == null) {
                throw new DefinitionException("No notification function for synthetic observer of " + type);
            }
            injector = provider;
        }

        @Override
        public Class<?> getBeanClass() {
            return declaringClass;
        }

        @Override
        public java.lang.reflect.Type getObservedType() {
            return type;
        }

        @Override
        public Set<Annotation> getObservedQualifiers() {
            return Set.copyOf(qualifiers);
        }

        /**
         * Reception is fixed, so this observer is notified whether or not any bean exists.
         */
        @Override
        public Reception getReception() {
            return Reception.ALWAYS;
        }

        @Override
        public TransactionPhase getTransactionPhase() {
            return transaction;
        }

        @Override
        public int getPriority() {
            return priority;
        }

        @Override
        public boolean isAsync() {
            return async;
        }

        /**
         * Builds metadata from the event's runtime class with only the Any qualifier; a null event
         * throws NullPointerException at getClass.
         */
        public void notify(Object event) {
            notify(event, new CdiEventMetadata(event.getClass(), Set.of(Any.Literal.INSTANCE), null),
                    ObserverException::new);
        }

        /**
         * Reuses the event and metadata of the given context and wraps checked failures in
         * ObserverException.
         */
        public void notify(EventContext<Object> context) {
            notify(context.getEvent(), context.getMetadata(), ObserverException::new);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void notify(Object event, EventMetadata metadata,
                Function<Throwable, ? extends RuntimeException> checkedFailure) {
            // The event is cast to T without a check, so a mismatched event fails only where the
            // observer uses it.
            var active = injector.get();
            EventContext<T> context = new EventContext<>() {
                @Override
                public T getEvent() {
                    return (T) event;
                }

                @Override
                public EventMetadata getMetadata() {
                    return metadata;
                }
            };
            // The invocation supplies the observer keyed by its callback class and is closed even
            // when the observer throws.
            try (var call = active.getInstance(CdiLifecycle.class).invocation()) {
                SyntheticObserver<T> observer = call.obtain(Key.get(callback),
                        () -> active.getInstance(callback));
                observer.observe(context, this);
            } catch (RuntimeException | Error failure) {
                throw failure;
            } catch (Exception failure) {
                throw checkedFailure.apply(failure);
            }
        }
    }
}
