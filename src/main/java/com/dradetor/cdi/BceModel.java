/*
 * Adapts Java reflection objects (classes, members, parameters, packages, record components,
 * generic types and annotations) to the Jakarta build-compatible language model. Declaration
 * wrappers hold an AnnotatedElement, type wrappers hold a reflection Type plus an optional
 * AnnotatedType, and annotation wrappers hold an Annotation or a raw member value. The static
 * declaration, type and annotations methods pick the wrapper class from the runtime kind of their
 * input, and javaClass and javaType unwrap it again by casting. Annotation queries are shared in
 * Target: subclasses only supply the raw annotations, and declarations get them from
 * BceDeployment. TypeFactory builds new types from names or from component types, using Guice's
 * Types utilities for generic forms.
 */
package com.dradetor.cdi;

import jakarta.enterprise.inject.build.compatible.spi.Types;
import jakarta.enterprise.lang.model.AnnotationInfo;
import jakarta.enterprise.lang.model.AnnotationMember;
import jakarta.enterprise.lang.model.AnnotationTarget;
import jakarta.enterprise.lang.model.declarations.ClassInfo;
import jakarta.enterprise.lang.model.declarations.DeclarationInfo;
import jakarta.enterprise.lang.model.declarations.FieldInfo;
import jakarta.enterprise.lang.model.declarations.MethodInfo;
import jakarta.enterprise.lang.model.declarations.PackageInfo;
import jakarta.enterprise.lang.model.declarations.ParameterInfo;
import jakarta.enterprise.lang.model.declarations.RecordComponentInfo;
import jakarta.enterprise.lang.model.types.ArrayType;
import jakarta.enterprise.lang.model.types.ClassType;
import jakarta.enterprise.lang.model.types.PrimitiveType;
import jakarta.enterprise.lang.model.types.VoidType;

import java.lang.annotation.Annotation;
import java.lang.annotation.Inherited;
import java.lang.annotation.Repeatable;
import java.lang.reflect.AnnotatedArrayType;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.AnnotatedParameterizedType;
import java.lang.reflect.AnnotatedType;
import java.lang.reflect.AnnotatedWildcardType;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Holds only static factories and nested wrapper classes, so it is never instantiated.
 */
final class BceModel {

  private BceModel() {
  }

  /**
   * Builds a new wrapper on each call, but wrappers compare equal by the wrapped element, so
   * repeated calls are interchangeable as map keys.
   */
  static ClassDeclaration declaration(Class<?> type) {
    return new ClassDeclaration(type);
  }

  /**
   * Works only on ClassDeclaration instances made here; any other ClassInfo implementation fails
   * with ClassCastException.
   */
  static Class<?> javaClass(ClassInfo type) {
    return ((ClassDeclaration) type).javaClass();
  }

  /**
   * Needs a TypeView made by type(); returns the plain reflection Type, and any type-use
   * annotations are not carried over.
   */
  static Type javaType(jakarta.enterprise.lang.model.types.Type type) {
    return ((TypeView) type).javaType;
  }

  /**
   * Executable covers both methods and constructors, and both become MethodDeclaration; any other
   * element kind is rejected.
   */
  static DeclarationInfo declaration(AnnotatedElement element) {
    return switch (element) {
      case Class<?> type -> declaration(type);
      case Executable method -> new MethodDeclaration(method);
      case Field field -> new FieldDeclaration(field);
      case Parameter parameter -> new ParameterDeclaration(parameter);
      case Package pkg -> new PackageDeclaration(pkg);
      case RecordComponent component -> new RecordComponentDeclaration(component);
      default -> throw new IllegalArgumentException("Not a Java declaration: " + element);
    };
  }

  static Collection<AnnotationInfo> annotations(Collection<Annotation> annotations) {
    // Keeps the input order and returns an unmodifiable list.
    return annotations.stream().<AnnotationInfo>map(AnnotationView::new).toList();
  }

  /**
   * Base for every annotated wrapper: the lookups below are all built on javaAnnotations, so a
   * subclass only decides where the raw annotations come from.
   */
  private static abstract class Target implements AnnotationTarget {

    abstract Collection<Annotation> javaAnnotations();

    @Override
    public boolean hasAnnotation(Class<? extends Annotation> type) {
      // Goes through annotation(type), so it matches the exact annotation type only; repeated
      // annotations stored inside their container are not found here.
      return annotation(type) != null;
    }

    @Override
    public boolean hasAnnotation(Predicate<AnnotationInfo> predicate) {
      // Wraps every annotation before testing, so the predicate sees AnnotationInfo rather than
      // the Java annotation.
      return annotations().stream().anyMatch(predicate);
    }

    @Override
    public <T extends Annotation> AnnotationInfo annotation(Class<T> type) {
      // Compares annotation types by identity and returns the first match in source order, or null
      // when there is none.
      return javaAnnotations().stream().filter(annotation -> annotation.annotationType() == type)
        .findFirst().map(AnnotationView::new).orElse(null);
    }

    @Override
    public <T extends Annotation> Collection<AnnotationInfo> repeatableAnnotation(Class<T> type) {
      return expandRepeatable(type, javaAnnotations());
    }

    static Collection<AnnotationInfo> expandRepeatable(
      Class<? extends Annotation> type, Collection<Annotation> annotations) {
      // Example: for a repeatable Tag with container Tags, the input [@Tags({@Tag("a"),
      // @Tag("b")}), @Other] gives [@Tag("a"), @Tag("b")].
      ArrayList<Annotation> result = new ArrayList<>();
      // Null when type is not repeatable; then only direct occurrences are collected.
      Repeatable repeatable = type.getAnnotation(Repeatable.class);
      for (Annotation annotation : annotations) {
        if (annotation.annotationType() == type) {
          result.add(annotation);
        } else if (repeatable != null && annotation.annotationType() == repeatable.value()) {
          // unwrap the container annotation into its repeated elements
          Collections.addAll(result, (Annotation[]) BceAnnotations.value(annotation, "value"));
        }
      }
      return BceModel.annotations(result);
    }

    @Override
    public Collection<AnnotationInfo> annotations(Predicate<AnnotationInfo> predicate) {
      return annotations().stream().filter(predicate).toList();
    }

    @Override
    public Collection<AnnotationInfo> annotations() {
      return BceModel.annotations(javaAnnotations());
    }
  }

  /**
   * Base for declaration wrappers; equality and hashing depend only on the wrapped element, not on
   * the wrapper class.
   */
  abstract static class Declaration<E extends AnnotatedElement> extends Target
      implements DeclarationInfo {

    final E element;

    Declaration(E element) {
      this.element = element;
    }

    @Override
    Collection<Annotation> javaAnnotations() {
      // Every declaration except a class reads its annotations through
      // BceDeployment.declarationAnnotations; ClassDeclaration overrides this.
      return BceDeployment.declarationAnnotations(element);
    }

    @Override
    public final boolean equals(Object other) {
      // Unlike TypeView, annotations play no part here, so two wrappers of the same element are
      // always equal.
      return other instanceof Declaration<?> d && element.equals(d.element);
    }

    @Override
    public final int hashCode() {
      return element.hashCode();
    }

    @Override
    public String toString() {
      return element.toString();
    }
  }

  static final class ClassDeclaration extends Declaration<Class<?>> implements ClassInfo {

    ClassDeclaration(Class<?> element) {
      super(element);
    }

    /**
     * Used by BceModel.javaClass to unwrap a ClassInfo.
     */
    Class<?> javaClass() {
      return element;
    }

    @Override
    Collection<Annotation> javaAnnotations() {
      // Classes take their annotations from BceDeployment.annotations, while repeatableAnnotation
      // below reads each owner through declarationAnnotations.
      return BceDeployment.annotations(element);
    }

    @Override
    public <T extends Annotation> Collection<AnnotationInfo> repeatableAnnotation(Class<T> type) {
      // walk up the hierarchy only while the annotation type is @Inherited
      for (Class<?> owner = element; owner != null; owner = owner.getSuperclass()) {
        // Each step looks only at that class's own annotations, expanding containers as in Target.
        Collection<AnnotationInfo> annotations =
          expandRepeatable(type, BceDeployment.declarationAnnotations(owner));
        // Stops at the first class with any match. When the type is not @Inherited it stops after
        // the element itself, even if empty. Example: @Inherited Tag only on A, and B extends A: B
        // gives nothing, so the loop moves on and A gives [Tag].
        if (!annotations.isEmpty() || !BceDeployment.has(type, Inherited.class)) {
          return annotations;
        }
      }
      // Reached only for an @Inherited type that no class in the chain carries.
      return List.of();
    }

    @Override
    public String name() {
      return element.getName();
    }

    @Override
    public String simpleName() {
      return element.getSimpleName();
    }

    @Override
    public PackageInfo packageInfo() {
      return new PackageDeclaration(element.getPackage());
    }

    @Override
    public List<jakarta.enterprise.lang.model.types.TypeVariable> typeParameters() {
      return variables(element.getTypeParameters());
    }

    @Override
    public jakarta.enterprise.lang.model.types.Type superClass() {
      // getAnnotatedSuperclass is null for interfaces, primitives and Object, and
      // type(AnnotatedType) passes that null through.
      return type(element.getAnnotatedSuperclass());
    }

    @Override
    public ClassInfo superClassDeclaration() {
      // Null for the same cases as superClass, so callers must check before use.
      return element.getSuperclass() == null ? null : declaration(element.getSuperclass());
    }

    @Override
    public List<jakarta.enterprise.lang.model.types.Type> superInterfaces() {
      return annotatedTypes(element.getAnnotatedInterfaces());
    }

    @Override
    public List<ClassInfo> superInterfacesDeclarations() {
      return Arrays.stream(element.getInterfaces()).<ClassInfo>map(BceModel::declaration).toList();
    }

    @Override
    public boolean isPlainClass() {
      // A plain class is defined as none of the four special kinds.
      return !isInterface() && !isEnum() && !isAnnotation() && !isRecord();
    }

    @Override
    public boolean isInterface() {
      // Reflection reports annotation types as interfaces too; excluding them keeps isInterface
      // and isAnnotation mutually exclusive.
      return element.isInterface() && !element.isAnnotation();
    }

    @Override
    public boolean isEnum() {
      return element.isEnum();
    }

    @Override
    public boolean isAnnotation() {
      return element.isAnnotation();
    }

    @Override
    public boolean isRecord() {
      return element.isRecord();
    }

    @Override
    public boolean isAbstract() {
      return Modifier.isAbstract(modifiers());
    }

    @Override
    public boolean isFinal() {
      return Modifier.isFinal(modifiers());
    }

    @Override
    public int modifiers() {
      return element.getModifiers();
    }

    @Override
    public Collection<MethodInfo> constructors() {
      // Only constructors declared on this class itself, minus synthetic ones; constructors are
      // never inherited.
      return Arrays.stream(element.getDeclaredConstructors())
        .filter(c -> !c.isSynthetic()).<MethodInfo>map(MethodDeclaration::new).toList();
    }

    @Override
    public Collection<MethodInfo> methods() {
      // Draws on memberOwners, so the result also holds superclass and interface methods, in
      // breadth-first order. An overridden method appears once for each class that declares it.
      return memberOwners().stream()
        .flatMap(owner -> Arrays.stream(owner.getDeclaredMethods()))
        .filter(m -> !m.isSynthetic()).<MethodInfo>map(MethodDeclaration::new).toList();
    }

    @Override
    public Collection<FieldInfo> fields() {
      // Same traversal as methods(), so inherited and interface constant fields are included.
      return memberOwners().stream()
        .flatMap(owner -> Arrays.stream(owner.getDeclaredFields()))
        .filter(f -> !f.isSynthetic()).<FieldInfo>map(FieldDeclaration::new).toList();
    }

    // this class, its superclasses (except Object) and all interfaces, breadth-first
    private Set<Class<?>> memberOwners() {
      // The LinkedHashSet keeps visit order and also serves as the visited set. Example: C extends
      // B implements I, where B also implements I: the queue goes [C], [B, I], [I, I], [I], and
      // the owners are C, B, I.
      LinkedHashSet<Class<?>> owners = new LinkedHashSet<>();
      ArrayDeque<Class<?>> pending = new ArrayDeque<>();
      pending.add(element);
      while (!pending.isEmpty()) {
        Class<?> owner = pending.removeFirst();
        // A type reached a second time is skipped before its supertypes are queued again.
        if (!owners.add(owner)) {
          continue;
        }
        Class<?> superclass = owner.getSuperclass();
        // Object is never queued, so its methods and fields never appear; interfaces have a null
        // superclass and add only their superinterfaces.
        if (superclass != null && superclass != Object.class) {
          pending.addLast(superclass);
        }
        Collections.addAll(pending, owner.getInterfaces());
      }
      return owners;
    }

    @Override
    public Collection<RecordComponentInfo> recordComponents() {
      // getRecordComponents returns null for a non-record, hence the guard that gives an empty
      // list.
      return isRecord() ? Arrays.stream(element.getRecordComponents())
        .<RecordComponentInfo>map(RecordComponentDeclaration::new).toList() : List.of();
    }
  }

  private static final class PackageDeclaration extends Declaration<Package>
      implements PackageInfo {

    PackageDeclaration(Package element) {
      super(element);
    }

    @Override
    public String name() {
      return element.getName();
    }
  }

  private static final class RecordComponentDeclaration extends Declaration<RecordComponent>
      implements RecordComponentInfo {

    RecordComponentDeclaration(RecordComponent element) {
      super(element);
    }

    @Override
    public String name() {
      return element.getName();
    }

    @Override
    public jakarta.enterprise.lang.model.types.Type type() {
      return BceModel.type(element.getAnnotatedType());
    }

    @Override
    public ClassInfo declaringRecord() {
      return BceModel.declaration(element.getDeclaringRecord());
    }

    @Override
    public FieldInfo field() {
      try {
        // A record component's backing field has the component's name. The checked lookup failure
        // is rethrown as an unchecked IllegalStateException.
        return new FieldDeclaration(element.getDeclaringRecord().getDeclaredField(element.getName()));
      } catch (NoSuchFieldException failure) {
        throw new IllegalStateException(failure);
      }
    }

    @Override
    public MethodInfo accessor() {
      return new MethodDeclaration(element.getAccessor());
    }
  }

  /**
   * Wraps any Executable, so constructors share this class; isConstructor tells them apart.
   */
  static final class MethodDeclaration extends Declaration<Executable> implements MethodInfo {

    MethodDeclaration(Executable element) {
      super(element);
    }

    @Override
    public String name() {
      return element.getName();
    }

    @Override
    public List<ParameterInfo> parameters() {
      // Uses sourceParameters, so an enum constructor's two implicit leading parameters and any
      // synthetic parameters are left out.
      return sourceParameters(element).<ParameterInfo>map(ParameterDeclaration::new).toList();
    }

    @Override
    public jakarta.enterprise.lang.model.types.Type returnType() {
      // For a constructor, reflection reports the constructed class as the return type.
      return BceModel.type(element.getAnnotatedReturnType());
    }

    @Override
    public jakarta.enterprise.lang.model.types.Type receiverType() {
      // Reflection gives null for static methods and some constructors, and type() maps that to
      // null.
      return BceModel.type(element.getAnnotatedReceiverType());
    }

    @Override
    public List<jakarta.enterprise.lang.model.types.Type> throwsTypes() {
      return annotatedTypes(element.getAnnotatedExceptionTypes());
    }

    @Override
    public List<jakarta.enterprise.lang.model.types.TypeVariable> typeParameters() {
      return variables(element.getTypeParameters());
    }

    @Override
    public boolean isConstructor() {
      return element instanceof Constructor;
    }

    @Override
    public boolean isStatic() {
      return Modifier.isStatic(modifiers());
    }

    @Override
    public boolean isAbstract() {
      return Modifier.isAbstract(modifiers());
    }

    @Override
    public boolean isFinal() {
      return Modifier.isFinal(modifiers());
    }

    @Override
    public int modifiers() {
      return element.getModifiers();
    }

    @Override
    public ClassInfo declaringClass() {
      return BceModel.declaration(element.getDeclaringClass());
    }
  }

  static final class FieldDeclaration extends Declaration<Field> implements FieldInfo {

    FieldDeclaration(Field element) {
      super(element);
    }

    @Override
    public String name() {
      return element.getName();
    }

    @Override
    public jakarta.enterprise.lang.model.types.Type type() {
      return BceModel.type(element.getAnnotatedType());
    }

    @Override
    public boolean isStatic() {
      return Modifier.isStatic(modifiers());
    }

    @Override
    public boolean isFinal() {
      return Modifier.isFinal(modifiers());
    }

    @Override
    public int modifiers() {
      return element.getModifiers();
    }

    @Override
    public ClassInfo declaringClass() {
      return BceModel.declaration(element.getDeclaringClass());
    }
  }

  static final class ParameterDeclaration extends Declaration<Parameter> implements ParameterInfo {

    ParameterDeclaration(Parameter element) {
      super(element);
    }

    @Override
    public String name() {
      // Without compiled names, reflection numbers parameters from arg0 including the two implicit
      // enum ones. Renumbering by source position makes names match the source. Example: enum
      // constructor (String label) has reflection names arg0, arg1, arg2, and label is reported as
      // arg0.
      return !element.isNamePresent() && enumConstructor(element.getDeclaringExecutable())
        ? "arg" + enumParameterPosition() : element.getName();
    }

    @Override
    public jakarta.enterprise.lang.model.types.Type type() {
      Executable executable = element.getDeclaringExecutable();
      // Non-enum parameters, and parameters of ordinary methods, use their annotated type
      // directly.
      if (!enumConstructor(executable)) {
        return BceModel.type(element.getAnnotatedType());
      }
      int position = enumParameterPosition();
      Type[] genericTypes = executable.getGenericParameterTypes();
      // getGenericParameterTypes may leave out the implicit enum parameters. When it holds exactly
      // two fewer entries than the parameter count, it is indexed by source position. Example: one
      // declared parameter gives a count of 3 and a length of 1, so index 0 is used; otherwise the
      // parameter's own parameterized type is taken.
      Type javaType = genericTypes.length == executable.getParameterCount() - 2
        ? genericTypes[position] : element.getParameterizedType();
      // The type-use annotations come from getAnnotatedParameterTypes at the same source position.
      return BceModel.type(javaType, executable.getAnnotatedParameterTypes()[position]);
    }

    private int enumParameterPosition() {
      // Reflection index minus the two implicit enum parameters; only called for enum
      // constructors, where the first declared parameter gets 0.
      return Arrays.asList(element.getDeclaringExecutable().getParameters()).indexOf(element) - 2;
    }

    @Override
    public MethodInfo declaringMethod() {
      return new MethodDeclaration(element.getDeclaringExecutable());
    }
  }

  private static boolean enumConstructor(Executable executable) {
    return executable instanceof Constructor && executable.getDeclaringClass().isEnum();
  }

  // enum constructors start with the implicit name and ordinal parameters
  static Stream<Parameter> sourceParameters(Executable executable) {
    // Only the first two parameters are skipped by position. Any other parameter is dropped only
    // if reflection flags it as synthetic.
    return Arrays.stream(executable.getParameters())
      .skip(enumConstructor(executable) ? 2 : 0)
      .filter(parameter -> !parameter.isSynthetic());
  }

  private static List<jakarta.enterprise.lang.model.types.TypeVariable> variables(
      TypeVariable<?>[] variables) {
    // Each variable goes through type() with no annotated type, so its VariableView reports the
    // annotations on the variable's declaration.
    return Arrays.stream(variables).map(v -> type(v).asTypeVariable()).toList();
  }

  private static List<jakarta.enterprise.lang.model.types.Type> annotatedTypes(
      AnnotatedType[] types) {
    return Arrays.stream(types).map(BceModel::type).toList();
  }

  static jakarta.enterprise.lang.model.types.Type type(AnnotatedType type) {
    // A null input gives null rather than an exception, which superClass and receiverType rely on.
    return type == null ? null : type(type.getType(), type);
  }

  static jakarta.enterprise.lang.model.types.Type type(Type type) {
    // Type built without type-use annotations; used for types produced by reflection or by Guice's
    // Types.
    return type(type, null);
  }

  private static jakarta.enterprise.lang.model.types.Type type(
      Type type, AnnotatedType annotated) {
    // Case order matters: void.class also reports isPrimitive, so it must match first to become a
    // VoidView rather than a PrimitiveView. Arrays must precede the plain Class case. Example:
    // String[] becomes ArrayView(String[], String), and List<String>[] becomes ArrayView with the
    // generic component List<String>.
    return switch (type) {
      case Class<?> c when c == void.class -> new VoidView(annotated);
      case Class<?> c when c.isPrimitive() -> new PrimitiveView(c, annotated);
      case Class<?> c when c.isArray() -> new ArrayView(c, c.getComponentType(), annotated);
      case Class<?> c -> new ClassView(c, annotated);
      case ParameterizedType parameterized -> new ParameterizedView(parameterized, annotated);
      case GenericArrayType array ->
        new ArrayView(array, array.getGenericComponentType(), annotated);
      case TypeVariable<?> variable -> new VariableView(variable, annotated);
      case WildcardType wildcard -> new WildcardView(wildcard, annotated);
      default -> throw new IllegalArgumentException("Unsupported Java type: " + type);
    };
  }

  /**
   * Pairs a reflection Type with an optional annotated form; the annotated form, when present,
   * supplies the type-use annotations.
   */
  private static abstract class TypeView extends Target
      implements jakarta.enterprise.lang.model.types.Type {

    final Type javaType;
    final AnnotatedType annotated;

    TypeView(Type javaType, AnnotatedType annotated) {
      this.javaType = javaType;
      this.annotated = annotated;
    }

    @Override
    Collection<Annotation> javaAnnotations() {
      // A type built without annotation info reports no annotations.
      return annotated == null ? List.of() : List.of(annotated.getAnnotations());
    }

    @Override
    public boolean equals(Object other) {
      // Both the Java type and the annotations must match, so a plain int and an @A int are not
      // equal.
      return other instanceof TypeView t && javaType.equals(t.javaType)
        && javaAnnotations().equals(t.javaAnnotations());
    }

    @Override
    public int hashCode() {
      return Objects.hash(javaType, javaAnnotations());
    }

    @Override
    public String toString() {
      return javaType.getTypeName();
    }
  }

  private static final class ClassView extends TypeView implements ClassType {

    ClassView(Class<?> type, AnnotatedType annotated) {
      super(type, annotated);
    }

    @Override
    public ClassInfo declaration() {
      // The cast holds because type() builds a ClassView only from a non-array, non-primitive
      // Class.
      return BceModel.declaration((Class<?>) javaType);
    }
  }

  private static final class ParameterizedView extends TypeView
      implements jakarta.enterprise.lang.model.types.ParameterizedType {

    private final ParameterizedType type;

    ParameterizedView(ParameterizedType type, AnnotatedType annotated) {
      super(type, annotated);
      this.type = type;
    }

    @Override
    public ClassType genericClass() {
      // The raw type of a reflection ParameterizedType is a Class, so it maps to a ClassView.
      return BceModel.type(type.getRawType()).asClass();
    }

    @Override
    public List<jakarta.enterprise.lang.model.types.Type> typeArguments() {
      // Annotated arguments keep type-use annotations such as List<@A String>; without annotation
      // info the plain arguments are used.
      if (annotated instanceof AnnotatedParameterizedType p) {
        return annotatedTypes(p.getAnnotatedActualTypeArguments());
      }
      return Arrays.stream(type.getActualTypeArguments()).map(BceModel::type).toList();
    }
  }

  private static final class ArrayView extends TypeView implements ArrayType {

    /**
     * The unannotated component, kept for the case where no AnnotatedType is available.
     */
    private final Type component;

    ArrayView(Type type, Type component, AnnotatedType annotated) {
      super(type, annotated);
      this.component = component;
    }

    @Override
    public jakarta.enterprise.lang.model.types.Type componentType() {
      // Prefers the annotated component so annotations on inner dimensions survive; otherwise it
      // falls back to the stored component.
      return annotated instanceof AnnotatedArrayType a ? BceModel.type(a.getAnnotatedGenericComponentType()) : BceModel.type(component);
    }
  }

  private static final class VariableView extends TypeView
      implements jakarta.enterprise.lang.model.types.TypeVariable {

    private final TypeVariable<?> variable;

    VariableView(TypeVariable<?> variable, AnnotatedType annotated) {
      super(variable, annotated);
      this.variable = variable;
    }

    @Override
    Collection<Annotation> javaAnnotations() {
      // With no use-site AnnotatedType, it reports annotations written on the variable's
      // declaration, such as <@A T>.
      return annotated == null ? List.of(variable.getDeclaredAnnotations()) : super.javaAnnotations();
    }

    @Override
    public String name() {
      return variable.getName();
    }

    @Override
    public List<jakarta.enterprise.lang.model.types.Type> bounds() {
      // Reflection gives an unbounded variable the single bound Object.
      return annotatedTypes(variable.getAnnotatedBounds());
    }
  }

  private static final class WildcardView extends TypeView
      implements jakarta.enterprise.lang.model.types.WildcardType {

    private final WildcardType wildcard;

    WildcardView(WildcardType wildcard, AnnotatedType annotated) {
      super(wildcard, annotated);
      this.wildcard = wildcard;
    }

    @Override
    public jakarta.enterprise.lang.model.types.Type upperBound() {
      // For ? super X, null is returned here even though reflection also lists Object as an upper
      // bound.
      if (lowerBound() != null) {
        return null;
      }
      if (annotated instanceof AnnotatedWildcardType type) {
        return BceModel.type(type.getAnnotatedUpperBounds()[0]);
      }
      Type[] bounds = wildcard.getUpperBounds();
      // Example: ? extends Number gives Number; a plain ? gives whatever reflection lists first,
      // normally Object.
      return bounds.length == 0 ? null : BceModel.type(bounds[0]);
    }

    @Override
    public jakarta.enterprise.lang.model.types.Type lowerBound() {
      if (annotated instanceof AnnotatedWildcardType type) {
        AnnotatedType[] bounds = type.getAnnotatedLowerBounds();
        // Only ? super X has a lower bound; every other wildcard gives null.
        return bounds.length == 0 ? null : BceModel.type(bounds[0]);
      }
      Type[] bounds = wildcard.getLowerBounds();
      return bounds.length == 0 ? null : BceModel.type(bounds[0]);
    }
  }

  private static final class PrimitiveView extends TypeView implements PrimitiveType {

    PrimitiveView(Class<?> type, AnnotatedType annotated) {
      super(type, annotated);
    }

    @Override
    public String name() {
      // The reflection type name, such as "int".
      return javaType.getTypeName();
    }

    @Override
    public PrimitiveKind primitiveKind() {
      // Upper-cases the name to match the enum constant, so "int" becomes INT. Locale.ROOT keeps
      // locale-specific case rules from changing the letters.
      return PrimitiveKind.valueOf(name().toUpperCase(Locale.ROOT));
    }
  }

  private static final class VoidView extends TypeView implements VoidType {

    VoidView(AnnotatedType annotated) {
      // The Java type is always void.class; only the annotations vary.
      super(void.class, annotated);
    }

    @Override
    public String name() {
      return "void";
    }
  }

  static final class TypeFactory implements Types {

    /**
     * Used only by ofClass(String) to resolve names.
     */
    private final ClassLoader loader;

    TypeFactory(ClassLoader loader) {
      this.loader = loader;
    }

    @Override
    public jakarta.enterprise.lang.model.types.Type of(Class<?> type) {
      return BceModel.type(type);
    }

    @Override
    public VoidType ofVoid() {
      // of(void.class) reaches type(), which yields a VoidView; asVoid only narrows it.
      return of(void.class).asVoid();
    }

    @Override
    public PrimitiveType ofPrimitive(PrimitiveType.PrimitiveKind kind) {
      return of(switch (kind) {
        case BOOLEAN -> boolean.class;
        case BYTE -> byte.class;
        case SHORT -> short.class;
        case INT -> int.class;
        case LONG -> long.class;
        case FLOAT -> float.class;
        case DOUBLE -> double.class;
        case CHAR -> char.class;
      }).asPrimitive();
    }

    @Override
    public ClassType ofClass(String name) {
      try {
        // Passing false loads the class without running its static initializers. A missing class
        // becomes an IllegalArgumentException.
        return of(Class.forName(name, false, loader)).asClass();
      } catch (ClassNotFoundException failure) {
        throw new IllegalArgumentException("Unknown class " + name, failure);
      }
    }

    @Override
    public ClassType ofClass(ClassInfo type) {
      return of(BceModel.javaClass(type)).asClass();
    }

    @Override
    public ArrayType ofArray(jakarta.enterprise.lang.model.types.Type component, int dimensions) {
      // Zero or negative dimension counts are rejected before any work.
      if (dimensions <= 0) {
        throw new IllegalArgumentException("Array dimensions must be positive");
      }
      Type javaComponent = BceModel.javaType(component);
      if (javaComponent instanceof Class<?> type) {
        // Example: String with 2 dimensions creates an empty String[0][0] just to obtain
        // String[][].class.
        return of(Array.newInstance(type, new int[dimensions]).getClass()).asArray();
      }
      // A generic component such as List<String> cannot form a Class array, so it is wrapped once
      // per dimension into a GenericArrayType.
      for (int i = 0; i < dimensions; i++) {
        javaComponent = com.google.inject.util.Types.arrayOf(javaComponent);
      }
      return BceModel.type(javaComponent).asArray();
    }

    @Override
    public jakarta.enterprise.lang.model.types.ParameterizedType parameterized(
        Class<?> generic, Class<?>... arguments) {
      return parameterized(generic,
        Arrays.stream(arguments).map(this::of)
          .toArray(jakarta.enterprise.lang.model.types.Type[]::new));
    }

    @Override
    public jakarta.enterprise.lang.model.types.ParameterizedType parameterized(
        Class<?> generic, jakarta.enterprise.lang.model.types.Type... arguments) {
      Type[] javaArguments = Arrays.stream(arguments).map(BceModel::javaType).toArray(Type[]::new);
      // Passing the declaring class as owner means a nested generic such as Outer.Inner keeps its
      // outer class; for a top-level class the owner is null.
      return BceModel.type(com.google.inject.util.Types.newParameterizedTypeWithOwner(
        generic.getDeclaringClass(), generic, javaArguments)).asParameterizedType();
    }

    @Override
    public jakarta.enterprise.lang.model.types.ParameterizedType parameterized(
        ClassType generic, jakarta.enterprise.lang.model.types.Type... arguments) {
      // Unwraps the ClassType through its declaration to the Java class.
      return parameterized(BceModel.javaClass(generic.declaration()), arguments);
    }

    @Override
    public jakarta.enterprise.lang.model.types.WildcardType wildcardWithUpperBound(
        jakarta.enterprise.lang.model.types.Type upper) {
      // Builds ? extends upper, whose upperBound then returns upper.
      return BceModel.type(com.google.inject.util.Types.subtypeOf(
        BceModel.javaType(upper))).asWildcardType();
    }

    @Override
    public jakarta.enterprise.lang.model.types.WildcardType wildcardWithLowerBound(
        jakarta.enterprise.lang.model.types.Type lower) {
      // Builds ? super lower; upperBound on the result is null.
      return BceModel.type(com.google.inject.util.Types.supertypeOf(
        BceModel.javaType(lower))).asWildcardType();
    }

    @Override
    public jakarta.enterprise.lang.model.types.WildcardType wildcardUnbounded() {
      // Built as ? extends Object, so upperBound reports Object and lowerBound reports null.
      return wildcardWithUpperBound(of(Object.class));
    }
  }

  /**
   * As a record, equality follows the wrapped annotation's own equals.
   */
  record AnnotationView(Annotation annotation) implements AnnotationInfo {

    @Override
    public ClassInfo declaration() {
      return BceModel.declaration(annotation.annotationType());
    }

    @Override
    public boolean hasMember(String name) {
      // An annotation's members are the methods declared on its type, so any declared method name
      // counts.
      return Arrays.stream(annotation.annotationType().getDeclaredMethods())
        .anyMatch(method -> method.getName().equals(name));
    }

    @Override
    public AnnotationMember member(String name) {
      // Unknown names give null; otherwise the value is read through BceAnnotations.value and
      // wrapped.
      return hasMember(name) ? new MemberView(BceAnnotations.value(annotation, name)) : null;
    }

    @Override
    public Map<String, AnnotationMember> members() {
      // Collects one entry per declared element, and the returned map cannot be modified.
      LinkedHashMap<String, AnnotationMember> result = new LinkedHashMap<>();
      for (Method method : annotation.annotationType().getDeclaredMethods()) {
        result.put(method.getName(), member(method.getName()));
      }
      return Map.copyOf(result);
    }
  }

  /**
   * Holds a raw annotation element value; its kind comes from the runtime class of that value.
   */
  record MemberView(Object value) implements AnnotationMember {

    @Override
    public AnnotationMember.Kind kind() {
      // Anything that is not a scalar, String, enum, Class or annotation is reported as ARRAY.
      // Example: a String[] value gives ARRAY.
      return switch (value) {
        case Boolean ignored -> AnnotationMember.Kind.BOOLEAN;
        case Byte ignored -> AnnotationMember.Kind.BYTE;
        case Short ignored -> AnnotationMember.Kind.SHORT;
        case Integer ignored -> AnnotationMember.Kind.INT;
        case Long ignored -> AnnotationMember.Kind.LONG;
        case Float ignored -> AnnotationMember.Kind.FLOAT;
        case Double ignored -> AnnotationMember.Kind.DOUBLE;
        case Character ignored -> AnnotationMember.Kind.CHAR;
        case String ignored -> AnnotationMember.Kind.STRING;
        case Enum<?> ignored -> AnnotationMember.Kind.ENUM;
        case Class<?> ignored -> AnnotationMember.Kind.CLASS;
        case Annotation ignored -> AnnotationMember.Kind.NESTED_ANNOTATION;
        default -> AnnotationMember.Kind.ARRAY;
      };
    }

    @Override
    public boolean asBoolean() {
      // Each as method casts directly, so asking for the wrong kind throws ClassCastException.
      return (Boolean) value;
    }

    @Override
    public byte asByte() {
      return (Byte) value;
    }

    @Override
    public short asShort() {
      return (Short) value;
    }

    @Override
    public int asInt() {
      return (Integer) value;
    }

    @Override
    public long asLong() {
      return (Long) value;
    }

    @Override
    public float asFloat() {
      return (Float) value;
    }

    @Override
    public double asDouble() {
      return (Double) value;
    }

    @Override
    public char asChar() {
      return (Character) value;
    }

    @Override
    public String asString() {
      return (String) value;
    }

    @Override
    public <E extends Enum<E>> E asEnum(Class<E> type) {
      // type.cast checks the value at runtime and fails when the enum class does not match.
      return type.cast(value);
    }

    @Override
    public ClassInfo asEnumClass() {
      // getDeclaringClass gives the enum type itself, even for constants that have their own
      // bodies.
      return BceModel.declaration(((Enum<?>) value).getDeclaringClass());
    }

    @Override
    public String asEnumConstant() {
      return ((Enum<?>) value).name();
    }

    @Override
    public jakarta.enterprise.lang.model.types.Type asType() {
      // Class values go through type(), so int.class becomes a PrimitiveView and String[].class an
      // ArrayView.
      return BceModel.type((Class<?>) value);
    }

    @Override
    public AnnotationInfo asNestedAnnotation() {
      return new AnnotationView((Annotation) value);
    }

    @Override
    public List<AnnotationMember> asArray() {
      ArrayList<AnnotationMember> result = new ArrayList<>();
      // Array.get boxes primitive elements, so an int[] value yields members of kind INT; an empty
      // array gives an empty list.
      for (int i = 0; i < Array.getLength(value); i++) {
        result.add(new MemberView(Array.get(value, i)));
      }
      return List.copyOf(result);
    }
  }
}
