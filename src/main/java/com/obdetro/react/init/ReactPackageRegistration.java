/*
 * Member-less annotation, bound to ReactPackage through ClassBinding.
 */
package com.obdetro.react.init;

import com.facebook.react.ReactPackage;
import com.evsafen.standardwormpex.annotation.ClassBinding;

@ClassBinding(ReactPackage.class)
public @interface ReactPackageRegistration {

}
