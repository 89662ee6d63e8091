/* Stand-in for the Titanium runtime's TiContext (outside code, not served by any registry):
   the old script context some proxy constructors still take; it carries nothing here. */
package org.appcelerator.titanium;

public class TiContext
{
}
