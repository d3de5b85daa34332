/*
 * Stand-in for the injector's registry of gee services: each of the seven service interfaces is
 * loaded once through ServiceLoader, on first use, so the hooks also serve key and injection-point
 * computations made while modules are configured, before any injector exists.
 */
package com.google.inject.internal;

import com.google.inject.BindingAnnotation;
import com.google.inject.Inject;
import com.google.inject.gee.BindScopeProvider;
import com.google.inject.gee.BindingAnnotationProvider;
import com.google.inject.gee.InjectionPointProvider;
import com.google.inject.gee.InjectorAnnotationsProvider;
import com.google.inject.gee.NamedAnnotationProvider;
import com.google.inject.gee.ProviderAdapter;
import com.google.inject.gee.ScopeAnnotationProvider;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.util.Arrays;
import java.util.List;
import java.util.ServiceLoader;

/**
 * The loaded gee services, one list per interface, in ServiceLoader order.
 */
public final class GeeServices {
    public static final List<NamedAnnotationProvider> NAMED_ANNOTATIONS = load(NamedAnnotationProvider.class);
    public static final List<BindingAnnotationProvider> BINDING_ANNOTATIONS = load(BindingAnnotationProvider.class);
    public static final List<InjectionPointProvider> INJECTION_POINTS = load(InjectionPointProvider.class);
    private static final List<InjectorAnnotationsProvider> INJECTOR_ANNOTATIONS = load(InjectorAnnotationsProvider.class);
    public static final List<ScopeAnnotationProvider> SCOPE_ANNOTATIONS = load(ScopeAnnotationProvider.class);
    public static final List<BindScopeProvider> BIND_SCOPES = load(BindScopeProvider.class);
    public static final List<ProviderAdapter> PROVIDER_ADAPTERS = load(ProviderAdapter.class);

    private GeeServices() {
    }

    private static <S> List<S> load(Class<S> service) {
        return ServiceLoader.load(service).stream().map(ServiceLoader.Provider::get).toList();
    }

    /** Whether the annotation type carries @BindingAnnotation or a provider's binding meta-annotation. */
    public static boolean isBindingAnnotation(Class<? extends Annotation> annotationType) {
        return annotationType.isAnnotationPresent(BindingAnnotation.class) || BINDING_ANNOTATIONS.stream()
                .anyMatch(provider -> provider.getBindingAnnotations().stream().anyMatch(annotationType::isAnnotationPresent));
    }

    /** Whether the element carries the injector's @Inject or an annotation an InjectorAnnotationsProvider accepts. */
    public static boolean isInjectAnnotated(AnnotatedElement element) {
        return element.isAnnotationPresent(Inject.class) || Arrays.stream(element.getAnnotations()).anyMatch(annotation ->
                INJECTOR_ANNOTATIONS.stream().anyMatch(provider -> provider.isInjectorAnnotation(annotation.annotationType())));
    }
}
