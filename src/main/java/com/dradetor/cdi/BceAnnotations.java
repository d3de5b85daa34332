/*
 * Turns Build Compatible Extension annotation data into real java.lang.annotation.Annotation
 * instances backed by dynamic proxies. Values come from a Builder, from an AnnotationInfo
 * metamodel, or from member defaults. Every value passes through asJavaValue, which converts model
 * objects into the exact JVM types the annotation methods declare. The private annotation(type,
 * values) method is the single point that fills defaults, rejects missing or unknown members and
 * installs the proxy handler. value and copyArray are shared helpers for reading members from
 * other annotations and for handing out array copies.
 */
package com.dradetor.cdi;

import com.google.common.primitives.Primitives;

import jakarta.enterprise.inject.build.compatible.spi.AnnotationBuilder;
import jakarta.enterprise.inject.build.compatible.spi.AnnotationBuilderFactory;
import jakarta.enterprise.inject.build.compatible.spi.BuildServices;
import jakarta.enterprise.lang.model.AnnotationInfo;
import jakarta.enterprise.lang.model.AnnotationMember;
import jakarta.enterprise.lang.model.declarations.ClassInfo;
import jakarta.enterprise.lang.model.types.Type;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** Creates and reads runtime annotation instances for Build Compatible Extensions. */
public final class BceAnnotations implements BuildServices, AnnotationBuilderFactory {

    /**
     * A constant priority of zero; this class keeps no state that would change it.
     */
    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public AnnotationBuilderFactory annotationBuilderFactory() {
        return this;
    }

    @Override
    public AnnotationBuilder create(Class<? extends Annotation> type) {
        return new Builder(type);
    }

    /**
     * asSubclass throws ClassCastException when the class behind the ClassInfo is not an
     * annotation type, so the builder is never created for a plain class.
     */
    @Override
    public AnnotationBuilder create(ClassInfo type) {
        return create(BceModel.javaClass(type).asSubclass(Annotation.class));
    }

    /** Returns a proxy whose members are copied, defaulted, and type checked. */
    static Annotation annotation(Class<? extends Annotation> type) {
        // An empty value map means every member must have a default, otherwise the call fails with
        // "Missing ...".
        return annotation(type, Map.of());
    }

    /** Returns the value-bearing CDI view or a proxy for a derived annotation metamodel. */
    static Annotation annotation(AnnotationInfo info) {
        // An AnnotationView already wraps a built annotation, so it is returned as is and no
        // second proxy is made.
        if (info instanceof BceModel.AnnotationView view) return view.annotation();
        Map<String, Object> members = new LinkedHashMap<>();
        // Members are copied into an ordered map so the proxy's toString lists them in the
        // metamodel's order; conversion happens later in annotation(type, values).
        info.members().forEach((name, member) -> members.put(name, member));
        return annotation(BceModel.javaClass(info.declaration()).asSubclass(Annotation.class), members);
    }

    /** Supplies defaults and returns only after runtime member names and types validate. */
    private static Annotation annotation(Class<? extends Annotation> type, Map<String, Object> values) {
        // Walks the annotation's declared member methods, so the result has exactly one entry per
        // member. A supplied value wins over the default. A member with neither fails. For
        // example, a type with a member value() that has no default, given an empty map, throws
        // "Missing <type>.value".
        Map<String, Object> members = new LinkedHashMap<>();
        for (Method member : type.getDeclaredMethods()) {
            Object value = values.getOrDefault(member.getName(), member.getDefaultValue());
            if (value == null) throw new IllegalStateException("Missing " + type.getName() + "." + member.getName());
            members.put(member.getName(), asJavaValue(value, member.getReturnType()));
        }
        // Any supplied name that matches no member is rejected. For example, supplying "vlaue" for
        // a type whose only member is value leaves "vlaue" outside the key set, so the check
        // fails.
        if (!members.keySet().containsAll(values.keySet()))
            throw new IllegalArgumentException("Unknown annotation member on " + type.getName() + ": " + values.keySet());
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> switch (method.getName()) {
                    case "annotationType" -> type;
                    // Equality requires the same annotation type and every member equal. The other
                    // side is read reflectively through value, so it works against compiler-made
                    // annotations as well as these proxies. deepEquals compares array members
                    // element by element.
                    case "equals" -> args[0] instanceof Annotation other && other.annotationType() == type
                            && members.entrySet().stream().allMatch(e -> Objects.deepEquals(e.getValue(), value(other, e.getKey())));
                    // Operator precedence makes each term (127 * key hash) ^ (deepHashCode([v]) -
                    // 31). deepHashCode of a one-element array is 31 + the element's hash, and it
                    // hashes nested arrays by content. Subtracting 31 leaves just the member
                    // value's hash; int wrap-around cancels out, so this holds for any value.
                    case "hashCode" -> members.entrySet().stream().mapToInt(e -> 127 * e.getKey().hashCode() ^ Arrays.deepHashCode(new Object[]{e.getValue()}) - 31).sum();
                    case "toString" -> "@" + type.getName() + members;
                    // Any other method is a member accessor. Each call returns a fresh array copy,
                    // so a caller that writes into a returned array cannot change what later calls
                    // see.
                    default -> copyArray(members.get(method.getName()));
                }));
    }

    /** Reads one runtime annotation member by method. */
    static Object value(Annotation annotation, String name) {
        // Only members declared directly on the annotation type are found; an unknown name is
        // reported as IllegalArgumentException rather than NoSuchMethodException.
        try { return value(annotation.annotationType().getDeclaredMethod(name), annotation); }
        catch (NoSuchMethodException e) { throw new IllegalArgumentException("Unknown annotation member " + name, e); }
    }

    /** Reads a runtime annotation member. */
    static Object value(Method member, Annotation annotation) {
        try {
            // trySetAccessible lets members of non-public annotation types be read. If it does not
            // succeed, invoke throws, and that failure is rethrown as IllegalArgumentException.
            if (!member.canAccess(annotation)) member.trySetAccessible();
            return member.invoke(annotation);
        }
        catch (ReflectiveOperationException e) { throw new IllegalArgumentException("Cannot read " + member, e); }
    }

    /** Returns a new array so published annotation values cannot mutate the proxy. */
    static Object copyArray(Object value) {
        // Non-arrays and null pass through unchanged. The copy is shallow, so nested annotation or
        // Class elements are shared.
        if (value == null || !value.getClass().isArray()) return value;
        int length = Array.getLength(value);
        // The copy keeps the original component type, so primitive arrays such as int[] stay
        // primitive and arraycopy accepts them.
        Object copy = Array.newInstance(value.getClass().getComponentType(), length);
        System.arraycopy(value, 0, copy, 0, length);
        return copy;
    }

    /** Narrows a Jakarta member to the exact JVM value expected by {@code InvocationHandler}. */
    static Object asJavaValue(Object value, Class<?> type) {
        // Conversion recurses with the member's declared return type as the target. For example,
        // an ARRAY member for a String[] member becomes an Object[] of AnnotationMember through
        // toArray. The default branch then builds a String[] and converts each element through the
        // STRING case.
        return switch (value) {
            // A MemberView is unwrapped to its stored value, which is then converted against the
            // same target type.
            case BceModel.MemberView member -> asJavaValue(member.value(), type);
            // The value read for the member's kind is converted once more, so it is checked
            // against the member's type as a directly given value is.
            case AnnotationMember member -> asJavaValue(switch (member.kind()) {
                case BOOLEAN -> member.asBoolean();
                case BYTE -> member.asByte();
                case SHORT -> member.asShort();
                case INT -> member.asInt();
                case LONG -> member.asLong();
                case FLOAT -> member.asFloat();
                case DOUBLE -> member.asDouble();
                case CHAR -> member.asChar();
                case STRING -> member.asString();
                case ENUM -> enumValue(BceModel.javaClass(member.asEnumClass()), member.asEnumConstant());
                // A class literal arrives as a model Type and is resolved by the Type case below.
                case CLASS -> member.asType();
                case NESTED_ANNOTATION -> annotation(member.asNestedAnnotation());
                case ARRAY -> member.asArray().toArray();
            }, type);
            case AnnotationInfo info -> asJavaValue(annotation(info), type);
            case ClassInfo info -> asJavaValue(BceModel.javaClass(info), type);
            case Type info -> {
                java.lang.reflect.Type javaType = BceModel.javaType(info);
                // Only plain classes are valid annotation values, so a parameterized or other
                // non-Class reflective type is rejected.
                if (!(javaType instanceof Class<?>)) throw new IllegalArgumentException("Not a class literal: " + javaType);
                yield asJavaValue(javaType, type);
            }
            default -> {
                // Scalars, and arrays given for a non-array member, are only type checked.
                // Primitives.wrap lets an Integer satisfy an int member, and leaves reference
                // types such as enums, String, Class or Annotation unchanged.
                if (!type.isArray() || !value.getClass().isArray()) {
                    if (!Primitives.wrap(type).isInstance(value))
                        throw new IllegalArgumentException(value + " is not a value of " + type.getName());
                    yield value;
                }
                Class<?> component = type.getComponentType();
                int size = Array.getLength(value);
                // The new array has the member's exact component type. Array.set unboxes into
                // primitive arrays, so an int[] member gets an int[] even when the elements
                // arrived boxed.
                Object array = Array.newInstance(component, size);
                for (int index = 0; index < size; index++) Array.set(array, index, asJavaValue(Array.get(value, index), component));
                yield array;
            }
        };
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Enum<?> enumValue(Class<?> type, String name) {
        // asSubclass throws when the class is not an enum, and valueOf throws
        // IllegalArgumentException for an unknown constant name.
        return Enum.valueOf(type.asSubclass(Enum.class), name);
    }

    /** Builds one type checked array from enum constant names. */
    @SuppressWarnings("unchecked")
    private static Object enumValues(Class<?> type, String[] names) {
        // The array is created with the enum's own component type, not Enum[], so it later passes
        // the element-by-element check against the member's array type.
        Object result = Array.newInstance(type, names.length);
        for (int index = 0; index < names.length; index++)
            Array.set(result, index, enumValue(type, names[index]));
        return result;
    }

    /** Accumulates member values and builds a validated annotation view. */
    private static final class Builder implements AnnotationBuilder {
        private final Class<? extends Annotation> type;
        /**
         * Insertion-ordered and keyed by member name. Setting the same name twice keeps the last
         * value.
         */
        private final Map<String, Object> members = new LinkedHashMap<>();

        Builder(Class<? extends Annotation> type) { this.type = type; }

        private AnnotationBuilder put(String name, Object value) {
            // Nulls are rejected here, which is what lets annotation(type, values) treat a null
            // value as a missing member. Arrays are copied so later changes to the caller's array
            // do not reach the builder.
            members.put(Objects.requireNonNull(name), copyArray(Objects.requireNonNull(value)));
            return this;
        }

        /**
         * Validation and conversion happen only here, so bad names or types surface at build time,
         * not when member is called. Each build converts values into a new map, so later member
         * calls do not alter annotations already built.
         */
        @Override public AnnotationInfo build() { return new BceModel.AnnotationView(annotation(type, members)); }

        @Override public AnnotationBuilder member(String name, boolean value) { return put(name, value); }
        @Override public AnnotationBuilder member(String name, boolean[] value) { return put(name, value); }
        @Override public AnnotationBuilder member(String name, byte value) { return put(name, value); }
        @Override public AnnotationBuilder member(String name, byte[] value) { return put(name, value); }
        @Override public AnnotationBuilder member(String name, short value) { return put(name, value); }
        @Override public AnnotationBuilder member(String name, short[] value) { return put(name, value); }
        @Override public AnnotationBuilder member(String name, int value) { return put(name, value); }
        @Override public AnnotationBuilder member(String name, int[] value) { return put(name, value); }
        @Override public AnnotationBuilder member(String name, long value) { return put(name, value); }
        @Override public AnnotationBuilder member(String name, long[] value) { return put(name, value); }
        @Override public AnnotationBuilder member(String name, float value) { return put(name, value); }
        @Override public AnnotationBuilder member(String name, float[] value) { return put(name, value); }
        @Override public AnnotationBuilder member(String name, double value) { return put(name, value); }
        @Override public AnnotationBuilder member(String name, double[] value) { return put(name, value); }
        @Override public AnnotationBuilder member(String name, char value) { return put(name, value); }
        @Override public AnnotationBuilder member(String name, char[] value) { return put(name, value); }
        @Override public AnnotationBuilder member(String name, String value) { return put(name, value); }
        @Override public AnnotationBuilder member(String name, String[] value) { return put(name, value); }
        @Override public AnnotationBuilder member(String name, Enum<?> value) { return put(name, value); }
        @Override public AnnotationBuilder member(String name, Enum<?>[] value) { return put(name, value); }
        @Override public AnnotationBuilder member(String name, Class<?> value) { return put(name, value); }
        @Override public AnnotationBuilder member(String name, Class<?>[] value) { return put(name, value); }
        @Override public AnnotationBuilder member(String name, ClassInfo value) { return put(name, value); }
        @Override public AnnotationBuilder member(String name, ClassInfo[] value) { return put(name, value); }
        @Override public AnnotationBuilder member(String name, Type value) { return put(name, value); }
        @Override public AnnotationBuilder member(String name, Type[] value) { return put(name, value); }
        @Override public AnnotationBuilder member(String name, AnnotationInfo value) { return put(name, value); }
        @Override public AnnotationBuilder member(String name, AnnotationInfo[] value) { return put(name, value); }
        @Override public AnnotationBuilder member(String name, Annotation value) { return put(name, value); }
        @Override public AnnotationBuilder member(String name, Annotation[] value) { return put(name, value); }
        @Override public AnnotationBuilder member(String name, AnnotationMember value) { return put(name, value); }
        /**
         * The enum overloads taking a class or ClassInfo plus constant names resolve the constants
         * immediately, so an unknown name fails at this call, not at build.
         */
        @Override public AnnotationBuilder member(String name, Class<? extends Enum<?>> type, String constant) { return put(name, enumValue(type, constant)); }
        @Override public AnnotationBuilder member(String name, Class<? extends Enum<?>> type, String[] constants) { return put(name, enumValues(type, constants)); }
        @Override public AnnotationBuilder member(String name, ClassInfo type, String constant) { return put(name, enumValue(BceModel.javaClass(type), constant)); }
        @Override public AnnotationBuilder member(String name, ClassInfo type, String[] constants) { return put(name, enumValues(BceModel.javaClass(type), constants)); }
    }
}
