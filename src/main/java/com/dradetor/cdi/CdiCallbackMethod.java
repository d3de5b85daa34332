/*
 * Wraps one observer or disposer method so it can be checked at deployment and later called
 * reflectively. find locates the single parameter carrying the callback marker. The constructor
 * resolves the generic parameter types against the owner and precomputes a Guice key for each
 * other parameter where one annotation is enough. The validate methods resolve every non-payload
 * argument up front so failures surface as DeploymentException. invoke opens a CdiLifecycle
 * invocation, obtains the receiver and the arguments inside it, places the payload at its position
 * and calls the method.
 */
package com.dradetor.cdi;

import com.google.inject.Binding;
import com.google.inject.ConfigurationException;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.dradetor.cdi.implementations.BindingAnnotationsProvision;

import jakarta.enterprise.event.Event;
import jakarta.enterprise.event.Observes;
import jakarta.enterprise.event.ObservesAsync;
import jakarta.enterprise.inject.AmbiguousResolutionException;
import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.Default;
import jakarta.enterprise.inject.Disposes;
import jakarta.enterprise.inject.Instance;
import jakarta.enterprise.inject.Produces;
import jakarta.enterprise.inject.UnsatisfiedResolutionException;
import jakarta.enterprise.inject.literal.NamedLiteral;
import jakarta.enterprise.inject.spi.Bean;
import jakarta.enterprise.inject.spi.DefinitionException;
import jakarta.enterprise.inject.spi.DeploymentException;
import jakarta.enterprise.inject.spi.InjectionPoint;
import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Qualifier;

import java.lang.annotation.Annotation;
import java.lang.annotation.Repeatable;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

final class CdiCallbackMethod {
    final Class<?> owner;
    final Method method;
    final int position;
    final Type payloadType;
    final Set<Annotation> qualifiers;
    private final Key<?>[] arguments;
    private final List<TypeLiteral<?>> types;
    private final boolean observer;

    static CdiCallbackMethod find( Class<?> owner, Method method,
                                            Class<? extends Annotation> marker ) {
        Parameter[] parameters = method.getParameters();
        int position = -1, marked = 0;
        for ( int i = 0; i < parameters.length; i++ ) {
            for ( Class<? extends Annotation> kind : List.of( Observes.class, ObservesAsync.class,
                    Disposes.class ) ) if (BceDeployment.has( parameters[ i ], kind )) marked++;
            if (BceDeployment.has( parameters[ i ], marker )) position = i;
        }
        if (position < 0) {
            return null;
        }
        if ( marked != 1 || method.isAnnotationPresent( Produces.class )
                || method.isAnnotationPresent( Inject.class ) ) {
            throw new DefinitionException( "Conflicting CDI callback annotations on " + method );
        }
        return new CdiCallbackMethod( owner, method, position, marker != Disposes.class );
    }

    static boolean matchesQualifiers( Set<Annotation> qualifiers, Set<Annotation> required ) {
        // Every required qualifier must be @Any or equivalent to one of the given qualifiers, so
        // an empty required set always matches.
        return required.stream().allMatch( q -> q instanceof Any || qualifiers.stream()
                .anyMatch( a -> CdiAroundInvoke.equivalent( q, a ) ) );
    }

    private CdiCallbackMethod( Class<?> owner, Method method, int position, boolean observer ) {
        this.owner = owner;
        this.method = method;
        this.position = position;
        this.observer = observer;
        // Resolving through TypeLiteral.get(owner) replaces type variables that the owner binds,
        // so a callback inherited from a generic superclass sees concrete parameter types.
        types = TypeLiteral.get( owner ).getParameterTypes( method );
        Parameter[] parameters = method.getParameters();
        payloadType = types.get( position ).getType();
        qualifiers = qualifiers( parameters[ position ] );
        // Access is granted once here, so a method that cannot be opened is rejected at definition
        // time rather than on first delivery.
        if (!method.trySetAccessible()) throw new DefinitionException( "Inaccessible CDI callback " + method );
        // A slot stays null for the payload, for observer parameters whose type contains a type
        // variable, and for parameters with more than one qualifier. Those arguments are resolved
        // only through the bean manager.
        arguments = new Key<?>[ parameters.length ];
        for ( int i = 0; i < parameters.length; i++ ) {
            if (i == position) continue;
            BuiltinBindings.validateBeanMetadata( types.get( i ), parameters[ i ], null, false );
            if (observer && types.get( i ).getType() instanceof TypeVariable) {
                throw new DefinitionException( "A type variable cannot be an observer injection point: "
                        + parameters[ i ] );
            }
            // Event parameters get their key from eventKey and skip the @Named and InjectionPoint
            // checks below.
            if (types.get( i ).getRawType() == Event.class) {
                arguments[ i ] = BindingAnnotationsProvision.eventKey( types.get( i ), owner, parameters[ i ] );
                continue;
            }
            if (observer && GuiceCDIBeanManager.hasTypeVariable( types.get( i ).getType() )) continue;
            Set<Annotation> bindings = qualifiers( parameters[ i ] );
            if (bindings.stream()
                    .anyMatch( a -> a instanceof Named named && named.value().isEmpty() )) {
                throw new DefinitionException( "@Named requires a value at " + parameters[ i ] );
            }
            // A disposer may not ask for unqualified or @Default InjectionPoint metadata. A
            // qualified InjectionPoint still passes.
            if (!observer && types.get( i ).getRawType() == InjectionPoint.class
                    && ( bindings.isEmpty() || bindings.equals( Set.of( Default.Literal.INSTANCE ) ) )) {
                throw new DefinitionException( "InjectionPoint metadata is unavailable in a disposer: "
                        + method );
            }
            // A Guice Key carries at most one binding annotation, so a parameter with two or more
            // qualifiers gets no key.
            if (bindings.size() > 1) continue;
            arguments[ i ] = bindings.isEmpty() ? Key.get( types.get( i ) )
                    : Key.get( types.get( i ), bindings.iterator().next() );
        }
    }

    static Set<Annotation> qualifiers( AnnotatedElement site ) {
        // This loop runs only when BceDeployment is in use; otherwise qualifier collection is
        // delegated entirely.
        if (!BceDeployment.inUse()) return BindingAnnotationsProvision.qualifiers( site );
        LinkedHashSet<Annotation> qualifiers = new LinkedHashSet<>();
        for ( Annotation annotation : BceDeployment.annotations( site ) ) {
            Class<? extends Annotation> type = annotation.annotationType();
            if (BceDeployment.has( type, Qualifier.class )) qualifiers.add( annotation );
            // Unpacks repeatable containers. When an annotation's value() returns an array of a
            // qualifier type whose @Repeatable names this annotation type, each element is added
            // as its own qualifier.
            for ( Method member : type.getDeclaredMethods() ) {
                Class<?> component = member.getReturnType().getComponentType();
                if (!member.getName().equals( "value" ) || component == null
                        || !BceDeployment.has( component, Qualifier.class )) continue;
                Repeatable repeatable = component.getAnnotation( Repeatable.class );
                if (repeatable != null && repeatable.value() == type) Collections.addAll( qualifiers,
                        (Annotation[]) BceAnnotations.value( member, annotation ) );
            }
        }
        // The LinkedHashSet drops equal duplicates, and Set.copyOf returns an unmodifiable set
        // that does not keep insertion order.
        return Set.copyOf( qualifiers );
    }

    static Set<Annotation> requiredQualifiers( AnnotatedElement site ) {
        Set<Annotation> qualifiers = qualifiers( site );
        // A site without qualifiers requires @Default.
        if (qualifiers.isEmpty()) return Set.of( Default.Literal.INSTANCE );
        if (site instanceof Field field) {
            Named annotation = BceDeployment.annotation( field, Named.class );
            // Only fields get defaulting here: a field named service with a bare @Named is looked
            // up as @Named("service").
            if (annotation != null && annotation.value().isEmpty()) {
                LinkedHashSet<Annotation> named = new LinkedHashSet<>( qualifiers );
                named.remove( annotation );
                named.add( NamedLiteral.of( field.getName() ) );
                return Set.copyOf( named );
            }
        }
        return qualifiers;
    }

    void validateObserverArguments( Injector injector ) {
        Parameter[] parameters = method.getParameters();
        for ( int i = 0; i < arguments.length; i++ ) {
            if (i == position) continue;
            try {
                // The supplier is built but never called, so resolution is checked without
                // creating any instance.
                observerArgument( injector, i );
            } catch ( UnsatisfiedResolutionException | AmbiguousResolutionException failure ) {
                throw new DeploymentException( "Cannot resolve observer injection point " + parameters[ i ]
                        + " on " + method, failure );
            }
        }
    }

    /**
     * Unlike the observer check, this also catches ConfigurationException, because
     * disposerArgument can fall back to injector.getBinding.
     */
    void validateDisposerArguments( Injector injector ) {
        for ( int i = 0; i < arguments.length; i++ ) {
            if (i == position) continue;
            try {
                disposerArgument( injector, i );
            } catch ( UnsatisfiedResolutionException | AmbiguousResolutionException
                      | ConfigurationException failure ) {
                throw new DeploymentException( "Cannot resolve disposer injection point "
                        + method.getParameters()[ i ], failure );
            }
        }
    }

    /**
     * existingReceiver, when non-null, is used as is. Otherwise a static method gets a null
     * receiver and an instance method gets one obtained under Key.get(owner) within the
     * invocation. The invocation is closed when the try block exits, including when the callback
     * throws.
     */
    void invoke( Injector injector, Object payload, Object existingReceiver,
                 Function<Throwable, ? extends RuntimeException> checkedFailure ) {
        CdiLifecycle lifecycle = injector.getInstance( CdiLifecycle.class );
        try ( CdiLifecycle.Invocation call = lifecycle.invocation() ) {
            Object receiver = existingReceiver;
            if (receiver == null && !Modifier.isStatic( method.getModifiers() )) {
                receiver = call.obtain( Key.get( owner ),
                        () -> ProducerMethods.receiver( injector, owner ) );
            }
            Object[] values = new Object[ arguments.length ];
            for ( int i = 0; i < values.length; i++ ) {
                int index = i;
                // The payload fills its own position; every other slot is obtained within the same
                // invocation via argument.
                values[ i ] = i == position ? payload
                        : call.obtain( arguments[ index ], () -> argument( injector, index ) );
            }
            invoke( receiver, values, checkedFailure );
        }
    }

    private void invoke( Object receiver, Object[] values,
                         Function<Throwable, ? extends RuntimeException> checkedFailure ) {
        try {
            method.invoke( receiver, values );
        } catch ( InvocationTargetException failure ) {
            Throwable cause = failure.getCause();
            // Unchecked exceptions and errors thrown by the callback propagate unchanged; only
            // checked ones go through checkedFailure.
            if (cause instanceof RuntimeException runtime) throw runtime;
            if (cause instanceof Error error) throw error;
            throw checkedFailure.apply( cause );
        } catch ( IllegalAccessException failure ) {
            throw new IllegalStateException( "Cannot invoke " + method, failure );
        }
    }

    private Object argument( Injector injector, int index ) {
        // Chooses the resolution strategy by callback kind and creates the value immediately.
        return ( observer ? observerArgument( injector, index )
                : disposerArgument( injector, index ) ).get();
    }

    private Supplier<?> disposerArgument( Injector injector, int index ) {
        Key<?> key = arguments[ index ];
        // A key present among the injector's explicit bindings is served straight from Guice.
        if (key != null && injector.getBindings().containsKey( key )) {
            return injector.getBinding( key ).getProvider()::get;
        }
        GuiceCDIBeanManagerAdapterImpl manager = injector.getInstance( GuiceCDIBeanManagerAdapterImpl.class );
        Annotation[] required = qualifiers( method.getParameters()[ index ] )
                .toArray( Annotation[]::new );
        Type type = types.get( index ).getType();
        Bean<?> bean = manager.resolve( manager.getBeans( type, required ) );
        // When the bean manager resolves nothing, a precomputed key still gets a chance through
        // injector.getBinding. Only a missing key leads to UnsatisfiedResolutionException.
        if (bean == null) {
            if (key != null) return injector.getBinding( key ).getProvider()::get;
            throw new UnsatisfiedResolutionException( "No bean for " + method.getParameters()[ index ] );
        }
        // Each get creates a new reference with its own creational context.
        return () -> manager.getReference( bean, type, manager.createCreationalContext( bean ) );
    }

    private Supplier<?> observerArgument( Injector injector, int index ) {
        TypeLiteral<?> literal = types.get( index );
        Key<?> key = arguments[ index ];
        // Only Event and Instance parameters may use an existing Guice binding. All other observer
        // arguments, and these two when no binding exists, go through the bean manager.
        if (key != null && ( literal.getRawType() == Event.class
                || literal.getRawType() == Instance.class )) {
            Binding<?> binding = injector.getExistingBinding( key );
            if (binding != null) return binding.getProvider()::get;
        }
        GuiceCDIBeanManagerAdapterImpl manager = injector.getInstance( GuiceCDIBeanManagerAdapterImpl.class );
        Parameter parameter = method.getParameters()[ index ];
        Annotation[] required = qualifiers( parameter ).toArray( Annotation[]::new );
        Type type = literal.getType();
        Bean<?> bean = manager.resolve( manager.getBeans( type, required ) );
        if (bean == null) throw new UnsatisfiedResolutionException( "No bean for " + parameter );
        return () -> manager.getReference( bean, type, manager.createCreationalContext( bean ) );
    }

}
