package ch.fenvolix.ste.stdobj.sts.types;

/**
 * The principal of a request, named as the SAML assertion's subject names it.
 */
public class SVPrincipal {

	private final String name;

	public SVPrincipal(String name) {
		this.name = name;
	}

	/**
	 * The name without its domain qualifier: "joe@example.org" and "EXAMPLE\joe" both give "joe".
	 */
	public String getUnqualifiedName() {
		String unqualified = name;
		int at = unqualified.indexOf('@');
		if (at >= 0) {
			unqualified = unqualified.substring(0, at);
		}
		return unqualified.substring(unqualified.lastIndexOf('\\') + 1);
	}

}
