/*
 * Makes a Jetty ProxyServlet whose behaviour can be replaced method by method at run time with
 * Clojure functions. Each overriding method looks up a function in clojureFnMap under its own Java
 * method name. If one is there, it invokes it with this servlet followed by the call's arguments,
 * boxing primitives on the way in and unboxing results on the way out; otherwise it calls the
 * ProxyServlet implementation. The map is installed with __initClojureFnMappings and merged into
 * with __updateClojureFnMappings, and every call reads it afresh, so a changed map affects later
 * calls only. Checked exceptions from either path leave unwrapped through rethrow, and instances
 * refuse Java serialization.
 */
package puppetlabs.trapperkeeper.services.webserver.jetty9_core.proxy$org.eclipse.jetty.proxy;

import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.IProxy;
import clojure.lang.Numbers;
import clojure.lang.RT;

import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentProvider;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.proxy.ProxyServlet;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.log.Logger;

/**
 * Implementing IProxy exposes the three __ methods that install and read the function map;
 * overloads of one Java method share a single map key.
 */
public class ProxyServlet$ff19274a extends ProxyServlet implements IProxy {
	/**
	 * Keyed by method-name strings, with IFn values. While the field is still null, RT.get yields
	 * null for every key, so every method falls back to the superclass. Being volatile, a newly
	 * installed map becomes visible to request threads without locking.
	 */
	private volatile IPersistentMap clojureFnMap;

	/**
	 * Any attempt to serialize an instance fails with NotSerializableException naming this class;
	 * the catch passes it on through rethrow because the method declares no checked exception.
	 */
	private void writeObject(final ObjectOutputStream stream) {
		try {
			throw new NotSerializableException("puppetlabs.trapperkeeper.services.webserver.jetty9_core.proxy$org.eclipse.jetty.proxy.ProxyServlet$ff19274a");
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Deserializing is refused the same way, so an instance can never be restored from a stream.
	 */
	private void readObject(final ObjectInputStream stream) {
		try {
			throw new NotSerializableException("puppetlabs.trapperkeeper.services.webserver.jetty9_core.proxy$org.eclipse.jetty.proxy.ProxyServlet$ff19274a");
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}

	public void __initClojureFnMappings(IPersistentMap map) {
		// Replaces the whole map; any method whose name is left out of it reverts to the
		// superclass behaviour.
		clojureFnMap = map;
	}

	public void __updateClojureFnMappings(IPersistentMap map) {
		// cons of a map onto a persistent map merges its entries, and new values win on equal
		// keys: {"doGet" f} updated with {"doGet" g, "init" h} becomes {"doGet" g, "init" h}. The
		// result is a new map, so a call that has already read the old one keeps using it.
		clojureFnMap = (IPersistentMap) clojureFnMap.cons(map);
	}

	public IPersistentMap __getClojureFnMappings() {
		return clojureFnMap;
	}

	// Overrides ProxyServlet's Listener method. Jetty calls the CompleteListener bridge that javac
	// adds for it, which lands here; both go on to lookUpProxyResponseListener
	public Response.Listener newProxyResponseListener(HttpServletRequest request, HttpServletResponse response) {
		return lookUpProxyResponseListener(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		// The try exists because the superclass doPost can throw checked servlet and I/O
		// exceptions that this override does not declare; rethrow lets them leave unchanged. The
		// other methods wrapped in try follow the same pattern for the same reason.
		try {
			Object obj = RT.get(clojureFnMap, "doPost");
			if(obj != null) {
				((IFn) obj).invoke(this, request, response);
			} else {
				super.doPost(request, response);
			}
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}

	public boolean expects100Continue(HttpServletRequest request) {
		Object obj = RT.get(clojureFnMap, "expects100Continue");
		// A function here must return a java.lang.Boolean: any other value fails the cast, and nil
		// fails when unboxed.
		return (obj != null ? ((Boolean)((IFn) obj).invoke(this, request)).booleanValue() : super.expects100Continue(request));
	}

	public int proxyResponseStatus(Throwable failure) {
		Object obj = RT.get(clojureFnMap, "proxyResponseStatus");
		// The function may return any Number, and intValue narrows it, so a Clojure long 502
		// becomes the int status 502.
		return (obj != null ? ((Number)((IFn) obj).invoke(this, failure)).intValue() : super.proxyResponseStatus(failure));
	}

	public Logger createLogger() {
		Object obj = RT.get(clojureFnMap, "createLogger");
		return (obj != null ? (Logger)((IFn) obj).invoke(this) : super.createLogger());
	}

	public HttpClient createHttpClient() {
		try {
			Object obj = RT.get(clojureFnMap, "createHttpClient");
			// The superclass path can throw a checked servlet exception, which the catch passes on
			// unchanged.
			return (obj != null ? (HttpClient)((IFn) obj).invoke(this) : super.createHttpClient());
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}

	public void onServerResponseHeaders(HttpServletRequest request, HttpServletResponse response, Response proxyResponse) {
		Object obj = RT.get(clojureFnMap, "onServerResponseHeaders");
		if(obj != null) {
			((IFn) obj).invoke(this, request, response, proxyResponse);
		} else {
			super.onServerResponseHeaders(request, response, proxyResponse);
		}
	}

	public void log(String message) {
		// Both log overloads share the key "log", so a function stored there must accept both
		// (this, message) and (this, message, failure).
		Object obj = RT.get(clojureFnMap, "log");
		if(obj != null) {
			((IFn) obj).invoke(this, message);
		} else {
			super.log(message);
		}
	}

	public void init(ServletConfig config) {
		try {
			// A function under "init" serves both this overload and init(), so it must accept one
			// and two arguments. When it handles this call, super.init(config) does not run.
			Object obj = RT.get(clojureFnMap, "init");
			if(obj != null) {
				((IFn) obj).invoke(this, config);
			} else {
				super.init(config);
			}
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}

	public String getInitParameter(String name) {
		Object obj = RT.get(clojureFnMap, "getInitParameter");
		return (obj != null ? (String)((IFn) obj).invoke(this, name) : super.getInitParameter(name));
	}

	public void addProxyHeaders(HttpServletRequest request, Request proxyRequest) {
		Object obj = RT.get(clojureFnMap, "addProxyHeaders");
		if(obj != null) {
			((IFn) obj).invoke(this, request, proxyRequest);
		} else {
			super.addProxyHeaders(request, proxyRequest);
		}
	}

	public String filterServerResponseHeader(HttpServletRequest request, Response proxyResponse, String headerName, String headerValue) {
		Object obj = RT.get(clojureFnMap, "filterServerResponseHeader");
		return (obj != null ? (String)((IFn) obj).invoke(this, request, proxyResponse, headerName, headerValue) : super.filterServerResponseHeader(request, proxyResponse, headerName, headerValue));
	}

	public int hashCode() {
		Object obj = RT.get(clojureFnMap, "hashCode");
		// equals and hashCode are looked up under separate keys, so a map that supplies one needs
		// to supply the other to keep equal objects hashing alike.
		return (obj != null ? ((Number)((IFn) obj).invoke(this)).intValue() : super.hashCode());
	}

	public Object clone() {
		try {
			Object obj = RT.get(clojureFnMap, "clone");
			// A function's result is returned as it is, without a cast. The superclass path can
			// throw CloneNotSupportedException, which the catch passes on.
			return (obj != null ? ((IFn) obj).invoke(this) : super.clone());
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}

	public int getRequestId(HttpServletRequest request) {
		Object obj = RT.get(clojureFnMap, "getRequestId");
		return (obj != null ? ((Number)((IFn) obj).invoke(this, request)).intValue() : super.getRequestId(request));
	}

	public String getServletName() {
		Object obj = RT.get(clojureFnMap, "getServletName");
		return (obj != null ? (String)((IFn) obj).invoke(this) : super.getServletName());
	}

	public Enumeration getInitParameterNames() {
		Object obj = RT.get(clojureFnMap, "getInitParameterNames");
		// The result must be a java.util.Enumeration; a Clojure seq is not one and fails the cast.
		return (obj != null ? (Enumeration)((IFn) obj).invoke(this) : super.getInitParameterNames());
	}

	public void doTrace(HttpServletRequest request, HttpServletResponse response) {
		try {
			Object obj = RT.get(clojureFnMap, "doTrace");
			if(obj != null) {
				((IFn) obj).invoke(this, request, response);
			} else {
				super.doTrace(request, response);
			}
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}

	public void sendProxyRequest(HttpServletRequest request, HttpServletResponse response, Request proxyRequest) {
		Object obj = RT.get(clojureFnMap, "sendProxyRequest");
		if(obj != null) {
			((IFn) obj).invoke(this, request, response, proxyRequest);
		} else {
			super.sendProxyRequest(request, response, proxyRequest);
		}
	}

	public void setTimeout(long ms) {
		Object obj = RT.get(clojureFnMap, "setTimeout");
		if(obj != null) {
			((IFn) obj).invoke(this, Numbers.num(ms));
		} else {
			super.setTimeout(ms);
		}
	}

	public void onClientRequestFailure(HttpServletRequest request, Request proxyRequest, HttpServletResponse response, Throwable failure) {
		Object obj = RT.get(clojureFnMap, "onClientRequestFailure");
		if(obj != null) {
			((IFn) obj).invoke(this, request, proxyRequest, response, failure);
		} else {
			super.onClientRequestFailure(request, proxyRequest, response, failure);
		}
	}

	public void onProxyResponseFailure(HttpServletRequest request, HttpServletResponse response, Response proxyResponse, Throwable failure) {
		Object obj = RT.get(clojureFnMap, "onProxyResponseFailure");
		if(obj != null) {
			((IFn) obj).invoke(this, request, response, proxyResponse, failure);
		} else {
			super.onProxyResponseFailure(request, response, proxyResponse, failure);
		}
	}

	public Set findConnectionHeaders(HttpServletRequest request) {
		Object obj = RT.get(clojureFnMap, "findConnectionHeaders");
		// The result is cast to a raw Set, which a Clojure set passes because it implements
		// java.util.Set.
		return (obj != null ? (Set)((IFn) obj).invoke(this, request) : super.findConnectionHeaders(request));
	}

	public void log(String message, Throwable failure) {
		Object obj = RT.get(clojureFnMap, "log");
		if(obj != null) {
			((IFn) obj).invoke(this, message, failure);
		} else {
			super.log(message, failure);
		}
	}

	public void init() {
		try {
			// Invoked with the servlet alone, which is the one-argument arity of the shared "init"
			// function.
			Object obj = RT.get(clojureFnMap, "init");
			if(obj != null) {
				((IFn) obj).invoke(this);
			} else {
				super.init();
			}
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}

	public long getLastModified(HttpServletRequest request) {
		Object obj = RT.get(clojureFnMap, "getLastModified");
		// The function may return any Number; for example, a Clojure long 0 reads back as 0L
		// through longValue.
		return (obj != null ? ((Number)((IFn) obj).invoke(this, request)).longValue() : super.getLastModified(request));
	}

	public void copyRequestHeaders(HttpServletRequest request, Request proxyRequest) {
		Object obj = RT.get(clojureFnMap, "copyRequestHeaders");
		if(obj != null) {
			((IFn) obj).invoke(this, request, proxyRequest);
		} else {
			super.copyRequestHeaders(request, proxyRequest);
		}
	}

	public Set getWhiteListHosts() {
		Object obj = RT.get(clojureFnMap, "getWhiteListHosts");
		return (obj != null ? (Set)((IFn) obj).invoke(this) : super.getWhiteListHosts());
	}

	public void service(ServletRequest request, ServletResponse response) {
		try {
			// Both service overloads share the key "service" and both invoke it with three
			// arguments, so one function receives either the generic or the HTTP request and
			// response types and must handle each.
			Object obj = RT.get(clojureFnMap, "service");
			if(obj != null) {
				((IFn) obj).invoke(this, request, response);
			} else {
				super.service(request, response);
			}
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}

	public void sendProxyResponseError(HttpServletRequest request, HttpServletResponse response, int status) {
		Object obj = RT.get(clojureFnMap, "sendProxyResponseError");
		if(obj != null) {
			((IFn) obj).invoke(this, request, response, Integer.valueOf(status));
		} else {
			super.sendProxyResponseError(request, response, status);
		}
	}

	public void doPut(HttpServletRequest request, HttpServletResponse response) {
		try {
			Object obj = RT.get(clojureFnMap, "doPut");
			if(obj != null) {
				((IFn) obj).invoke(this, request, response);
			} else {
				super.doPut(request, response);
			}
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}

	public void addXForwardedHeaders(HttpServletRequest request, Request proxyRequest) {
		Object obj = RT.get(clojureFnMap, "addXForwardedHeaders");
		if(obj != null) {
			((IFn) obj).invoke(this, request, proxyRequest);
		} else {
			super.addXForwardedHeaders(request, proxyRequest);
		}
	}

	public void onProxyRewriteFailed(HttpServletRequest request, HttpServletResponse response) {
		Object obj = RT.get(clojureFnMap, "onProxyRewriteFailed");
		if(obj != null) {
			((IFn) obj).invoke(this, request, response);
		} else {
			super.onProxyRewriteFailed(request, response);
		}
	}

	public void onContinue(HttpServletRequest request, Request proxyRequest) {
		Object obj = RT.get(clojureFnMap, "onContinue");
		if(obj != null) {
			((IFn) obj).invoke(this, request, proxyRequest);
		} else {
			super.onContinue(request, proxyRequest);
		}
	}

	public long getTimeout() {
		Object obj = RT.get(clojureFnMap, "getTimeout");
		return (obj != null ? ((Number)((IFn) obj).invoke(this)).longValue() : super.getTimeout());
	}

	public void service(HttpServletRequest request, HttpServletResponse response) {
		try {
			Object obj = RT.get(clojureFnMap, "service");
			if(obj != null) {
				((IFn) obj).invoke(this, request, response);
			} else {
				super.service(request, response);
			}
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}

	public void destroy() {
		// There is no try here because destroy declares no checked exception in the superclass.
		Object obj = RT.get(clojureFnMap, "destroy");
		if(obj != null) {
			((IFn) obj).invoke(this);
		} else {
			super.destroy();
		}
	}

	public void doHead(HttpServletRequest request, HttpServletResponse response) {
		try {
			Object obj = RT.get(clojureFnMap, "doHead");
			if(obj != null) {
				((IFn) obj).invoke(this, request, response);
			} else {
				super.doHead(request, response);
			}
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}

	public ServletConfig getServletConfig() {
		Object obj = RT.get(clojureFnMap, "getServletConfig");
		return (obj != null ? (ServletConfig)((IFn) obj).invoke(this) : super.getServletConfig());
	}

	public String rewriteTarget(HttpServletRequest request) {
		Object obj = RT.get(clojureFnMap, "rewriteTarget");
		return (obj != null ? (String)((IFn) obj).invoke(this, request) : super.rewriteTarget(request));
	}

	public HttpClient getHttpClient() {
		Object obj = RT.get(clojureFnMap, "getHttpClient");
		return (obj != null ? (HttpClient)((IFn) obj).invoke(this) : super.getHttpClient());
	}

	public boolean equals(Object o) {
		Object obj = RT.get(clojureFnMap, "equals");
		// The reply must be a Boolean, with the same cast and unboxing rules as
		// expects100Continue.
		return (obj != null ? ((Boolean)((IFn) obj).invoke(this, o)).booleanValue() : super.equals(o));
	}

	public int clientRequestStatus(Throwable failure) {
		Object obj = RT.get(clojureFnMap, "clientRequestStatus");
		return (obj != null ? ((Number)((IFn) obj).invoke(this, failure)).intValue() : super.clientRequestStatus(failure));
	}

	public Response.Listener lookUpProxyResponseListener(HttpServletRequest request, HttpServletResponse response) {
		// The lookup key is the overridden method's name, so a function stored under
		// "newProxyResponseListener" is used here.
		Object obj = RT.get(clojureFnMap, "newProxyResponseListener");
		// Falling back to super.newProxyResponseListener rather than this one keeps the two
		// listener methods from calling each other without end.
		return (obj != null ? (Response.Listener)((IFn) obj).invoke(this, request, response) : super.newProxyResponseListener(request, response));
	}

	public void doDelete(HttpServletRequest request, HttpServletResponse response) {
		try {
			Object obj = RT.get(clojureFnMap, "doDelete");
			if(obj != null) {
				((IFn) obj).invoke(this, request, response);
			} else {
				super.doDelete(request, response);
			}
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}

	public void onResponseContent(HttpServletRequest request, HttpServletResponse response, Response proxyResponse, byte[] buffer, int offset, int length, Callback callback) {
		Object obj = RT.get(clojureFnMap, "onResponseContent");
		if(obj != null) {
			((IFn) obj).invoke(this, request, response, proxyResponse, buffer, Integer.valueOf(offset), Integer.valueOf(length), callback);
		} else {
			super.onResponseContent(request, response, proxyResponse, buffer, offset, length, callback);
		}
	}

	public HttpClient newHttpClient() {
		Object obj = RT.get(clojureFnMap, "newHttpClient");
		return (obj != null ? (HttpClient)((IFn) obj).invoke(this) : super.newHttpClient());
	}

	public String toString() {
		Object obj = RT.get(clojureFnMap, "toString");
		return (obj != null ? (String)((IFn) obj).invoke(this) : super.toString());
	}

	public void addViaHeader(Request proxyRequest) {
		Object obj = RT.get(clojureFnMap, "addViaHeader");
		if(obj != null) {
			((IFn) obj).invoke(this, proxyRequest);
		} else {
			super.addViaHeader(proxyRequest);
		}
	}

	public ServletContext getServletContext() {
		Object obj = RT.get(clojureFnMap, "getServletContext");
		return (obj != null ? (ServletContext)((IFn) obj).invoke(this) : super.getServletContext());
	}

	public String getViaHost() {
		Object obj = RT.get(clojureFnMap, "getViaHost");
		return (obj != null ? (String)((IFn) obj).invoke(this) : super.getViaHost());
	}

	public ContentProvider proxyRequestContent(HttpServletRequest request, HttpServletResponse response, Request proxyRequest) {
		try {
			Object obj = RT.get(clojureFnMap, "proxyRequestContent");
			// The superclass path can throw IOException while it prepares the request body; the
			// catch passes it on unwrapped.
			return (obj != null ? (ContentProvider)((IFn) obj).invoke(this, request, response, proxyRequest) : super.proxyRequestContent(request, response, proxyRequest));
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		try {
			Object obj = RT.get(clojureFnMap, "doGet");
			if(obj != null) {
				((IFn) obj).invoke(this, request, response);
			} else {
				super.doGet(request, response);
			}
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}

	public String getServletInfo() {
		Object obj = RT.get(clojureFnMap, "getServletInfo");
		return (obj != null ? (String)((IFn) obj).invoke(this) : super.getServletInfo());
	}

	public boolean hasContent(HttpServletRequest request) {
		Object obj = RT.get(clojureFnMap, "hasContent");
		return (obj != null ? ((Boolean)((IFn) obj).invoke(this, request)).booleanValue() : super.hasContent(request));
	}

	public Set getBlackListHosts() {
		Object obj = RT.get(clojureFnMap, "getBlackListHosts");
		return (obj != null ? (Set)((IFn) obj).invoke(this) : super.getBlackListHosts());
	}

	public String getHostHeader() {
		Object obj = RT.get(clojureFnMap, "getHostHeader");
		return (obj != null ? (String)((IFn) obj).invoke(this) : super.getHostHeader());
	}

	public void onProxyResponseSuccess(HttpServletRequest request, HttpServletResponse response, Response proxyResponse) {
		Object obj = RT.get(clojureFnMap, "onProxyResponseSuccess");
		if(obj != null) {
			((IFn) obj).invoke(this, request, response, proxyResponse);
		} else {
			super.onProxyResponseSuccess(request, response, proxyResponse);
		}
	}

	public void doOptions(HttpServletRequest request, HttpServletResponse response) {
		try {
			Object obj = RT.get(clojureFnMap, "doOptions");
			if(obj != null) {
				((IFn) obj).invoke(this, request, response);
			} else {
				super.doOptions(request, response);
			}
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}

	public boolean validateDestination(String host, int port) {
		Object obj = RT.get(clojureFnMap, "validateDestination");
		// The port is boxed, so a call for port 8080 reaches the function as (this, host, 8080)
		// with 8080 an Integer, and the function must answer with a Boolean.
		return (obj != null ? ((Boolean)((IFn) obj).invoke(this, host, Integer.valueOf(port))).booleanValue() : super.validateDestination(host, port));
	}

	// Rethrows any throwable unchecked, without wrapping it
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		// The cast to T is erased, so nothing is checked at run time and t is thrown as itself.
		// Callers write throw rethrow(t) only so the compiler treats the statement as ending the
		// method.
		throw (T) t;
	}

}
