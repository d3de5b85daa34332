/*
 * Turns every @Produces method and field on an allowed class into a Guice binding with a CDI Bean
 * description. configure gathers the @Disposes methods for each declaring class, then runs collect
 * on each producer. collect checks the member, pairs it with at most one disposer from the same
 * class, and calls bind. bind installs a lazy provider under a private per-member key and returns
 * a ProducerBean. Plain type keys are queued as aliases and are bound only after every producer is
 * known. Products are created only after the injector exists, and validateDisposers must run once
 * it does.
 */
package com.dradetor.cdi;

import com.google.common.base.Suppliers;
import com.google.common.reflect.TypeToken;
import com.google.inject.Binder;
import com.google.inject.BindingAnnotation;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.TypeLiteral;
import com.google.inject.gee.InjectionPoint;
import com.google.inject.spi.Dependency;
import com.dradetor.client.utils.Discovery;

import jakarta.annotation.Priority;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.ContextNotActiveException;
import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.context.RequestScoped;
import jakarta.enterprise.inject.AmbiguousResolutionException;
import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.CreationException;
import jakarta.enterprise.inject.Default;
import jakarta.enterprise.inject.Disposes;
import jakarta.enterprise.inject.IllegalProductException;
import jakarta.enterprise.inject.Produces;
import jakarta.enterprise.inject.TransientReference;
import jakarta.enterprise.inject.literal.NamedLiteral;
import jakarta.enterprise.inject.spi.Bean;
import jakarta.enterprise.inject.spi.DefinitionException;
import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Registers CDI producer methods and fields, binds their products, and owns their Guice lifecycle.
 */
@SuppressWarnings({"ClassEscapesDefinedScope", "DuplicatedCode"})
final class ProducerMethods {
    // Copy of the beans built during configure; validateDisposers casts each one to ProducerBean,
    // so nothing else may be added here.
    private final Set<Bean<?>> beans;

    private ProducerMethods(final Set<Bean<?>> beans) {
        this.beans = Set.copyOf(beans);
    }

    Set<Bean<?>> beans() {
        return this.beans;
    }

    /**
     * Identifies one producer by its declaring class and member.
     */
    @BindingAnnotation
    @Retention(RetentionPolicy.RUNTIME)
    private @interface ProducerId {
        Class<?> owner();

        String member();
    }

    // Runtime implementation of ProducerId that gives each producer its own Guice key. equals and
    // hashCode follow the java.lang.annotation.Annotation contract, summing 127 *
    // memberName.hashCode() ^ value.hashCode() for each member, so these keys compare the same way
    // a real ProducerId would.
    private record ProducerKey(Class<?> owner, String member) implements ProducerId {
        @Override
        public Class<? extends Annotation> annotationType() {
            return ProducerId.class;
        }

        @Override
        public boolean equals(final Object other) {
            // Classes are compared by reference, because a Class object is unique for its loader.
            return other instanceof ProducerId id && owner == id.owner() && member.equals(id.member());
        }

        @Override
        public int hashCode() {
            return (127 * "owner".hashCode() ^ owner.hashCode())
                    + (127 * "member".hashCode() ^ member.hashCode());
        }
    }

    // Wraps the @Produces member, which must be a Field or a Method, since site() and type() cast
    // to these.
    private record Producer(Member member) {
        AccessibleObject site() {
            return (AccessibleObject) member;
        }

        Type type() {
            return member instanceof Field field ? field.getGenericType() : ((Method) member).getGenericReturnType();
        }

        /**
         * The producer is an alternative if the member itself or its declaring class is one,
         * either directly or through a stereotype.
         */
        boolean alternative() {
            var stereotypes = ManagedBean.stereotypes(site());
            return ManagedBean.isAlternative(site(), stereotypes)
                    || ManagedBean.isAlternative(member.getDeclaringClass(),
                    ManagedBean.stereotypes(member.getDeclaringClass()));
        }

        /**
         * The member's own priority wins. The declaring class is checked only when the member has
         * none, and null means neither declares one.
         */
        Priority priority() {
            var stereotypes = ManagedBean.stereotypes(site());
            var own = ManagedBean.priority(site(), stereotypes);
            var owner = member.getDeclaringClass();
            return own == null ? ManagedBean.priority(owner, ManagedBean.stereotypes(owner)) : own;
        }
    }

    /**
     * Discovers producer owners, matches disposers, and publishes their beans before injectors are created.
     */
    @SuppressWarnings("unchecked")
    static Set<Bean<?>> configure(final Binder binder) {
        // The union of classes with annotated methods and with annotated fields; the LinkedHashSet
        // keeps discovery order and counts a class that has both only once.
        var owners = new LinkedHashSet<Class<?>>(Discovery.classesWithMethodAnnotation(Produces.class));
        owners.addAll(Discovery.classesWithFieldAnnotation(Produces.class));
        // Only classes in this set can contribute producers or disposers; all others are skipped
        // in both loops.
        var legal = ManagedBean.discoverClasses();
        var disposers = new LinkedHashMap<Class<?>, List<CdiCallbackMethod>>();
        // Disposers are grouped by declaring class because collect pairs a producer only with
        // disposers from its own class.
        for (var owner : Discovery.classesWithParameterAnnotation(Disposes.class)) {
            if (!legal.contains(owner)) {
                continue;
            }
            for (var found : owner.getDeclaredMethods()) {
                if (found.isBridge() || found.isSynthetic()) {
                    continue;
                }
                var disposer = CdiCallbackMethod.find(owner, found, Disposes.class);
                if (disposer != null) {
                    disposers.computeIfAbsent(owner, ignored -> new ArrayList<>()).add(disposer);
                }
            }
        }
        var aliases = new LinkedHashMap<Key<?>, List<ProducerBean<?>>>();
        var beans = new LinkedHashSet<Bean<?>>();
        // Every disposer starts out unmatched, and collect removes each one it pairs; any still
        // left after the loop has no producer.
        var unmatched = new LinkedHashSet<CdiCallbackMethod>();
        disposers.values().forEach(unmatched::addAll);
        // A Provider is used because the injector does not exist while binding; products call
        // get() only when they are first resolved.
        var injectors = binder.getProvider(Injector.class);
        for (var owner : owners) {
            if (!legal.contains(owner)) {
                continue;
            }
            for (var found : owner.getDeclaredMethods()) {
                if (found.isAnnotationPresent(Produces.class) && !found.isBridge() && !found.isSynthetic()) {
                    collect(binder, injectors, new Producer(found), disposers, unmatched, aliases, beans);
                }
            }
            for (var field : owner.getDeclaredFields()) {
                if (field.isAnnotationPresent(Produces.class)) {
                    collect(binder, injectors, new Producer(field), disposers, unmatched, aliases, beans);
                }
            }
        }
        if (!unmatched.isEmpty()) {
            throw new DefinitionException("No matching producer for disposer " + unmatched.getFirst().method);
        }
        // Bound last, so that bindAlias sees every candidate for a key at once and can pick
        // between them.
        aliases.forEach((key, producers) -> bindAlias(binder, key, producers));
        var registry = new ProducerMethods(beans);
        binder.bind(ProducerMethods.class).toInstance(registry);
        return registry.beans();
    }

    /**
     * Enforces CDI producer rules, records disposer matches, and binds the produced type through Guice.
     */
    private static void collect(final Binder binder,
                                final Provider<Injector> injectors,
                                final Producer producer,
                                final Map<Class<?>, List<CdiCallbackMethod>> disposers,
                                final Set<CdiCallbackMethod> unmatched,
                                final Map<Key<?>, List<ProducerBean<?>>> aliases,
                                final Set<Bean<?>> beans) {
        var type = producer.type();
        if (type == void.class || !GuiceCDIBeanManagerAdapter.legalBeanType(type)) {
            throw new DefinitionException("Illegal CDI producer type " + type + " on " + producer.member);
        }
        if (producer.member instanceof Field field && field.isAnnotationPresent(Inject.class)) {
            throw new DefinitionException("A producer field cannot be an injected field: " + field);
        }
        // For an open type such as List<T>, the binding uses the raw List. Such a producer must be
        // @Dependent (checked below) and gets no alias, because binding then differs from type.
        var raw = TypeToken.of(type).getRawType();
        var open = GuiceCDIBeanManager.hasTypeVariable(type);
        var binding = open ? raw : type;
        var qualifiers = new LinkedHashSet<Annotation>(CdiCallbackMethod.qualifiers(producer.site()));
        var named = producer.site().getAnnotation(Named.class);
        var stereotypes = ManagedBean.stereotypes(producer.site());
        // Fields default to their own name, and methods to their bean-property name, e.g. getFoo
        // gives foo.
        var defaultName = producer.member instanceof Field ? producer.member.getName()
                : propertyName((Method) producer.member);
        // A stereotype that carries @Named gives the producer its default name even when the
        // member has no @Named of its own.
        var name = stereotypes.stream().anyMatch(value -> value.isAnnotationPresent(Named.class))
                ? defaultName : null;
        // An empty @Named value becomes the default name. The original annotation is then swapped
        // for a NamedLiteral that holds the resolved value, so later qualifier comparisons see the
        // real name.
        if (named != null) {
            name = named.value().isEmpty() ? defaultName : named.value();
            qualifiers.remove(named);
            qualifiers.add(NamedLiteral.of(name));
        }
        // @Default is added when nothing but @Named or @Any is present, which includes having no
        // qualifiers at all. @Any is added to every producer.
        if (qualifiers.stream().allMatch(value -> value instanceof Named || value instanceof Any)) {
            qualifiers.add(Default.Literal.INSTANCE);
        }
        qualifiers.add(Any.Literal.INSTANCE);
        var scope = ManagedBean.scope(producer.site(), stereotypes);
        if (open && scope != Dependent.class) {
            throw new DefinitionException("A producer with type variables must be dependent: " + producer.member);
        }
        var types = ManagedBean.typeClosure(type, producer.site());
        // A disposer with no qualifiers is matched as if it were @Default, against the producer's
        // full type closure and qualifiers.
        var matches = disposers.getOrDefault(producer.member.getDeclaringClass(), List.of()).stream()
                .filter(disposer -> GuiceCDIBeanManagerAdapter.matchesBean(types, qualifiers,
                        disposer.payloadType,
                        disposer.qualifiers.isEmpty() ? Set.of(Default.Literal.INSTANCE) : disposer.qualifiers))
                .toList();
        if (matches.size() > 1) {
            throw new DefinitionException("Multiple disposers for " + producer.member);
        }
        var disposer = matches.isEmpty() ? null : matches.getFirst();
        // When no disposer matched, disposer is null and this remove changes nothing.
        unmatched.remove(disposer);
        if (producer.member instanceof Method method) {
            // Each parameter is checked using its generic type as resolved against the declaring
            // class.
            var parameters = method.getParameters();
            var resolved = TypeLiteral.get(method.getDeclaringClass()).getParameterTypes(method);
            for (var index = 0; index < parameters.length; index++) {
                BuiltinBindings.validateBeanMetadata(resolved.get(index), parameters[index], type, false);
            }
        }
        // An alternative without a priority is not enabled: it gets no binding and no bean. Its
        // matched disposer has still been taken off the unmatched set.
        if (producer.alternative() && producer.priority() == null) {
            return;
        }
        // member.toString() includes the full signature, so overloaded methods in one class still
        // get separate keys.
        var key = Key.get(binding, new ProducerKey(producer.member.getDeclaringClass(), producer.member.toString()));
        ProducerBean<?> bean = bind(binder, injectors, key, producer, disposer, types,
                qualifiers, name, scope, stereotypes);
        beans.add(bean);
        var explicit = qualifiers.stream()
                .filter(value -> !(value instanceof Default) && !(value instanceof Any))
                .toList();
        // Only closed types with at most one explicit qualifier get an alias. @Produces String x()
        // aliases Key<String>. @Produces @Named String getFoo() aliases String with its resolved
        // qualifier, @Named("foo").
        if (explicit.size() <= 1 && binding.equals(type)) {
            Key<?> typeKey;
            if (explicit.isEmpty()) {
                typeKey = Key.get(type);
            } else {
                typeKey = Key.get(type, explicit.getFirst());
            }
            aliases.computeIfAbsent(typeKey, ignored -> new ArrayList<>()).add(bean);
        }
    }

    // Methods with parameters keep their name. A boolean isReady() gives ready, and a boxed
    // Boolean isReady() stays isReady. A bare get() stays get, since the length check fails.
    private static String propertyName(final Method method) {
        var name = method.getName();
        if (method.getParameterCount() != 0) {
            return name;
        }
        String property;
        if (name.startsWith("get") && name.length() > 3) {
            property = name.substring(3);
        } else if (name.startsWith("is") && name.length() > 2 && method.getReturnType() == boolean.class) {
            property = name.substring(2);
        } else {
            property = name;
        }
        // An unchanged name is returned as is, and two leading capitals are kept, e.g. getURL
        // gives URL. Otherwise the first letter is lowercased, so getFooBar gives fooBar.
        if (property.equals(name) || property.length() > 1 && Character.isUpperCase(property.charAt(0))
                && Character.isUpperCase(property.charAt(1))) {
            return property;
        }
        return Character.toLowerCase(property.charAt(0)) + property.substring(1);
    }

    private static <T> void bindAlias(final Binder binder,
                                      final Key<T> installed,
                                      final List<ProducerBean<?>> candidates) {
        // Enabled alternatives with the highest priority displace all other candidates. When none
        // of them is an alternative, every candidate stays in.
        var best = candidates.stream().filter(ProducerBean::isAlternative).mapToInt(ProducerBean::priority).max();
        var selected = best.isEmpty() ? candidates
                : candidates.stream()
                .filter(bean -> bean.isAlternative() && bean.priority() == best.getAsInt())
                .toList();
        // An ambiguous key is still bound, but resolving it throws AmbiguousResolutionException at
        // lookup time instead of at startup.
        if (selected.size() > 1) {
            binder.bind(installed).toProvider(() -> {
                throw new AmbiguousResolutionException("Multiple producers for " + installed + ": " + selected);
            });
            return;
        }
        @SuppressWarnings("unchecked")
        var candidate = (Key<T>) selected.getFirst().key;
        // A linked binding to the producer's private key, so the scope and the disposer
        // registration there apply to the alias as well.
        binder.bind(installed).to(candidate);
    }

    @SuppressWarnings("unchecked")
    private static <T> ProducerBean<T> bind(final Binder binder,
                                            final Provider<Injector> injectors,
                                            final Key<T> key,
                                            final Producer producer,
                                            final CdiCallbackMethod disposer,
                                            final Set<Type> types,
                                            final Set<Annotation> qualifiers,
                                            final String name,
                                            final Class<? extends Annotation> scope,
                                            final Set<Class<? extends Annotation>> stereotypes) {
        var member = producer.member;
        var owner = member.getDeclaringClass();
        // Guice dependencies in parameter order, so index i lines up with bit i of transients.
        // Fields have no dependencies.
        var dependencies = member instanceof Method method
                ? InjectionPoint.forMethod(method, TypeLiteral.get(owner)).getDependencies()
                : List.<Dependency<?>>of();
        // Marks the positions of @TransientReference parameters; an empty set means no invocation
        // is opened in the provider.
        var transients = new BitSet();
        if (member instanceof Method method) {
            var parameters = method.getParameters();
            for (var index = 0; index < parameters.length; index++) {
                var named = parameters[index].getAnnotation(Named.class);
                if (named != null && named.value().isEmpty()) {
                    throw new DefinitionException("@Named requires a value at " + parameters[index]);
                }
                if (parameters[index].isAnnotationPresent(TransientReference.class)) {
                    transients.set(index);
                }
            }
        }
        // Made accessible once at binding time, not on every call; failure is a definition error.
        if (!producer.site().trySetAccessible()) {
            throw new DefinitionException("Inaccessible producer " + member);
        }
        // Runs on each resolution of the key, or once per scope instance: it gets the receiver,
        // reads the field or invokes the method, and then applies the null and disposer rules.
        var produce = (Provider<T>) () -> {
            var injector = injectors.get();
            var staticMember = Modifier.isStatic(member.getModifiers());
            Object receiver = staticMember ? null : receiver(injector, owner);
            // The invocation resource is opened only when a transient parameter exists.
            // try-with-resources skips a null resource and otherwise closes it after the call.
            try (var invocation = transients.isEmpty() ? null
                    : injector.getInstance(CdiLifecycle.class).invocation()) {
                Object product;
                if (member instanceof Field field) {
                    product = field.get(receiver);
                } else {
                    var arguments = new Object[dependencies.size()];
                    for (var index = 0; index < arguments.length; index++) {
                        var dependencyKey = dependencies.get(index).getKey();
                        // A CDI InjectionPoint parameter with no qualifier, or with @Default,
                        // receives the current injection point from CdiLifecycle instead of a
                        // Guice lookup.
                        if (dependencyKey.getTypeLiteral().getRawType()
                                == jakarta.enterprise.inject.spi.InjectionPoint.class
                                && (dependencyKey.getAnnotationType() == null
                                || dependencyKey.getAnnotationType() == Default.class)) {
                            arguments[index] = injector.getInstance(CdiLifecycle.class).injectionPoint(
                                    injector.getInstance(GuiceCDIBeanManagerAdapterImpl.class), false);
                        } else {
                            // Transient parameters go through invocation.obtain, which gets the
                            // ordinary injector lookup as its supplier.
                            arguments[index] = transients.get(index)
                                    ? invocation.obtain(dependencyKey,
                                    () -> injector.getInstance(dependencyKey))
                                    : injector.getInstance(dependencyKey);
                        }
                    }
                    product = ((Method) member).invoke(receiver, arguments);
                }
                // Null is accepted only from @Dependent producers. If the requesting injection
                // point is primitive, null becomes that type's default, e.g. int gives 0 read from
                // a new one-element array, returned at once so the disposer never sees it.
                if (product == null) {
                    if (scope != Dependent.class) {
                        throw new IllegalProductException("Null product from " + member);
                    }
                    var lifecycle = injector.getInstance(CdiLifecycle.class);
                    var current = lifecycle.injectionPoint(
                            injector.getInstance(GuiceCDIBeanManagerAdapterImpl.class), false);
                    if (current != null && current.getType() instanceof Class<?> primitive && primitive.isPrimitive()) {
                        return (T) Array.get(Array.newInstance(primitive, 1), 0);
                    }
                }
                var result = (T) product;
                // The disposer is registered with CdiLifecycle under this key only for non-null
                // products, and a failure while disposing is wrapped in CreationException.
                if (disposer != null && result != null) {
                    injector.getInstance(CdiLifecycle.class).produced(key, result,
                            value -> disposer.invoke(injector, value, null,
                                    cause -> new CreationException("Disposer failed: " + disposer.method, cause)));
                }
                return result;
            } catch (InvocationTargetException ex) {
                if (ex.getCause() instanceof RuntimeException exception) {
                    throw exception;
                }
                if (ex.getCause() instanceof Error error) {
                    throw error;
                }
                throw new CreationException("Producer failed: " + member, ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new CreationException("Cannot access " + member, ex);
            } finally {
                // When CdiLifecycle reports the owner's scoped binding as dependent, the receiver
                // is destroyed after every call, whether or not production succeeded.
                if (receiver != null) {
                    var ownerBinding = injector.getInstance(GuiceCDIBeanManager.class)
                            .scopedBinding(injector.getBinding(owner));
                    if (CdiLifecycle.dependent(ownerBinding)) {
                        injector.getInstance(CdiLifecycle.class).destroy(receiver);
                    }
                }
            }
        };
        var builder = binder.withSource(member).bind(key);
        // Dependent products are built on every lookup, and the built-in scopes use Guice in().
        // Any other scope is found in the injector's scope bindings on first use and memoized; a
        // missing one throws ContextNotActiveException when the key is resolved.
        if (scope == Dependent.class) {
            builder.toProvider(produce);
        } else if (scope == ApplicationScoped.class || scope == RequestScoped.class
                || scope == Singleton.class) {
            builder.toProvider(produce).in(scope);
        } else {
            var scoped = Suppliers.<Provider<T>>memoize(() -> {
                var scopeBinding = injectors.get().getScopeBindings().get(scope);
                if (scopeBinding == null) {
                    throw new ContextNotActiveException("No Guice scope for " + scope.getName());
                }
                return scopeBinding.scope(key, produce);
            });
            builder.toProvider(() -> scoped.get().get());
        }
        // A missing priority is stored as Integer.MIN_VALUE, so it ranks below any declared
        // priority in bindAlias.
        var priority = producer.priority();
        return new ProducerBean<>(member, key, scope, types, Set.copyOf(qualifiers), Set.copyOf(stereotypes),
                name, producer.alternative(), priority == null ? Integer.MIN_VALUE : priority.value(), injectors,
                disposer);
    }

    /**
     * Verifies every installed disposer once the injector can resolve its additional dependencies.
     */
    void validateDisposers(final Injector injector) {
        // Several beans can share one disposer; distinct() makes sure each one is validated only
        // once.
        beans.stream().map(bean -> ((ProducerBean<?>) bean).disposer()).filter(Objects::nonNull).distinct()
                .forEach(disposer -> disposer.validateDisposerArguments(injector));
    }

    /**
     * Resolves the receiver for an instance producer, unwrapping client proxies to the contextual instance.
     */
    static Object receiver(final Injector injector, final Class<?> owner) {
        // A client proxy is not used as the receiver. The contextual target comes from the
        // application context when the binding is application scoped there, and from the request
        // context otherwise.
        var instance = injector.getInstance(owner);
        if (!CdiClientProxy.isProxy(instance)) {
            return instance;
        }
        var key = Key.get(owner);
        var applicationContext = injector.getInstance(CdiApplicationContext.class);
        return com.google.inject.Scopes.isScoped(injector.getBinding(key), applicationContext, ApplicationScoped.class)
                ? applicationContext.target(key) : injector.getInstance(CdiRequestContext.class).target(key);
    }
}
