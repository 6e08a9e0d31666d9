/*
 * Tests ProxyServlet$ff19274a by running it in Jetty on loopback in front of a backend servlet
 * that echoes what it receives. An HttpClient sends requests either straight to the proxy or
 * through it as a forward proxy. Each test fills the servlet's function map through clojure.core's
 * init-proxy and update-proxy. It then checks the traffic, the map read back by proxy-mappings, or
 * a mapped method's result called directly. startBackendAndClient runs before each test, start()
 * records every Jetty server it launches, and stopAll stops the client and then each recorded
 * server.
 */
package puppetlabs.trapperkeeper.services.webserver.jetty9_core.proxy$org.eclipse.jetty.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import clojure.java.api.Clojure;
import clojure.lang.AFn;
import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.PersistentHashMap;
import clojure.lang.Util;

import example.ReverseProxy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.IO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Runs the proxy servlet class in Jetty on loopback, its map set through Clojure's own functions. */
public class ProxyServletTest {
	/**
	 * Looked up once from clojure.core so the tests drive the servlet as Clojure code would:
	 * init-proxy sets the whole map and update-proxy merges into it.
	 */
	private static final IFn INIT_PROXY = Clojure.var("clojure.core", "init-proxy");
	private static final IFn UPDATE_PROXY = Clojure.var("clojure.core", "update-proxy");
	private static final IFn PROXY_MAPPINGS = Clojure.var("clojure.core", "proxy-mappings");
	private static final IFn PROXY_CALL_WITH_SUPER = Clojure.var("clojure.core", "proxy-call-with-super");
	/**
	 * Passed to start() when a servlet takes no init parameters.
	 */
	private static final Map<String, String> NO_PARAMETERS = Collections.emptyMap();

	/**
	 * Every server start() launched, in start order, so stopAll can shut each one down.
	 */
	private final List<Server> servers = new ArrayList<>();
	private final HttpClient client = new HttpClient();
	private int backendPort;
	private String backend;

	@Before
	public void startBackendAndClient() throws Exception {
		// The backend answers with what it received: method, URI with query, body, X-Added header
		backendPort = start(new HttpServlet() {
			protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
				// Rebuilds the query part the same way rewriteTo does, so the echoed URI shows
				// whether the query was forwarded unchanged.
				String query = request.getQueryString() != null ? "?" + request.getQueryString() : "";
				// Fields are joined by single spaces, so an empty body leaves two adjacent spaces
				// and a missing X-Added header prints as null, e.g. GET /a/b?x=1&y=2  null.
				response.getWriter().print(request.getMethod() + " " + request.getRequestURI() + query + " "
						+ IO.toString(request.getInputStream()) + " " + request.getHeader("X-Added"));
			}
		}, NO_PARAMETERS);
		backend = "http://127.0.0.1:" + backendPort;
		client.start();
	}

	@After
	public void stopAll() throws Exception {
		client.stop();
		for(Server server : servers) {
			server.stop();
		}
	}

	@Test
	public void reverseProxyCarriesQueryAndBody() throws Exception {
		ProxyServlet$ff19274a servlet = new ProxyServlet$ff19274a();
		// With rewriteTarget mapped, each request is rewritten onto the backend, so the servlet
		// works as a reverse proxy.
		INIT_PROXY.invoke(servlet, PersistentHashMap.create("rewriteTarget", ReverseProxy.rewriteTo(backend)));
		String proxy = "http://127.0.0.1:" + start(servlet, NO_PARAMETERS);

		ContentResponse get = client.GET(proxy + "/a/b?x=1&y=2");
		assertEquals(200, get.getStatus());
		assertEquals("GET /a/b?x=1&y=2  null", get.getContentAsString());
		// The body hello must reach the backend intact, giving POST /form hello null.
		ContentResponse post = client.POST(proxy + "/form").content(new StringContentProvider("hello")).send();
		assertEquals(200, post.getStatus());
		assertEquals("POST /form hello null", post.getContentAsString());

		// update-proxy swaps in a rewriteTarget that returns null; the servlet then answers 403
		// instead of forwarding.
		UPDATE_PROXY.invoke(servlet, PersistentHashMap.create("rewriteTarget", fn(args -> null)));
		assertEquals(403, client.GET(proxy + "/a").getStatus());
	}

	@Test
	public void forwardProxyWithoutMapKeepsBlackList() throws Exception {
		// No map at all, so ProxyServlet's own forward-proxy behaviour applies, with blackList
		// given as an init parameter.
		int proxy = start(new ProxyServlet$ff19274a(), Collections.singletonMap("blackList", "localhost:" + backendPort));
		client.getProxyConfiguration().getProxies().add(new HttpProxy("127.0.0.1", proxy));

		assertEquals("GET /page?q=1  null", client.GET(backend + "/page?q=1").getContentAsString());
		assertEquals(403, client.GET("http://localhost:" + backendPort + "/page").getStatus());
	}

	@Test
	public void mapIsReplacedMergedAndReadWhileServing() throws Exception {
		ProxyServlet$ff19274a servlet = new ProxyServlet$ff19274a();
		IPersistentMap rewriteOnly = PersistentHashMap.create("rewriteTarget", ReverseProxy.rewriteTo(backend));
		INIT_PROXY.invoke(servlet, rewriteOnly);
		String url = "http://127.0.0.1:" + start(servlet, NO_PARAMETERS) + "/live";
		assertEquals("GET /live  null", client.GET(url).getContentAsString());

		IFn addHeader = fn(args -> ((Request) args[2]).header("X-Added", "yes"));
		// The added addProxyHeaders takes effect on the very next request, so the map is read per
		// request, not fixed at start.
		UPDATE_PROXY.invoke(servlet, PersistentHashMap.create("addProxyHeaders", addHeader));
		assertEquals("GET /live  yes", client.GET(url).getContentAsString());
		// proxy-mappings returns the merge: the first map plus the new key.
		assertEquals(rewriteOnly.assoc("addProxyHeaders", addHeader), PROXY_MAPPINGS.invoke(servlet));

		// init-proxy replaces rather than merges, dropping addProxyHeaders and storing the given
		// map instance itself.
		INIT_PROXY.invoke(servlet, rewriteOnly);
		assertEquals("GET /live  null", client.GET(url).getContentAsString());
		assertSame(rewriteOnly, PROXY_MAPPINGS.invoke(servlet));
	}

	@Test
	public void resultsAreConverted() throws Exception {
		ProxyServlet$ff19274a servlet = new ProxyServlet$ff19274a();
		AtomicReference<Object> port = new AtomicReference<>();
		// Each function returns a Clojure-style value that the servlet has to fit to the Java
		// return type of the method it backs.
		INIT_PROXY.invoke(servlet, PersistentHashMap.create(
				"validateDestination", fn(args -> { port.set(args[2]); return Boolean.FALSE; }),
				"getTimeout", fn(args -> 1500.7),
				"proxyResponseStatus", fn(args -> 502L),
				"getViaHost", fn(args -> 42L),
				"expects100Continue", fn(args -> null)));
		client.getProxyConfiguration().getProxies().add(new HttpProxy("127.0.0.1", start(servlet, NO_PARAMETERS)));

		assertEquals(403, client.GET(backend + "/refused").getStatus());
		// The third argument, after self, is the destination port as a boxed Integer; returning
		// false makes the proxy refuse with 403.
		assertEquals(Integer.valueOf(backendPort), port.get());
		// The Double 1500.7 is narrowed to long by truncation, giving 1500; the Long 502 likewise
		// becomes int 502.
		assertEquals(1500L, servlet.getTimeout());
		assertEquals(502, servlet.proxyResponseStatus(new RuntimeException()));
		// A Long for a non-numeric result is not converted and fails with ClassCastException; null
		// for a boolean result fails with NullPointerException.
		assertThrows(ClassCastException.class, servlet::getViaHost);
		assertThrows(NullPointerException.class, () -> servlet.expects100Continue(null));
	}

	@Test
	public void mappedResponseListenerIsUsedOnJettysPath() throws Exception {
		ProxyServlet$ff19274a servlet = new ProxyServlet$ff19274a();
		AtomicInteger calls = new AtomicInteger();
		INIT_PROXY.invoke(servlet, PersistentHashMap.create("rewriteTarget", ReverseProxy.rewriteTo(backend),
				"newProxyResponseListener", fn(args -> {
					calls.incrementAndGet();
					// proxy-call-with-super takes this name out of the map while the inner call
					// runs, so self.newProxyResponseListener reaches ProxyServlet's own method
					// instead of re-entering this function.
					ProxyServlet$ff19274a self = (ProxyServlet$ff19274a) args[0];
					// What proxy-super expands to: ProxyServlet's own listener
					return PROXY_CALL_WITH_SUPER.invoke(fn(none -> self.newProxyResponseListener(
							(HttpServletRequest) args[1], (HttpServletResponse) args[2])), self, "newProxyResponseListener");
				})));
		String proxy = "http://127.0.0.1:" + start(servlet, NO_PARAMETERS);

		assertEquals("GET /listened  null", client.GET(proxy + "/listened").getContentAsString());
		// One call for one request shows Jetty's path consulted the mapped listener and the
		// response still arrived.
		assertEquals(1, calls.get());
	}

	@Test
	public void serializationIsRefusedBothWays() throws Exception {
		String name = ProxyServlet$ff19274a.class.getName();
		// Writing an instance fails with NotSerializableException whose message is the class name.
		assertEquals(name, assertThrows(NotSerializableException.class,
				() -> new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(new ProxyServlet$ff19274a())).getMessage());

		// A stream that names the class: the stand-in's descriptor is written as the class's own
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Each class descriptor written is swapped for the servlet class's, so the stream claims
		// to hold a ProxyServlet$ff19274a object.
		ObjectOutputStream out = new ObjectOutputStream(bytes) {
			protected void writeClassDescriptor(ObjectStreamClass descriptor) throws IOException {
				super.writeClassDescriptor(ObjectStreamClass.lookup(ProxyServlet$ff19274a.class));
			}
		};
		out.writeObject(new StandIn());
		out.flush();
		// Reading that stream back is refused as well, with the same exception and message.
		assertEquals(name, assertThrows(NotSerializableException.class,
				() -> new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject()).getMessage());
	}

	@Test
	public void exceptionsReachTheCallerUnchanged() {
		ProxyServlet$ff19274a servlet = new ProxyServlet$ff19274a();
		// With null request and response and an empty map, service throws a ServletException, not
		// a NullPointerException.
		assertThrows(ServletException.class, () -> servlet.service((ServletRequest) null, (ServletResponse) null));

		ServletException thrown = new ServletException("from init");
		INIT_PROXY.invoke(servlet, PersistentHashMap.create("init", fn(args -> { throw thrown; })));
		// A checked exception from the mapped init reaches the caller as the very same instance,
		// unwrapped.
		assertSame(thrown, assertThrows(ServletException.class, () -> servlet.init(null)));
	}

	private static class StandIn implements Serializable {
	}

	private interface Body {
		/**
		 * Lets lambdas throw checked exceptions; args holds what the proxy passes, self first.
		 */
		Object call(Object[] args) throws Exception;
	}

	/** A Clojure function of up to three arguments; what it throws passes unwrapped. */
	private static IFn fn(Body body) {
		return new AFn() {
			public Object invoke() { return through(); }
			public Object invoke(Object a) { return through(a); }
			public Object invoke(Object a, Object b) { return through(a, b); }
			public Object invoke(Object a, Object b, Object c) { return through(a, b, c); }

			// Each arity packs its arguments into an array; Util.sneakyThrow rethrows a checked
			// exception without wrapping, so tests can compare it by identity.
			private Object through(Object... args) {
				try {
					return body.call(args);
				} catch(Exception e) {
					throw Util.sneakyThrow(e);
				}
			}
		};
	}

	private int start(Servlet servlet, Map<String, String> initParameters) throws Exception {
		// Port 0 takes a free port on loopback; the real port is read from the first connector
		// after start.
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder holder = new ServletHolder(servlet);
		// Parameters go on the holder, so the servlet sees them in its ServletConfig during init.
		holder.setInitParameters(initParameters);
		context.addServlet(holder, "/*");
		server.setHandler(context);
		// Recorded before start, so a server that fails while starting is still stopped in
		// stopAll.
		servers.add(server);
		server.start();
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}
}
