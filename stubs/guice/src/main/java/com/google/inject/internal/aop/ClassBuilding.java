/*
 * Stand-in for the injector's class building: generates enhanced subclasses with ByteBuddy. Each
 * subclass is defined in its type's own package, loader and module through a private lookup, so
 * the package must be open to com.google.guice. The generated code refers only to java.base and
 * the type's own hierarchy.
 */
package com.google.inject.internal.aop;

import com.google.inject.internal.BytecodeGen.EnhancerBuilder;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.field.FieldDescription;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.method.ParameterDescription;
import net.bytebuddy.description.modifier.FieldManifestation;
import net.bytebuddy.description.modifier.Visibility;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.dynamic.scaffold.subclass.ConstructorStrategy;
import net.bytebuddy.implementation.Implementation;
import net.bytebuddy.implementation.bytecode.StackManipulation;
import net.bytebuddy.implementation.bytecode.assign.Assigner;
import net.bytebuddy.implementation.bytecode.collection.ArrayAccess;
import net.bytebuddy.implementation.bytecode.collection.ArrayFactory;
import net.bytebuddy.implementation.bytecode.constant.IntegerConstant;
import net.bytebuddy.implementation.bytecode.constant.NullConstant;
import net.bytebuddy.implementation.bytecode.member.FieldAccess;
import net.bytebuddy.implementation.bytecode.member.MethodInvocation;
import net.bytebuddy.implementation.bytecode.member.MethodReturn;
import net.bytebuddy.implementation.bytecode.member.MethodVariableAccess;
import net.bytebuddy.matcher.ElementMatchers;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Function;

/** Builds enhanced subclasses: selected methods call handlers, originals stay reachable. */
public final class ClassBuilding {
    private static final String HANDLERS = "$handlers";
    private static final MethodDescription INVOKE = TypeDescription.ForLoadedType.of(InvocationHandler.class)
            .getDeclaredMethods().filter(ElementMatchers.named("invoke")).getOnly();
    private static final TypeDescription.Generic OBJECT =
            TypeDescription.ForLoadedType.of(Object.class).asGenericType();
    private static final AtomicInteger COUNT = new AtomicInteger();
    private static final ClassValue<EnhancerBuilder> BUILDERS = new ClassValue<>() {
        @Override
        protected EnhancerBuilder computeValue(Class<?> type) {
            return new Enhancer(type);
        }
    };

    private ClassBuilding() {
    }

    /** The JVM name and descriptor of {@code method}, e.g. {@code get(I)Ljava/lang/String;}. */
    public static String signature(Method method) {
        return method.getName() + MethodType.methodType(method.getReturnType(), method.getParameterTypes())
                .descriptorString();
    }

    /** The JVM name and descriptor of {@code constructor}, e.g. {@code <init>(I)V}. */
    public static String signature(Constructor<?> constructor) {
        return "<init>" + MethodType.methodType(void.class, constructor.getParameterTypes()).descriptorString();
    }

    /**
     * Whether a generated subclass can call or override {@code member}: not private, final or
     * static, and its package open to this module, since the subclass is defined there.
     */
    public static boolean canEnhance(Executable member) {
        Class<?> owner = member.getDeclaringClass();
        return (member.getModifiers() & (Modifier.PRIVATE | Modifier.FINAL | Modifier.STATIC)) == 0
                && owner.getModule().isOpen(owner.getPackageName(), ClassBuilding.class.getModule());
    }

    /** The enhancer builder for {@code type}, shared by all callers. */
    public static EnhancerBuilder buildEnhancerBuilder(Class<?> type) {
        return BUILDERS.get(type);
    }

    /** Enhancer for one type, caching one generated subclass per selection. */
    private static final class Enhancer implements EnhancerBuilder {
        private final Class<?> type;
        private final Method[] methods;
        private final Map<BitSet, Function<String, BiFunction<Object, Object[], Object>>> enhancers =
                new ConcurrentHashMap<>();

        Enhancer(Class<?> type) {
            this.type = type;
            // Classes first, most derived first, then interfaces for default and unimplemented
            // methods. A bridge or final method only blocks the signature it overrides.
            Set<String> seen = new HashSet<>();
            List<Method> found = new ArrayList<>();
            ArrayDeque<Class<?>> interfaces = new ArrayDeque<>();
            for (Class<?> owner = type; owner != null; owner = owner.getSuperclass()) {
                collect(owner, seen, found);
                interfaces.addAll(List.of(owner.getInterfaces()));
            }
            for (Class<?> owner; (owner = interfaces.poll()) != null; ) {
                collect(owner, seen, found);
                interfaces.addAll(List.of(owner.getInterfaces()));
            }
            methods = found.toArray(Method[]::new);
        }

        private void collect(Class<?> owner, Set<String> seen, List<Method> found) {
            boolean samePackage = owner.getClassLoader() == type.getClassLoader()
                    && owner.getPackageName().equals(type.getPackageName());
            for (Method method : owner.getDeclaredMethods()) {
                int modifiers = method.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isPrivate(modifiers)) continue;
                if (seen.add(signature(method)) && !Modifier.isFinal(modifiers) && !method.isBridge()
                        && (samePackage || Modifier.isPublic(modifiers) || Modifier.isProtected(modifiers))) {
                    found.add(method);
                }
            }
        }

        @Override
        public Method[] getEnhanceableMethods() {
            return methods;
        }

        @Override
        public Function<String, BiFunction<Object, Object[], Object>> buildEnhancer(BitSet selected) {
            return enhancers.computeIfAbsent((BitSet) selected.clone(), this::generate);
        }

        /**
         * Defines the subclass. Its constructors take the handler array first and store it before
         * calling the super constructor (the JVM allows a class to set its own fields then), so
         * overrides called by the super constructor already reach their handlers.
         */
        private Function<String, BiFunction<Object, Object[], Object>> generate(BitSet selected) {
            try {
                // Generated subclasses are named with $$Enhanced$$ and a counter, not with Guice's
                // $$EnhancerByGuice$$ marker. Code that recognises Guice-enhanced classes by that
                // marker will not match these subclasses.
                DynamicType.Builder<?> builder = new ByteBuddy()
                        .subclass(type, ConstructorStrategy.Default.NO_CONSTRUCTORS)
                        .name(type.getName() + "$$Enhanced$$" + COUNT.incrementAndGet())
                        .defineField(HANDLERS, InvocationHandler[].class, Visibility.PRIVATE, FieldManifestation.FINAL);
                Map<String, MethodType> constructors = new HashMap<>();
                for (Constructor<?> constructor : type.getDeclaredConstructors()) {
                    if (!canEnhance(constructor)) continue;
                    MethodType parameters = MethodType.methodType(void.class, constructor.getParameterTypes())
                            .insertParameterTypes(0, InvocationHandler[].class);
                    constructors.put(signature(constructor), parameters);
                    MethodDescription zuper = new MethodDescription.ForLoadedConstructor(constructor);
                    builder = builder.defineConstructor(Visibility.PUBLIC).withParameters(parameters.parameterList())
                            .intercept(Implementation.Simple.of((target, method) -> construct(target, method, zuper)));
                }
                int index = 0;
                for (int i = selected.nextSetBit(0); i >= 0; i = selected.nextSetBit(i + 1)) {
                    Method original = methods[i];
                    int handler = index++;
                    builder = builder.defineMethod(original.getName(), original.getReturnType(),
                                    original.getModifiers() & (Modifier.PUBLIC | Modifier.PROTECTED))
                            .withParameters(original.getParameterTypes())
                            .intercept(Implementation.Simple.of((target, method) -> intercept(target, method, handler)));
                }
                ClassBuilding.class.getModule().addReads(type.getModule());
                MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(type, MethodHandles.lookup());
                Class<?> enhanced = builder.make()
                        .load(type.getClassLoader(), ClassLoadingStrategy.UsingLookup.of(lookup)).getLoaded();
                MethodHandles.Lookup own = MethodHandles.privateLookupIn(enhanced, MethodHandles.lookup());
                Map<String, BiFunction<Object, Object[], Object>> functions = new HashMap<>();
                for (Map.Entry<String, MethodType> constructor : constructors.entrySet()) {
                    functions.put(constructor.getKey(), spread(own.findConstructor(enhanced, constructor.getValue())));
                }
                for (int i = selected.nextSetBit(0); i >= 0; i = selected.nextSetBit(i + 1)) {
                    Method original = methods[i];
                    // An abstract method has no original implementation, hence no function.
                    if (Modifier.isAbstract(original.getModifiers())) continue;
                    MethodType descriptor = MethodType.methodType(original.getReturnType(), original.getParameterTypes());
                    functions.put(signature(original),
                            spread(own.findSpecial(type, original.getName(), descriptor, enhanced)));
                }
                return functions::get;
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot enhance " + type, failure);
            }
        }
    }

    /** {@code $handlers = handlers; super(args...);} */
    private static StackManipulation construct(Implementation.Target target, MethodDescription method,
            MethodDescription zuper) {
        List<StackManipulation> code = new ArrayList<>(List.of(MethodVariableAccess.loadThis(),
                MethodVariableAccess.load(method.getParameters().get(0)),
                FieldAccess.forField(handlers(target)).write(), MethodVariableAccess.loadThis()));
        method.getParameters().stream().skip(1).forEach(parameter -> code.add(MethodVariableAccess.load(parameter)));
        code.add(MethodInvocation.invoke(zuper));
        code.add(MethodReturn.VOID);
        return new StackManipulation.Compound(code);
    }

    /** {@code return (R) $handlers[index].invoke(this, null, new Object[] {args...});} */
    private static StackManipulation intercept(Implementation.Target target, MethodDescription method, int index) {
        List<StackManipulation> arguments = new ArrayList<>();
        for (ParameterDescription parameter : method.getParameters()) {
            arguments.add(new StackManipulation.Compound(MethodVariableAccess.load(parameter),
                    Assigner.DEFAULT.assign(parameter.getType(), OBJECT, Assigner.Typing.STATIC)));
        }
        return new StackManipulation.Compound(MethodVariableAccess.loadThis(),
                FieldAccess.forField(handlers(target)).read(), IntegerConstant.forValue(index),
                ArrayAccess.REFERENCE.load(), MethodVariableAccess.loadThis(), NullConstant.INSTANCE,
                ArrayFactory.forType(OBJECT).withValues(arguments), MethodInvocation.invoke(INVOKE),
                Assigner.DEFAULT.assign(OBJECT, method.getReturnType(), Assigner.Typing.DYNAMIC),
                MethodReturn.of(method.getReturnType()));
    }

    private static FieldDescription handlers(Implementation.Target target) {
        return target.getInstrumentedType().getDeclaredFields().filter(ElementMatchers.named(HANDLERS)).getOnly();
    }

    /** Adapts {@code handle} to {@code (first, rest) -> result}; exceptions pass through unwrapped. */
    private static BiFunction<Object, Object[], Object> spread(MethodHandle handle) {
        MethodHandle spread = handle.asType(handle.type().generic())
                .asSpreader(Object[].class, handle.type().parameterCount() - 1);
        return (first, rest) -> {
            try {
                return spread.invokeExact(first, rest);
            } catch (Throwable failure) {
                throw ClassBuilding.<RuntimeException>sneaky(failure);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable failure) throws T {
        throw (T) failure;
    }
}
