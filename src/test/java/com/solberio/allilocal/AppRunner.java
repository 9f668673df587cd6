/*
 * A JUnit runner that runs tests under Robolectric, but with a class-loader setup that keeps three
 * package prefixes on the ordinary JVM class loader instead of Robolectric's instrumenting one.
 */
package com.solberio.allilocal;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The host's setup: android-all carries old copies of some org.apache.http classes; leaving that
 * package to the ordinary class loader makes all of it come from httpclient/httpcore 4.5. The
 * backend stand-in and its database are plain JVM code and stay outside the sandbox too.
 */
public class AppRunner extends RobolectricTestRunner {
	public AppRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The config for each method starts from Robolectric's own and is only extended. Each
		// prefix ends in a dot, so it matches that package and its subpackages and not a sibling
		// whose name merely starts the same way.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquirePackage("standin.")
				.doNotAcquirePackage("org.h2.")
				.build();
	}
}
