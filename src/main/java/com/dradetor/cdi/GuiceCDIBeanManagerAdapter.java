/*
 * Adapts a Guice-backed bean manager to the CDI BeanManager API, covering lookups by type and
 * qualifiers, reference creation, resolution among alternatives, qualifier and annotation
 * metadata, and access to events and interceptors. getBeans first collects candidates from the
 * built-in provided beans (the container itself, Instance/Provider, EventMetadata and
 * InjectionPoint) and a per-selection Event bean. It then adds matches from the managed, producer
 * and synthetic catalogs. When that finds nothing, or only a managed bean whose class is exactly
 * the requested type, it falls back to an explicit Guice binding wrapped in a ProvidedBean.
 * resolve narrows candidates by alternative priority, and getReference then hands the chosen bean
 * to a normal-context proxy, to a dependent creational context, or to a direct create. The lazily
 * discovered managed-bean catalog and the interceptor wrapper cache are both guarded by this
 * instance's monitor.
 */
package com.dradetor.cdi;

import com.google.common.reflect.TypeToken;
import com.google.inject.Binding;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.google.inject.internal.MoreTypes;
import com.google.inject.util.Types;

import jakarta.annotation.Priority;
import jakarta.el.ELContext;
import jakarta.el.ELResolver;
import jakarta.el.ExpressionFactory;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.ContextNotActiveException;
import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.context.NormalScope;
import jakarta.enterprise.context.RequestScoped;
import jakarta.enterprise.context.spi.Context;
import jakarta.enterprise.context.spi.Contextual;
import jakarta.enterprise.context.spi.CreationalContext;
import jakarta.enterprise.event.Event;
import jakarta.enterprise.inject.AmbiguousResolutionException;
import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.Default;
import jakarta.enterprise.inject.Instance;
import jakarta.enterprise.inject.Stereotype;
import jakarta.enterprise.inject.UnsatisfiedResolutionException;
import jakarta.enterprise.inject.spi.AnnotatedField;
import jakarta.enterprise.inject.spi.AnnotatedMember;
import jakarta.enterprise.inject.spi.AnnotatedMethod;
import jakarta.enterprise.inject.spi.AnnotatedParameter;
import jakarta.enterprise.inject.spi.AnnotatedType;
import jakarta.enterprise.inject.spi.Bean;
import jakarta.enterprise.inject.spi.BeanAttributes;
import jakarta.enterprise.inject.spi.BeanContainer;
import jakarta.enterprise.inject.spi.BeanManager;
import jakarta.enterprise.inject.spi.Decorator;
import jakarta.enterprise.inject.spi.EventMetadata;
import jakarta.enterprise.inject.spi.Extension;
import jakarta.enterprise.inject.spi.InjectionPoint;
import jakarta.enterprise.inject.spi.InjectionTargetFactory;
import jakarta.enterprise.inject.spi.InterceptionFactory;
import jakarta.enterprise.inject.spi.InterceptionType;
import jakarta.enterprise.inject.spi.Interceptor;
import jakarta.enterprise.inject.spi.ObserverMethod;
import jakarta.enterprise.inject.spi.ProducerFactory;
import jakarta.enterprise.util.Nonbinding;
import jakarta.enterprise.util.TypeLiteral;
import jakarta.inject.Named;
import jakarta.inject.Provider;
import jakarta.inject.Qualifier;
import jakarta.inject.Scope;
import jakarta.interceptor.InterceptorBinding;

import java.lang.annotation.Annotation;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Abstract, so callers use a concrete subclass; builtinMetadata shows
 * GuiceCDIBeanManagerAdapterImpl being built over a fresh GuiceCDIBeanManager.
 */
@Singleton
public abstract class GuiceCDIBeanManagerAdapter implements BeanManager
{
    /**
     * Package-private unqualified Instance over Object, bound to this adapter and created once per
     * adapter, unlike createInstance, which builds a new one on every call.
     */
    final Instance<Object> cdiRoot = new CdiInstance<>(this, Object.class, Set.of());
    /**
     * Every catalog, context, lifecycle and binding query below delegates to this manager; it is
     * fixed at construction.
     */
    private final GuiceCDIBeanManager beanManager;
    /**
     * Stays null until the first managedBeans() call, then holds the discovered set for the
     * adapter's lifetime.
     */
    private Set<Bean<?>> managedBeans;

    /**
     * Caches one {@link CdiInterceptorBean} per resolved interceptor type, so repeated
     * {@link #resolveInterceptors} calls return the same wrappers.
     */
    private final Map<CdiInterceptors.InterceptorType, Interceptor<?>> interceptorBeans =
            new HashMap<>();
    /**
     * Exposes this adapter as a dependent bean typed BeanManager, BeanContainer and Object with
     * Default and Any; its creator always returns this, whatever type is requested, and its
     * destroy callback does nothing.
     */
    private final Bean<?> containerBean = new ProvidedBean<>(new Object(), BeanManager.class, Dependent.class,
            Set.of(BeanContainer.class, BeanManager.class, Object.class), Set.of(Default.Literal.INSTANCE, Any.Literal.INSTANCE),
            (type, qualifiers) -> this, (bean, instance) -> {
    });
    /**
     * Typed Instance<T> and Provider<T> with T left as Instance's own type variable, so
     * matchesArgument's variable branch lets it answer any Instance<X> request; creation takes the
     * first type argument, e.g. Instance<Foo> yields a CdiInstance over Foo, and a
     * non-parameterized request falls back to Object.
     */
    private final ProvidedBean<Instance<?>> instanceBean = new ProvidedBean<>(new Object(), Instance.class, Dependent.class,
            Set.of(Types.newParameterizedType(Instance.class, Instance.class.getTypeParameters()[0]),
                    Types.newParameterizedType(Provider.class, Instance.class.getTypeParameters()[0]),
                    Object.class),
            Set.of(Default.Literal.INSTANCE, Any.Literal.INSTANCE),
            (type, qualifiers) -> new CdiInstance<>(this,
                    type instanceof ParameterizedType parameterized ? parameterized.getActualTypeArguments()[0] : Object.class,
                    qualifiers),
            (bean, instance) -> {
            });
    /** Shared identity of every event bean, whatever its qualifier selection. */
    private final Object eventBeanIdentity = new Object();
    /**
     * Reads whatever metadata the observer registry currently holds each time a reference is made,
     * rather than capturing a value at construction.
     */
    private final Bean<?> eventMetadataBean = new ProvidedBean<>(new Object(), EventMetadata.class, Dependent.class,
            Set.of(EventMetadata.class), Set.of(Default.Literal.INSTANCE, Any.Literal.INSTANCE),
            (type, qualifiers) -> observers().currentMetadata(), (bean, instance) -> {
    });
    /**
     * Each reference asks currentInjectionPoint, so the value can be null when neither a synthetic
     * lookup nor a lifecycle is present.
     */
    private final Bean<?> injectionPointBean = new ProvidedBean<>(new Object(), InjectionPoint.class, Dependent.class,
            Set.of(InjectionPoint.class, Object.class), Set.of(Default.Literal.INSTANCE, Any.Literal.INSTANCE),
            (type, qualifiers) -> currentInjectionPoint(), (bean, instance) -> {
    });

    /**
     * Runs the action through the bean manager's extension handling.
     */
    <T> T withExtensions(Supplier<T> action)
    {
        // All BceDeployment metadata checks in this adapter run through this wrapper, as does
        // managed-bean discovery.
        return beanManager.withExtensions(action);
    }

    /**
     * Returns the current injection site for direct CDI/Jakarta lookups, including synthetic extension synthesis.
     */
    private InjectionPoint currentInjectionPoint()
    {
        // A synthetic lookup in progress takes precedence over the lifecycle's injection point.
        if (BceSynthesis.syntheticLookup())
        {
            return BceSynthesis.injectionPoint();
        }
        var lifecycle = beanManager.lifecycle();
        // Without a lifecycle there is no injection site to report, so null is returned rather
        // than an exception.
        return lifecycle == null ? null : lifecycle.injectionPoint(this, false);
    }

    /**
     * Discovers the managed beans once and caches them.
     */
    private synchronized Set<Bean<?>> managedBeans()
    {
        // The synchronized check makes discovery run once even under concurrent first calls; later
        // calls return the same set object.
        if (managedBeans == null)
        {
            // Discovery runs inside extension handling so that metadata checks during discovery
            // see the extension state.
            managedBeans = beanManager.withExtensions(() -> ManagedBean.discover(beanManager));
        }
        return managedBeans;
    }

    public GuiceCDIBeanManagerAdapter(GuiceCDIBeanManager beanManager)
    {
        this.beanManager = beanManager;
    }

    public <T> CreationalContext<T> createCreationalContext(@SuppressWarnings({"NullableProblems", "unused"}) Contextual<T> contextual)
    {
        // The contextual argument is ignored; every creational context is tied only to the bean
        // manager's current lifecycle, which may be null.
        return new CdiCreationalContext<>(beanManager.lifecycle());
    }

    public Object getReference(Bean<?> bean, Type type, CreationalContext<?> creationalContext)
    {
        // Rejects a type that none of the bean's types match under matchesType, e.g. asking a bean
        // typed {Foo, Object} for Bar throws IllegalArgumentException before any instance is made.
        if (bean.getTypes().stream().noneMatch(candidate -> matchesType(candidate, type)))
        {
            throw new IllegalArgumentException("Not a bean type of " + bean.getBeanClass() + ": " + type);
        }
        // A non-null normal context means the scope is one of the manager's normal scopes, so a
        // proxy-style reference is returned instead of a direct instance.
        var normal = beanManager.normalContext(bean.getScope());
        if (normal != null)
        {
            // Picks the raw class the normal context builds its reference for: an Object request
            // on a producer uses the producer key's raw type, an Object request on any other bean
            // uses its bean class, and otherwise the requested type's raw class is used, e.g.
            // List<String> gives List.
            var raw = type == Object.class && bean instanceof ProducerBean<?> producer
                    ? producer.key.getTypeLiteral().getRawType()
                    : (type == Object.class ? bean.getBeanClass() : TypeToken.of(type).getRawType());
            // The supplier defers resolving the underlying instance until the context asks for it,
            // via normalTarget.
            return normal.reference(bean, raw, () -> normalTarget(normal, bean));
        }
        // ProvidedBeans build from the requested type, so an Instance<Foo> request produces a
        // Foo-typed Instance; every other bean goes through contextualReference with the caller's
        // creational context.
        Supplier<Object> create = () -> bean instanceof ProvidedBean<?> provided
                ? provided.reference(type)
                : contextualReference(bean, creationalContext);
        // Dependent beans under a CdiCreationalContext are created through that context's create,
        // so the context sees each dependent instance it produced.
        if (bean.getScope() == Dependent.class && creationalContext instanceof CdiCreationalContext<?> cdi)
        {
            return cdi.create(bean, create, true);
        }
        // Reached for pseudo-scoped beans without a CdiCreationalContext, and for other scopes
        // with no normal context; the instance is made directly.
        return create.get();
    }

    Object getReference(Bean<?> bean, Type type, CreationalContext<?> creationalContext, CdiInjectionPoint injectionPoint)
    {
        var lifecycle = beanManager.lifecycle();
        // Only dependent beans with a known CDI injection point and an active lifecycle get
        // wrapped; normal-scoped beans share instances, so a per-site wrapper is not applied to
        // them.
        if (injectionPoint != null && lifecycle != null && bean.getScope() == Dependent.class)
        {
            // The lifecycle runs creation keyed by the bean's normal-context key and this
            // injection point, then falls through to the plain getReference.
            return lifecycle.atInjectionPoint(CdiNormalContext.key(bean), injectionPoint,
                    () -> getReference(bean, type, creationalContext));
        }
        return getReference(bean, type, creationalContext);
    }

    private <T> T normalTarget(CdiNormalContext context, Bean<T> bean)
    {
        // Reuses an instance already held by the context; only when none exists is one created
        // with a fresh creational context.
        var current = context.get(bean);
        return current != null ? current : context.get(bean, createCreationalContext(bean));
    }

    @SuppressWarnings("unchecked")
    private <T> T contextualReference(Bean<T> bean, CreationalContext<?> creationalContext)
    {
        var context = (CreationalContext<T>) creationalContext;
        // Dependent beans and managed, producer and synthetic beans of any scope are created
        // straight from the bean; because getReference handles normal scopes first, this covers
        // them in pseudo-scopes such as Singleton, whose Guice binding applies the scope.
        if (bean.getScope() == Dependent.class || bean instanceof ManagedBean<?>
                || bean instanceof ProducerBean<?> || bean instanceof BceSynthesis.SyntheticBean<?>)
        {
            return bean.create(context);
        }
        // Any other scope is looked up through getContext, which throws ContextNotActiveException
        // for an inactive normal context and UnsupportedOperationException for an unknown scope.
        return getContext(bean.getScope()).get(bean, context);
    }

    public Object getInjectableReference(InjectionPoint injectionPoint, CreationalContext<?> creationalContext)
    {
        var type = injectionPoint.getType();
        // Instance and Event are built per injection point before any resolution, so they never
        // reach the ambiguity checks in resolve.
        if (type instanceof ParameterizedType parameterized && parameterized.getRawType() == Instance.class)
        {
            // The shared Instance bean is narrowed to this site's qualifiers before building the
            // reference.
            return instanceBean.withQualifiers(injectionPoint.getQualifiers()).reference(type);
        }
        if (type instanceof ParameterizedType parameterized && parameterized.getRawType() == Event.class)
        {
            // The event keeps the injection point so the resulting CdiEvent can refer back to
            // where it was injected.
            return new CdiEvent<>(this, parameterized.getActualTypeArguments()[0], injectionPoint.getQualifiers(),
                    injectionPoint);
        }
        // resolve returns null for an empty set and throws AmbiguousResolutionException when more
        // than one eligible bean remains.
        var bean = resolve(getBeans(type, injectionPoint.getQualifiers().toArray(Annotation[]::new)));
        if (bean == null)
        {
            throw new UnsatisfiedResolutionException("No bean for " + injectionPoint);
        }
        // Injection points from other implementations pass null, which skips the per-site
        // lifecycle wrapping in the four-argument getReference.
        var cdi = injectionPoint instanceof CdiInjectionPoint candidate ? candidate : null;
        return getReference(bean, type, creationalContext, cdi);
    }

    public <T> Bean<T> getBean(Class<T> type, Annotation... qualifiers)
    {
        // The unchecked cast is needed because getBeans returns wildcard beans; resolve yields
        // null when no bean matches.
        @SuppressWarnings("unchecked")
        var resolved = (Bean<T>) resolve(getBeans(type, qualifiers));
        return resolved;
    }

    public <T> Bean<T> getBean(TypeLiteral<T> type, Annotation... qualifiers)
    {
        // Same resolution as the Class overload, using the literal's full generic type, so
        // Foo<String> and Foo<Integer> are told apart.
        @SuppressWarnings("unchecked")
        var resolved = (Bean<T>) resolve(getBeans(type.getType(), qualifiers));
        return resolved;
    }

    public Set<Bean<?>> getBeans(Type type, Annotation... qualifiers)
    {
        // A type variable can't be matched against concrete bean types, so it is rejected before
        // any catalog is scanned.
        if (type instanceof TypeVariable<?>)
        {
            throw new IllegalArgumentException("Type variable in lookup: " + type);
        }
        validateQualifiers(qualifiers);
        // No qualifiers means the lookup requires @Default, e.g. getBeans(Foo.class) only accepts
        // beans with an explicit or implicit Default; a LinkedHashSet keeps the caller's qualifier
        // order.
        var required = qualifiers.length == 0 ? Set.<Annotation>of(Default.Literal.INSTANCE) : new LinkedHashSet<>(Arrays.asList(qualifiers));
        // A fully concrete Event<X> lookup answers with a single event bean for the requested
        // qualifiers and skips every catalog.
        if (type instanceof ParameterizedType parameterized
                && parameterized.getRawType() == Event.class
                && !GuiceCDIBeanManager.hasTypeVariable(parameterized))
        {
            return Set.of(eventBean(Set.copyOf(required)));
        }
        var result = new LinkedHashSet<Bean<?>>();
        // Instance and Provider lookups get a copy of the Instance bean narrowed to the required
        // qualifiers rather than the shared unqualified one.
        if (type instanceof ParameterizedType parameterized
                && (parameterized.getRawType() == Instance.class || parameterized.getRawType() == Provider.class))
        {
            result.add(instanceBean.withQualifiers(Set.copyOf(required)));
        }
        else if (type == Object.class && isMatchingBean(instanceBean.getTypes(), instanceBean.getQualifiers(), type, required))
        {
            // For an Object request the unqualified Instance bean joins the result only when its
            // Default/Any qualifiers satisfy the requirement.
            result.add(instanceBean);
        }
        // The remaining built-ins go through the same matching as catalog beans, so a qualified
        // lookup such as Object with @Blue excludes them.
        if (isMatchingBean(containerBean.getTypes(), containerBean.getQualifiers(), type, required))
        {
            result.add(containerBean);
        }
        if (isMatchingBean(eventMetadataBean.getTypes(), eventMetadataBean.getQualifiers(), type, required))
        {
            result.add(eventMetadataBean);
        }
        if (isMatchingBean(injectionPointBean.getTypes(), injectionPointBean.getQualifiers(), type, required))
        {
            result.add(injectionPointBean);
        }
        // Catalog order, managed then producer then synthetic, fixes the iteration order of the
        // returned set, and the LinkedHashSet drops a bean that appears in several catalogs.
        for (Set<Bean<?>> catalog : List.of(managedBeans(), beanManager.producerBeans(), beanManager.syntheticBeans()))
        {
            for (var bean : catalog)
            {
                if (isMatchingBean(bean.getTypes(), bean.getQualifiers(), type, required))
                {
                    result.add(bean);
                }
            }
        }
        // The collected result is returned unless it is empty or is exactly one managed bean whose
        // class equals the requested type; e.g. getBeans(FooImpl.class) finding only the FooImpl
        // managed bean falls through so that an explicit Guice binding for FooImpl can replace it.
        if (!result.isEmpty() && (result.size() != 1 || !(result.iterator().next() instanceof ManagedBean<?> managed)
                || !managed.getBeanClass().equals(type)))
        {
            return result;
        }
        // An explicit binding for the type and qualifiers takes over; with none, the result is
        // returned as collected, which may be empty.
        var explicit = beanManager.explicitBinding(type, required);
        if (explicit != null)
        {
            Binding<?> bridge = beanManager.scopedBinding(explicit);
            // When a producer bean already owns the bridged key, the collected result is returned
            // unchanged so the same binding is not offered as a second bean.
            if (beanManager.producerBeans().stream()
                    .anyMatch(producer -> CdiNormalContext.key(producer).equals(bridge.getKey())))
            {
                return result;
            }
            var raw = explicit.getKey().getTypeLiteral().getRawType();
            // The scope is Singleton for a Guice singleton, otherwise Dependent when nothing was
            // collected, otherwise the lone managed bean's scope.
            Class<? extends Annotation> scope =
                    Scopes.isSingleton(explicit) ? jakarta.inject.Singleton.class :
                    result.isEmpty() ? Dependent.class : result.iterator().next().getScope();
            // Request and application scoping on the Guice binding override the earlier choice, so
            // a binding scoped to the request context is reported as RequestScoped.
            if (Scopes.isScoped(explicit, beanManager.getBean(CdiRequestContext.class), RequestScoped.class))
            {
                scope = RequestScoped.class;
            }
            else if (Scopes.isScoped(explicit, beanManager.getBean(CdiApplicationContext.class), ApplicationScoped.class))
            {
                scope = ApplicationScoped.class;
            }
            // With nothing collected the bridged bean has only the requested type; otherwise it
            // takes over the managed bean's full type set.
            Set<Type> types = result.isEmpty() ? Set.of(type) : result.iterator().next().getTypes();
            var normal = beanManager.normalContext(scope);
            // A normal scope routes creation through the context's target for the bridged key;
            // otherwise each create calls the binding's provider.
            Supplier<?> create = normal != null
                    ? () -> normal.target(bridge.getKey())
                    : explicit.getProvider()::get;
            // The bridged binding is the bean's identity, its qualifiers are the required set, and
            // destruction goes back to the bean manager.
            return Set.of(new ProvidedBean<>(bridge, raw, scope, types, Set.copyOf(required),
                    (requestedType, ignored) -> create.get(), beanManager::destroyInstance));
        }
        return result;
    }

    /** Returns the built-in provided beans of this adapter. */
    Set<Bean<?>> builtinBeans()
    {
        // Includes one event bean for the Default selection; every other event bean shares its
        // identity through eventBeanIdentity.
        return Set.of(containerBean, instanceBean, eventMetadataBean, injectionPointBean,
                eventBean(Set.of(Default.Literal.INSTANCE)));
    }

    /** Returns the built-in provided beans of a fresh adapter over a new bean manager. */
    static Set<Bean<?>> builtinMetadata()
    {
        // Builds a whole new bean manager and adapter on every call, so the returned beans belong
        // to that throwaway adapter and not to any running one.
        return new GuiceCDIBeanManagerAdapterImpl(new GuiceCDIBeanManager()).builtinBeans();
    }

    /** Builds the {@link Event} bean for the given qualifier selection; all event beans share one identity. */
    private Bean<?> eventBean(Set<Annotation> selection)
    {
        // Every event bean uses the shared identity object; its qualifiers come from
        // CdiEvent.eventQualifiers over the selection, and each reference carries the requested
        // type's first argument, or Object for a non-parameterized request.
        return new ProvidedBean<>(eventBeanIdentity, Event.class, Dependent.class,
                Set.of(Types.newParameterizedType(Event.class, Event.class.getTypeParameters()[0])),
                CdiEvent.eventQualifiers(selection),
                (type, ignored) -> new CdiEvent<>(this,
                        type instanceof ParameterizedType parameterized
                                ? parameterized.getActualTypeArguments()[0] : Object.class,
                        selection),
                (bean, instance) -> {
                });
    }

    void validateQualifiers(Annotation[] qualifiers)
    {
        var seen = new HashSet<Class<? extends Annotation>>();
        for (var qualifier : qualifiers)
        {
            var type = qualifier.annotationType();
            // Throws when an annotation isn't a qualifier, or when its type repeats without
            // @Repeatable; e.g. two @Named values throw, while a repeatable qualifier may appear
            // twice. seen.add runs only for types that passed isQualifier.
            if (!isQualifier(type) || !seen.add(type) && !type.isAnnotationPresent(Repeatable.class))
            {
                throw new IllegalArgumentException("Invalid or repeated qualifier: " + type.getName());
            }
        }
    }

    public boolean isMatchingBean(Set<Type> beanTypes, Set<Annotation> beanQualifiers, Type requiredType, Set<Annotation> requiredQualifiers)
    {
        // Nulls are rejected up front, so matchesBean never has to guard against a missing set or
        // type.
        if (beanTypes == null || beanQualifiers == null || requiredType == null || requiredQualifiers == null)
        {
            throw new IllegalArgumentException("Bean types, qualifiers and required type must be supplied");
        }
        // Both the bean's qualifiers and the required ones must be real qualifiers; a null entry
        // also fails with IllegalArgumentException.
        for (var set : List.of(beanQualifiers, requiredQualifiers))
        {
            for (var annotation : set)
            {
                if (annotation == null || !isQualifier(annotation.annotationType()))
                {
                    throw new IllegalArgumentException("Invalid qualifier: " + annotation);
                }
            }
        }
        // Matching runs inside extension handling because qualifier comparison may consult
        // deployment metadata.
        return withExtensions(() -> matchesBean(beanTypes, beanQualifiers, requiredType, requiredQualifiers));
    }

    static boolean matchesBean(Set<Type> beanTypes, Set<Annotation> beanQualifiers, Type requested, Set<Annotation> qualifiers)
    {
        // An Object request matches any bean type set; otherwise at least one legal bean type must
        // match, so a bean type with a wildcard argument can never satisfy a lookup.
        if (requested != Object.class && beanTypes.stream().filter(GuiceCDIBeanManagerAdapter::legalBeanType)
                .noneMatch(type -> matchesType(type, requested)))
        {
            return false;
        }
        // An empty requirement means @Default, which mirrors what getBeans already applies.
        var requiredQualifiers = qualifiers.isEmpty() ? Set.<Annotation>of(Default.Literal.INSTANCE) : qualifiers;
        for (var qualifier : requiredQualifiers)
        {
            // @Any is satisfied by every bean, whatever qualifiers it declares.
            if (qualifier instanceof Any)
            {
                continue;
            }
            // @Default is implicitly held by beans whose qualifiers are only Any and Named, e.g.
            // {@Any, @Named("x")} satisfies it, while {@Any, @Blue} does not unless it also lists
            // Default.
            if (qualifier instanceof Default && beanQualifiers.stream()
                    .allMatch(candidate -> candidate instanceof Any || candidate instanceof Named))
            {
                continue;
            }
            // Every other required qualifier needs an equivalent bean qualifier as judged by
            // CdiAroundInvoke.equivalent; one missing qualifier rejects the bean.
            if (beanQualifiers.stream().noneMatch(candidate -> CdiAroundInvoke.equivalent(candidate, qualifier)))
            {
                return false;
            }
        }
        return true;
    }

    static boolean legalBeanType(Type type)
    {
        if (type instanceof ParameterizedType parameterized)
        {
            // A parameterized type is legal when its owner is legal and every argument is a type
            // variable or itself legal, so List<T> passes and List<? extends Number> fails,
            // because a wildcard argument reaches the final Class check and returns false.
            return (parameterized.getOwnerType() == null || legalBeanType(parameterized.getOwnerType()))
                    && Arrays.stream(parameterized.getActualTypeArguments()).allMatch(argument ->
                    argument instanceof TypeVariable<?> || legalBeanType(argument));
        }
        if (type instanceof GenericArrayType array)
        {
            // Generic arrays are legal exactly when their component type is, e.g. T[] fails at the
            // top level because a bare variable isn't a Class.
            return legalBeanType(array.getGenericComponentType());
        }
        return type instanceof Class<?>;
    }

    static boolean matchesType(Type beanType, Type requestedType)
    {
        // Identical types match at once, which also covers identical type variables.
        if (beanType.equals(requestedType))
        {
            return true;
        }
        // wrap boxes primitives, so a bean type int matches a request for Integer.
        var bean = TypeToken.of(beanType).wrap();
        var requested = TypeToken.of(requestedType).wrap();
        // Raw classes must be equal: there is no subtype assignability here, so a bean typed only
        // ArrayList never matches a List request unless List is among its bean types.
        if (!bean.getRawType().equals(requested.getRawType()))
        {
            return false;
        }
        if (bean.getRawType().isArray())
        {
            // Array types are compared in Guice's canonical form, so equivalent generic array
            // representations match.
            return MoreTypes.canonicalize(beanType).equals(MoreTypes.canonicalize(requestedType));
        }
        if (bean.equals(requested))
        {
            return true;
        }
        // When both sides are parameterized the arguments are compared pairwise; equal raw classes
        // ensure both argument arrays have the same length.
        if (beanType instanceof ParameterizedType beanParameterized
                && requestedType instanceof ParameterizedType requestedParameterized)
        {
            var beanArguments = beanParameterized.getActualTypeArguments();
            var requestedArguments = requestedParameterized.getActualTypeArguments();
            for (int i = 0; i < beanArguments.length; i++)
            {
                if (!matchesArgument(beanArguments[i], requestedArguments[i]))
                {
                    return false;
                }
            }
            return true;
        }
        // When only one side is parameterized it matches the raw side only if every argument is
        // Object or a variable bounded only by Object, e.g. bean List<Object> matches raw List,
        // but List<String> does not.
        var widened = beanType instanceof ParameterizedType ? beanType : requestedType;
        return widened instanceof ParameterizedType parameterized && Arrays.stream(parameterized.getActualTypeArguments())
                .allMatch(argument -> argument == Object.class
                        || argument instanceof TypeVariable<?> variable
                        && Arrays.equals(variable.getBounds(), new Type[]{Object.class}));
    }

    private static boolean matchesArgument(Type beanType, Type requestedType)
    {
        if (beanType.equals(requestedType))
        {
            return true;
        }
        // A wildcard request is checked against the bean argument through its upper and lower
        // bounds.
        if (requestedType instanceof WildcardType wildcard)
        {
            var upper = wildcard.getUpperBounds();
            var lower = wildcard.getLowerBounds();
            if (beanType instanceof TypeVariable<?> variable)
            {
                var bounds = variable.getBounds();
                // A variable bean argument fits when its bounds and the wildcard's upper bounds
                // overlap in either direction and, if there is a lower bound, the variable's
                // bounds cover it.
                return (boundsFit(upper, bounds) || boundsFit(bounds, upper))
                        && (lower.length == 0 || boundsFit(bounds, lower));
            }
            // A concrete bean argument must sit between the bounds: e.g. for List<? super
            // Integer>, bean List<Number> passes because Object is a supertype of Number and
            // Number is a supertype of Integer.
            return boundsFit(upper, new Type[]{beanType})
                    && (lower.length == 0 || boundsFit(new Type[]{beanType}, lower));
        }
        if (beanType instanceof TypeVariable<?> variable)
        {
            // A variable bean argument against a concrete request needs every bound to be a
            // supertype of it, e.g. bean List<T extends Number> matches List<Integer> but not
            // List<String>.
            return boundsFit(variable.getBounds(), new Type[]{requestedType});
        }
        // A concrete bean argument never satisfies a still-generic requested variable; the
        // equals check above already covers the identical variable.
        if (requestedType instanceof TypeVariable<?>)
        {
            return false;
        }
        // Two concrete arguments recurse into matchesType, which gives invariant matching for
        // nested parameterized arguments.
        return matchesType(beanType, requestedType);
    }

    private static boolean boundsFit(Type[] upperBounds, Type[] actualBounds)
    {
        // Every type in the first array must equal, or be a supertype of, some type in the second;
        // variable entries in the second array are replaced by their own bounds recursively, so T
        // extends Integer fits an upper bound of Number.
        return Arrays.stream(upperBounds).allMatch(upper -> Arrays.stream(actualBounds)
                .anyMatch(actual -> actual.equals(upper)
                        || (actual instanceof TypeVariable<?> variable
                        ? boundsFit(new Type[]{upper}, variable.getBounds())
                        : TypeToken.of(upper).isSupertypeOf(actual))));
    }

    public Set<Bean<?>> getBeans(String name)
    {
        // A null name fails with NullPointerException instead of returning an empty set.
        Objects.requireNonNull(name, "name");
        var result = new LinkedHashSet<Bean<?>>();
        // Only the three catalogs are searched, so built-in beans and explicit Guice bindings
        // never match by name.
        for (Set<Bean<?>> catalog : List.of(managedBeans(), beanManager.producerBeans(), beanManager.syntheticBeans()))
        {
            for (var bean : catalog)
            {
                if (name.equals(bean.getName()))
                {
                    result.add(bean);
                }
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public <X> Bean<? extends X> resolve(Set<Bean<? extends X>> beans)
    {
        // Null and empty inputs both yield null, which getInjectableReference turns into
        // UnsatisfiedResolutionException.
        if (beans == null || beans.isEmpty())
        {
            return null;
        }
        Set<Bean<? extends X>> applicable = eligibleBeans(beans);
        if (applicable.size() == 1)
        {
            // Exactly one eligible bean is the only case that resolves without throwing.
            return applicable.iterator().next();
        }
        // Several non-alternative beans, or several alternatives tied at the top priority, end
        // here.
        throw new AmbiguousResolutionException("Multiple beans match: " + applicable);
    }

    @SuppressWarnings("unchecked")
    static <B extends Bean<?>> Set<B> eligibleBeans(Set<B> beans)
    {
        // Without any alternative the input set is returned as is, not a copy.
        var alternatives = beans.stream().filter(BeanAttributes::isAlternative).toList();
        if (alternatives.isEmpty())
        {
            return beans;
        }
        // Once one alternative exists every non-alternative is dropped and only the alternatives
        // at the highest priority are kept; e.g. alternatives at 10 and 20 plus one plain bean
        // leave only the 20 one, while two at 20 leave both.
        int max = alternatives.stream().mapToInt(GuiceCDIBeanManagerAdapter::priority).max().orElseThrow();
        var eligible = new LinkedHashSet<B>();
        for (B alternative : alternatives)
        {
            if (priority(alternative) == max)
            {
                eligible.add(alternative);
            }
        }
        return eligible;
    }

    static int priority(Bean<?> bean)
    {
        // A synthetic bean without a priority counts as Integer.MIN_VALUE, so any prioritized
        // alternative beats it.
        if (bean instanceof BceSynthesis.SyntheticBean<?> synthetic)
        {
            return synthetic.priority() == null ? Integer.MIN_VALUE : synthetic.priority();
        }
        if (bean instanceof ProducerBean<?> producer)
        {
            return producer.priority();
        }
        // Managed beans report their own priority annotation; other beans fall back to @Priority
        // on the bean class, and a missing annotation counts as Integer.MIN_VALUE.
        Priority priority = bean instanceof ManagedBean<?> managed
                ? managed.priority()
                : bean.getBeanClass().getAnnotation(Priority.class);
        return priority == null ? Integer.MIN_VALUE : priority.value();
    }

    public void validate(InjectionPoint injectionPoint)
    {
    }

    public void fireEvent(Object event, Annotation... qualifiers)
    {
        // Qualifier selection is done by the default unqualified Object event before firing.
        getEvent().select(qualifiers).fire(event);
    }

    public Bean<?> getPassivationCapableBean(String id)
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    public <T> Set<ObserverMethod<? super T>> resolveObserverMethods(T event, Annotation... qualifiers)
    {
        validateQualifiers(qualifiers);
        // The event type is derived from the runtime class with Object as the declared type, so
        // generic type arguments of the payload are not seen here.
        Type type = CdiEvent.eventType(Object.class, event.getClass());
        // Qualifiers are expanded by CdiEvent.eventQualifiers before observer lookup, and the
        // result is copied into a new ordered set.
        return new LinkedHashSet<>(observers().resolve(type, CdiEvent.eventQualifiers(Set.of(qualifiers))));
    }

    Bean<?> declaringBean(Class<?> declaringClass)
    {
        // Observer owners must be discovered managed beans; an unknown declaring class throws
        // IllegalStateException instead of returning null.
        var bean = managedBean(declaringClass);
        if (bean == null)
        {
            throw new IllegalStateException("Undiscovered observer owner " + declaringClass.getName());
        }
        return bean;
    }

    Bean<?> managedBean(Class<?> type)
    {
        // Matches by class identity and returns the first hit, or null; the call triggers
        // managed-bean discovery when it hasn't run yet.
        return managedBeans().stream().filter(candidate -> candidate.getBeanClass() == type).findFirst().orElse(null);
    }

    CdiObservers observers()
    {
        // The observer registry is fetched from the bean manager on every call rather than cached
        // in this adapter.
        return beanManager.getBean(CdiObservers.class);
    }

    public List<Decorator<?>> resolveDecorators(Set<Type> types, Annotation... qualifiers)
    {
        return Collections.emptyList();
    }

    /**
     * Resolves the interceptors for the given interception type and bindings, wrapping each
     * {@link CdiInterceptors.InterceptorType} in a cached {@link CdiInterceptorBean}.
     *
     * @return an immutable list of resolved {@link Interceptor} beans (possibly empty)
     */
    @Override
    public synchronized List<Interceptor<?>> resolveInterceptors(InterceptionType interceptionType, Annotation... interceptorBindings)
    {
        // Synchronized so the computeIfAbsent on the non-concurrent HashMap cache is not raced;
        // each interceptor type is wrapped once, so repeated calls return the same Interceptor
        // objects in an immutable list.
        CdiInterceptors registry = beanManager.getBean(CdiInterceptors.class);
        return registry.resolve(interceptionType, interceptorBindings).stream()
                .<Interceptor<?>>map(interceptor -> interceptorBeans.computeIfAbsent(interceptor,
                        key -> new CdiInterceptorBean<>(key.type(), key, beanManager)))
                .toList();
    }

    public boolean isScope(Class<? extends Annotation> annotationType)
    {
        // Normal scopes count as scopes even without @Scope; pseudo-scopes need the @Scope
        // meta-annotation.
        return isNormalScope(annotationType) || annotationType.isAnnotationPresent(Scope.class);
    }

    public boolean isNormalScope(Class<? extends Annotation> annotationType)
    {
        return annotationType.isAnnotationPresent(NormalScope.class);
    }

    public boolean isPassivatingScope(Class<? extends Annotation> annotationType)
    {
        return false;
    }

    /**
     * Determines whether the supplied annotation type is a CDI qualifier.
     * <p>
     * JavaEE defines: A qualifier typically carries {@code @Qualifier} meta-annotation.
     * This implementation also requires runtime retention.
     *
     * @param annotationType the annotation type to check
     * @return {@code true} when the annotation is retained at runtime and meta-annotated with {@code @Qualifier}
     */
    public boolean isQualifier(Class<? extends Annotation> annotationType)
    {
        // An annotation without @Retention defaults to CLASS retention, so it is rejected here
        // without consulting the deployment.
        var retention = annotationType.getAnnotation(Retention.class);
        return retention != null
                && retention.value() == RetentionPolicy.RUNTIME
                && withExtensions(() -> BceDeployment.has(annotationType, Qualifier.class));
    }

    /**
     * Verifies whether two qualifier annotations are equivalent (same type and all binding members equal).
     * <p>
     * JavaEE defines: qualifiers are compared by annotation type and member values.
     * This implementation compares annotation types and invokes each member not marked
     * {@code @Nonbinding} to compare values.
     *
     * @param qualifier1 the first qualifier
     * @param qualifier2 the second qualifier
     * @return {@code true} when the qualifiers are equivalent
     */
    public boolean areQualifiersEquivalent(Annotation qualifier1, Annotation qualifier2)
    {
        if (qualifier1.annotationType() != qualifier2.annotationType())
        {
            return false;
        }
        // An annotation type's declared methods are its members, so each one is one qualifier
        // value.
        for (var member : qualifier1.annotationType().getDeclaredMethods())
        {
            // Nonbinding members are skipped, so @Named-style qualifiers that differ only in such
            // a member count as equivalent.
            if (withExtensions(() -> BceDeployment.has(member, Nonbinding.class)))
            {
                continue;
            }
            // deepEquals compares array-valued members element by element; plain equals would
            // compare arrays by identity.
            if (!Objects.deepEquals(memberValue(member, qualifier1), memberValue(member, qualifier2)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Computes a stable hash code for a qualifier annotation by combining member values.
     * <p>
     * JavaEE defines: qualifiers are hashed according to their member values.
     * This implementation aggregates the hash codes of each member not marked {@code @Nonbinding}.
     *
     * @param qualifier the qualifier to hash
     * @return the computed hash code
     */
    public int getQualifierHashCode(Annotation qualifier)
    {
        int hashCode = 0;
        for (var member : qualifier.annotationType().getDeclaredMethods())
        {
            if (withExtensions(() -> BceDeployment.has(member, Nonbinding.class)))
            {
                continue;
            }
            var value = memberValue(member, qualifier);
            // Non-array values use their own hash; annotation members are never null, so
            // value.hashCode() can't throw here.
            int memberHash = value.hashCode();
            // Java’s deterministic annotation-member hash (127 * member-name-hash ^ value-hash),
            // plus deep arrays — arrays otherwise hash by identity, so equal array members
            // ({@code Objects.deepEquals}) must not hash apart.
            if (value.getClass().isArray())
            {
                // Mirrors an element-wise array hash; Array.get boxes primitives, so an int array
                // {1, 2} gives 31 * (31 * 1 + 1) + 2 = 994.
                memberHash = 1;
                for (int i = 0; i < Array.getLength(value); i++)
                {
                    memberHash = 31 * memberHash + Array.get(value, i).hashCode();
                }
            }
            // Multiplication binds before XOR, so each member contributes (127 * nameHash) ^
            // valueHash, and the sum makes the result independent of member order.
            hashCode += 127 * member.getName().hashCode() ^ memberHash;
        }
        return hashCode;
    }

    private static Object memberValue(Method member, Annotation qualifier)
    {
        try
        {
            // Members of a non-public annotation type may not be invocable reflectively, so access
            // is forced before the call.
            if (!member.canAccess(qualifier))
            {
                member.setAccessible(true);
            }
            return member.invoke(qualifier);
        }
        catch (ReflectiveOperationException e)
        {
            // Any reflective failure surfaces as IllegalArgumentException naming the member.
            throw new IllegalArgumentException("Cannot read qualifier member " + member, e);
        }
    }

    /**
     * Determines whether the supplied annotation type is a CDI stereotype.
     * <p>
     * JavaEE defines: stereotypes are annotations meta-annotated with {@code @Stereotype}.
     * This implementation checks for the {@code @Stereotype} meta-annotation on the type.
     *
     * @param annotationType the annotation type to inspect
     * @return {@code true} when the annotation is a stereotype
     */
    public boolean isStereotype(Class<? extends Annotation> annotationType)
    {
        return withExtensions(() -> BceDeployment.has(annotationType, Stereotype.class));
    }

    /**
     * Returns the annotations that define a stereotype.
     * <p>
     * JavaEE defines: stereotypes group annotations under a single meta-annotation.
     * This implementation returns the meta-annotations declared on the stereotype type.
     *
     * @param stereotype the stereotype to inspect
     * @return the annotation set that defines the stereotype
     * @throws IllegalArgumentException when the type is not a stereotype
     */
    public Set<Annotation> getStereotypeDefinition(Class<? extends Annotation> stereotype)
    {
        if (!isStereotype(stereotype))
        {
            throw new IllegalArgumentException("Not a stereotype: " + stereotype);
        }
        // Copies the deployment's annotations into an immutable set, so callers cannot alter the
        // stereotype's definition.
        return withExtensions(() -> Set.copyOf(BceDeployment.annotations(stereotype)));
    }

    /**
     * Determines whether the supplied annotation type is an interceptor binding.
     * <p>
     * JavaEE defines: interceptor bindings are annotations meta-annotated with
     * {@code @InterceptorBinding}. This implementation checks the presence of the
     * {@code @InterceptorBinding} meta-annotation on the type.
     *
     * @param annotationType the annotation type to inspect
     * @return {@code true} when the annotation is an interceptor binding
     */
    public boolean isInterceptorBinding(Class<? extends Annotation> annotationType)
    {
        return withExtensions(() -> BceDeployment.has(annotationType, InterceptorBinding.class));
    }

    /**
     * Returns the annotations that define an interceptor binding.
     * <p>
     * JavaEE defines: interceptor bindings are defined by the meta-annotations on the
     * binding annotation. This implementation returns the annotations declared on the binding type.
     *
     * @param bindingType the interceptor binding type
     * @return the annotation set that defines the binding
     * @throws IllegalArgumentException when the type is not an interceptor binding
     */
    public Set<Annotation> getInterceptorBindingDefinition(Class<? extends Annotation> bindingType)
    {
        if (!isInterceptorBinding(bindingType))
        {
            throw new IllegalArgumentException("Not an interceptor binding: " + bindingType);
        }
        return withExtensions(() -> Set.copyOf(BceDeployment.annotations(bindingType)));
    }

    /**
     * Verifies whether two interceptor bindings are equivalent (same type and values).
     * <p>
     * JavaEE defines: interceptor bindings are compared by type and member values.
     * This implementation compares them as {@link #areQualifiersEquivalent} does, skipping
     * {@code @Nonbinding} members.
     *
     * @param binding1 the first binding
     * @param binding2 the second binding
     * @return {@code true} when the bindings are equivalent
     */
    public boolean areInterceptorBindingsEquivalent(Annotation binding1, Annotation binding2)
    {
        return areQualifiersEquivalent(binding1, binding2);
    }

    /**
     * Computes a stable hash code for an interceptor binding.
     * <p>
     * JavaEE defines: interceptor bindings are hashed using their member values.
     * This implementation hashes them as {@link #getQualifierHashCode} does, skipping
     * {@code @Nonbinding} members.
     *
     * @param binding the interceptor binding
     * @return the hash code
     */
    public int getInterceptorBindingHashCode(Annotation binding)
    {
        return getQualifierHashCode(binding);
    }

    /**
     * Returns the contextual-instance context associated with the given scope type.
     * <p>
     * JavaEE defines: {@code getContext(Class<? extends Annotation> scopeType)} returns the
     * {@link Context} representing the specified scope, supporting both normal and pseudo scopes.
     * This implementation supports the dependent scope and the bean manager's normal contexts;
     * an inactive normal context raises {@link ContextNotActiveException}, other scopes are unsupported.
     *
     * @param scopeType the scope annotation type
     * @return the context for the given scope
     */
    public Context getContext(Class<? extends Annotation> scopeType)
    {
        // Dependent is answered before the normal-context lookup, so it never depends on the
        // manager's normal contexts.
        if (scopeType == Dependent.class) return DependentContext.INSTANCE;
        var normal = beanManager.normalContext(scopeType);
        if (normal != null)
        {
            // Only active normal contexts are handed out; an inactive one throws instead of
            // returning a context that can't serve instances.
            if (!normal.isActive())
            {
                throw new ContextNotActiveException("Inactive Guiced context for " + scopeType);
            }
            return normal;
        }
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Creates an {@link InterceptionFactory} for the supplied class, used by interceptor-aware containers.
     * <p>
     * JavaEE defines: {@code createInterceptionFactory(CreationalContext, Class)} creates
     * an {@link InterceptionFactory} that applies CDI interceptors for standalone instances.
     * This implementation is not yet wired.
     *
     * @param ctx           the creational context
     * @param clazz         the target class
     * @param <T>           the instance type
     * @return the interception factory
     */
    public <T> InterceptionFactory<T> createInterceptionFactory(CreationalContext<T> ctx, Class<T> clazz)
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Creates an {@link AnnotatedType} for the supplied class (used by extensions and bean registration).
     * <p>
     * JavaEE defines: {@code createAnnotatedType(Class)} builds an annotated type model
     * that extensions can inspect and register as a bean. This implementation is not yet wired.
     *
     * @param type    the class to convert to an annotated type
     * @param <T>     the type of instance
     * @return the annotated type model
     */
    public <T> AnnotatedType<T> createAnnotatedType(Class<T> type)
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Creates {@link BeanAttributes} for an annotated type, allowing extension-defined beans.
     * <p>
     * JavaEE defines: {@code createBeanAttributes(AnnotatedType)} derives the attributes
     * of a bean from its annotated type or member. This implementation is not yet wired.
     *
     * @param type   the annotated type describing the bean
     * @param <T>    the bean type
     * @return the bean attributes
     */
    public <T> BeanAttributes<T> createBeanAttributes(AnnotatedType<T> type)
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Creates {@link BeanAttributes} derived from an annotated member (field, method, or parameter).
     * <p>
     * JavaEE defines: {@code createBeanAttributes(AnnotatedMember)} builds attributes for
     * a producer member or injection point. This implementation is not yet wired.
     *
     * @param member the annotated member
     * @return the bean attributes for the member
     */
    public BeanAttributes<?> createBeanAttributes(AnnotatedMember<?> member)
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Creates an {@link InjectionTargetFactory} for the supplied annotated type.
     * <p>
     * JavaEE defines: {@code getInjectionTargetFactory(AnnotatedType)} returns a factory
     * that produces injection targets for bean classes. This implementation is not yet wired.
     *
     * @param annotatedType the annotated class
     * @param <T>           the type of the bean
     * @return the injection target factory
     */
    public <T> InjectionTargetFactory<T> getInjectionTargetFactory(AnnotatedType<T> annotatedType)
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Builds a {@link Bean} from {@link BeanAttributes} and an {@link InjectionTargetFactory}.
     * <p>
     * JavaEE defines: {@code createBean(BeanAttributes, Class, InjectionTargetFactory)} creates
     * a runtime bean definition for the supplied type. This implementation is not yet wired.
     *
     * @param attributes the bean attributes
     * @param beanClass  the bean class
     * @param factory    the injection target factory
     * @param <T>        the bean type
     * @return the resolved bean
     */
    public <T> Bean<T> createBean(BeanAttributes<T> attributes, Class<T> beanClass, InjectionTargetFactory<T> factory)
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Creates a producer {@link Bean} from attributes, a bean class, and a {@link ProducerFactory}.
     * <p>
     * JavaEE defines: {@code createBean(BeanAttributes, Class, ProducerFactory)} wires a
     * producer method or field to the supplied factory. This implementation is not yet wired.
     *
     * @param attributes the bean attributes
     * @param beanClass  the bean class
     * @param factory    the producer factory
     * @param <T>        the bean type
     * @param <X>        the declaring bean type
     * @return the resolved producer bean
     */
    public <T, X> Bean<T> createBean(BeanAttributes<T> attributes, Class<X> beanClass, ProducerFactory<X> factory)
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Creates a {@link ProducerFactory} for a field producer.
     * <p>
     * JavaEE defines: {@code getProducerFactory(AnnotatedField, Bean)} builds the factory
     * used to read producer fields. This implementation is not yet wired.
     *
     * @param field         the field producer
     * @param declaringBean the declaring bean for the producer
     * @param <X>           the declaring bean type
     * @return the producer factory
     */
    public <X> ProducerFactory<X> getProducerFactory(AnnotatedField<? super X> field, Bean<X> declaringBean)
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Creates an {@link InjectionPoint} from an annotated field.
     * <p>
     * JavaEE defines: {@code createInjectionPoint(AnnotatedField)} returns an injection point
     * for extension-defined field injection. This implementation is not yet wired.
     *
     * @param field the annotated field
     * @return the injection point
     */
    public InjectionPoint createInjectionPoint(AnnotatedField<?> field)
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Creates an {@link InjectionPoint} from an annotated parameter.
     * <p>
     * JavaEE defines: {@code createInjectionPoint(AnnotatedParameter)} returns an injection point
     * for extension-defined parameter injection. This implementation is not yet wired.
     *
     * @param parameter the annotated parameter
     * @return the injection point
     */
    public InjectionPoint createInjectionPoint(AnnotatedParameter<?> parameter)
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Creates a {@link ProducerFactory} for a method producer.
     * <p>
     * JavaEE defines: {@code getProducerFactory(AnnotatedMethod, Bean)} builds the factory
     * used to invoke producer methods. This implementation is not yet wired.
     *
     * @param method        the method producer
     * @param declaringBean the declaring bean for the producer
     * @param <X>           the declaring bean type
     * @return the producer factory
     */
    public <X> ProducerFactory<X> getProducerFactory(AnnotatedMethod<? super X> method, Bean<X> declaringBean)
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Returns the instance of a portable extension registered with the container.
     * <p>
     * JavaEE defines: {@code getExtension(Class)} returns an operable extension instance
     * that was detected during container initialization. This implementation
     * is not yet wired.
     *
     * @param extensionClass the extension class
     * @param <T>            the extension type
     * @return the extension instance
     */
    public <T extends Extension> T getExtension(Class<T> extensionClass)
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Provides the contextual instance contexts associated with the given scope type.
     * <p>
     * JavaEE defines: {@code getContexts(Class)} returns all contexts for a scope,
     * supporting pluggable contexts. This implementation returns the dependent context or the
     * bean manager's normal context for the scope, and {@link Collections#emptyList()} otherwise.
     *
     * @param scopeType the scope annotation type
     * @return contexts for the scope
     */
    public Collection<Context> getContexts(Class<? extends Annotation> scopeType)
    {
        // Unlike getContext, an inactive normal context is still returned here rather than
        // throwing.
        if (scopeType == Dependent.class) return List.of(DependentContext.INSTANCE);
        var normal = beanManager.normalContext(scopeType);
        // Scopes with no normal context give an empty list instead of an exception.
        return normal == null ? Collections.emptyList() : List.of(normal);
    }

    /**
     * Returns the default instance of {@link Event}.
     * <p>
     * JavaEE defines: {@code getEvent()} returns the default {@link Event} API for
     * firing events and building observers dynamically. This
     * implementation returns a new unqualified event for {@link Object}.
     *
     * @return the event API
     */
    public Event<Object> getEvent()
    {
        // A new unqualified event is built on every call; qualifiers are added later through
        // select, as fireEvent does.
        return new CdiEvent<>(this, Object.class, Set.of());
    }

    /**
     * Returns a default {@link Instance} for bean lookup.
     * <p>
     * JavaEE defines: {@code createInstance()} returns a default {@link Instance} for
     * programmatic bean lookup. This implementation returns a new unqualified instance for {@link Object}.
     *
     * @return the default instance
     */
    public Instance<Object> createInstance()
    {
        // Builds a new unqualified Instance on every call, separate from the cdiRoot field.
        return new CdiInstance<>(this, Object.class, Set.of());
    }

    @Deprecated(forRemoval = true)

    public ELResolver getELResolver()
    {
        return new ELResolver()
        {
            @Override
            public Object getValue(ELContext context, Object base, Object property)
            {
                return null;
            }

            @Override
            public Class<?> getType(ELContext context, Object base, Object property)
            {
                return null;
            }

            @Override
            public void setValue(ELContext context, Object base, Object property, Object value)
            {
            }

            @Override
            public boolean isReadOnly(ELContext context, Object base, Object property)
            {
                return true;
            }

            @Override
            public Class<?> getCommonPropertyType(ELContext context, Object base)
            {
                return null;
            }
        };
    }

    @Deprecated(forRemoval = true)

    public ExpressionFactory wrapExpressionFactory(ExpressionFactory expressionFactory)
    {
        // The supplied factory is returned unchanged.
        return expressionFactory;
    }
}
