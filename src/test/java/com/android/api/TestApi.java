package com.android.api;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;

/**
 * AndroidAPI keeps the managers of the first context; Robolectric gives each test a new one.
 */
final class TestApi {
    static AndroidAPI create() throws Exception {
        AndroidAPI.androidAPICreate(RuntimeEnvironment.getApplication());
        Constructor<AndroidAPI> constructor = AndroidAPI.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }
}
