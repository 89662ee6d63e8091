/* Stand-in for the Titanium runtime's KrollModuleInfo (outside code, not served by any registry):
   the description of a custom module that the application registers with KrollModule.addCustomModuleInfo. */
package org.appcelerator.kroll;

public class KrollModuleInfo
{
	private final String name, id, guid, version, description, author, license, copyright;

	public KrollModuleInfo(String name, String id, String guid, String version, String description,
		String author, String license, String copyright)
	{
		this.name = name;
		this.id = id;
		this.guid = guid;
		this.version = version;
		this.description = description;
		this.author = author;
		this.license = license;
		this.copyright = copyright;
	}

	public String getId() { return id; }

	@Override
	public String toString()
	{
		return id + " " + version + " (" + name + ", " + guid + ")";
	}
}
