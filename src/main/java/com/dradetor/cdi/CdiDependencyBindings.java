/*
 * Resolves every CDI injection site against a catalog of discovered managed beans plus the given
 * producers, and wires each site that has exactly one eligible bean to that bean with a Guice link
 * binding. Owners are the managed classes, the interceptor types, and any class with @Inject
 * fields or methods. Sites with no eligible bean or several are recorded rather than failed at
 * once. configure runs while the module binds. validate runs afterwards against the built
 * injector, where an ordinary Guice binding may still satisfy a recorded key. Keys of sites
 * changed by build-compatible extensions are collected as replacements, and key() redirects those
 * sites to them.
 */
package com.dradetor.cdi;

import com.google.inject.Binder;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.gee.InjectionPointBindingOverrides;
import com.google.inject.internal.MoreTypes;
import com.google.inject.spi.Dependency;
import com.dradetor.cdi.implementations.BindingAnnotationsProvision;
import com.dradetor.client.utils.Discovery;

import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.context.NormalScope;
import jakarta.enterprise.event.Event;
import jakarta.enterprise.inject.Default;
import jakarta.enterprise.inject.Instance;
import jakarta.enterprise.inject.Vetoed;
import jakarta.enterprise.inject.spi.Bean;
import jakarta.enterprise.inject.spi.BeanContainer;
import jakarta.enterprise.inject.spi.BeanManager;
import jakarta.enterprise.inject.spi.DefinitionException;
import jakarta.enterprise.inject.spi.DeploymentException;
import jakarta.enterprise.inject.spi.EventMetadata;
import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.interceptor.Interceptor;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class CdiDependencyBindings implements InjectionPointBindingOverrides {
    /**
     * key is the dependency key at the site and detail is the ready-made error message. enhanced
     * marks a site changed by an extension; validate never lets a plain Guice binding satisfy such
     * a site.
     */
    private record Unresolved(Key<?> key, String detail, boolean enhanced) {}

    private final List<Unresolved> unresolved;
    private final Set<Key<?>> replacements;

    private CdiDependencyBindings(List<Unresolved> unresolved, Set<Key<?>> replacements) {
        this.unresolved = List.copyOf(unresolved);
        this.replacements = Set.copyOf(replacements);
    }

    /**
     * Returns the site's fallback key only when configure recorded it as a replacement; otherwise
     * null, so Guice keeps the dependency's own key.
     */
    @Override public Key<?> key(Dependency<?> dependency) {
        Key<?> site = new BindingAnnotationsProvision().fallbackKeyAtInjectionPoint(dependency);
        return site != null && replacements.contains(site) ? site : null;
    }

    static void configure(Binder binder, Set<Bean<?>> producers, CdiInterceptors interceptors) {
        var managedClasses = ManagedBean.discoverClasses();
        var catalog = new ArrayList<Bean<?>>(ManagedBean.discover(null));
        catalog.addAll(producers);
        // Name checks run on the whole catalog before any site is bound, so a name clash fails
        // deployment first.
        validateNames(catalog);
        // The ordered set drops duplicates when a class is both managed and has @Inject members,
        // so each owner is processed once.
        var owners = new LinkedHashSet<Class<?>>(managedClasses);
        for (var interceptor : interceptors.types()) owners.add(interceptor.type());
        owners.addAll(Discovery.classesWithFieldAnnotation(Inject.class));
        owners.addAll(Discovery.classesWithMethodAnnotation(Inject.class));
        var unresolved = new ArrayList<Unresolved>();
        var replacements = new LinkedHashSet<Key<?>>();
        for (var owner : owners) {
            if (!Discovery.isConcrete(owner) || owner.isAnnotationPresent(Vetoed.class)
                    || owner.getPackage().isAnnotationPresent(Vetoed.class)) continue;
            var literal = TypeLiteral.get(owner);
            // Only a discovered and enabled class counts as managed; a discovered but disabled
            // class is skipped by the next check, while an unmanaged class with @Inject members is
            // still bound but gets no metadata checks or error reporting.
            var managed = managedClasses.contains(owner) && enabled(owner);
            var interceptor = owner.isAnnotationPresent(Interceptor.class);
            if (managedClasses.contains(owner) && !managed) continue;
            // Walks the superclass chain so inherited generic initializer methods are rejected
            // too.
            if (managed) for (Class<?> type = owner; type != null; type = type.getSuperclass())
                for (var method : type.getDeclaredMethods())
                    if (method.isAnnotationPresent(Inject.class) && method.getTypeParameters().length != 0)
                        throw new DefinitionException("An initializer cannot declare type parameters: " + method);
            var points = new LinkedHashSet<com.google.inject.gee.InjectionPoint>();
            points.addAll(com.google.inject.gee.InjectionPoint.forInstanceMethodsAndFields(literal));
            // forConstructorOf selects the constructor itself; the loop only asks whether any
            // @Inject constructor exists, and break stops it from being added again.
            for (var constructor : owner.getDeclaredConstructors())
                if (constructor.isAnnotationPresent(Inject.class)) {
                    points.add(com.google.inject.gee.InjectionPoint.forConstructorOf(literal));
                    break;
                }
            for (var point : points) {
                // Points whose member carries no @Inject are skipped, so only CDI-style injection
                // is resolved here.
                if (!(point.getMember() instanceof AnnotatedElement member) || !member.isAnnotationPresent(Inject.class)) continue;
                for (var dependency : point.getDependencies()) {
                    int index = dependency.getParameterIndex();
                    var site = member instanceof Field field
                            ? field : ((Executable) member).getParameters()[index];
                    // Types are resolved through the owner's literal, so type variables declared
                    // in a generic superclass are replaced by the owner's actual arguments.
                    var type = member instanceof Field field
                            ? literal.getFieldType(field) : literal.getParameterTypes(point.getMember()).get(index);
                    if (managed || interceptor) BuiltinBindings.validateBeanMetadata(type, site, point.getMember().getDeclaringClass(), interceptor);
                    bind(binder, catalog, interceptors, literal, type, site, dependency.getKey(), managed, unresolved, replacements);
                }
            }
        }
        var bindings = new CdiDependencyBindings(unresolved, replacements);
        // Always bound so the bindings can be fetched for validate; the override hook is
        // registered only when some site needs redirecting.
        binder.bind(CdiDependencyBindings.class).toInstance(bindings);
        if (!replacements.isEmpty()) binder.bind(InjectionPointBindingOverrides.class).toInstance(bindings);
    }

    private static boolean enabled(Class<?> owner) {
        return ManagedBean.enabled(owner, ManagedBean.stereotypes(owner));
    }

    /**
     * Groups named beans by name in catalog order. Example: names "a", "a.b.c" fail because "a" is
     * a prefix of "a.b.c"; a name held by two eligible beans fails as ambiguous.
     */
    private static void validateNames(List<Bean<?>> catalog) {
        var names = new LinkedHashMap<String, Set<Bean<?>>>();
        for (var bean : catalog) if (bean.getName() != null)
            names.computeIfAbsent(bean.getName(), ignored -> new LinkedHashSet<>()).add(bean);
        for (var entry : names.entrySet()) {
            String name = entry.getKey();
            if (GuiceCDIBeanManagerAdapter.eligibleBeans(entry.getValue()).size() > 1)
                throw new DeploymentException("Ambiguous CDI bean name: " + name);
            // For "a.b.c" the loop checks "a" at the first dot, then "a.b" at the second.
            for (int dot = name.indexOf('.'); dot >= 0; dot = name.indexOf('.', dot + 1))
                if (names.containsKey(name.substring(0, dot)))
                    throw new DeploymentException("CDI bean name conflicts with a prefix of " + name);
        }
    }

    /**
     * Resolves one injection site. It may add a link binding, record a replacement key, or record
     * an unresolved problem; built-in types are never looked up in the catalog.
     */
    private static void bind(
            Binder binder,
            List<Bean<?>> catalog,
            CdiInterceptors interceptors,
            TypeLiteral<?> owner,
            TypeLiteral<?> type,
            AnnotatedElement point,
            Key<?> exact,
            boolean managed,
            List<Unresolved> unresolved,
            Set<Key<?>> replacements
    ) {
        var raw = type.getRawType();
        var qualifiers = CdiCallbackMethod.requiredQualifiers(point);
        // InjectionPoint metadata with only @Default is supplied by the container, so nothing is
        // linked; when the owner is managed it must be @Dependent.
        if (raw == jakarta.enterprise.inject.spi.InjectionPoint.class && qualifiers.equals(Set.of(Default.Literal.INSTANCE))) {
            if (managed && ManagedBean.scope(owner.getRawType(), ManagedBean.stereotypes(owner.getRawType())) != Dependent.class)
                throw new DefinitionException("Only dependent beans can inject InjectionPoint metadata: " + point);
            return;
        }
        // An Instance site changed by an extension keeps its site key as a replacement even though
        // Instance itself is not linked below.
        if (raw == Instance.class && BceDeployment.changed(point)
                && MoreTypes.isFullySpecified(type.getType())) {
            replacements.add(BindingAnnotationsProvision.dependencyKey(owner, type, point));
        }
        if (raw == Instance.class || raw == Event.class || raw == Provider.class
                || raw == BeanManager.class || raw == BeanContainer.class || raw == EventMetadata.class) return;
        var candidates = catalog.stream()
                .filter(candidate -> GuiceCDIBeanManagerAdapter.matchesBean(candidate.getTypes(), candidate.getQualifiers(),
                        type.getType(), qualifiers))
                .toList();
        var eligible = GuiceCDIBeanManagerAdapter.eligibleBeans(new LinkedHashSet<>(candidates));
        var alias = BindingAnnotationsProvision.dependencyKey(owner, type, point);
        // With exactly one eligible bean the site is linked to it; an unmanaged owner with zero or
        // several is left silently to Guice.
        if (eligible.size() == 1) {
            var bean = eligible.iterator().next();
            var registration = BceDeployment.registeredContext(bean.getScope());
            // Normal-scoped beans and beans with bound interceptors are reached through a client
            // proxy, so the injected type must be proxyable; a parameterized type is checked
            // through its raw class.
            if (managed && (BceDeployment.has(bean.getScope(), NormalScope.class)
                    || registration != null && registration.normal()
                    || bean instanceof ManagedBean && interceptors.hasBoundInterceptor(bean.getBeanClass()))) {
                var required = type.getType() instanceof Class<?> concrete ? concrete : raw;
                CdiClientProxy.validateInjectionType(required, point);
            }
            Key<?> target = (Key<?>) CdiNormalContext.key(bean);
            if (BceDeployment.changed(point)) replacements.add(alias);
            // When the site key already equals the bean key, and the site is no replacement, no
            // link is bound, which avoids binding a key to itself.
            if (!exact.equals(target) || replacements.contains(alias)) bindLink(binder, alias, target);
        } else if (managed) {
            // A @Default site for a concrete, enabled, non-interceptor, non-vetoed, fully
            // specified, non-primitive, non-array class may still be built just in time by Guice,
            // so an empty match is not an error.
            boolean guiceJit = qualifiers.equals(Set.of(Default.Literal.INSTANCE))
                    && !Modifier.isAbstract(raw.getModifiers()) && enabled(raw)
                    && !raw.isAnnotationPresent(Interceptor.class)
                    && !raw.isAnnotationPresent(Vetoed.class)
                    && MoreTypes.isFullySpecified(type.getType()) && !raw.isPrimitive() && !raw.isArray();
            if (eligible.isEmpty() && guiceJit) return;
            unresolved.add(new Unresolved(exact, (eligible.isEmpty()
                    ? "Unsatisfied" : "Ambiguous") + " CDI dependency " + type + " " + qualifiers + " at " + point,
                    BceDeployment.changed(point)));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void bindLink(Binder binder, Key<T> alias,
            Key<?> target) {
        binder.bind(alias).to((Key<? extends T>) target);
    }

    /**
     * Each non-enhanced problem is cleared if its key is bound in this injector or any parent.
     * Enhanced problems are never cleared. All remaining messages are joined into one
     * DeploymentException.
     */
    void validate(Injector injector) {
        var problems = new ArrayList<String>();
        for (var problem : unresolved) {
            boolean supplied = false;
            for (var owner = injector; !problem.enhanced() && owner != null; owner = owner.getParent())
                if (owner.getBindings().containsKey(problem.key())) {
                    supplied = true;
                    break;
                }
            if (!supplied) problems.add(problem.detail());
        }
        if (!problems.isEmpty()) throw new DeploymentException(String.join(System.lineSeparator(), problems));
    }
}
