/* Stand-in for the Titanium runtime's KrollExternalModule (outside code, not served by any registry):
   a module's bootstrap, which the runtime hands to its native script engine. */
package org.appcelerator.kroll;

public interface KrollExternalModule
{
	void bootstrap();
}
