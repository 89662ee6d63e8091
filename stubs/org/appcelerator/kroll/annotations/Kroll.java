/* Stand-in for the Titanium runtime's Kroll annotations (outside code, not served by any registry):
   the marks by which the runtime's binding generator exposes classes and members to scripts. */
package org.appcelerator.kroll.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public final class Kroll
{
	@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
	public @interface module { String name() default ""; String id() default ""; }

	@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
	public @interface proxy { Class<?> creatableInModule() default Void.class; }

	@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
	public @interface topLevel { String[] value(); }

	@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
	public @interface method { String name() default ""; }

	@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
	public @interface getProperty { }

	@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
	public @interface setProperty { }

	@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
	public @interface onAppCreate { }
}
