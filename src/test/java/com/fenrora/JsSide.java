/*
 * Gives tests the JavaScript view of the native modules through one ReactApplicationContext that
 * always reports an active instance. Every emit on a JavaScript module becomes a "name=data" entry
 * in events. Helpers read a promise's resolved value and swap Arguments' native-backed containers
 * for Java-only ones. Constructing a JsSide builds new modules, so the newest one is where the
 * static notify methods of PurchaseGateModule and VpnModule report.
 */
package com.fenrora;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays React Native's JavaScript side, which can't run on the JVM: takes the modules from
 * DefenrasPackage on a context with an active React instance, and records the events they emit
 * as "name=data".
 */
final class JsSide {
    /**
     * A CopyOnWriteArrayList lets other threads append events while a test iterates the list.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    private final List<NativeModule> modules;

    JsSide() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean hasActiveReactInstance() {
                // Always true, so the modules' emit paths never drop an event here.
                return true;
            }

            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
                // Each method call on the proxy records its first two arguments, which for emit
                // are the event name and its data; null data prints as "null".
                return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                    (proxy, method, args) -> events.add(args[0] + "=" + args[1])));
            }
        };
        modules = new DefenrasPackage().createNativeModules(context);
    }

    <T extends NativeModule> T module(Class<T> type) {
        // Throws NoSuchElementException when no module of that type exists.
        return modules.stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    /** What a @ReactMethod resolves its promise with; fails when it rejects instead. */
    static Object resolved(Consumer<Promise> call) {
        Promise promise = mock(Promise.class);
        call.accept(promise);
        ArgumentCaptor<Object> value = ArgumentCaptor.forClass(Object.class);
        // Fails if the method rejected or never resolved, and also if it resolved more than once.
        verify(promise).resolve(value.capture());
        return value.getValue();
    }

    /** Arguments.createArray/createMap load RN's native library: answer with Java-only ones. */
    static MockedStatic<Arguments> javaOnlyArguments() {
        MockedStatic<Arguments> arguments = mockStatic(Arguments.class);
        arguments.when(Arguments::createArray).thenAnswer(call -> new JavaOnlyArray());
        arguments.when(Arguments::createMap).thenAnswer(call -> new JavaOnlyMap());
        // The caller must close the returned mock, or the static stubbing stays active on the
        // thread.
        return arguments;
    }
}
