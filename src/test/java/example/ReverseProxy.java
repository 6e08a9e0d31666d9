package example;

import clojure.lang.AFn;
import clojure.lang.PersistentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import puppetlabs.trapperkeeper.services.webserver.jetty9_core.proxy$org.eclipse.jetty.proxy.ProxyServlet$ff19274a;

/**
 * Example start: mounts the proxy servlet class at /* on PORT. With BACKEND it is a reverse proxy
 * to that URL; without it, ProxyServlet's own forward proxy.
 * Usage: ReverseProxy PORT [BACKEND]
 */
public class ReverseProxy {
	public static void main(String[] args) throws Exception {
		ProxyServlet$ff19274a servlet = new ProxyServlet$ff19274a();
		if(args.length > 1) {
			// What Clojure's init-proxy does
			servlet.__initClojureFnMappings(PersistentHashMap.create("rewriteTarget", rewriteTo(args[1])));
		}
		Server server = new Server(Integer.parseInt(args[0]));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(servlet), "/*");
		server.setHandler(context);
		server.start();
		server.join();
	}

	/** The "rewriteTarget" function: BACKEND + the request URI + "?" + the query string, if any. */
	public static AFn rewriteTo(final String backend) {
		return new AFn() {
			public Object invoke(Object self, Object request) {
				HttpServletRequest r = (HttpServletRequest) request;
				return backend + r.getRequestURI() + (r.getQueryString() != null ? "?" + r.getQueryString() : "");
			}
		};
	}
}
