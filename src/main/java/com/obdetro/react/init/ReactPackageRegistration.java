package com.obdetro.react.init;

import com.facebook.react.ReactPackage;
import com.evsafen.standardwormpex.annotation.AutoRegister;

/**
 * Marks classes to be registered automatically as ReactPackage implementations.
 */
@AutoRegister(value = ReactPackage.class)
public @interface ReactPackageRegistration {

}
