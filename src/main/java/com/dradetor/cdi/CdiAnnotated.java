/*
 * Provides CDI Annotated views of types, fields, methods, constructors and parameters whose
 * annotation answers come from BceDeployment, so annotations added or removed by extensions show
 * up instead of raw reflection. Each view captures the current deployment when it is constructed
 * and runs every annotation query inside that deployment, even when called later. Generic types
 * are resolved through a Guice TypeLiteral of the managed type. Member and parameter base types
 * are computed against it, and each member's declaring view is the resolved supertype that
 * declares it. injectionSite builds the view for one field or parameter.
 */
package com.dradetor.cdi;

import com.google.common.reflect.TypeToken;
import com.google.inject.TypeLiteral;

import jakarta.enterprise.inject.spi.Annotated;
import jakarta.enterprise.inject.spi.AnnotatedCallable;
import jakarta.enterprise.inject.spi.AnnotatedConstructor;
import jakarta.enterprise.inject.spi.AnnotatedField;
import jakarta.enterprise.inject.spi.AnnotatedMember;
import jakarta.enterprise.inject.spi.AnnotatedMethod;
import jakarta.enterprise.inject.spi.AnnotatedParameter;
import jakarta.enterprise.inject.spi.AnnotatedType;

import java.lang.annotation.Annotation;
import java.lang.annotation.Repeatable;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** Annotated views over reflective elements whose annotations may have been changed by extensions. */
abstract class CdiAnnotated implements Annotated {

    private final Type baseType;
    private final AnnotatedElement element;
    /**
     * Captured once at construction, so a view created under one deployment keeps reading that
     * deployment's annotation changes.
     */
    private final BceDeployment extensions;

    CdiAnnotated(Type baseType, AnnotatedElement element) {
        this.baseType = baseType;
        this.element = element;
        this.extensions = BceDeployment.current();
    }

    /** Expose an injection site whose source metadata may have been replaced. */
    static Annotated injectionSite(TypeLiteral<?> managedType, AnnotatedElement element, Type baseType) {
        // For a field, the declaring view is the field's class seen as a supertype of the managed
        // type, for example Base<String> when Base<T> declares the field and the managed type
        // extends Base<String>.
        if (element instanceof Field field) {
            return new FieldView<>(field,
                    declaringType(managedType, field.getDeclaringClass()), baseType);
        }
        Parameter parameter = (Parameter) element;
        Executable executable = parameter.getDeclaringExecutable();
        TypeView<?> declaring = declaringType(managedType, executable.getDeclaringClass());
        CallableView<?, ?> callable = executable instanceof Method method
                ? new MethodView<>(method, declaring)
                : new ConstructorView<>((Constructor<?>) executable, declaring);
        // The position is found by looking the parameter up in its executable's parameter list,
        // and getPosition reports that index.
        return new ParameterView<>(parameter, callable,
                List.of(executable.getParameters()).indexOf(parameter), baseType);
    }

    private static TypeView<?> declaringType(TypeLiteral<?> managedType, Class<?> declaring) {
        // getSupertype resolves the declaring class's type arguments from the managed type.
        return new TypeView<>(managedType.getSupertype(declaring));
    }

    @Override
    public Type getBaseType() {
        return baseType;
    }

    @Override
    public Set<Type> getTypeClosure() {
        // Guava's TypeToken yields the type together with its superclasses and interfaces with
        // resolved type arguments, so a base type of ArrayList<String> also yields List<String>
        // and Object.
        return TypeToken.of(baseType).getTypes().stream()
                .map(TypeToken::getType)
                .collect(Collectors.toUnmodifiableSet());
    }

    @Override
    public <A extends Annotation> A getAnnotation(Class<A> annotationType) {
        return BceDeployment.using(extensions, () -> BceDeployment.annotation(element, annotationType));
    }

    @Override
    public <A extends Annotation> Set<A> getAnnotations(Class<A> annotationType) {
        return BceDeployment.using(extensions, () -> {
            // Unchanged elements use plain reflection, which already unwraps repeatable
            // containers; copyOf drops repeated equal annotations.
            if (!BceDeployment.changed(element)) {
                return Set.copyOf(List.of(element.getAnnotationsByType(annotationType)));
            }
            LinkedHashSet<A> result = new LinkedHashSet<>();
            // For changed metadata the container is unwrapped by hand. For a repeatable annotation
            // A with container As, a present As holding two A values adds both, alongside any A
            // present directly.
            Repeatable repeatable = annotationType.getAnnotation(Repeatable.class);
            for (Annotation annotation : BceDeployment.annotations(element)) {
                if (annotation.annotationType() == annotationType) {
                    result.add(annotationType.cast(annotation));
                } else if (repeatable != null && annotation.annotationType() == repeatable.value()) {
                    Object values = BceAnnotations.value(annotation, "value");
                    for (int i = 0; i < Array.getLength(values); i++) {
                        result.add(annotationType.cast(Array.get(values, i)));
                    }
                }
            }
            return Set.copyOf(result);
        });
    }

    @Override
    public Set<Annotation> getAnnotations() {
        return BceDeployment.using(extensions,
                () -> Set.copyOf(BceDeployment.annotations(element)));
    }

    @Override
    public boolean isAnnotationPresent(Class<? extends Annotation> annotationType) {
        // Goes through getAnnotation, so it reflects extension changes the same way.
        return getAnnotation(annotationType) != null;
    }

    private static final class TypeView<X> extends CdiAnnotated implements AnnotatedType<X> {
        private final TypeLiteral<X> literal;

        TypeView(TypeLiteral<X> literal) {
            // The raw class is the annotated element, so class-level annotations come from it,
            // while the base type keeps the full generic type.
            super(literal.getType(), literal.getRawType());
            this.literal = literal;
        }

        @Override
        public Class<X> getJavaClass() {
            return literal.getRawType();
        }

        @Override
        public Set<AnnotatedConstructor<X>> getConstructors() {
            Set<AnnotatedConstructor<X>> result = new LinkedHashSet<>();
            // Only this class's own constructors are listed, because constructors are not
            // inherited.
            for (Constructor<?> constructor : getJavaClass().getDeclaredConstructors()) {
                result.add(new ConstructorView<>(constructor, this));
            }
            return Set.copyOf(result);
        }

        @Override
        public Set<AnnotatedMethod<? super X>> getMethods() {
            Set<AnnotatedMethod<? super X>> result = new LinkedHashSet<>();
            // Walks superclasses up to, but not including, Object. Interfaces are not visited, so
            // their default methods are not listed, and a method overridden in a subclass appears
            // once per declaring class.
            for (Class<? super X> current = getJavaClass(); current != null && current != Object.class;
                 current = current.getSuperclass()) {
                TypeView<? super X> declaring = supertype(current);
                for (Method method : current.getDeclaredMethods()) {
                    result.add(new MethodView<>(method, declaring));
                }
            }
            return Set.copyOf(result);
        }

        @Override
        public Set<AnnotatedField<? super X>> getFields() {
            Set<AnnotatedField<? super X>> result = new LinkedHashSet<>();
            for (Class<? super X> current = getJavaClass(); current != null && current != Object.class;
                 current = current.getSuperclass()) {
                TypeView<? super X> declaring = supertype(current);
                for (Field field : current.getDeclaredFields()) {
                    // The field type is resolved from the managed type's literal, not from the
                    // declaring class, so generic fields report their concrete type.
                    result.add(new FieldView<>(field, declaring, literal.getFieldType(field).getType()));
                }
            }
            return Set.copyOf(result);
        }

        @SuppressWarnings("unchecked")
        private TypeView<? super X> supertype(Class<? super X> current) {
            // The cast is unchecked because getSupertype returns a wildcard literal; the class
            // always comes from this type's own superclass chain.
            return new TypeView<>((TypeLiteral<? super X>) literal.getSupertype(current));
        }
    }

    private abstract static class MemberView<X, M extends Member & AnnotatedElement>
            extends CdiAnnotated implements AnnotatedMember<X> {
        private final M member;
        final TypeView<X> declaring;

        /**
         * The base type is passed in rather than read from the member, because the caller has
         * already resolved it against the managed type.
         */
        MemberView(M member, TypeView<X> declaring, Type baseType) {
            super(baseType, member);
            this.member = member;
            this.declaring = declaring;
        }

        @Override
        public M getJavaMember() {
            return member;
        }

        @Override
        public boolean isStatic() {
            return Modifier.isStatic(member.getModifiers());
        }

        @Override
        public AnnotatedType<X> getDeclaringType() {
            return declaring;
        }
    }

    private static final class FieldView<X> extends MemberView<X, Field> implements AnnotatedField<X> {
        FieldView(Field field, TypeView<X> declaring, Type baseType) {
            super(field, declaring, baseType);
        }
    }

    private abstract static class CallableView<X, M extends Executable>
            extends MemberView<X, M> implements AnnotatedCallable<X> {
        CallableView(M callable, TypeView<X> declaring, Type baseType) {
            super(callable, declaring, baseType);
        }

        @Override
        public List<AnnotatedParameter<X>> getParameters() {
            Parameter[] parameters = getJavaMember().getParameters();
            // Parameter types are resolved against the declaring view's literal, one per parameter
            // in declaration order, so types.get(i) matches parameters[i].
            List<TypeLiteral<?>> types = declaring.literal.getParameterTypes(getJavaMember());
            List<AnnotatedParameter<X>> result = new java.util.ArrayList<>(parameters.length);
            for (int i = 0; i < parameters.length; i++) {
                result.add(new ParameterView<>(parameters[i], this, i, types.get(i).getType()));
            }
            return List.copyOf(result);
        }
    }

    private static final class MethodView<X> extends CallableView<X, Method> implements AnnotatedMethod<X> {
        MethodView(Method method, TypeView<X> declaring) {
            // A method's base type is its return type resolved against the declaring type.
            super(method, declaring, declaring.literal.getReturnType(method).getType());
        }
    }

    private static final class ConstructorView<X> extends CallableView<X, Constructor<X>>
            implements AnnotatedConstructor<X> {
        @SuppressWarnings("unchecked")
        ConstructorView(Constructor<?> constructor, TypeView<X> declaring) {
            // A constructor's base type is the declaring type itself.
            super((Constructor<X>) constructor, declaring, declaring.getBaseType());
        }
    }

    private static final class ParameterView<X> extends CdiAnnotated implements AnnotatedParameter<X> {
        private final AnnotatedCallable<X> declaring;
        private final int index;

        ParameterView(Parameter parameter, AnnotatedCallable<X> declaring, int index, Type type) {
            super(type, parameter);
            this.declaring = declaring;
            this.index = index;
        }

        @Override
        public int getPosition() {
            // Zero-based position within the declaring callable's parameters.
            return index;
        }

        @Override
        public AnnotatedCallable<X> getDeclaringCallable() {
            return declaring;
        }
    }
}
