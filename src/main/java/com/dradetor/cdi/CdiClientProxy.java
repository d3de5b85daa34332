/*
 * Builds client proxies that look up their target from a supplier on every call and forward the
 * call to it. Interfaces are proxied with java.lang.reflect.Proxy. Other classes get a subclass
 * generated through Guice's enhancer, which needs a usable zero-argument constructor and no
 * overridable final methods; implement proxies a class that cannot be proxied through all its
 * interfaces instead. Every proxy is recorded in a weak-keyed map, so isProxy can recognise
 * it without keeping it alive. validateInjectionType applies the same proxyability checks at
 * deployment and reports failures as DeploymentException.
 */
package com.dradetor.cdi;

import com.google.common.collect.MapMaker;
import com.google.common.reflect.TypeToken;
import com.google.inject.ProvisionException;
import com.google.inject.internal.BytecodeGen;
import com.google.inject.internal.InternalFlags;
import com.google.inject.internal.aop.ClassBuilding;

import jakarta.enterprise.inject.IllegalProductException;
import jakarta.enterprise.inject.UnproxyableResolutionException;
import jakarta.enterprise.inject.spi.DeploymentException;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.BitSet;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

public final class CdiClientProxy {
   /**
    * Guava weak keys compare by identity, so lookups match only the exact proxy object, never an
    * equal one.
    */
   private static final Map<Object, Boolean> PROXIES =
           new MapMaker().weakKeys().makeMap();

   private CdiClientProxy() {
   }

   public static boolean isProxy( Object reference ) {
      return reference != null && PROXIES.containsKey( reference );
   }

   static Object create( Class<?> type, Supplier<?> target ) {
      if ( type.isSealed() ) throw unproxyable( type, "sealed type" );
      Object proxy = type.isInterface()
              ? Proxy.newProxyInstance( type.getClassLoader(), new Class<?>[] { type },
              ( self, method, args ) -> invoke( self, method, args, target ) )
              : subclass( type, target );
      // The proxy is registered only after construction. Any overridden method the superclass
      // constructor calls therefore sees isProxy(self) false and runs the class's own code instead
      // of forwarding.
      PROXIES.put( proxy, Boolean.TRUE );
      return proxy;
   }

   static Object implement( Class<?> type, Supplier<?> target ) {
      Object proxy = Proxy.newProxyInstance( type.getClassLoader(),
              TypeToken.of( type ).getTypes().interfaces().rawTypes().toArray( Class<?>[]::new ),
              ( self, method, args ) -> invoke( self, method, args, target ) );
      PROXIES.put( proxy, Boolean.TRUE );
      return proxy;
   }

   static void validateInjectionType( Class<?> type, AnnotatedElement point ) {
      try {
         if ( type.isSealed() ) throw unproxyable( type, "sealed type" );
         if ( !type.isInterface() ) proxyConstructor( type );
      } catch ( UnproxyableResolutionException failure ) {
         throw new DeploymentException( "Unproxyable CDI injection point " + point, failure );
      }
   }

   private static Constructor<?> proxyConstructor( Class<?> type ) {
      // All class proxies depend on Guice bytecode generation, so turning it off leaves only
      // interfaces proxyable.
      if ( !InternalFlags.isBytecodeGenEnabled() ) {
         throw unproxyable( type, "Guice bytecode generation is disabled" );
      }
      if ( Modifier.isFinal( type.getModifiers() ) || type.isArray()
              || type.isPrimitive() ) throw unproxyable( type, "cannot subclass this type" );
      Constructor<?> constructor;
      try {
         constructor = type.getDeclaredConstructor();
      } catch ( NoSuchMethodException missing ) {
         throw unproxyable( type, "no zero-argument constructor" );
      }
      if ( !ClassBuilding.canEnhance( constructor ) ) {
         throw unproxyable( type, "inaccessible constructor" );
      }
      // Walks up to but excluding Object, so Object's own final methods are ignored. Private and
      // static final methods are allowed because the subclass never needs to override them.
      for ( Class<?> owner = type; owner != Object.class; owner = owner.getSuperclass() ) {
         for ( Method method : owner.getDeclaredMethods() ) {
            int modifiers = method.getModifiers();
            if ( Modifier.isFinal( modifiers ) && !Modifier.isPrivate( modifiers )
                    && !Modifier.isStatic( modifiers ) ) {
               throw unproxyable( type, "final method " + method );
            }
         }
      }
      return constructor;
   }

   @SuppressWarnings( { "unchecked", "rawtypes" } )
   private static Object subclass( Class<?> type, Supplier<?> target ) {
      Constructor<?> constructor = proxyConstructor( type );
      BytecodeGen.EnhancerBuilder builder = ClassBuilding.buildEnhancerBuilder( type );
      Method[] methods = builder.getEnhanceableMethods();
      BitSet selected = new BitSet( methods.length );
      for ( int i = 0; i < methods.length; i++ ) {
         // Selects every method not declared by Object, plus Object's public ones such as
         // toString. Protected Object methods keep their original behaviour.
         if ( methods[ i ].getDeclaringClass() != Object.class
                 || Modifier.isPublic( methods[ i ].getModifiers() ) ) selected.set( i );
      }
      Function<String, BiFunction<Object, Object[], Object>> enhancer =
              builder.buildEnhancer( selected );
      // One handler per selected method, filled in the same ascending order as the set bits.
      InvocationHandler[] handlers = new InvocationHandler[ selected.cardinality() ];
      int index = 0;
      for ( int i = selected.nextSetBit( 0 ); i >= 0; i = selected.nextSetBit( i + 1 ) ) {
         Method method = methods[ i ];
         BiFunction<Object, Object[], Object> original =
                 enhancer.apply( ClassBuilding.signature( method ) );
         handlers[ index++ ] = ( self, unused, args ) -> isProxy( self )
                 ? invoke( self, method, args, target )
                 : original.apply( self, args );
      }
      // Instantiates the subclass through its enhanced zero-argument constructor, passing the
      // handlers and an empty argument list.
      return enhancer.apply( ClassBuilding.signature( constructor ) )
              .apply( handlers, new Object[ 0 ] );
   }

   private static Object invoke( Object self, Method method, Object[] args, Supplier<?> target )
           throws Throwable {
      // hashCode and equals act on the proxy's identity and never reach the target, so two proxies
      // over the same supplier are unequal.
      if ( method.getName().equals( "hashCode" ) && method.getParameterCount() == 0 ) {
         return System.identityHashCode( self );
      }
      if ( method.getName().equals( "equals" ) && method.getParameterCount() == 1
              && method.getParameterTypes()[ 0 ] == Object.class ) return self == args[ 0 ];
      Object receiver;
      try {
         // The target is fetched anew on every call. An IllegalProductException wrapped in a
         // ProvisionException is rethrown bare.
         receiver = target.get();
      } catch ( ProvisionException failure ) {
         if ( failure.getCause() instanceof IllegalProductException product ) throw product;
         throw failure;
      }
      if ( !method.canAccess( receiver ) && !method.trySetAccessible() ) {
         throw new IllegalAccessException( "Open "
                 + method.getDeclaringClass().getPackageName()
                 + " to com.dradetor.cdi for " + method );
      }
      try {
         return method.invoke( receiver, args );
      } catch ( InvocationTargetException failure ) {
         // The target's own exception is rethrown unwrapped.
         throw failure.getCause();
      }
   }

   private static UnproxyableResolutionException unproxyable( Class<?> type, String reason ) {
      return new UnproxyableResolutionException(
              "Cannot create a CDI client proxy for " + type.getName() + ": " + reason );
   }
}
