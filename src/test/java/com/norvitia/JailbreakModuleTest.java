/*
 * Checks that the "Jailbreak" module from AppPackage's native modules resolves its promise exactly
 * once with the verdict RootBeer gives for the same context. The recording Promise adds either the
 * resolved value or the rejection's Throwable to one list. A one-element list equal to RootBeer's
 * Boolean therefore rules out both a rejection and a second call.
 */
package com.norvitia;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.scottyab.rootbeer.RootBeer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JailbreakModuleTest {

    @Test
    public void checkResolvesOnceWithRootBeersVerdict() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        JailbreakModule jailbreak = null;
        for (NativeModule module : new AppPackage().createNativeModules(context)) {
            if (module.getName().equals("Jailbreak")) {
                jailbreak = (JailbreakModule) module;
            }
        }
        List<Object> results = new ArrayList<>();

        jailbreak.check(new Promise() {
            @Override
            public void resolve(Object value) {
                results.add(value);
            }

            @Override
            public void reject(Throwable throwable) {
                results.add(throwable);
            }
        });

        assertEquals(List.of(new RootBeer(context).isRooted()), results);
    }
}
