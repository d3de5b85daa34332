/*
 * Runs CDI Lite build-compatible extensions found through ServiceLoader and keeps their annotation
 * changes in an in-memory overlay keyed by reflected element, so class files are never touched.
 * The constructor loads each extension, checks every phase-annotated method's signature and sorts
 * the callbacks by priority. discoverAndEnhance, registerComponents, synthesize and validate each
 * run one phase's callbacks and end in verify, which throws all collected errors at once. Static
 * lookups such as annotations, has and discovered read the deployment bound by using() through a
 * ScopedValue; outside that scope they fall back to plain reflection. Archive decides from
 * META-INF/beans.xml whether an extension's own archive holds beans.
 */
package com.dradetor.cdi;

import com.google.common.reflect.TypeToken;
import com.dradetor.client.utils.ClassLoading;

import io.github.classgraph.ScanResult;

import jakarta.annotation.Priority;
import jakarta.enterprise.context.NormalScope;
import jakarta.enterprise.context.spi.AlterableContext;
import jakarta.enterprise.inject.Stereotype;
import jakarta.enterprise.inject.build.compatible.spi.BeanInfo;
import jakarta.enterprise.inject.build.compatible.spi.BuildCompatibleExtension;
import jakarta.enterprise.inject.build.compatible.spi.ClassConfig;
import jakarta.enterprise.inject.build.compatible.spi.DeclarationConfig;
import jakarta.enterprise.inject.build.compatible.spi.Discovery;
import jakarta.enterprise.inject.build.compatible.spi.Enhancement;
import jakarta.enterprise.inject.build.compatible.spi.FieldConfig;
import jakarta.enterprise.inject.build.compatible.spi.InterceptorInfo;
import jakarta.enterprise.inject.build.compatible.spi.Messages;
import jakarta.enterprise.inject.build.compatible.spi.MetaAnnotations;
import jakarta.enterprise.inject.build.compatible.spi.MethodConfig;
import jakarta.enterprise.inject.build.compatible.spi.ObserverInfo;
import jakarta.enterprise.inject.build.compatible.spi.ParameterConfig;
import jakarta.enterprise.inject.build.compatible.spi.Registration;
import jakarta.enterprise.inject.build.compatible.spi.ScannedClasses;
import jakarta.enterprise.inject.build.compatible.spi.Synthesis;
import jakarta.enterprise.inject.build.compatible.spi.SyntheticComponents;
import jakarta.enterprise.inject.build.compatible.spi.Types;
import jakarta.enterprise.inject.build.compatible.spi.Validation;
import jakarta.enterprise.inject.spi.Bean;
import jakarta.enterprise.inject.spi.DefinitionException;
import jakarta.enterprise.inject.spi.DeploymentException;
import jakarta.enterprise.lang.model.AnnotationInfo;
import jakarta.enterprise.lang.model.AnnotationTarget;
import jakarta.enterprise.lang.model.declarations.ClassInfo;
import jakarta.enterprise.lang.model.declarations.FieldInfo;
import jakarta.enterprise.lang.model.declarations.MethodInfo;
import jakarta.enterprise.lang.model.declarations.ParameterInfo;
import jakarta.inject.Qualifier;
import jakarta.interceptor.InterceptorBinding;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.lang.annotation.Annotation;
import java.lang.annotation.Inherited;
import java.lang.annotation.Repeatable;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

final class BceDeployment {

    private record Callback(Object extension, Method method) {
        int priority() {
            Priority priority = method.getAnnotation(Priority.class);
            return priority == null ? 2500 : priority.value();
        }
    }

    /**
     * Identifies where a class was loaded from by module and code-source URL; record equality lets
     * nonBeanArchives.contains(Archive.of(type)) match any class from the same module and
     * location.
     */
    private record Archive(java.lang.Module module, URL location) {
        static Archive of(Class<?> type) {
            CodeSource source = type.getProtectionDomain().getCodeSource();
            // The location is null when the protection domain has no code source; beans() then
            // answers false unless the module is named.
            return new Archive(type.getModule(), source == null ? null : source.getLocation());
        }

        /**
         * A named module is asked for its descriptor directly; otherwise only file: locations are
         * read, as an exploded directory or as a jar. A missing descriptor means not a bean
         * archive, and read or URI failures become a DeploymentException.
         */
        boolean beans() {
            if (module.isNamed()) {
                try (var stream = module.getResourceAsStream("META-INF/beans.xml")) {
                    return stream != null && annotatedArchive(stream);
                } catch (IOException failure) {
                    throw new DeploymentException("Cannot read the bean archive descriptor for " + module, failure);
                }
            }
            // Any protocol other than file, or no location at all, counts as not a bean archive.
            if (location == null || !location.getProtocol().equals("file")) return false;
            try {
                Path archive = Path.of(location.toURI());
                if (Files.isDirectory(archive)) {
                    Path descriptor = archive.resolve("META-INF/beans.xml");
                    if (!Files.exists(descriptor)) return false;
                    try (var stream = Files.newInputStream(descriptor)) {
                        return annotatedArchive(stream);
                    }
                }
                // Every file location that is not a directory is opened as a jar.
                try (var file = new JarFile(archive.toFile())) {
                    JarEntry descriptor = file.getJarEntry("META-INF/beans.xml");
                    if (descriptor == null) return false;
                    try (var stream = file.getInputStream(descriptor)) {
                        return annotatedArchive(stream);
                    }
                }
            } catch (IOException | URISyntaxException failure) {
                throw new DeploymentException("Cannot read the bean archive descriptor at " + location, failure);
            }
        }

        /**
         * An empty descriptor counts as annotated. Otherwise only the first start element, the
         * root, is read: no bean-discovery-mode or "annotated" gives true, "none" gives false, and
         * any other mode such as "all" is rejected.
         */
        private static boolean annotatedArchive(InputStream stream) throws IOException {
            // The pushback stream lets one byte be read to detect an empty file and then returned,
            // so the XML parser still sees the whole document.
            var input = new PushbackInputStream(stream);
            int first = input.read();
            if (first == -1) return true;
            input.unread(first);
            var factory = XMLInputFactory.newFactory();
            // DTDs and external entities are turned off so parsing the descriptor never resolves
            // outside resources.
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            try {
                var reader = factory.createXMLStreamReader(input);
                try {
                    while (reader.hasNext()) {
                        if (reader.next() != XMLStreamConstants.START_ELEMENT) continue;
                        String mode = reader.getAttributeValue(null, "bean-discovery-mode");
                        if (mode == null || mode.equals("annotated")) return true;
                        if (mode.equals("none")) return false;
                        throw new DeploymentException("Unsupported CDI Lite bean discovery mode " + mode);
                    }
                } finally {
                    reader.close();
                }
            } catch (XMLStreamException failure) {
                throw new DeploymentException("Invalid CDI bean archive descriptor", failure);
            }
            // Reached only when the document has no start element at all, which is treated like an
            // empty descriptor.
            return true;
        }
    }

    /** Immutable context metadata from an extension registration. */
    record ContextRegistration(Class<? extends AlterableContext> implementation, boolean normal) {
    }

    /**
     * Holds the deployment bound by using(); every static accessor here reads it and treats an
     * unbound value as "no deployment".
     */
    private static final ScopedValue<BceDeployment> CURRENT = ScopedValue.newInstance();
    /**
     * Phase order; PHASES.getFirst() is Discovery, and register relies on that to decide which
     * services are allowed.
     */
    private static final List<Class<? extends Annotation>> PHASES = List.of(Discovery.class, Enhancement.class,
            Registration.class, Synthesis.class, Validation.class);
    private static final Set<Class<?>> ENHANCEMENT_MODELS = Set.of(ClassConfig.class, ClassInfo.class, MethodConfig.class,
            MethodInfo.class, FieldConfig.class, FieldInfo.class);
    private static final Set<Class<?>> REGISTRATION_MODELS = Set.of(BeanInfo.class, InterceptorInfo.class, ObserverInfo.class);

    /**
     * Replacement declared-annotation lists; once an element is a key, its list fully stands in
     * for reflection. Insertion order also fixes the order of additionalClasses.
     */
    private final Map<AnnotatedElement, List<Annotation>> changes = new LinkedHashMap<>();
    /**
     * Classes added through ScannedClasses during discovery; they are enhancement candidates and
     * bypass the non-bean-archive filter.
     */
    private final Set<Class<?>> additional = new LinkedHashSet<>();
    /**
     * Archives of every loaded extension; non-empty means the deployment is active.
     */
    private final Set<Archive> extensionArchives = new LinkedHashSet<>();
    /**
     * Extension archives without beans.xml or with mode "none"; filled at the start of
     * discoverAndEnhance and consulted by discovered().
     */
    private final Set<Archive> nonBeanArchives = new LinkedHashSet<>();
    private final Map<Class<? extends Annotation>, ContextRegistration> contexts = new LinkedHashMap<>();
    /**
     * One list per phase, pre-filled by the constructor so callbacks.get(phase) never returns
     * null.
     */
    private final Map<Class<? extends Annotation>, List<Callback>> callbacks = new LinkedHashMap<>();
    final BceSynthesis synthesis = new BceSynthesis();
    /**
     * Messages reported through Messages.error; verify turns them into a single failure.
     */
    private final List<String> errors = new ArrayList<>();
    private final Types types;
    private final ClassLoader loader;

    /**
     * Prefers the thread's context class loader and falls back to this class's loader; the same
     * loader serves ServiceLoader and the Types factory.
     */
    BceDeployment() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        this.loader = context == null ? BceDeployment.class.getClassLoader() : context;
        this.types = new BceModel.TypeFactory(loader);
        PHASES.forEach(phase -> callbacks.put(phase, new ArrayList<>()));
        // Streaming providers lets provider.type() be recorded as an archive before instantiation;
        // an archive is recorded even when the extension has no phase methods.
        for (var provider : ServiceLoader.load(BuildCompatibleExtension.class, loader).stream().toList()) {
            extensionArchives.add(Archive.of(provider.type()));
            var extension = provider.get();
            // getMethods sees only public methods, including inherited ones, so non-public phase
            // methods are never registered.
            for (Method method : extension.getClass().getMethods()) register(extension, method);
        }
        // List.sort is stable, so callbacks with equal priority keep the order in which extensions
        // and methods were found.
        callbacks.values().forEach(values -> values.sort(Comparator.comparingInt(Callback::priority)));
    }

    <T> T using(Supplier<T> action) {
        // Re-entrant calls run inside the deployment that is already bound.
        if (!active() || (CURRENT.isBound() && CURRENT.get() == this)) return action.get();
        // The binding lasts only for the action's dynamic extent. An inactive deployment, one with
        // no extensions, never binds, so lookups then use plain reflection.
        return ScopedValue.where(CURRENT, this).call(action::get);
    }

    /**
     * True exactly when at least one build-compatible extension was loaded.
     */
    boolean active() {
        return !extensionArchives.isEmpty();
    }

    static BceDeployment current() {
        return CURRENT.isBound() ? CURRENT.get() : null;
    }

    static boolean inUse() {
        return CURRENT.isBound();
    }

    /**
     * A null deployment simply runs the action unbound.
     */
    static <T> T using(BceDeployment deployment, Supplier<T> action) {
        return deployment == null ? action.get() : deployment.using(action);
    }

    /**
     * A type is excluded only when a deployment is bound, some extension archive is non-bean, the
     * type comes from one of those archives and it was not added through ScannedClasses; e.g. a
     * class in an extension jar whose beans.xml says "none" is skipped.
     */
    static boolean discovered(Class<?> type) {
        return !CURRENT.isBound() || CURRENT.get().nonBeanArchives.isEmpty()
                || explicitlyScanned(type)
                || !CURRENT.get().nonBeanArchives.contains(Archive.of(type));
    }

    static boolean explicitlyScanned(Class<?> type) {
        return CURRENT.isBound() && CURRENT.get().additional.contains(type);
    }

    /**
     * Gives the scanned classes plus the declaring class of every element whose annotations were
     * changed, so classes touched by enhancement can be handled even if no scan found them; empty
     * when unbound.
     */
    static Set<Class<?>> additionalClasses() {
        if (!CURRENT.isBound()) return Set.of();
        BceDeployment deployment = CURRENT.get();
        var classes = new LinkedHashSet<Class<?>>(deployment.additional);
        for (AnnotatedElement element : deployment.changes.keySet()) {
            switch (element) {
                case Class<?> type -> classes.add(type);
                case Member member -> classes.add(member.getDeclaringClass());
                case Parameter parameter -> classes.add(parameter.getDeclaringExecutable().getDeclaringClass());
                default -> {
                }
            }
        }
        return classes;
    }

    static List<Annotation> annotations(AnnotatedElement element) {
        if (!changed(element)) return List.of(element.getAnnotations());
        if (element instanceof Class<?> type) {
            var result = new ArrayList<>(declarationAnnotations(type));
            Set<Class<? extends Annotation>> knownAnnotationTypes = new HashSet<>();
            result.forEach(annotation -> knownAnnotationTypes.add(annotation.annotationType()));
            // Reflection does not see changed annotations, so @Inherited annotations of
            // superclasses are applied here unless a nearer class already declares that type.
            for (Class<?> next = type.getSuperclass(); next != null; next = next.getSuperclass()) {
                // The snapshot is taken before each superclass, so every annotation of a type on
                // that one superclass is added, while a type already present on a nearer class
                // blocks it. E.g. class with @X over a superclass with inherited @X and @Y gains
                // only @Y, and a higher @Y is then skipped.
                Set<Class<? extends Annotation>> nearerAnnotationTypes = Set.copyOf(knownAnnotationTypes);
                for (Annotation annotation : declarationAnnotations(next)) {
                    Class<? extends Annotation> annotationType = annotation.annotationType();
                    if (annotationType.isAnnotationPresent(Inherited.class)
                            && !nearerAnnotationTypes.contains(annotationType)) {
                        result.add(annotation);
                        knownAnnotationTypes.add(annotationType);
                    }
                }
            }
            return result;
        }
        return declarationAnnotations(element);
    }

    /**
     * The overlay is returned as an unmodifiable view, so callers cannot bypass mutate.
     */
    static List<Annotation> declarationAnnotations(AnnotatedElement element) {
        if (CURRENT.isBound()) {
            List<Annotation> changed = CURRENT.get().changes.get(element);
            if (changed != null) return Collections.unmodifiableList(changed);
        }
        return List.of(element.getDeclaredAnnotations());
    }

    /**
     * A class also counts as changed when a superclass is, since it may inherit the changed
     * annotations.
     */
    static boolean changed(AnnotatedElement element) {
        if (!CURRENT.isBound()) return false;
        for (var next = element; next != null; next = next instanceof Class<?> type ? type.getSuperclass() : null) {
            if (CURRENT.get().changes.containsKey(next)) return true;
        }
        return false;
    }

    /**
     * Matches the exact annotation type and returns the first hit, so for a repeated annotation
     * only the first occurrence is seen.
     */
    static <A extends Annotation> A annotation(AnnotatedElement element, Class<A> type) {
        if (!changed(element)) return element.getAnnotation(type);
        return annotations(element).stream().filter(a -> a.annotationType() == type).map(type::cast)
                .findFirst().orElse(null);
    }

    static boolean has(AnnotatedElement element, Class<? extends Annotation> type) {
        return annotation(element, type) != null;
    }

    /**
     * The first change copies the element's reflected declared annotations, so edits start from
     * what the class really declares; removal runs before the append so an added annotation can
     * replace one of the same type.
     */
    private void mutate(AnnotatedElement element, Predicate<Annotation> remove, Annotation add) {
        List<Annotation> annotations = changes.computeIfAbsent(element, value -> new ArrayList<>(List.of(value.getDeclaredAnnotations())));
        annotations.removeIf(remove);
        if (add != null) annotations.add(add);
    }

    /**
     * Methods with no phase annotation are ignored. Those with one must be a single-phase,
     * non-static, void, non-generic, accessible method whose parameters are all either the one
     * model allowed in its phase or a service that phase supports.
     */
    private void register(Object extension, Method method) {
        if (method.isBridge() || method.isSynthetic()) return;
        var phases = PHASES.stream().filter(method::isAnnotationPresent).toList();
        if (phases.isEmpty()) return;
        if (phases.size() != 1 || Modifier.isStatic(method.getModifiers()) || method.getReturnType() != void.class
                || method.getTypeParameters().length != 0 || !method.trySetAccessible()) {
            throw new DefinitionException("Invalid build-compatible extension method: " + method);
        }
        Class<? extends Annotation> phase = phases.getFirst();
        int models = 0;
        for (Class<?> parameter : method.getParameterTypes()) {
            // && binds tighter than ||: Messages is allowed in every phase, Types in all but
            // Discovery, MetaAnnotations and ScannedClasses only in Discovery, and
            // SyntheticComponents only in Synthesis. A model in any other phase falls through to
            // the exception.
            if (phase == Enhancement.class && ENHANCEMENT_MODELS.contains(parameter)
                    || phase == Registration.class && REGISTRATION_MODELS.contains(parameter)) models++;
            else if (parameter == Messages.class || parameter == Types.class && phase != PHASES.getFirst()
                    || parameter == MetaAnnotations.class && phase == PHASES.getFirst()
                    || parameter == ScannedClasses.class && phase == PHASES.getFirst()
                    || parameter == SyntheticComponents.class && phase == Synthesis.class)
                    // Service parameters are supplied when the callback is invoked.
                    ;
            else throw new DefinitionException("Invalid build-compatible extension parameter " + parameter + " on " + method);
        }
        // E.g. an @Enhancement method taking both ClassInfo and MethodInfo counts two models and
        // is rejected.
        if ((phase == Enhancement.class || phase == Registration.class) && models != 1) {
            throw new DefinitionException("Expected exactly one model parameter on " + method);
        }
        callbacks.get(phase).add(new Callback(extension, method));
    }

    /**
     * Classifies extension archives, runs discovery, then builds the candidate set and offers each
     * matching class to every enhancement callback as the class, each field, or each constructor
     * and method, according to its model parameter.
     */
    void discoverAndEnhance() {
        for (Archive extensionArchive : extensionArchives) {
            // Must run before anything calls discovered(), since it is the only place
            // nonBeanArchives is filled.
            if (!extensionArchive.beans()) nonBeanArchives.add(extensionArchive);
        }
        for (Callback callback : callbacks.get(PHASES.getFirst())) invoke(callback, null, null);
        verify();
        // Without enhancement callbacks the class scan is skipped entirely.
        if (callbacks.get(Enhancement.class).isEmpty()) return;
        // Copied after discovery so classes added through ScannedClasses are included.
        Set<Class<?>> candidates = new LinkedHashSet<>(additional);
        candidates.addAll(com.dradetor.client.utils.Discovery.registeredClasses());
        ScanResult scan = com.dradetor.client.utils.Discovery.scanResult();
        if (scan != null) scan.getAllClasses().forEach(info -> candidates.add(ClassLoading.loadClass(info)));
        for (Callback callback : callbacks.get(Enhancement.class)) {
            var annotation = callback.method.getAnnotation(Enhancement.class);
            Class<?> requested = modelParameter(callback.method, ENHANCEMENT_MODELS);
            for (Class<?> type : candidates) {
                if (!discovered(type)) continue;
                // A type matches when it equals a listed type, or with withSubtypes set, when a
                // listed type is assignable from it.
                boolean typeMatches = Arrays.stream(annotation.types()).anyMatch(expected -> type == expected
                        || annotation.withSubtypes() && expected.isAssignableFrom(type));
                // A non-empty withAnnotations additionally requires the type to mention at least
                // one of those annotations somewhere in its own declarations.
                if (!typeMatches || annotation.withAnnotations().length != 0
                        && Arrays.stream(annotation.withAnnotations()).noneMatch(value -> mentions(type, value))) continue;
                // A fresh configuration per type and callback; its edits go straight into the
                // shared changes map.
                ClassConfig classConfig = classConfig(type);
                if (requested == ClassInfo.class || requested == ClassConfig.class) {
                    invoke(callback, requested, requested == ClassInfo.class ? classConfig.info() : classConfig);
                } else if (requested == FieldInfo.class || requested == FieldConfig.class) {
                    for (FieldConfig field : classConfig.fields()) {
                        invoke(callback, requested, requested == FieldInfo.class ? field.info() : field);
                    }
                } else {
                    // Constructors are delivered before methods, and both use the MethodInfo or
                    // MethodConfig model.
                    var executables = new ArrayList<>(classConfig.constructors());
                    executables.addAll(classConfig.methods());
                    for (MethodConfig executable : executables) {
                        invoke(callback, requested, requested == MethodInfo.class ? executable.info() : executable);
                    }
                }
            }
        }
        verify();
    }

    /**
     * Uses overlay-aware has(), so annotations added by earlier enhancement callbacks count. Only
     * the class, its declared fields, methods, constructors and their parameters are checked, not
     * superclass members.
     */
    private static boolean mentions(Class<?> type, Class<? extends Annotation> value) {
        if (has(type, value)) return true;
        if (Arrays.stream(type.getDeclaredFields()).anyMatch(field -> has(field, value))) return true;
        return Stream.concat(Arrays.stream(type.getDeclaredMethods()), Arrays.stream(type.getDeclaredConstructors()))
                .anyMatch(executable -> has(executable, value) || Arrays.stream(executable.getParameters()).anyMatch(parameter -> has(parameter, value)));
    }

    /**
     * Observer callbacks get each observer whose observed type is a subtype of a listed type.
     * Other callbacks get interceptors whose class is assignable to a listed type, then beans with
     * a bean type matching one.
     */
    void registerComponents(Collection<Bean<?>> beans,
                                    Collection<? extends CdiObservers.Notification> observers,
                                    List<CdiInterceptors.InterceptorType> interceptors) {
        for (Callback callback : callbacks.get(Registration.class)) {
            Class<?>[] modeledTypes = callback.method.getAnnotation(Registration.class).types();
            Class<?> requested = modelParameter(callback.method, REGISTRATION_MODELS);
            if (requested == ObserverInfo.class) {
                for (var observer : observers) {
                    if (Arrays.stream(modeledTypes).anyMatch(type -> TypeToken.of(type).isSupertypeOf(observer.getObservedType()))) {
                        invoke(callback, requested, new BceMetadata.ObserverView(observer, beans));
                    }
                }
                // Observer callbacks never see interceptors or beans.
                continue;
            }
            for (var interceptor : interceptors) {
                BeanInfo metadata = BceMetadata.interceptor(interceptor);
                // requested.isInstance lets a BeanInfo callback also receive interceptor metadata,
                // since InterceptorInfo extends BeanInfo, while an InterceptorInfo callback skips
                // any metadata that is not one.
                if (requested.isInstance(metadata) && Arrays.stream(modeledTypes)
                        .anyMatch(type -> type.isAssignableFrom(interceptor.type()))) {
                    invoke(callback, requested, metadata);
                }
            }
            for (Bean<?> bean : beans) {
                BeanInfo metadata = BceMetadata.bean(bean);
                if (requested.isInstance(metadata) && Arrays.stream(modeledTypes).anyMatch(type -> bean.getTypes().stream()
                        .anyMatch(beanType -> GuiceCDIBeanManagerAdapter.matchesType(beanType, type)))) {
                    invoke(callback, requested, metadata);
                }
            }
        }
        verify();
    }

    /**
     * register already checked that exactly one allowed model exists, so orElseThrow does not fire
     * for registered callbacks.
     */
    private static Class<?> modelParameter(Method method, Set<Class<?>> allowed) {
        return Arrays.stream(method.getParameterTypes()).filter(allowed::contains).findFirst().orElseThrow();
    }

    void synthesize() {
        for (Callback callback : callbacks.get(Synthesis.class)) {
            // Set before each callback so the shared synthesis object knows which extension class
            // is calling.
            synthesis.declaringExtension = callback.extension.getClass();
            invoke(callback, null, null);
        }
        verify();
    }

    void validate() {
        for (Callback callback : callbacks.get(Validation.class)) invoke(callback, null, null);
        verify();
    }

    /**
     * All collected messages become one DeploymentException, joined with the line separator;
     * errors is never cleared.
     */
    private void verify() {
        if (!errors.isEmpty()) throw new DeploymentException(String.join(System.lineSeparator(), errors));
    }

    /**
     * Fills each parameter by its type: the model slot gets the given metadata, the others get
     * this deployment's services. Discovery, synthesis and validation pass no model.
     */
    private void invoke(Callback callback, Class<?> requested, Object metadata) {
        Object[] arguments = Arrays.stream(callback.method.getParameterTypes()).map(parameter -> {
            if (parameter == requested) return metadata;
            if (parameter == Types.class) return types;
            if (parameter == Messages.class) return messages;
            if (parameter == SyntheticComponents.class) return synthesis;
            if (parameter == MetaAnnotations.class) return meta;
            // Each invocation gets its own ScannedClasses that loads the named class, without
            // initializing it, through the extension's own loader.
            if (parameter == ScannedClasses.class) return (ScannedClasses) name -> {
                try {
                    additional.add(Class.forName(name, false, callback.extension.getClass().getClassLoader()));
                } catch (ClassNotFoundException failure) {
                    throw new DefinitionException("Cannot scan class " + name, failure);
                }
            };
            // Reached only for a parameter type register would have rejected.
            throw new IllegalStateException(parameter.getName());
        }).toArray();
        try {
            callback.method.invoke(callback.extension, arguments);
        } catch (InvocationTargetException failure) {
            // A DefinitionException thrown by the extension passes through unchanged; any other
            // failure is wrapped with the extension's cause.
            if (failure.getCause() instanceof DefinitionException definition) throw definition;
            throw new DeploymentException("Extension method failed: " + callback.method, failure.getCause());
        } catch (IllegalAccessException failure) {
            throw new DefinitionException("Cannot invoke " + callback.method, failure);
        }
    }

    /**
     * Holds no state beyond the class, so separate configurations for one class edit the same
     * overlay entry.
     */
    private ClassConfig classConfig(Class<?> target) {
        return new ClassConfiguration(target);
    }

    /**
     * Marks the annotation type itself with Qualifier, InterceptorBinding or Stereotype in the
     * overlay, so has(type, Qualifier.class) is true while the deployment is bound; the returned
     * config allows further edits.
     */
    private final MetaAnnotations meta = new MetaAnnotations() {
        public ClassConfig addQualifier(Class<? extends Annotation> type) {
            return mark(type, Qualifier.class);
        }

        public ClassConfig addInterceptorBinding(Class<? extends Annotation> type) {
            return mark(type, InterceptorBinding.class);
        }

        public ClassConfig addStereotype(Class<? extends Annotation> type) {
            return mark(type, Stereotype.class);
        }

        public void addContext(Class<? extends Annotation> scope, Class<? extends AlterableContext> implementation) {
            // Normal-ness follows whether the scope annotation carries @NormalScope.
            addContext(scope, scope.isAnnotationPresent(NormalScope.class), implementation);
        }

        public void addContext(Class<? extends Annotation> scope, boolean normal,
                               Class<? extends AlterableContext> implementation) {
            // A later registration for the same scope replaces the earlier one.
            contexts.put(scope, new ContextRegistration(implementation, normal));
        }

        private ClassConfig mark(Class<? extends Annotation> target, Class<? extends Annotation> marker) {
            ClassConfig config = classConfig(target);
            config.addAnnotation(marker);
            return config;
        }
    };

    /**
     * Null when no extension registered a context for the scope.
     */
    ContextRegistration context(Class<? extends Annotation> scope) {
        return contexts.get(scope);
    }

    static ContextRegistration registeredContext(Class<? extends Annotation> scope) {
        return CURRENT.isBound() ? CURRENT.get().context(scope) : null;
    }

    /**
     * Info and warn go straight to System.Logger, while errors are only collected and fail the
     * phase at its closing verify; the target overloads append " at " and the target's string
     * form.
     */
    private final Messages messages = new Messages() {
        private final System.Logger logger = System.getLogger(BceDeployment.class.getName());

        public void info(String message) {
            logger.log(System.Logger.Level.INFO, message);
        }

        public void warn(String message) {
            logger.log(System.Logger.Level.WARNING, message);
        }

        public void error(String message) {
            errors.add(message);
        }

        public void error(Exception failure) {
            errors.add(failure.toString());
        }

        public void info(String message, AnnotationTarget target) {
            info(message + " at " + target);
        }

        public void info(String message, BeanInfo target) {
            info(message + " at " + target);
        }

        public void info(String message, ObserverInfo target) {
            info(message + " at " + target);
        }

        public void warn(String message, AnnotationTarget target) {
            warn(message + " at " + target);
        }

        public void warn(String message, BeanInfo target) {
            warn(message + " at " + target);
        }

        public void warn(String message, ObserverInfo target) {
            warn(message + " at " + target);
        }

        public void error(String message, AnnotationTarget target) {
            error(message + " at " + target);
        }

        public void error(String message, BeanInfo target) {
            error(message + " at " + target);
        }

        public void error(String message, ObserverInfo target) {
            error(message + " at " + target);
        }
    };

    /**
     * Shared edits for a class, method, field or parameter; every change goes through mutate on
     * the wrapped element, and self() returns the concrete config for chaining.
     */
    private abstract class Configuration<E extends AnnotatedElement, C extends DeclarationConfig> {
        final E element;

        Configuration(E element) {
            this.element = element;
        }

        abstract C self();

        /** Adds an annotation of the given type to this declaration. */
        public C addAnnotation(Class<? extends Annotation> type) {
            // Converts the type to a runtime annotation and continues through the Annotation
            // overload.
            return addAnnotation(BceAnnotations.annotation(type));
        }

        /** Adds a build-compatible annotation to this declaration. */
        public C addAnnotation(AnnotationInfo annotation) {
            return addAnnotation(BceAnnotations.annotation(annotation));
        }

        /** Adds a Java runtime annotation to this declaration. */
        public C addAnnotation(Annotation annotation) {
            Class<? extends Annotation> type = annotation.annotationType();
            // A non-repeatable type replaces any existing annotation of that type, e.g. adding
            // @Named("b") where @Named("a") exists leaves only "b"; a @Repeatable type is appended
            // alongside.
            mutate(element, value -> value.annotationType() == type && !type.isAnnotationPresent(Repeatable.class), annotation);
            return self();
        }

        /** Removes matching build-compatible annotations from this declaration. */
        public C removeAnnotation(Predicate<AnnotationInfo> predicate) {
            // Each current annotation is wrapped as an AnnotationInfo view so the predicate can
            // test it.
            mutate(element, value -> predicate.test(new BceModel.AnnotationView(value)), null);
            return self();
        }

        /** Removes all annotations from this declaration. */
        public C removeAllAnnotations() {
            // Leaves an empty overlay list, so the element reports no declared annotations in
            // scope, though a changed class still picks up @Inherited ones from superclasses.
            mutate(element, value -> true, null);
            return self();
        }
    }

    /**
     * Lists its members through the ClassInfo model and wraps each one's reflected element in a
     * config, so member edits land on the same overlay keys.
     */
    private final class ClassConfiguration extends Configuration<Class<?>, ClassConfig> implements ClassConfig {
        ClassConfiguration(Class<?> element) {
            super(element);
        }

        ClassConfig self() {
            return this;
        }

        public ClassInfo info() {
            return BceModel.declaration(element);
        }

        public Collection<MethodConfig> constructors() {
            return executableConfigs(info().constructors());
        }

        public Collection<MethodConfig> methods() {
            return executableConfigs(info().methods());
        }

        public Collection<FieldConfig> fields() {
            return info().fields().stream().map(value ->
                    (FieldConfig) new FieldConfiguration(((BceModel.FieldDeclaration) value).element)).toList();
        }

        private List<MethodConfig> executableConfigs(Collection<MethodInfo> values) {
            return values.stream().map(value ->
                    (MethodConfig) new MethodConfiguration(((BceModel.MethodDeclaration) value).element)).toList();
        }
    }

    /**
     * Wraps an Executable, so constructors and methods share one configuration type.
     */
    private final class MethodConfiguration extends Configuration<Executable, MethodConfig> implements MethodConfig {
        MethodConfiguration(Executable element) {
            super(element);
        }

        MethodConfig self() {
            return this;
        }

        public MethodInfo info() {
            return new BceModel.MethodDeclaration(element);
        }

        public List<ParameterConfig> parameters() {
            // Parameters come from BceModel.sourceParameters, each wrapped so its annotations can
            // be edited.
            return BceModel.sourceParameters(element).map(parameter -> (ParameterConfig) new ParameterConfiguration(parameter)).toList();
        }
    }

    private final class FieldConfiguration extends Configuration<Field, FieldConfig> implements FieldConfig {
        FieldConfiguration(Field element) {
            super(element);
        }

        FieldConfig self() {
            return this;
        }

        public FieldInfo info() {
            return new BceModel.FieldDeclaration(element);
        }
    }

    private final class ParameterConfiguration extends Configuration<Parameter, ParameterConfig> implements ParameterConfig {
        ParameterConfiguration(Parameter element) {
            super(element);
        }

        ParameterConfig self() {
            return this;
        }

        public ParameterInfo info() {
            return new BceModel.ParameterDeclaration(element);
        }
    }
}
