/*
 * Presents deployed runtime beans, injection points, stereotypes, scopes, interceptors and
 * observers through the Build Compatible Extension metadata interfaces. Each view record wraps one
 * runtime object and computes every answer on demand through BceModel, BceDeployment and
 * ManagedBean, so nothing is cached. The kind of a bean or observer is decided by its concrete
 * class: ManagedBean, ProducerBean, BceSynthesis.SyntheticBean or CdiObservers.Observer.
 */
package com.dradetor.cdi;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.enterprise.context.NormalScope;
import jakarta.enterprise.event.Reception;
import jakarta.enterprise.event.TransactionPhase;
import jakarta.enterprise.inject.Alternative;
import jakarta.enterprise.inject.build.compatible.spi.BeanInfo;
import jakarta.enterprise.inject.build.compatible.spi.DisposerInfo;
import jakarta.enterprise.inject.build.compatible.spi.InjectionPointInfo;
import jakarta.enterprise.inject.build.compatible.spi.InterceptorInfo;
import jakarta.enterprise.inject.build.compatible.spi.ObserverInfo;
import jakarta.enterprise.inject.build.compatible.spi.ScopeInfo;
import jakarta.enterprise.inject.build.compatible.spi.StereotypeInfo;
import jakarta.enterprise.inject.spi.Bean;
import jakarta.enterprise.inject.spi.InjectionPoint;
import jakarta.enterprise.inject.spi.InterceptionType;
import jakarta.enterprise.lang.model.AnnotationInfo;
import jakarta.enterprise.lang.model.declarations.ClassInfo;
import jakarta.enterprise.lang.model.declarations.DeclarationInfo;
import jakarta.enterprise.lang.model.declarations.FieldInfo;
import jakarta.enterprise.lang.model.declarations.MethodInfo;
import jakarta.enterprise.lang.model.declarations.ParameterInfo;
import jakarta.enterprise.lang.model.types.Type;
import jakarta.inject.Named;
import jakarta.interceptor.AroundConstruct;
import jakarta.interceptor.AroundInvoke;
import jakarta.interceptor.AroundTimeout;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Set;

/** Supplies Build Compatible metadata derived from deployed Guice or Jakarta type data. */
final class BceMetadata {
    private BceMetadata() {}

    /** Wraps a deployed Guice bean without materializing all known types immediately. */
    static BeanInfo bean(Bean<?> bean) { return new BeanView(bean); }

    private record Scope(Class<? extends Annotation> scope) implements ScopeInfo {
        @Override public ClassInfo annotation() { return BceModel.declaration(scope); }
        /**
         * A context registered for the scope decides normality. Only when none is registered does
         * the answer fall back to BceDeployment.has with NormalScope.
         */
        @Override public boolean isNormal() {
            var custom = BceDeployment.registeredContext(scope);
            return custom == null ? BceDeployment.has(scope, NormalScope.class) : custom.normal();
        }
    }

    private record Stereotype(Class<? extends Annotation> type) implements StereotypeInfo {
        /**
         * The default scope is resolved by ManagedBean.scope with an empty second argument,
         * applied to the stereotype annotation type itself.
         */
        @Override public ScopeInfo defaultScope() { return new Scope(ManagedBean.scope(type, Set.of())); }
        @Override public Collection<AnnotationInfo> interceptorBindings() { return BceModel.annotations(CdiInterceptors.bindings(type)); }
        @Override public boolean isAlternative() { return BceDeployment.has(type, Alternative.class); }
        /**
         * Returns null when ManagedBean.priority finds nothing; otherwise it unwraps the result's
         * value().
         */
        @Override public Integer priority() { var value = ManagedBean.priority(type, ManagedBean.stereotypes(type)); return value == null ? null : value.value(); }
        @Override public boolean isNamed() { return BceDeployment.has(type, Named.class); }
    }

    private record Point(InjectionPoint value) implements InjectionPointInfo {
        @Override public Type type() { return BceModel.type(value.getType()); }
        @Override public Collection<AnnotationInfo> qualifiers() { return BceModel.annotations(value.getQualifiers()); }
        @Override public DeclarationInfo declaration() {
            // Only a CdiInjectionPoint exposes its site, so any other InjectionPoint
            // implementation reports no declaration.
            return value instanceof CdiInjectionPoint point ? BceModel.declaration(point.site()) : null;
        }
    }

    /** Reads optional production metadata only from the CDI bean model. */
    private static class BeanView implements BeanInfo {
        final Bean<?> bean;

        BeanView(Bean<?> bean) { this.bean = bean; }
        @Override public ScopeInfo scope() { return new Scope(bean.getScope()); }
        @Override public Collection<Type> types() { return bean.getTypes().stream().map(BceModel::type).toList(); }
        @Override public Collection<AnnotationInfo> qualifiers() { return BceModel.annotations(bean.getQualifiers()); }
        @Override public ClassInfo declaringClass() { return BceModel.declaration(bean.getBeanClass()); }
        /**
         * Only ManagedBean counts as a class bean; producer and synthetic beans fall to the checks
         * below.
         */
        @Override public boolean isClassBean() { return bean instanceof ManagedBean; }
        @Override public boolean isProducerMethod() { return producerMethod() != null; }
        @Override public boolean isProducerField() { return producerField() != null; }
        @Override public boolean isSynthetic() { return bean instanceof BceSynthesis.SyntheticBean; }
        @Override public MethodInfo producerMethod() {
            // A producer bean is a method or a field depending on its member's reflective kind.
            // Each call builds a new declaration wrapper, so results are not identical between
            // calls.
            return bean instanceof ProducerBean<?> producer && producer.member() instanceof Method method
                    ? new BceModel.MethodDeclaration(method) : null;
        }
        @Override public FieldInfo producerField() {
            return bean instanceof ProducerBean<?> producer && producer.member() instanceof Field field
                    ? new BceModel.FieldDeclaration(field) : null;
        }
        @Override public boolean isAlternative() { return bean.isAlternative(); }
        @Override public Integer priority() {
            // A synthetic bean reports its own priority. Every other bean goes through
            // GuiceCDIBeanManagerAdapter, whose Integer.MIN_VALUE result means no priority and is
            // mapped to null.
            if (bean instanceof BceSynthesis.SyntheticBean<?> synthetic) return synthetic.priority();
            int priority = GuiceCDIBeanManagerAdapter.priority(bean);
            return priority == Integer.MIN_VALUE ? null : priority;
        }
        @Override public String name() { return bean.getName(); }
        @Override public DisposerInfo disposer() {
            // Only a producer with a disposer call has disposer metadata; class, synthetic and
            // other beans return null.
            if (!(bean instanceof ProducerBean<?> producer) || producer.disposer() == null) return null;
            var call = producer.disposer();
            return new DisposerInfo() {
                @Override public MethodInfo disposerMethod() { return new BceModel.MethodDeclaration(call.method); }
                @Override public ParameterInfo disposedParameter() {
                    // The position indexes the disposer method's parameters from zero; for
                    // example, position 1 selects the second parameter.
                    return disposerMethod().parameters().get(call.position);
                }
            };
        }
        @Override public Collection<StereotypeInfo> stereotypes() { return bean.getStereotypes().stream().<StereotypeInfo>map(Stereotype::new).toList(); }
        @Override public Collection<InjectionPointInfo> injectionPoints() { return bean.getInjectionPoints().stream().<InjectionPointInfo>map(Point::new).toList(); }
    }

    private static final class InterceptorView extends BeanView implements InterceptorInfo {
        private final CdiInterceptors.InterceptorType interceptor;

        InterceptorView(CdiInterceptors.InterceptorType interceptor) {
            // The interceptor class is wrapped in a new ManagedBean, so the inherited BeanView
            // methods describe that class as a bean.
            super(new ManagedBean<>(interceptor.type(), null));
            this.interceptor = interceptor;
        }

        @Override public Collection<AnnotationInfo> interceptorBindings() { return BceModel.annotations(interceptor.required()); }
        @Override public boolean intercepts(InterceptionType type) {
            var callbacks = interceptor.callbacks();
            // The switch expression must cover every InterceptionType. Each interception type is
            // mapped to the lifecycle annotation keying the interceptor's callbacks map.
            return callbacks.containsKey(switch (type) {
                case AROUND_INVOKE -> AroundInvoke.class;
                case AROUND_CONSTRUCT -> AroundConstruct.class;
                case AROUND_TIMEOUT -> AroundTimeout.class;
                case POST_CONSTRUCT -> PostConstruct.class;
                case PRE_DESTROY -> PreDestroy.class;
                // Passivation callbacks have no annotation here and are looked up as null.
                case PRE_PASSIVATE, POST_ACTIVATE -> null;
            });
        }
    }

    static BeanInfo interceptor(CdiInterceptors.InterceptorType interceptor) { return new InterceptorView(interceptor); }

    record ObserverView(CdiObservers.Notification observer, Collection<Bean<?>> beans) implements ObserverInfo {
        @Override public Type eventType() { return BceModel.type(observer.getObservedType()); }
        @Override public Collection<AnnotationInfo> qualifiers() { return BceModel.annotations(observer.getObservedQualifiers()); }
        @Override public ClassInfo declaringClass() { return BceModel.declaration(observer.getBeanClass()); }
        @Override public MethodInfo observerMethod() {
            return observer instanceof CdiObservers.Observer method
                    ? new BceModel.MethodDeclaration(method.call().method) : null;
        }
        @Override public ParameterInfo eventParameter() {
            return observer instanceof CdiObservers.Observer method
                    ? observerMethod().parameters().get(method.call().position) : null;
        }
        @Override public BeanInfo bean() {
            // Synthetic observers have no declaring bean, so only method observers search the bean
            // list.
            if (isSynthetic()) return null;
            // Picks the first ManagedBean whose bean class equals the observer's, so producer
            // beans of the same class are never returned; with no match the result is null.
            return beans.stream().filter(bean -> bean.getBeanClass() == observer.getBeanClass() && bean instanceof ManagedBean)
                    .findFirst().map(BceMetadata::bean).orElse(null);
        }
        /**
         * Every notification that is not a method-backed CdiObservers.Observer counts as
         * synthetic, which also makes observerMethod and eventParameter return null.
         */
        @Override public boolean isSynthetic() { return !(observer instanceof CdiObservers.Observer); }
        @Override public int priority() { return observer.getPriority(); }
        @Override public boolean isAsync() { return observer.isAsync(); }
        @Override public Reception reception() { return observer.getReception(); }
        @Override public TransactionPhase transactionPhase() { return observer.getTransactionPhase(); }
    }
}
