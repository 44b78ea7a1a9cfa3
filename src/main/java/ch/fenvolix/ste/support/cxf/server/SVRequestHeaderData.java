/*
 * Keeps the current request's header data in per-thread slots. The package's interceptors write
 * them through package-private setters, and any code can read them through the public getters. The
 * call context and locale are derived on first read and cached, and endRequest empties all five
 * slots.
 */
package ch.fenvolix.ste.support.cxf.server;

import ch.fenvolix.ste.stdobj.sts.types.SVPrincipal;
import ch.fenvolix.ste.support.cxf.CallContext;

import java.util.Locale;

import org.opensaml.SAMLAssertion;
import org.w3c.dom.Element;

/**
 * Holds the SV-specific Header data for the current request
 */
public class SVRequestHeaderData {

	private static ThreadLocal<SAMLAssertion> assertions = new ThreadLocal<>();
	private static ThreadLocal<SVPrincipal> principals = new ThreadLocal<>();
	private static ThreadLocal<Element> ccElements = new ThreadLocal<>();
	private static ThreadLocal<CallContext> callContexts = new ThreadLocal<>();
	private static ThreadLocal<Locale> locales = new ThreadLocal<>();

	public static SAMLAssertion getAssertion() {
		return assertions.get();
	}
	
	public static SVPrincipal getPrincipal() {
		return principals.get();
	}

	public static Element getCallContextElement() {
		return ccElements.get();
	}
	
	/**
	 * Turns the stored header element into a CallContext on first read and caches it. With no
	 * element it returns null and caches nothing, so a later setCallContextElement still takes
	 * effect.
	 */
	public static CallContext getCallContext() {
		CallContext ctx = callContexts.get();
		if (ctx == null) {
			Element ctxElem = getCallContextElement();
			if (ctxElem != null) {
				ctx = new CallContext(ctxElem);
				setCallContext(ctx);
			}
		}
		return ctx;
	}
	
	/**
	 * Cached once computed, so a locale read before any call context exists stays at the default
	 * until endRequest or setLocale changes it.
	 */
	public static Locale getLocale() {
		Locale locale = locales.get();
		if (locale == null) {
			CallContext ctx = getCallContext();
			if (ctx != null) {
				locale = ctx.getLocale();
			}
			else {
				locale = CallContext.DEFAULT_LOCALE;
			}
			setLocale(locale);
		}
		return locale;
	}

	public static void endRequest() {
		assertions.set(null);
		principals.set(null);
		ccElements.set(null);
		callContexts.set(null);
		locales.set(null);
	}

	static void setAssertion(SAMLAssertion assertion) {
		assertions.set(assertion);
	}

	static void setPrincipal(SVPrincipal principal) {
		principals.set(principal);
	}

	static void setCallContextElement(Element ccElem) {
		ccElements.set(ccElem);
	}
	
	static void setCallContext(CallContext context) {
		callContexts.set(context);
	}
	
	static void setLocale(Locale locale) {
		locales.set(locale);
	}
	
}
