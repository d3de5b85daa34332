/*
 * Turns Jakarta qualifier and injection-point rules into Guice keys. Annotations meta-annotated
 * with Qualifier count as binding annotations. An Event point, or an @Inject point with several
 * qualifiers or a type that is not fully specified, is keyed by its exact site: the owner class,
 * the member text and the parameter index. That site is carried by the private DependencySite and
 * EventSite annotation implementations. The per-point hooks and the Dependency fallback both go
 * through dependencyKey or eventSite, so one site yields equal keys. An empty @Named on an
 * injected field becomes the field's name.
 */
package com.dradetor.cdi.implementations;

import com.google.inject.BindingAnnotation;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.gee.BindingAnnotationProvider;
import com.google.inject.gee.InjectionPoint;
import com.google.inject.internal.MoreTypes;
import com.google.inject.spi.Dependency;

import jakarta.enterprise.event.Event;
import jakarta.enterprise.inject.literal.NamedLiteral;
import jakarta.enterprise.inject.spi.DefinitionException;
import jakarta.inject.Named;
import jakarta.inject.Qualifier;

import java.lang.annotation.Annotation;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.TypeVariable;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BindingAnnotationsProvision
        implements BindingAnnotationProvider
{
    /**
     * All Event points whose type is not fully specified share this Event<?> type and differ only
     * by their site annotation.
     */
    private static final TypeLiteral<Event<?>> OPEN_EVENT = new TypeLiteral<>()
    {
    };

    @Override
    public List<Class<? extends Annotation>> getBindingAnnotations()
    {
        return List.of(Qualifier.class);
    }

    @Override
    public Annotation bindingAtInjectionPoint(TypeLiteral<?> owner, TypeLiteral<?> type, AnnotatedElement point, List<Annotation> qualifiers)
    {
        // An empty qualifier list passes this check. A single annotation that lacks @Qualifier
        // makes an Event point return null.
        return type.getRawType() == Event.class && !qualifiers.stream().anyMatch(q -> !q.annotationType().isAnnotationPresent(Qualifier.class))
                ? eventSite(owner.getRawType(), point)
                : null;
    }

    @Override
    public Key<?> keyAtInjectionPoint(TypeLiteral<?> owner, TypeLiteral<?> type, AnnotatedElement point, List<Annotation> qualifiers)
    {
        Annotation binding = bindingAtInjectionPoint(owner, type, point, qualifiers);
        if (binding != null)
        {
            return Key.get(eventBindingType(type), binding);
        }
        // Only points marked with jakarta.inject.Inject whose qualifiers are all CDI qualifiers
        // get a site key here; everything else returns null.
        if (cdiPoint(point) && !qualifiers.stream().anyMatch(a -> !a.annotationType().isAnnotationPresent(Qualifier.class)))
        {
            // A field or parameter declared as a bare type variable such as T is rejected rather
            // than keyed.
            if (type.getType() instanceof TypeVariable)
            {
                throw new DefinitionException("A type variable cannot be an injection point: " + point);
            }
            // With at most one qualifier, both as passed and as read from the element, and a fully
            // specified type, the result is null. Two qualifiers, or a type such as List<T>, fall
            // through to a per-site key.
            if (qualifiers.size() <= 1 && qualifiers(point).size() <= 1 && MoreTypes.isFullySpecified(type.getType()))
            {
                return null;
            }
            return dependencyKey(owner, type, point);
        }
        return null;
    }

    @Override
    public Annotation atInjectionPoint(Annotation qualifier, AnnotatedElement point)
    {
        // Only an empty @Named on a CDI point is rewritten. Other qualifiers, and a @Named that
        // has a value, come back unchanged.
        if (qualifier instanceof Named named)
        {
            if (named.value().isEmpty() && cdiPoint(point))
            {
                // A field named host with a bare @Named becomes @Named("host").
                if (point instanceof Field field)
                {
                    return NamedLiteral.of(field.getName());
                }
                // Parameters get no default name, so an empty @Named on an injected constructor or
                // method parameter is a definition error.
                throw new DefinitionException("@Named requires a value at " + point);
            }
        }
        return qualifier;
    }

    public static Set<Annotation> qualifiers(AnnotatedElement point)
    {
        LinkedHashSet<Annotation> result = new LinkedHashSet<>();
        for (Annotation annotation : point.getAnnotations())
        {
            Class<? extends Annotation> type = annotation.annotationType();
            if (type.isAnnotationPresent(Qualifier.class))
            {
                result.add(annotation);
            }
            // A container is recognised by a value member that returns an array of a qualifier
            // type whose @Repeatable names this annotation. Each repeated qualifier is then added
            // on its own.
            for (Method member : type.getDeclaredMethods())
            {
                Class<?> component = member.getReturnType().getComponentType();
                if (member.getName().equals("value")
                        && component != null
                        && component.isAnnotationPresent(Qualifier.class))
                {
                    Repeatable repeatable = component.getAnnotation(Repeatable.class);
                    if (repeatable != null && repeatable.value() == type)
                    {
                        Collections.addAll(result, point.getAnnotationsByType(component.asSubclass(Annotation.class)));
                    }
                }
            }
        }
        // The LinkedHashSet drops duplicates. Set.copyOf then returns an unmodifiable set whose
        // iteration order is unspecified.
        return Set.copyOf(result);
    }

    private static boolean cdiPoint(AnnotatedElement point)
    {
        // A field counts when it carries jakarta.inject.Inject itself. Any other element is
        // treated as a Parameter and counts when its constructor or method carries it.
        return point instanceof Field field
                ? field.isAnnotationPresent(jakarta.inject.Inject.class)
                : ((Parameter) point).getDeclaringExecutable().isAnnotationPresent(jakarta.inject.Inject.class);
    }

    @Override
    public Key<?> fallbackKeyAtInjectionPoint(Dependency<?> dependency)
    {
        InjectionPoint injection = dependency.getInjectionPoint();
        TypeLiteral<?> owner = injection.getOwnerType();
        java.lang.reflect.Member member = injection.getMember();
        // Only members annotated with jakarta.inject.Inject get a key from the Dependency alone;
        // others yield null.
        if (member instanceof AnnotatedElement element && element.isAnnotationPresent(jakarta.inject.Inject.class))
        {
            TypeLiteral<?> declared = injection.getDeclaringType();
            int index = dependency.getParameterIndex();
            // The dependency's parameter index picks the Parameter, so the site matches the one
            // site() builds for that parameter.
            AnnotatedElement site = member instanceof Field field
                    ? field
                    : ((java.lang.reflect.Executable) member).getParameters()[index];
            // The type is resolved against the declaring type, so a generic member gets its type
            // arguments as seen from that type. An Event site gets the key the per-point hook
            // binds.
            TypeLiteral<? extends Object> type = member instanceof Field field
                    ? declared.getFieldType(field)
                    : (TypeLiteral<?>) declared.getParameterTypes(member).get(index);
            return type.getRawType() == Event.class ? eventKey(type, owner.getRawType(), site) : dependencyKey(owner, type, site);
        }
        return null;
    }

    /**
     * The owner is part of the key, so the same inherited field gets a distinct key in each
     * subclass. For example, a field List<T> in Box becomes List with the site (Box, field text,
     * -1).
     */
    public static Key<?> dependencyKey(TypeLiteral<?> owner, TypeLiteral<?> type, AnnotatedElement point)
    {
        // Types that are not fully specified are keyed by their raw type.
        return Key.get(MoreTypes.isFullySpecified(type.getType()) ? type.getType() : type.getRawType(),
                new DependencySiteKey(site(owner.getRawType(), point)));
    }

    /**
     * Binding annotation whose single member carries the site, so a key's annotation compares by
     * the site's values.
     */
    @BindingAnnotation
    @Retention(RetentionPolicy.RUNTIME)
    private @interface DependencySite
    {
        EventSite value();
    }

    /**
     * Runtime implementation of DependencySite. Its equals accepts any DependencySite with an
     * equal site, and its hash is 127 times the hash of "value" XOR the site's hash, following the
     * annotation hashing rule.
     */
    private record DependencySiteKey(EventSite value) implements DependencySite
    {
        @Override
        public Class<? extends Annotation> annotationType()
        {
            return DependencySite.class;
        }

        @Override
        public boolean equals(Object other)
        {
            return other instanceof DependencySite site && value.equals(site.value());
        }

        @Override
        public int hashCode()
        {
            return 127 * "value".hashCode() ^ value.hashCode();
        }
    }

    /**
     * Identifies one site by the raw owner class, the toString text of the field or executable,
     * and the parameter index, which is -1 for fields.
     */
    @BindingAnnotation
    @Retention(RetentionPolicy.RUNTIME)
    private @interface EventSite
    {
        Class<?> owner();

        String member();

        int index();
    }

    @Override
    public boolean allowsNull(Key<?> key, AnnotatedElement point)
    {
        // Only an InjectionPoint key with no qualifier or with @Default may be filled with null.
        return key.getTypeLiteral().getRawType() == jakarta.enterprise.inject.spi.InjectionPoint.class
                && (key.getAnnotationType() == null || key.getAnnotationType() == jakarta.enterprise.inject.Default.class);
    }

    /**
     * Builds the same key that keyAtInjectionPoint returns for an Event point, taking the owner
     * class directly.
     */
    public static Key<Event<?>> eventKey(TypeLiteral<?> type, Class<?> owner, AnnotatedElement point)
    {
        return Key.get(eventBindingType(type), eventSite(owner, point));
    }

    /**
     * Event<String> is kept as it is; Event<T> becomes Event<?>.
     */
    @SuppressWarnings("unchecked")
    private static TypeLiteral<Event<?>> eventBindingType(TypeLiteral<?> type)
    {
        // Event types that are not fully specified use the open Event<?> literal.
        return MoreTypes.isFullySpecified(type.getType())
                ? (TypeLiteral<Event<?>>) type
                : OPEN_EVENT;
    }

    public static Annotation eventSite(Class<?> owner, AnnotatedElement point)
    {
        return site(owner, point);
    }

    private static EventSite site(Class<?> owner, AnnotatedElement point)
    {
        if (point instanceof Field field)
        {
            return new EventSiteKey(owner, field.toString(), -1);
        }
        Parameter parameter = (Parameter) point;
        java.lang.reflect.Executable executable = parameter.getDeclaringExecutable();
        // indexOf relies on Parameter equality by executable and position, so the third parameter
        // yields index 2.
        int index = Arrays.asList(executable.getParameters()).indexOf(parameter);
        return new EventSiteKey(owner, executable.toString(), index);
    }

    private record EventSiteKey(Class<?> owner, String member, int index) implements EventSite
    {
        @Override
        public Class<? extends Annotation> annotationType()
        {
            return EventSite.class;
        }

        @Override
        public boolean equals(Object other)
        {
            return other instanceof EventSite site
                    && (owner.equals(site.owner()) && member.equals(site.member()) && index == site.index());
        }

        @Override
        public int hashCode()
        {
            // Sums one term per member, each 127 times the name's hash XOR the value's hash, with
            // the int index used as its own hash.
            return (127 * "owner".hashCode() ^ owner.hashCode())
                    + (127 * "member".hashCode() ^ member.hashCode())
                    + (127 * "index".hashCode() ^ index);
        }
    }
}
