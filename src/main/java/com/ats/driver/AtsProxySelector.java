package com.ats.driver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Protocol;

/**
 * Wires a {@link java.net.ProxySelector} in for webdrivers' ATS communication.
 * 
 */
public class AtsProxySelector extends ProxySelector {

	/**
	 * OkHttp tries the returned routes in order, so this selector inherits the direct-or-proxy
	 * ordering.
	 */
	@Override
	public List<Proxy> select(URI uri) {
		return AtsProxyRouting.order(uri);
	}

	@Override
	public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
		// Only socket addresses with a host and port can name the failed proxy; others are
		// ignored.
		if (sa instanceof InetSocketAddress isa) {
			// The route is rebuilt as an HTTP proxy so that it can equal the one learned for this
			// target.
			AtsProxyRouting.failed(uri, new Proxy(Proxy.Type.HTTP, isa), ioe.getClass().getSimpleName());
		}
	}

	/**
	 * Reports the outcome of OkHttp's connections to {@link AtsProxyRouting}, so
	 * the route that worked is learned and the one that failed is forgotten.
	 */
	public static class Watcher extends EventListener {

		@Override
		public void connectEnd(Call call, InetSocketAddress address, Proxy proxy, Protocol protocol) {
			// This also runs for direct connections, so a direct route that worked is learned as
			// well.
			AtsProxyRouting.worked(call.request().url().uri(), proxy);
		}

		@Override
		public void connectFailed(Call call, InetSocketAddress address, Proxy proxy, Protocol protocol, IOException ioe) {
			AtsProxyRouting.failed(call.request().url().uri(), proxy,
					ioe.getClass().getSimpleName() + (ioe.getMessage() == null ? "" : ": " + ioe.getMessage()));
		}
	}

}
